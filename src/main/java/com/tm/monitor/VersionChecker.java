package com.tm.monitor;

import com.tm.prefs.AppPrefs;

/**
 * Compares the version code stored in AppPrefs with the one of the loaded configuration.
 */
public class VersionChecker {

    public enum UpgradeType {
        /** The stored version code equals the configured one. */
        UNCHANGED,
        /** The stored version code differs from the configured one, or none is stored yet. */
        UPDATED
    }

    /**
     * TransmitTask stores the configured version code (AppPrefs.setLastVersionCode) while this
     * returns UPDATED, so after that it returns UNCHANGED until the configured code changes.
     */
    public static UpgradeType getUpgradeType() {
        final int lastVersionCode = AppPrefs.getLastVersionCode();
        final int versionCode = TMCoreMediator.getConfig().getVersionCode();
        if (lastVersionCode == versionCode) {
            return UpgradeType.UNCHANGED;
        }
        return UpgradeType.UPDATED;
    }

    /**
     * Marks a first start (no version stored yet) and a start after a version change.
     */
    public static void handleUpgrade() {
        AppPrefs.setTmNew(AppPrefs.getLastVersionCode() == 0);
        AppPrefs.setTmUpdated(getUpgradeType() == UpgradeType.UPDATED);
    }
}
