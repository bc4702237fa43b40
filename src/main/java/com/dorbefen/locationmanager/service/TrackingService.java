/*
 * Turns tracking on and makes a one-shot request for the current location, answered through a
 * TSLocationCallback. The start that takes only a context saves enabled = true before asking, then
 * uses the stored tracking mode; the start taking a mode only asks. The answer comes from
 * LocationManager.getCurrentLocation on BackgroundGeolocation's thread pool, so the callback runs
 * there.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.function.Consumer;

/**
 * Starts tracking and asks Android for the current location.
 */
public class TrackingService {
    /**
     * Codes passed to onError: 0 when Android answers with no location, 1 when the request is
     * refused for lack of permission.
     */
    public static final int LOCATION_UNKNOWN = 0;
    public static final int PERMISSION_DENIED = 1;

    public static void start(Context context, TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        // Enabled is already saved even if the request then fails, for example without permission.
        start(context, config.getTrackingMode(), callback);
    }

    // Mode 1 asks the GPS provider, mode 0 the passive provider
    public static void start(Context context, int trackingMode, final TSLocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Any mode other than 1, not only 0, gets the passive provider.
        String provider = (trackingMode == 1) ? LocationManager.GPS_PROVIDER : LocationManager.PASSIVE_PROVIDER;
        try {
            // The null cancellation signal means the request can't be cancelled from here.
            locationManager.getCurrentLocation(provider, null, BackgroundGeolocation.getThreadPool(), new Consumer<Location>() {
                @Override
                public void accept(Location location) {
                    if (location == null) {
                        callback.onError(LOCATION_UNKNOWN);
                    } else {
                        callback.onLocation(new TSLocation(location));
                    }
                }
            });
        } catch (SecurityException e) {
            // Thrown at the call when location permission is missing, so this answer comes on the
            // caller's thread.
            callback.onError(PERMISSION_DENIED);
        }
    }
}
