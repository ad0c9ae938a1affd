/*
 * Persists the heartbeat state and the activation code in a private SharedPreferences file named
 * tm_heartbeat_prefs. State fields are stored as longs, a Base64 string and the mode ordinal, and
 * savePrefs and loadPrefs must use the same key strings to round-trip. The activation code has its
 * own key and reads as -1 when missing. clearPrefs wipes every key, the code included, and deletes
 * the backing files.
 */
package com.tm.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;

import java.io.File;

class HeartBeatStorage {

    private static long getPrefLong(String key, long defaultValue) {
        SharedPreferences preferences = HeartBeatStorage.getPrefs();
        // Each read goes through the preferences returned by getPrefs; nothing is cached here.
        return preferences.getLong(key, defaultValue);
    }

    private static void putPrefLong(String key, long value) {
        SharedPreferences preferences = HeartBeatStorage.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        // apply() writes to disk asynchronously, but the new value is visible to reads right away.
        editor.apply();
    }

    private static SharedPreferences getPrefs() {
        return TMCoreMediator.getContext().getSharedPreferences("tm_heartbeat_prefs", Context.MODE_PRIVATE);
    }

    static void clearPrefs() {
        SharedPreferences preferences = HeartBeatStorage.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        // After clear() has emptied the keys, the XML file and its .bak copy under shared_prefs,
        // beside the files directory, are deleted as well.
        String xmlFileName = TMCoreMediator.getContext().getFilesDir().getParent() + "/shared_prefs/" + "tm_heartbeat_prefs" + ".xml";
        File xmlFile = new File(xmlFileName);
        xmlFile.delete();
        String bakupFileName = TMCoreMediator.getContext().getFilesDir().getParent() + "/shared_prefs/" + "tm_heartbeat_prefs" + ".bak";
        File bakupFile = new File(bakupFileName);
        bakupFile.delete();
    }

    static void savePrefs(HeartBeatState manager) {
        SharedPreferences preferences = HeartBeatStorage.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("KEY_ACTICATION_TS", manager.activationTs);
        editor.putLong("KEY_DEACTIVATION_TS", manager.deactivationTs);
        editor.putLong("KEY_LAST_TRANSMISSION_TS", manager.lastTransmissionTs);
        // Stored as Base64 and decoded in loadPrefs; for example, an empty response round-trips as
        // an empty string.
        editor.putString("KEY_LAST_TRANSMISSION_RESPONSE", Base64.encodeToString(manager.lastTransmissionResponse.getBytes(), Base64.NO_WRAP));
        editor.putInt("KEY_HEARTBEAT_STATE", manager.state.ordinal());
        editor.apply();
    }

    static HeartBeatState loadPrefs() {
        SharedPreferences preferences = HeartBeatStorage.getPrefs();
        HeartBeatState manager = new HeartBeatState();
        manager.activationTs = preferences.getLong("KEY_ACTICATION_TS", 0L);
        manager.deactivationTs = preferences.getLong("KEY_DEACTIVATION_TS", 0L);
        manager.lastTransmissionTs = preferences.getLong("KEY_LAST_TRANSMISSION_TS", 0L);
        manager.lastTransmissionResponse = new String(Base64.decode(preferences.getString("KEY_LAST_TRANSMISSION_RESPONSE", ""), Base64.NO_WRAP));
        // A missing state defaults to the INACTIVE ordinal, so a fresh install loads as inactive
        // and activateState starts a new cycle.
        manager.state = HeartBeatManager.HeartBeatMode.values()[preferences.getInt("KEY_HEARTBEAT_STATE", HeartBeatManager.HeartBeatMode.INACTIVE.ordinal())];
        return manager;
    }

    static void saveActivationCode(long code) {
        HeartBeatStorage.putPrefLong("KEY_ACTIVATION_CODE", code);
    }

    static long getActivationCode() {
        // The default -1 is not a valid code, so nothing activates until a code has been saved.
        return HeartBeatStorage.getPrefLong("KEY_ACTIVATION_CODE", -1L);
    }
}
