package com.tm.config;

import java.util.List;

/**
 * The permission and usage-access checks the core asks before it reads protected data.
 */
public interface PermissionChecker {
    boolean canReadCallLog();

    boolean canReadPhoneState();

    boolean canReadLogs();

    boolean canReadSms();

    boolean canReadUsageStats();

    boolean isUsageStatsPermitted();

    boolean canReadNetworkUsage();

    boolean hasNetworkUsagePermissionGranted();

    boolean hasRequiredPermissions();

    List<String> getMissingPermissions();

    void appendState(StringBuilder buffer);

    boolean isManifestDeclarationComplete();

    void checkManifestPermissions();

    boolean checkUsageStatsAccess();

    void cacheUsageStatsAccess();

    boolean canReadNetworkUsageHistory(boolean ignoreCache);
}
