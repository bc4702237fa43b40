/*
 * Stores the manager singleton once init runs; isHelperReady only reports whether init has been
 * called, whatever context it is passed.
 */
package com.dorbefen.locationmanager.bridge;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

/**
 * Creates the app's location manager and keeps it.
 */
public class ManagerBridge {
    private static BackgroundGeolocation bgGeo;

    public static void init(Context context) {
        bgGeo = BackgroundGeolocation.getInstance(context);
    }

    public static boolean isHelperReady(Context context) {
        return bgGeo != null;
    }
}
