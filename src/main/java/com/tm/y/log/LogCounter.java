/*
 * Persists the number of stored API logs under one key in local shared preferences, reading
 * through a lazily cached SharedPreferences and writing through PrefsEditor with an immediate
 * commit.
 */
package com.tm.y.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.PrefsEditor;

class LogCounter {
    // SHARED PREFERENCES KEYS
    private static final String KEY_LOG_COUNT = "KEY_LOG_COUNT";

    // SHARED PREFERENCES CACHE
    private static SharedPreferences prefs = null;

    void setLogCount(int logCount) {
        writeInt(KEY_LOG_COUNT, logCount);
    }

    int getLogCount() {
        // Returns 0 when no count has been stored yet.
        return readInt(KEY_LOG_COUNT, 0);
    }

    // SHARED PREFERENCES
    private static SharedPreferences getPrefs() {
        // The preferences name comes from the core config, and the instance is kept in a static
        // field for all later reads.
        if (prefs == null) {
            final String prefsName = TMCoreMediator.getConfig().getLocalPrefsName();
            prefs = TMCoreMediator.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private static int readInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    private static void writeInt(String key, int value) {
        final PrefsEditor editor = new PrefsEditor();
        editor.putInt(key, value);
        editor.commit();
    }
}
