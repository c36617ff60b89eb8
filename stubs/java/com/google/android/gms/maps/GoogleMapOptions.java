/*
 * Stand-in for Play services maps' GoogleMapOptions: the options are taken and not used, since the
 * stand-in map draws nothing.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }
}
