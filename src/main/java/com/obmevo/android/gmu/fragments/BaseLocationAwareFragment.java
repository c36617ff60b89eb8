/*
 * Subscribes to every enabled location provider when the fragment starts and unsubscribes when it
 * stops, passing each fix to onLocationChanged, which subclasses override. mLocationRequest is
 * used only for its interval.
 */
package com.obmevo.android.gmu.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

/**
 * Asks for location updates while the fragment is started, at the interval mLocationRequest
 * gives, and hands each fix to onLocationChanged.
 */
public class BaseLocationAwareFragment extends Fragment implements LocationListener {

    /**
     * Subclasses may change the interval before onStart reads it; 5000 ms asks each provider for a
     * fix about every five seconds.
     */
    protected LocationRequest mLocationRequest = LocationRequest.create().setInterval(5000);
    private LocationManager locationManager;

    @Override
    public void onStart() {
        super.onStart();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only providers enabled at this moment are registered, so one turned on later is
            // picked up at the next onStart. A minimum distance of 0 means fixes are not filtered
            // by how far the device moved.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, mLocationRequest.getInterval(), 0, this);
            }
        } catch (SecurityException e) {
            // Without location permission the fragment keeps running and receives no fixes.
            Log.i("Location", "no location permission: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        stopLocationRequests();
        super.onStop();
    }

    /**
     * Subclasses can call this early; the null check covers a call made before onStart has run.
     */
    protected void stopLocationRequests() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
