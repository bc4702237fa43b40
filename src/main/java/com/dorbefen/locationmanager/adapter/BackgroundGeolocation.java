/*
 * Keeps one manager object per application context that starts no work of its own. stop and
 * changePace read and write the enabled and isMoving flags through TSConfig, and the geofence
 * methods edit an in-memory map keyed by identifier under this object's monitor. destroyLog
 * empties TSLog's records. Each method that takes a TSCallback answers it before returning, on the
 * caller's thread. The static cached thread pool is shared with TSLog.uploadLog and
 * TrackingService, which run their slow work on it.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's location manager: tracking state in TSConfig, and the geofences by identifier.
 */
public class BackgroundGeolocation {
    /**
     * A cached pool makes threads on demand and reuses idle ones, so a pending upload and a
     * pending location answer don't queue behind each other.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;
    /**
     * LinkedHashMap keeps insertion order; putting an identifier already present replaces its
     * geofence but keeps its first position.
     */
    private final Map<String, TSGeofence> geofences = new LinkedHashMap<>();

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        // A new instance is made when none exists or the application context differs by reference;
        // geofences held by the old instance are dropped with it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public void stop(TSCallback callback) {
        // Only clears the persisted enabled flag; success follows at once.
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Pace changes only while tracking is enabled; otherwise isMoving is left as it was and
        // the callback gets the failure text.
        if (!config.getEnabled()) {
            callback.onFailure("changePace: tracking is not enabled");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * Synchronized because removeGeofence and removeGeofences edit the same map under this
     * monitor.
     */
    public synchronized void addGeofence(TSGeofence geofence) {
        geofences.put(geofence.getIdentifier(), geofence);
    }

    /**
     * Locks once per geofence, not for the whole list; a later item with the same identifier
     * replaces an earlier one, and an empty list still reports success.
     */
    public void addGeofences(List<TSGeofence> list, TSCallback callback) {
        for (TSGeofence geofence : list) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        boolean removed;
        // Only the map edit is locked; the callback runs after the lock is released.
        synchronized (this) {
            removed = geofences.remove(identifier) != null;
        }
        if (removed) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        synchronized (this) {
            // An empty list means remove every geofence; otherwise identifiers not in the map are
            // skipped and success is still reported.
            if (identifiers.isEmpty()) {
                geofences.clear();
            } else {
                geofences.keySet().removeAll(identifiers);
            }
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }
}
