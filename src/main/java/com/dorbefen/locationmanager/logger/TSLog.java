/*
 * Keeps an in-memory list of log records that Logger fills, prunes old ones as new ones arrive,
 * and can send them over HTTP. Each Logger call writes to android.util.Log first and then calls
 * record, which drops records older than maxHistory days and appends the new one only if its level
 * is at most logLevel. uploadLog builds its body from the list under its lock, on
 * BackgroundGeolocation's thread pool, and POSTs it; destroyLog empties the list. The static
 * error, warn, header and boxRow helpers only build message text and record nothing.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The location manager's log: records kept in memory, within the log level and
 * the max history, and written to android.util.Log too.
 */
public class TSLog {
    private static final String TAG = "TSLog";
    private static final String BOX_LINE = "══════════════════════════════════════════════════";
    /**
     * Indexed by level: 1 ERROR, 2 WARN, 3 INFO; Logger never records level 0.
     */
    private static final String[] LEVEL_NAMES = {"OFF", "ERROR", "WARN", "INFO"};
    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_WARN = 2;
    private static final int LEVEL_INFO = 3;
    /**
     * Milliseconds in a day, a long, so maxHistory * DAY_MS is computed in long arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Shared by all threads; every access below locks on the list itself.
     */
    private static final List<Record> records = new ArrayList<>();
    /**
     * A record is kept when its level is at most this value: 5 keeps all three levels, 1 keeps
     * errors only, 0 keeps none.
     */
    private static int logLevel = 5;
    /**
     * Days of history, checked only when a record is added.
     */
    private static int maxHistory = 3;

    public static final Logger logger = new Logger();

    public static class Record {
        public final long time;
        public final int level;
        public final String message;

        Record(long time, int level, String message) {
            this.time = time;
            this.level = level;
            this.message = message;
        }

        @Override
        public String toString() {
            // Prints the date, the time with milliseconds, the level name and the message,
            // separated by spaces; the message may contain spaces itself.
            return String.format("%tF %<tT.%<tL %s %s", time, LEVEL_NAMES[level], message);
        }
    }

    public static class Logger {
        public void info(String message) {
            Log.i(TAG, message);
            record(LEVEL_INFO, message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
            record(LEVEL_WARN, message);
        }

        public void error(String message) {
            Log.e(TAG, message);
            record(LEVEL_ERROR, message);
        }

        /**
         * The throwable's toString, its class name and message, is appended to the stored text,
         * while Log.e also gets the stack trace.
         */
        public void error(String message, Throwable error) {
            Log.e(TAG, message, error);
            record(LEVEL_ERROR, message + " " + error);
        }
    }

    private static void record(int level, String message) {
        long now = System.currentTimeMillis();
        synchronized (records) {
            // Records are added in time order: the oldest stand first
            while (!records.isEmpty() && records.get(0).time < now - maxHistory * DAY_MS) {
                records.remove(0);
            }
            // The pruning above runs even when the level filter drops this record.
            if (level <= logLevel) {
                records.add(new Record(now, level, message));
            }
        }
    }

    /**
     * Returns the message with a double-exclamation marker in front; as with warn, nothing is
     * logged here.
     */
    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String header(String title) {
        // Builds the top of a text box: a border, the title row and a divider, starting with a
        // newline so the box begins on its own line.
        return "\n╔" + BOX_LINE + "\n║ " + title + "\n╠" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        // Takes effect on the next record; records already stored are kept whatever their level.
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        // Takes effect the next time a record is added, when older records are pruned against it.
        maxHistory = days;
    }

    public static void destroyLog() {
        synchronized (records) {
            records.clear();
        }
    }

    // POSTs the selected records as plain text, one a line
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // The whole upload runs on the shared pool, so the callback is answered from a pool
        // thread, not the caller's.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder body = new StringBuilder();
                // The body is built under the list's lock, so records added during the network
                // call don't change it.
                synchronized (records) {
                    for (Record record : query.select(records)) {
                        body.append(record).append('\n');
                    }
                }
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // getResponseCode waits for the server's answer; only 2xx counts as success,
                    // otherwise the numeric status is the failure text, so 500 gives "500".
                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(String.valueOf(status));
                    }
                } catch (IOException e) {
                    // Connection and write errors end here with the exception message, including a
                    // malformed URL, since MalformedURLException is an IOException.
                    callback.onFailure(e.getMessage());
                } finally {
                    if (connection != null) {
                        // Runs on success and failure alike, once a connection was opened.
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
