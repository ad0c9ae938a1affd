/*
 * Abstraction over package queries that return app and package details as AppInfoCollector types.
 * Lookups go by package name, by uid, or cover all installed packages.
 */
package com.tm.system.api;

import android.content.pm.PackageInfo;

import com.tm.usage.apps.AppInfoCollector;

import java.util.List;

public interface PackageProvider {

    AppInfoCollector.ApplicationDetails getApplicationInfo(String packageName, int flags);

    AppInfoCollector.PackageDetails getPackageInfo(String uid);

    AppInfoCollector.PackageDetails getPackageDetails(final String uid, final int value);

    String getNameForUid2(int uid);

    String[] getPackagesForUid2(int uid);

    List<PackageInfo> getInstalledPackages2(int flags);
}
