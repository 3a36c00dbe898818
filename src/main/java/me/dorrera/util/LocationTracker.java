/*
 * Caches the newest Location from the passive provider, which receives fixes that other apps
 * request without asking for its own. start seeds the cache from the last known fix and then
 * registers one static listener on the main looper. getLastLocation reads the shared static field,
 * which stays null until start succeeds or a fix arrives.
 */
package me.dorrera.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import me.dorrera.sdk.autoconnect.SdkController;

/**
 * Keeps the newest location that the platform's passive provider reports.
 */
public final class LocationTracker
{
    /**
     * Set only after updates have been requested; start itself never reads it.
     */
    public static boolean started = false;
    private static Location lastLocation;

    private static final LocationListener listener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    /** Starts listening where the location permission is granted. */
    public static void start()
    {
        Context context = SdkController.getAppContext();
        // With no context or no fine location permission, start returns early and leaves started
        // false and the cache untouched.
        if (context == null || context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lastLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // A zero minimum time and zero minimum distance pass on every passive fix, and the main
        // looper makes the callback run on the UI thread.
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        started = true;
    }

    public static Location getLastLocation()
    {
        return lastLocation;
    }
}
