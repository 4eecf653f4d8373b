/*
 * Keeps crash-log entries as one JSON array string in a SharedPreferences file, shared through a
 * single lazily created instance. saveLogs overwrites the stored string, and drainLogs reads it
 * back and then clears it; both write through setLogString. All three methods are synchronized on
 * the instance.
 */
package com.payu.crashlogger.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

public final class LogCache {

    public static volatile LogCache instance;
    public static final Factory factory = new Factory();
    public Context context;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    //This is only to get the cache, don't store context/ activity reference in cache
    public LogCache(Context context2) {
        this.context = this.context;
        SharedPreferences sharedPreferences;
        if (context2 == null) {
            sharedPreferences = null;
        } else {
            // Mode 0 is Context.MODE_PRIVATE. With a null context, preferences and editor stay
            // null: every write is skipped and drainLogs returns an empty array.
            sharedPreferences = context2.getSharedPreferences("PAYU_CRASHLYTICS_APP_PREF", 0);
        }
        this.preferences = sharedPreferences;
        this.editor = sharedPreferences == null ? null : sharedPreferences.edit();
    }


    public final synchronized JSONArray drainLogs() {
        try {
            JSONArray jsonArray;
            jsonArray = new JSONArray();
            // Absent or empty stored text yields an empty array. Text that is not valid JSON makes
            // the JSONArray constructor throw before setLogString runs, so the stored logs are
            // kept.
            String logStringSplitter = this.preferences == null ? null : this.preferences.getString("KEY_PAYU_LOGS", "");
            if (!(logStringSplitter == null || logStringSplitter.length() == 0)) {
                jsonArray = new JSONArray(logStringSplitter);
            }
            setLogString("");
            return jsonArray;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


    public final synchronized void setLogString(String str) {
        SharedPreferences.Editor editor = this.editor;
        if (editor != null) {
            editor.putString("KEY_PAYU_LOGS", str);
        }
        SharedPreferences.Editor editor2 = this.editor;
        if (editor2 != null) {
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor2.apply();
        }
    }


    public final synchronized void saveLogs(JSONArray logs) {
        setLogString(logs.toString());
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Factory {

        /**
         * Uses double-checked locking on the volatile field. The context passed on the first call
         * builds the only instance, and contexts passed on later calls are ignored.
         */
        public final LogCache getInstance(Context context) {
            LogCache instance2 = LogCache.instance;
            if (instance2 != null) {
                return instance2;
            }
            LogCache logCache;
            synchronized (this) {
                logCache = LogCache.instance;
                if (logCache == null) {
                    logCache = new LogCache(context);
                    LogCache.instance = logCache;
                }
            }
            return logCache;
        }
    }
}
