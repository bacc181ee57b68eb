package com.cylanix.agibrowserdroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The one location listener of the city pages. Fragments register it with the LocationManager,
 * seed it with the last known location and add themselves as callbacks; every location change
 * becomes the current location and is then passed to each callback as
 * OnAsyncCallback(this, location).
 */
public class CityLocationListener implements LocationListener {

    private static CityLocationListener instance = null;

    /**
     * Volatile because the GL render thread reads it while the main thread writes it.
     */
    private volatile Location currentLocation = null;
    private List<AsyncCallback> callbacks = new ArrayList<AsyncCallback>();

    private CityLocationListener() {
    }

    public static synchronized CityLocationListener getInstance() {
        if (instance == null) {
            instance = new CityLocationListener();
        }
        return instance;
    }

    /**
     * Null until a last known location is set or the first update arrives.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Replaces the current location without calling the callbacks.
     */
    public void setCurrentLocation(Location location) {
        this.currentLocation = location;
    }

    /**
     * A callback already added is not added twice, so a fragment attached again is still called
     * once per change.
     */
    public void addCallback(AsyncCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Undoes addCallback. The pages share this listener, and the next page attaches before the
     * one it replaces detaches, so the updates stop only when no callback is left.
     */
    public void removeCallback(AsyncCallback callback, LocationManager locationManager) {
        callbacks.remove(callback);
        if (callbacks.isEmpty()) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        setCurrentLocation(location);
        for (AsyncCallback callback : new ArrayList<AsyncCallback>(callbacks)) {
            callback.OnAsyncCallback(this, location);
        }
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
