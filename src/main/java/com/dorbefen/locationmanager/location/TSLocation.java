/*
 * Wraps an android.location.Location without copying it; getLocation hands back that same object.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location that Android gave.
 */
public class TSLocation {
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
