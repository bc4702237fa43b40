/*
 * Immutable circular region made only through Builder, which checks the required fields before
 * calling the private constructor. build throws TSGeofence.Exception, a checked exception declared
 * here, so inside this class the simple name Exception means it and not java.lang.Exception. Only
 * the identifier is readable from outside, and BackgroundGeolocation keys its geofence map on it.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular region, known by its identifier.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so an unset coordinate stays null and build can tell it apart from 0.0, which is a
         * valid position.
         */
        private Double latitude;
        private Double longitude;
        /**
         * Primitive, so an unset radius is 0 and build refuses it.
         */
        private float radius;
        /**
         * The notify flags default to false and loiteringDelay to 0 when unset; build checks none
         * of them.
         */
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public void setIdentifier(String identifier) { this.identifier = identifier; }
        public void setLatitude(Double latitude) { this.latitude = latitude; }
        public void setLongitude(Double longitude) { this.longitude = longitude; }
        public void setRadius(float radius) { this.radius = radius; }
        public void setNotifyOnEntry(boolean notifyOnEntry) { this.notifyOnEntry = notifyOnEntry; }
        public void setNotifyOnExit(boolean notifyOnExit) { this.notifyOnExit = notifyOnExit; }
        public void setNotifyOnDwell(boolean notifyOnDwell) { this.notifyOnDwell = notifyOnDwell; }
        public void setLoiteringDelay(int loiteringDelay) { this.loiteringDelay = loiteringDelay; }
        public void setExtras(JSONObject extras) { this.extras = extras; }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            // Written as not-above-zero so NaN is refused too, since NaN > 0 is false; radius 50
            // passes, 0 or -1 throws.
            if (!(radius > 0)) {
                throw new Exception("Geofence " + identifier + " needs a radius above 0");
            }
            // The constructor copies the builder's fields, but extras is the same JSONObject the
            // caller set, so later changes to it show through.
            return new TSGeofence(this);
        }
    }

    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
