/*
 * Provides static typed read and write helpers over one SharedPreferences file whose name comes
 * from the core configuration. getPrefs opens that file on first use, caches it in a static field
 * and stamps a creation time if the file lacks one; every getter goes through it. Each write
 * creates a fresh PrefsEditor, puts one key and commits, and the encoded-string pair stores text
 * as Base64.
 */
package com.tm.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;

abstract class Prefs {

	private static final String KEY_PREF_FILE_INIT_TS = "KEY_PREF_FILE_INIT_TS";

	private static SharedPreferences prefs = null;

	// Lazily opens the preferences file and records when it was first created.
	static SharedPreferences getPrefs() {
		if (prefs == null) {
			String sharedPrefsName = TMCoreMediator.getConfig().getLocalPrefsName();
			prefs = TMCoreMediator.getContext().getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

			if (getPrefs() != null) {
				if (!prefs.contains(KEY_PREF_FILE_INIT_TS)) {
					SharedPreferences.Editor editor = prefs.edit();

					editor.putLong(KEY_PREF_FILE_INIT_TS, SystemStats.getCurrentTimeMillis());
					editor.apply();
				}
			}
		}
		return prefs;
	}

	public static int getInt(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}

	public static long getLong(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putLong(key, value);
		prefsEditor.commit();
	}

	public static String getString(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	public static void putString(String key, String value) {
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}

	public static String getDecodedString(String key, String defValue) {
		String temp = getString(key, defValue);
		if (temp == null) {
			return defValue;
		}
		String result = defValue;

		try {
			// A stored value that is not valid Base64 raises IllegalArgumentException, which is
			// reported, and defValue is returned.
			result = new String(Base64.decode(temp.getBytes(), Base64.NO_WRAP));
		} catch (IllegalArgumentException e) {
			TMCoreMediator.reportError(e);
		}

		return result;
	}

	public static void putEncodedString(String key, String value) {
		try {
			// A null value throws inside the try; the error is reported and nothing is stored.
			String temp = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
			putString(key, temp);
		} catch (Exception e) {
			TMCoreMediator.reportError(e);
		}
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}

	public static long getInitTimestamp() {
		return getLong(KEY_PREF_FILE_INIT_TS, 0L);
	}

}
