/*
 * Asks every enabled provider except the passive one for updates every 10 s or 10 m. From their
 * last known locations it takes the newest and posts it to a main-thread handler; every later
 * location from the location manager goes straight to the callback. connect returns at once
 * without fine-location permission or while already connected. disconnect clears that flag, drops
 * a first location still waiting in the handler and stops the updates, so a later connect starts
 * over.
 */
package com.velrano.wmapp.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Hands the device location to a page: the last known fix soon after connect (from the main looper,
 * as a location client answers, so after the page's own connection callbacks), then each new fix,
 * on the main thread, once each, until disconnect.
 */
public class LocationProvider implements LocationListener {

    /**
     * Minimum time between updates, in milliseconds as requestLocationUpdates takes it, so 10 s.
     */
    private static final long INTERVAL = 10000;
    /**
     * Minimum distance between updates, in metres.
     */
    private static final float DISTANCE = 10;

    private LocationManager locationManager;
    private Context context;
    private LocationCallback locationCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by connect and cleared by disconnect; while it is set, a second connect returns early
     * and registers nothing.
     */
    private boolean connected;

    public LocationProvider(Context context, LocationCallback callback) {
        this.context = context;
        this.locationCallback = callback;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        if (connected || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        connected = true;
        Location lastLocation = null;
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // The passive provider repeats the other providers' fixes.
                continue;
            }
            locationManager.requestLocationUpdates(provider, INTERVAL, DISTANCE, this, Looper.getMainLooper());
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the location with the largest time and skips nulls. For example, a network
            // location with time 2000 replaces a GPS location with time 1000.
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        if (lastLocation != null) {
            final Location last = lastLocation;
            // Posting instead of calling delivers the first location only after connect has
            // returned. It also lets disconnect's removeCallbacksAndMessages cancel that location
            // if it has not run yet.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    locationCallback.handleNewLocation(last);
                }
            });
        }
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        locationCallback.handleNewLocation(location);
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

    public interface LocationCallback {
        void handleNewLocation(Location location);
    }
}
