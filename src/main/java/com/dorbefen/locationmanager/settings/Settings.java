/*
 * Holds the location manager's settings as static fields, each described by a SettingSpec in
 * settingSpecs that gives its key, type code, default, optional minimum, optional setter name and
 * readOnly and persistent flags. applyConfig feeds a JSON config through readJsonValue,
 * invokeSetter, setFieldValue and writePreference, so the field and SharedPreferences are updated
 * together. applyDefaults fills in defaults for keys with no stored value, and for every
 * non-persistent spec. toJson and logSettings read the stored values back. verifyApp checks a
 * digest of the package name against manifest meta-data and posts a SettingsFailureEvent on
 * mismatch, and ensureValid chooses between that check and a reset to defaults. Every read or
 * write goes through the shared prefs, which must be assigned before any of these run.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.bridge.ManagerBridge;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type codes used by every spec-driven method: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5
 * JSONObject, 6 JSONArray; any other code is ignored when reading and writing preferences.
 */
public class Settings {

    public static final boolean DEBUG_ENABLED = false;
    public static final int ACCURACY_HIGH = 1;
    public static final int UNSET_VALUE = -1;
    public static final boolean ALWAYS_TRUE = true;
    public static final boolean SEND_LOGS = false;
    public static final int NO_MODE = -1;
    public static final boolean LOCAL_ONLY = false;
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_DISABLED = false;
    public static final boolean TRACE_ENABLED = false;
    public static final int NOT_SET = -1;
    public static final boolean FORCE_VERIFY = false;

    public static final int RETRY_LIMIT = 5;
    public static final int BACKOFF_LIMIT = 3;

    public static final int ZERO_COUNT = 0;
    public static final long SECOND_MS = 1000L;
    public static final long TEN_SECONDS_MS = 10 * SECOND_MS;
    public static final long ONE_SECOND_MS = 1000L;
    public static final boolean DEFAULT_ON = true;
    public static final boolean STRICT_MODE = false;
    public static final long NO_DELAY_MS = 0L;
    public static final int PAGE_SIZE = 25;
    public static final long MIN_GAP_MS = 5L;
    public static final float FULL_SCALE = 100.0F;
    public static final long LOCATION_TIMEOUT_MS = 10000L;
    public static final int BATTERY_THRESHOLD = 75;
    public static final boolean SKIP_VERIFY = false;
    public static final int ZERO_RETRY = 0;

    public static final String PREF_KEY_TWO = Application.decode("");
    public static final String PREF_KEY_THREE = Application.decode("");
    public static final String PREF_KEY_FOUR = Application.decode("");
    public static final String EMPTY_STRING = "";
    public static final String PREF_KEY_FIVE = Application.decode("");
    public static final String PREF_KEY_SIX = Application.decode("");
    public static final String EMPTY_TAG = "";
    public static final String EMPTY_TOKEN = "";
    public static final String PREF_KEY_SEVEN = Application.decode("");
    public static final String EMPTY_ID = "";
    public static final String PREF_KEY_EIGHT = Application.decode("");
    private static final String PREF_KEY_ONE = Application.decode("");
    public static final String PREF_KEY_NINE = Application.decode("");
    public static final String EMPTY_URL = "";
    public static final String EMPTY_NAME = "";

    public static final Float MAX_PERCENT = 100.0F;

    /**
     * Iterated in list order by applyConfig, applyDefaults and toJson; each spec's key must equal
     * the name of a static field declared here, because setFieldValue looks the field up by that
     * name.
     */
    public static ArrayList<SettingSpec> settingSpecs = new ArrayList<>();
    /**
     * Rebuilt on each applyConfig call; a key is added before its value is read, so it stays
     * listed even when reading it throws JSONException.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<>();

    private static boolean busy = false;
    /**
     * Set by markMetaDataVerified as soon as a digest instance is obtained in verifyApp, before
     * the digest is compared, so it can be true after a failed check.
     */
    private static boolean metaDataVerified = false;
    private static boolean configured = false;
    private static boolean forceVerify = false;
    /**
     * Set only when readMetaDataKey finds a non-null meta-data value.
     */
    private static boolean metaDataFound = false;
    /**
     * Captured at the start of verifyApp and read by reportFailure to decide which title and info
     * to publish.
     */
    private static boolean debugBuild = false;
    /**
     * Becomes true at the end of applyConfig, including when some keys failed to read.
     */
    private static boolean loaded = false;

    public static final Float DEFAULT_DISTANCE = 10.0F;
    public static final Integer DEFAULT_INTERVAL = 60;
    public static final Float DEFAULT_SCALE = 1.0F;
    public static final Integer DEFAULT_COUNT = 25;
    public static final Boolean DEFAULT_FLAG = false;
    public static final Integer ZERO_SPEED = 0;
    public static final Integer DEFAULT_TIMEOUT = 60000;
    public static final Integer DEFAULT_SPEED = ZERO_SPEED;
    public static final String NO_DEFAULT = null;

    public static Boolean autoSync = DEFAULT_FLAG;
    /**
     * Passed to TSLog at the end of applyConfig, after the config may have replaced it through the
     * field named by its key.
     */
    public static Integer logLevel = 5;
    public static Integer logHistory = 3;

    /**
     * The boxed fields below stay null until applyConfig or applyDefaults sets them; the private
     * getters that return primitives unbox them and throw NullPointerException while they are
     * still null.
     */
    public static Integer attemptLimit;
    public static String serverUrl;
    public static String deviceId;
    public static Boolean trackingEnabled;
    public static Integer attemptCount;
    public static Boolean enabled;
    public static Integer batchSize;
    public static JSONObject configJson;
    public static JSONObject extrasJson;
    public static JSONObject stateJson;
    public static String token;
    public static String primaryTag;
    public static String secondaryTag;
    public static String providerName;
    public static Integer maxRecords;
    public static Long lastLocationTime;
    public static Boolean persist;
    public static Boolean forceSync;
    public static Boolean useGps;
    public static Integer heartbeatCount;
    public static Boolean useNetwork;
    public static Boolean useMockProvider;
    public static Boolean fastMode;
    public static Boolean notifications;
    public static Boolean wakeLock;
    public static Boolean stopOnTerminate;
    public static Boolean sendLogs;
    public static Boolean sensorsEnabled;
    public static String userAgent;
    public static Boolean requiresCharging;
    public static Float distanceFilter;
    public static Float baseRate;
    public static Integer priority;
    public static Float minSpeed;
    public static Long lastSyncTime;
    public static Long lastFixTime;
    public static Integer stopTimeout;
    public static Long durationMillis;
    public static Boolean adaptive;
    public static Float scaleFactor;
    public static Boolean headless;
    public static Long lastUpdateMillis;
    public static Integer tripCount;
    public static ArrayList<Integer> activityTypes;
    public static Boolean passive;
    public static Integer pollCount;
    public static Long timeoutMillis;
    public static Boolean debugLogging;
    public static Boolean retryEnabled;
    public static Integer heartbeatSeconds;
    public static Integer updateInterval;
    public static Boolean oreoOrLater;
    public static Integer retryCount;
    public static String notificationTitle;
    public static String notificationText;
    public static String channelId;
    public static String defaultTag;
    public static String customTag;
    public static String accountName;
    public static JSONArray rulesJson;
    public static String licenseKey;
    public static Boolean logging;
    public static String providerLabel;
    public static Integer heartbeatId;

    /**
     * Backing store for every spec-driven read and write and for the individual setters; all
     * methods that touch it require it to be assigned first.
     */
    private static SharedPreferences prefs;

    /**
     * Delegates to ManagerBridge; no settings state is touched here.
     */
    public static void init(Context c) {
        ManagerBridge.init(c);
    }

    public static boolean isHelperReady(Context c) { return ManagerBridge.isHelperReady(c); }

    public static boolean isLoaded() {
        return loaded;
    }

    private static void noOp() {}

    private static String getToken() { return token; }
    /**
     * Maps an empty tag to null so callers can tell "no tag" apart; a null field throws on
     * isEmpty.
     */
    private static String getPrimaryTag() { return (!primaryTag.isEmpty() ? primaryTag : null); }
    private static String getSecondaryTag() { return (!secondaryTag.isEmpty() ? secondaryTag : null); }
    private static boolean isBusy() { return busy; }
    /**
     * Tracking counts as on only while enabled and no operation has marked the class busy through
     * setBusy.
     */
    private static boolean isTrackingEnabled() { return trackingEnabled && !busy; }
    private static Integer getAttemptCount() { return attemptCount; }
    private static boolean isEnabled() {
        return enabled;
    }
    private static int getBatchSize() { return batchSize; }

    /**
     * Accepts the current name when it matches either of two accepted names case-insensitively;
     * otherwise logs the rejected value and overwrites the field with a fallback, so later calls
     * return the fallback without another warning.
     */
    private static String getProviderName() {
        if (!providerName.equalsIgnoreCase(Application.decode(""))
                && !providerName.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + providerName));
            providerName = Application.decode("");
        }
        return providerName;
    }

    private static Integer getMaxRecords() { return maxRecords; }
    private static int getHeartbeatSeconds() { return heartbeatSeconds; }

    private static boolean isSensorsEnabled() {
        return sensorsEnabled;
    }

    /**
     * On API 26 or later the field is forced to true and stays true; on earlier levels the stored
     * value is returned unchanged.
     */
    private static boolean isOreoOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrLater = true;
        }
        return oreoOrLater;
    }

    private static boolean forceSync() { return forceSync; }
    private static long getTimeoutMillis() { return timeoutMillis; }
    private static long getDurationMillis() { return durationMillis; }
    private static long getLastSyncTime() { return lastSyncTime; }
    private static long getLastFixTime() { return lastFixTime; }
    private static Integer getStopTimeout() { return stopTimeout; }
    private static Integer getPollCount() { return pollCount; }
    private static boolean isUseGps() { return useGps; }
    private static boolean isUseNetwork() {
        return useNetwork;
    }
    private static boolean isUseMockProvider() {
        return useMockProvider;
    }
    private static boolean isFastMode() {
        return fastMode;
    }
    private static boolean isNotifications() { return notifications; }
    private static boolean isWakeLock() { return wakeLock; }

    // Adds a scaled share of the base rate for every 5 units of speed, unless adaptive
    private static float getScaledRate(float speed) {
        if (!(speed <= 0.0F) && !isAdaptive()) {
            // The step count is speed divided by 5, rounded to the nearest whole number: speed 12
            // gives floor(2.4 + 0.5) = 2 and speed 13 gives floor(2.6 + 0.5) = 3; with baseRate 10
            // and scaleFactor 0.5, speed 12 yields 10 + 10 * 0.5 * 2 = 20.
            float steps = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
            // Guards against a negative step count, although speeds at or below zero have already
            // returned the base rate.
            float factor = !(steps < 0.0F) ? steps : 0.0F;
            return baseRate + baseRate * scaleFactor * factor;
        }
        return baseRate;
    }

    private static Boolean hasLoadedKey(String key) {
        return loadedKeys.contains(key);
    }

    /**
     * Reads the stored value for a spec with the SharedPreferences getter for its type code, using
     * the spec default when the key is absent. A stored value of another type makes the getter
     * throw ClassCastException, which is caught and answered with the spec default. Stored JSON
     * text that fails to parse is logged and replaced by an empty JSONObject or JSONArray.
     */
    private static Object readPreference(SettingSpec spec) {
        try {
            switch (spec.type) {
                case 0: {
                    String fallback = null;
                    if (spec.defaultValue != null) {
                        // The String getter needs a String default, so any non-null default is
                        // converted with toString.
                        fallback = spec.defaultValue.toString();
                    }
                    return prefs.getString(spec.key, fallback);
                }
                case 1:
                    return prefs.getInt(spec.key, (Integer) spec.defaultValue);
                case 2:
                    return prefs.getFloat(spec.key, (Float) spec.defaultValue);
                case 3:
                    return prefs.getBoolean(spec.key, (Boolean) spec.defaultValue);
                case 4:
                    return prefs.getLong(spec.key, (Long) spec.defaultValue);
                case 5:
                    try {
                        return new JSONObject(prefs.getString(spec.key, spec.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")
                                + spec.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(spec.key, spec.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")
                                + spec.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + spec.key
                    + Application.decode("")));
            return spec.defaultValue;
        }
    }

    /**
     * A null value is first replaced by the spec default. Without a setter name the value passes
     * through untouched. Otherwise a public method of that name taking the boxed type for the code
     * is looked up by reflection, and its return value becomes the field value. For Boolean and
     * JSON types no method is looked up and the spec default is returned in place of the value.
     * Reflection failures are logged and yield null, which applyConfig and applyDefaults then
     * store in the field.
     */
    private static Object invokeSetter(Object value, SettingSpec spec) {
        if (value == null) {
            value = spec.defaultValue;
        }
        if (spec.setterName == null) {
            return value;
        }
        try {
            Method method;
            switch (spec.type) {
                case 0:
                    method = Settings.class.getMethod(spec.setterName, String.class);
                    break;
                case 1:
                    method = Settings.class.getMethod(spec.setterName, Integer.class);
                    break;
                case 2:
                    method = Settings.class.getMethod(spec.setterName, Float.class);
                    break;
                case 4:
                    method = Settings.class.getMethod(spec.setterName, Long.class);
                    break;
                default:
                    method = null;
                    break;
            }
            // For a static method the receiver passed to invoke is ignored, so the Class object
            // here has no effect on the call.
            return method != null ? method.invoke(Settings.class, value) : spec.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a config value for one spec, coerced to the spec's type and raised to its minimum.
     * applyConfig checks the key with has first, so json.get finds it. Strings and JSON types keep
     * whatever object the config holds.
     */
    private static Object readJsonValue(JSONObject json, SettingSpec spec) throws JSONException {
        Object value = json.get(spec.key);
        Object minimum = null;
        // org.json's NULL sentinel reports equal to null, so an explicit JSON null falls back to
        // the spec default instead of being stored.
        if (value.equals(null)) {
            return spec.defaultValue;
        }
        try {
            int type = spec.type;
            if (type == 1) {
                value = json.getInt(spec.key);
            } else if (type == 2) {
                // JSON numbers come back as double and are narrowed to float to match the Float
                // fields and putFloat.
                value = (float) json.getDouble(spec.key);
            } else if (type == 3) {
                value = json.getBoolean(spec.key);
            } else if (type == 4) {
                value = json.getLong(spec.key);
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + spec.key + Application.decode("") + value
                    + Application.decode("")
                    + spec.defaultValue + Application.decode("")));
            return spec.defaultValue;
        }
        // Specs without a minimum skip clamping entirely.
        if (spec.minValue == null) {
            return value;
        }
        int type = spec.type;
        boolean belowMinimum;
        // Only Integer, Float and Long specs are compared; for any other type belowMinimum stays
        // false, so a minimum on them has no effect.
        if (type == 1) {
            belowMinimum = ((Integer) value).intValue() < ((Integer) spec.minValue).intValue();
        } else if (type == 2) {
            belowMinimum = ((Float) value).floatValue() < ((Float) spec.minValue).floatValue();
        } else {
            belowMinimum = type == 4 && ((Long) value).longValue() < ((Long) spec.minValue).longValue();
        }
        // Example: an Integer spec with minimum 0 receiving -5 logs the key, the value and the
        // minimum, and returns 0.
        if (belowMinimum) {
            minimum = spec.minValue;
        }
        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + spec.key + Application.decode("") + value + Application.decode("") + minimum));
            value = minimum;
        }
        return value;
    }

    /**
     * Updates the field and persists it at once; apply writes to disk asynchronously, but later
     * reads through prefs see the new value immediately.
     */
    private static void setLastLocationTime(long locationTime) {
        lastLocationTime = locationTime;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), lastLocationTime);
        editor.apply();
    }

    private static void setSensorsEnabled(Boolean sensorsEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        Settings.sensorsEnabled = sensorsEnabled;
        editor.putBoolean(Application.decode(""), sensorsEnabled);
        editor.apply();
    }

    private static void setDistanceFilter(Float distanceFilter) {
        Settings.distanceFilter = distanceFilter;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), Settings.distanceFilter);
        editor.apply();
    }

    /**
     * Unlike the neighbouring setters this one only updates memory, so the value is not restored
     * from prefs on the next load.
     */
    private static void setPollCount(Integer pollCount) { Settings.pollCount = pollCount; }

    /**
     * Stages one value in the editor without applying it. Types 0, 5 and 6 are all stored as
     * strings: a null String value is passed through as null, and JSON values are written as their
     * toString text so readPreference can parse them back. Numeric and Boolean values are unboxed
     * by the typed put methods, and unknown type codes write nothing.
     */
    private static void writePreference(Object value, SettingSpec spec, SharedPreferences.Editor editor) {
        String key;
        String text;
        switch (spec.type) {
            case 0:
                key = spec.key;
                text = value != null ? value.toString() : null;
                break;
            case 1:
                editor.putInt(spec.key, (Integer) value);
                return;
            case 2:
                editor.putFloat(spec.key, (Float) value);
                return;
            case 3:
                editor.putBoolean(spec.key, (Boolean) value);
                return;
            case 4:
                editor.putLong(spec.key, (Long) value);
                return;
            case 5:
            case 6:
                key = spec.key;
                text = value.toString();
                break;
            default:
                return;
        }
        editor.putString(key, text);
    }

    /**
     * In debug builds the given title and info are replaced by fixed text before anything is
     * logged or posted.
     */
    private static void reportFailure(String title, String info) {
        if (debugBuild) {
            title = Application.decode("");
            info = Application.decode("");
        }
        StringBuffer sb = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(info));
        Log.i(Application.decode(""), sb.toString());

        SettingsFailureEvent event = new SettingsFailureEvent(title, info);
        // Subscribers on the default EventBus receive the same title and info that were written to
        // the log.
        EventBus.getDefault().post(event);
    }

    /**
     * Applies a JSON config in spec order, skipping read-only specs and keys the config lacks. For
     * each key the clamped value goes through the optional setter into the field, while the
     * preference stores the clamped value before the setter ran. All writes share one editor and
     * are committed by a single apply at the end.
     */
    private static void applyConfig(JSONObject config) {
        loadedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int index = 0; index < settingSpecs.size(); index++) {
            SettingSpec spec = settingSpecs.get(index);
            if (!spec.readOnly && config.has(spec.key)) {
                try {
                    loadedKeys.add(spec.key);
                    Object value = readJsonValue(config, spec);
                    setFieldValue(invokeSetter(value, spec), spec);
                    writePreference(value, spec, editor);
                } catch (JSONException e) {
                    // A failed key is skipped and the loop continues with the next spec, so one
                    // bad entry does not stop the rest.
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that logLevel or logHistory values set by this config reach
        // TSLog.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogHistory());
        editor.apply();
        loaded = true;
    }

    private static void setSendLogs(boolean shouldSend) {
        sendLogs = shouldSend;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), shouldSend);
        editor.apply();
    }

    private static boolean isStopOnTerminate() { return stopOnTerminate; }
    private static Integer getUpdateInterval() {
        return updateInterval;
    }
    private static Integer getTripCount() { return tripCount; }
    private static ArrayList<Integer> getActivityTypes() { return activityTypes; }
    private static JSONArray getRules() { return rulesJson; }
    private static long getLastUpdateMillis() { return lastUpdateMillis; }
    private static boolean isPassive() { return passive; }
    private static Integer getRetryCount() { return retryCount; }
    private static String getNotificationTitle() { return notificationTitle; }
    private static String getNotificationText() { return notificationText; }
    private static String getChannelId() {
        return channelId;
    }
    private static String getDefaultTag() { return defaultTag; }
    /**
     * A non-empty custom tag takes precedence; otherwise the default tag is returned.
     */
    private static String getActiveTag() { return (!customTag.isEmpty() ? customTag : defaultTag); }
    private static String getAccountName() { return accountName; }
    private static boolean isAutoSync() {
        return autoSync;
    }
    private static Integer getAttemptLimit() { return attemptLimit; }
    private static boolean isRetryEnabled() {
        // Retries count as enabled only when the flag is on and the attempt limit is non-zero; a
        // limit of 0 turns retries off even when the flag is true.
        return retryEnabled && attemptLimit.intValue() != Settings.ZERO_RETRY;
    }
    private static Integer getHeartbeatCount() { return heartbeatCount; }
    private static boolean isLogging() {
        return logging;
    }
    private static String getLicenseKey() { return licenseKey; }
    private static String getProviderLabel() { return providerLabel; }
    private static Integer getHeartbeatId() { return heartbeatId; }

    private static void markMetaDataVerified() {
        metaDataVerified = true;
    }

    // Maps an accuracy value to a location request priority
    private static Integer toPriority(Integer accuracy) {
        // Traced cases: -2, -1 and 0 give 100; 100 gives 104; 1000 and 3000 give 105; 10 and every
        // other value, such as 500, fall through to 102.
        int value = accuracy;
        if (value == -2 || value == -1 || value == 0) {
            return 100;
        }
        if (value != 10) {
            if (value == 100) {
                return 104;
            }
            if (value == 1000 || value == 3000) {
                return 105;
            }
        }
        return 102;
    }

    private static void setBaseRate(float rate) { baseRate = rate; }

    /**
     * Writes a static field of this class chosen by the spec key, using a null receiver because
     * the field is static. A key with no matching field, or a field that reflection may not set,
     * is logged and leaves the setting unchanged.
     */
    private static void setFieldValue(Object value, SettingSpec spec) {
        try {
            Field field = Settings.class.getDeclaredField(spec.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")
                    + spec.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")
                    + spec.key));
            e.printStackTrace();
        }
    }

    private static void setUserAgent(String ua) {
        userAgent = ua;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), userAgent);
        editor.apply();
    }

    private static void setRequiresCharging(boolean requiresCharging) {
        Settings.requiresCharging = requiresCharging;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), requiresCharging);
        editor.apply();
    }

    /**
     * The listed modes -2 to 2 are returned unchanged, and so is any other value, so the result
     * always equals the input.
     */
    private static Integer normalizeMode(Integer mode) {
        int value = mode;
        if (value == -2 || value == -1 || value == 0 || value == 1 || value == 2) {
            return value;
        }
        return mode;
    }

    /**
     * Resets a spec to its default when prefs has no entry for its key, or when the spec is not
     * persistent; stored persistent values are left as they are. The default goes through the
     * optional setter into the field, and the raw default is written to prefs. A single apply at
     * the end commits all resets.
     */
    private static void applyDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int index = 0; index < settingSpecs.size(); index++) {
            SettingSpec spec = settingSpecs.get(index);
            if (!prefs.contains(spec.key) || !spec.persistent) {
                setFieldValue(invokeSetter(spec.defaultValue, spec), spec);
                writePreference(spec.defaultValue, spec, editor);
            }
        }
        editor.apply();
    }

    private static void setServerUrl(String serverUrl) { Settings.serverUrl = serverUrl; }

    private static void setBusy(boolean busy) { Settings.busy = busy; }

    private static boolean checkApp(Context context) {
        return verifyApp(context);
    }

    /**
     * Parses a separated list of activity names into numeric codes after stripping the characters
     * matched by the pattern. Five names are recognised case-insensitively and map to 0, 1, 2, 8
     * and 7. Unknown names are logged and skipped, so the list can be shorter than the input.
     * Order and duplicates are kept.
     */
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> types = new ArrayList<>();
        for (String name : Arrays.asList(value.replaceAll(Application.decode(""), "")
                .split(Application.decode("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 0;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 1;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 2;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 8;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("")
                        + name));
                continue;
            }
            types.add(type);
        }
        return types;
    }

    private static void logSettings() {
        // Sized up front for a full pretty-printed settings dump.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            // An indent of 2 pretty-prints the JSON; if serialisation fails, only the header and
            // trailer are logged.
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    /**
     * With forceVerify set, the full check runs and its boolean result is ignored. Otherwise a
     * non-debuggable app that lacks any of the three flags has every setting reset through
     * applyDefaults. Debuggable apps keep their settings.
     */
    private static void ensureValid(Context context) {
        if (forceVerify) {
            verifyApp(context);
        } else if (!isDebuggable(context) && (!metaDataVerified || !configured || !metaDataFound)) {
            applyDefaults();
        }
    }

    /**
     * Only keys already present in prefs appear, so specs that were never written are left out.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int index = 0; index < settingSpecs.size(); index++) {
            SettingSpec spec = settingSpecs.get(index);
            if (prefs.contains(spec.key)) {
                Object value = readPreference(spec);
                if (spec.type == 2) {
                    // Floats are re-parsed from their text into Double so the JSON shows the short
                    // form: 0.1f would widen to 0.10000000149011612, but Double.valueOf("0.1")
                    // gives 0.1.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(spec.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("")
                            + spec.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    // Compares a digest of the package name against the id declared in the manifest meta-data
    private static boolean verifyApp(Context context) {
        // Recorded first so that reportFailure, reached at the end on any mismatch, knows whether
        // the app is debuggable.
        debugBuild = isDebuggable(context);

        String packageName = context.getPackageName();
        String appId = readMetaDataKey(context);
        String title;
        // With no meta-data value the failure report carries fixed text in place of the package
        // name.
        if (appId == null) {
            title = Application.decode("");
            packageName = Application.decode("");
        } else {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {}
            if (md != null) {
                markMetaDataVerified();
                try {
                    // Hashes the package name followed by two fixed suffixes, encoded with a fixed
                    // charset.
                    byte[] digest = md.digest((packageName + Application.decode("")
                            + Application.decode(""))
                            .getBytes(Application.decode("")));
                    // The digest is read as a non-negative BigInteger and formatted with a pattern
                    // built around twice its byte count, so an n-byte digest puts 2n into the
                    // pattern; the result is compared case-insensitively with the meta-data value,
                    // and a match returns without any report.
                    if (String.format(Application.decode("") + digest.length * 2 + Application.decode(""),
                            new BigInteger(1, digest)).equalsIgnoreCase(appId)) {
                        return true;
                    }
                } catch (Exception e) {
                    // Errors while hashing or formatting are logged, and the method goes on to
                    // report a failure.
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            title = Application.decode("");
        }
        reportFailure(title, packageName);
        return false;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    /**
     * Looks up one string in the application's manifest meta-data. A missing value or an unknown
     * package yields null, and only a found value sets metaDataFound.
     */
    private static String readMetaDataKey(Context context) {
        try {
            String appId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString(Application.decode(""));
            if (appId == null) {
                return null;
            }
            metaDataFound = true;
            return appId;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    private static Integer getPriority() {
        return priority;
    }

    /**
     * Reads a flag constant from ApplicationInfo by reflection and tests it against this app's
     * flags. Because the field is static, the object passed to getInt is ignored. Any lookup
     * failure counts as not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        String pkgName = context.getPackageName();
        try {
            Field debuggableField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            int debFlag = context.getPackageManager().getApplicationInfo(pkgName, 0).flags;
            int debugMask = debuggableField.getInt(debuggableField);
            return ((debFlag & debugMask) != 0);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    private static float getMinSpeed() {
        return minSpeed;
    }
    private static int getLogLevel() {
        return logLevel;
    }
    private static int getLogHistory() {
        return logHistory;
    }
    private static long getLastLocationTime() { return lastLocationTime; }
    private static boolean persistEnabled() { return persist; }
    private static boolean isDebugLogging() { return debugLogging; }
    private static boolean isSendLogs() { return sendLogs; }
    private static boolean isRequiresCharging() { return requiresCharging; }

    private static String getUserAgent() {
        return userAgent;
    }
    /**
     * A case-insensitive match with the fixed value counts as the default user agent.
     */
    private static boolean isUserAgentDefault() { return userAgent.equalsIgnoreCase(Application.decode("")); }

    private static boolean isAdaptive() {
        return adaptive;
    }
    private static float getBaseRate() {
        return baseRate;
    }
    private static float getScaleFactor() { return scaleFactor; }
    private static boolean isHeadless() { return headless; }
    private static String getServerUrl() { return serverUrl; }
    private static JSONObject getConfigJson() { return configJson; }
    private static JSONObject getExtrasJson() { return extrasJson; }
    private static JSONObject getStateJson() { return stateJson; }

    /**
     * A null id is replaced by a fixed fallback string, so callers never receive null.
     */
    private static String getDeviceId() {
        String id = deviceId;
        return (id == null) ? Application.decode("") : id;
    }
}
