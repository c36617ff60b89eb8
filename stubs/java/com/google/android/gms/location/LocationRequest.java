/*
 * Stand-in for Play services' LocationRequest: it only holds the wanted update interval; the
 * fixes themselves come from the platform's LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest {
    /**
     * One minute by default here; Play services' LocationRequest defaults to one hour.
     */
    private long interval = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
