/*
 * Holds the tracking state as one JSONObject loaded from SharedPreferences when the singleton is
 * made, and writes the whole object back as a string after each change. Reads and changes go
 * through this object's monitor, so a setter's put and save happen together relative to other
 * callers. getInstance rebuilds the object when the application context changes, rereading the
 * stored string. Typed getters fall back to defaults when a key is missing or can't be converted:
 * enabled and isMoving false, trackingMode 1.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location manager's state: a JSON object kept in the app's SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String STATE_KEY = "state";
    private static final String ENABLED = "enabled";
    private static final String TRACKING_MODE = "trackingMode";
    private static final String IS_MOVING = "isMoving";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final JSONObject state;

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject saved;
        try {
            // An unreadable saved string is replaced by an empty state instead of failing
            // construction, so every getter then returns its default.
            saved = new JSONObject(prefs.getString(STATE_KEY, "{}"));
        } catch (JSONException e) {
            saved = new JSONObject();
        }
        state = saved;
    }

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized boolean getEnabled() {
        return state.optBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        put(ENABLED, enabled);
    }

    public synchronized int getTrackingMode() {
        // 1 is the default mode, which TrackingService maps to the GPS provider.
        return state.optInt(TRACKING_MODE, 1);
    }

    public void setTrackingMode(int trackingMode) {
        put(TRACKING_MODE, trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return state.optBoolean(IS_MOVING, false);
    }

    public void setIsMoving(boolean isMoving) {
        put(IS_MOVING, isMoving);
    }

    /**
     * Copies keys into the state one by one, overwriting existing ones and keeping the rest; a
     * JSON failure part way leaves the earlier keys changed in memory but unsaved, since save runs
     * only after the loop.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        try {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                state.put(key, config.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        save();
    }

    /**
     * Setters route here so each single change is saved at once; a JSONException becomes an
     * unchecked IllegalArgumentException.
     */
    private synchronized void put(String key, Object value) {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        save();
    }

    private void save() {
        // apply updates the preferences in memory at once and writes to disk in the background;
        // the whole state object is rewritten each time.
        prefs.edit().putString(STATE_KEY, state.toString()).apply();
    }
}
