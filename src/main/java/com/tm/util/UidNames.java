package com.tm.util;

import android.os.Process;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the Android system uids (below the first app uid, 10000). An unknown uid has no name.
 */
class UidNames {

    private static final Map<Integer, String> KNOWN = new HashMap<>();

    static {
        KNOWN.put(0, "system.root");
        KNOWN.put(Process.SYSTEM_UID, "system.android");
        KNOWN.put(Process.PHONE_UID, "system.radio");
        KNOWN.put(Process.BLUETOOTH_UID, "system.bluetooth");
        KNOWN.put(Process.WIFI_UID, "system.wifi");
        KNOWN.put(1021, "system.gps");
        KNOWN.put(Process.NFC_UID, "system.nfc");
        KNOWN.put(Process.SHELL_UID, "system.shell");
    }

    static Map<Integer, String> getKnownUids() {
        return KNOWN;
    }

    static String getName(int uid) {
        return KNOWN.get(uid);
    }
}
