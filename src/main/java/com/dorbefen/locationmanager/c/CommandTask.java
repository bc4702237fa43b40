/*
 * Turns JSON command arrays into queued tasks and runs them one after another on the
 * BackgroundGeolocation thread pool, each in first-in, first-out order. enqueue parses the arrays
 * into CommandTask instances in a shared static list, and only the caller that flips the draining
 * flag starts drainQueue. drainQueue removes the head task and hands it a callback that calls
 * drainQueue again on success or failure, so the next task starts only after the current one
 * reports back. run dispatches the command name to a handler, which checks the value's type and
 * calls BackgroundGeolocation, TSConfig, TrackingService or TSLog.
 */
package com.dorbefen.locationmanager.c;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs LocationManager commands on the background thread pool, one at a time,
 * in the order they were queued.
 */
public class CommandTask implements Runnable {
    public static final String TAG = Application.iH("");
    private static final String LOG_PREFIX = Application.iH("");

    /**
     * Shared by every caller; every read and write happens while synchronized on this list itself.
     */
    private static final List<CommandTask> pendingTasks = new ArrayList<>();
    /**
     * True from the moment one caller starts a drain chain until drainQueue finds the list empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    private String command;
    private Object value = null;
    private WeakReference<Context> contextRef;
    private CommandCallback callback;

    /**
     * Element 0 is the command name and the optional element 1 is its value, so a one-element
     * array such as ["x"] leaves value null. A JSONException from a missing or non-string element
     * 0 becomes a CommandException.
     */
    private CommandTask(JSONArray args) throws CommandException {
        try {
            command = args.getString(0);
            if (args.length() > 1) {
                value = args.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.iH(""));
        }
    }
    /**
     * Every key is optional, and a missing key leaves that setting at the builder's own default.
     * Radius is read as a double and narrowed to float. The entry, exit and dwell flags must be
     * JSON booleans and the loitering delay a JSON integer for their casts to succeed; build() may
     * throw TSGeofence.Exception.
     */
    private static TSGeofence buildGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
         TSGeofence.Builder builder = new TSGeofence.Builder();
         if (config.has(Application.iH(""))) {
            builder.setIdentifier(config.getString(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setLatitude(config.getDouble(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setLongitude(config.getDouble(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setRadius((float) config.getDouble(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setNotifyOnEntry((Boolean) config.get(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setNotifyOnExit((Boolean) config.get(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setNotifyOnDwell((Boolean) config.get(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setLoiteringDelay((Integer)config.get(Application.iH("")));
         }
         if (config.has(Application.iH(""))) {
             builder.setExtras(config.getJSONObject(Application.iH("")));
         }
         return builder.build();
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * The enabled flag and the current mode are read before setTrackingMode overwrites it, so
     * changed compares against the old mode. For example, an old mode of 0 and an argument of 1
     * give changed = true.
     */
    private void changeTrackingMode(int trackingMode) throws CommandException {
        Context context  = getContext();
        TSConfig config        = TSConfig.getInstance(context);
        boolean started  = config.getEnabled();
        boolean changed  = config.getTrackingMode() != trackingMode;
        config.setTrackingMode(trackingMode);

        // Either start path completes the command through this callback: the first location gives
        // success, and an error code becomes a failure carrying the code's text.
        TSLocationCallback stationaryCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer errorCode) {
                callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        // Only a running tracker whose mode actually changed is restarted with the new mode; in
        // every other case the plain start overload is used.
        if (changed && started) {
            TrackingService.start(context, trackingMode,stationaryCallback);
        } else {
            TrackingService.start(context, stationaryCallback);
        }
    }

    /**
     * Both fields must be set before the task is submitted, because run and every handler read
     * them on the pool thread.
     */
    private void execute(Context context, CommandCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }
    /**
     * A first element that is itself a JSONArray marks a batch: [["a",1],["b"]] queues two tasks,
     * while ["a",1] queues one. An empty array or a non-array batch entry throws JSONException,
     * which is logged, and any tasks queued before it stay queued.
     */
    public static void enqueue(Context context, JSONArray args) {
        synchronized (pendingTasks) {
            try {
                if (args.get(0).getClass() == JSONArray.class) {
                    int len = args.length();
                    for (int i=0;i<len;i++) {
                        addToQueue(args.getJSONArray(i));
                    }
                } else {
                    addToQueue(args);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.iH("") + e.getMessage()));
            }
        }
        // Callers that lose this race only add their tasks, and the chain already running picks
        // them up.
        if (draining.compareAndSet(false, true)) {
            drainQueue(context);
        }
    }

    /**
     * The match is on the exact class, so null is rejected, and a value of any other class is
     * rejected with its class named in the message, for example an Integer where Boolean.class is
     * required.
     */
    private void checkValueType(Class type) throws CommandException {
        if (value == null) {
            throw new CommandException(command + Application.iH("") + type + Application.iH(""));
        }
        if (value.getClass() != type) {
            throw new CommandException(command + Application.iH("") + type + Application.iH("") + value.getClass().toString());
        }
    }

    /**
     * A malformed entry is logged and skipped without affecting the others.
     */
    private static void addToQueue(JSONArray args) {
        try {
            CommandTask task = new CommandTask(args);
            pendingTasks.add(task);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * The pace is changed only when it differs from the stored isMoving flag; otherwise the
     * command succeeds at once without calling BackgroundGeolocation.
     */
    private void changePace() throws CommandException {
        checkValueType(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config           = TSConfig.getInstance(context);

        boolean newIsMoving = (boolean) value;
        boolean isMoving    = config.getIsMoving();
        if (isMoving != newIsMoving) {
            bgGeo.changePace(newIsMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onFailure(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * The flag is cleared while the lock is held, so a task added afterwards is seen by its own
     * enqueue call, whose compareAndSet then succeeds and starts a new chain.
     */
    private static void drainQueue(Context context) {
        synchronized(pendingTasks) {
            if (pendingTasks.isEmpty()) {
                draining.set(false);
                return;
            }
            CommandTask task = pendingTasks.remove(0);
            // Failures are logged and then the drain continues, so one failing command does not
            // block the commands queued after it.
            task.execute(context, new CommandCallback() {
                @Override
                public void onSuccess() {
                    drainQueue(context);
                }
                @Override
                public void onFailure(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.iH("")), e);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * The config update runs synchronously, so success is reported right after it returns.
     */
    private void updateConfig() throws CommandException {
        checkValueType(JSONObject.class);
        TSConfig.getInstance(getContext()).updateWithJSONObject((JSONObject) value);
        callback.onSuccess();
    }

    private void addGeofence() throws CommandException {
        checkValueType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) value));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * All geofences are built before any is added, so the first bad entry fails the whole command
     * and none are added. An empty array passes an empty list to addGeofences.
     */
    private void addGeofences() throws CommandException {
        checkValueType(JSONArray.class);
        JSONArray config = (JSONArray) value;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i=0;i<config.length();i++) {
            try {
                geofences.add(buildGeofence(config.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }

        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The value must be a String; it is used directly as the geofence identifier.
     */
    private void removeGeofence() throws CommandException {
        checkValueType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(value);

        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * A missing value is treated as an empty array so that it passes the type check, and an empty
     * list is then passed to removeGeofences.
     */
    private void removeGeofences() throws CommandException {
        if (value == null) {
            value = new JSONArray();
        }
        checkValueType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray config = (JSONArray) value;
            for (int i = 0, len = config.length(); i < len; i++) {
                // Each element is converted with toString, so a number such as 7 becomes the
                // identifier "7".
                identifiers.add(config.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }
    /**
     * The value must be a String and is passed to TSLog.uploadLog as the upload URL, together with
     * a newly created SQLQuery.
     */
    private void uploadLog() throws CommandException {
        checkValueType(String.class);
        String url = String.valueOf(value);
        SQLQuery sqlQuery = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, sqlQuery, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The context is held weakly, so it may already have been cleared by the time the task runs;
     * in that case the CommandException is turned into onFailure by run.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.iH(""));
        }
        return context;
    }

    /**
     * Matching is case-insensitive and tried in order. An unmatched name fails the task, and a
     * CommandException thrown by any handler is also routed to onFailure, so the queue moves on.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.iH("") + command + Application.iH("") + value + Application.iH(""));
        try {
            if (command.equalsIgnoreCase(Application.iH(""))) {
                stopTracking();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                // Both tracking-mode commands share changeTrackingMode and differ only in the mode
                // number passed, 1 here and 0 below.
                changeTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                changeTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.iH(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.iH("") + command));
            }
        } catch (CommandException error) {
            callback.onFailure(error);
        }
    }

    /**
     * The text is kept in a field of its own rather than passed to Exception, so it is exposed
     * through toString, which the logging calls use.
     */
    class CommandException extends Exception {
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.iH("") + message;
        }
    }

    /**
     * Each task reports through exactly one of these methods per outcome, and drainQueue's
     * implementation uses either call to start the next task.
     */
    interface CommandCallback {
        void onSuccess();
        void onFailure(CommandException error);
    }
}
