/*
 * Answers package queries through the Android PackageManager, which is fetched from the stored
 * context on first use. Every public method checks getPackageManager first and, when it is null,
 * returns an empty detail object, "", an empty array or an empty list. Package lookups that throw
 * NameNotFoundException also fall back to the empty detail objects, so those two methods never
 * return null.
 */
package com.tm.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.system.api.PackageProvider;
import com.tm.usage.apps.AppInfoCollector.ApplicationDetails;
import com.tm.usage.apps.AppInfoCollector.PackageDetails;

import java.util.ArrayList;
import java.util.List;

public class PackageQuery implements PackageProvider {

	private PackageManager packageManager;
	private Context context;

	PackageQuery(Context applicationContext) {
		context = applicationContext;
	}

	/**
	 * Only a non-null manager is cached, so a null lookup is retried on the next call.
	 */
	@Nullable
	private PackageManager getPackageManager(){
		if (packageManager == null) {
			packageManager = context.getPackageManager();
		}
		return packageManager;
	}

	@NonNull
	@Override
	public PackageDetails getPackageInfo(String packageName) {
		return getPackageDetails(packageName, PackageManager.GET_META_DATA);
	}

	@NonNull
	@Override
	public PackageDetails getPackageDetails(String packageName, int flags) {
		if (getPackageManager() != null) {
			try {
				// Reads the field directly because the check above has just filled it.
				return PackageDetails.fromPackageInfo(packageManager.getPackageInfo(packageName, flags));
			} catch (PackageManager.NameNotFoundException ignore) {
			}
		}
		// Reached both when the manager is missing and when the package is not installed, so
		// callers can't tell the two cases apart from the result.
		return new PackageDetails();
	}

	@Override
	public String getNameForUid2(int uid) {
		// "" is returned only when the manager is missing; otherwise the manager's own result
		// passes through unchanged.
		return (getPackageManager() != null) ? getPackageManager().getNameForUid(uid) : "";
	}

	@Override
	public String[] getPackagesForUid2(int uid) {
		return (getPackageManager() != null) ? getPackageManager().getPackagesForUid(uid) : new String[0];
	}

	@NonNull
	@Override
	@MainThread
	public List<PackageInfo> getInstalledPackages2(int flags) {
		return (getPackageManager() != null) ? getPackageManager().getInstalledPackages(flags) : new ArrayList<PackageInfo>();
	}

	@NonNull
	@Override
	public ApplicationDetails getApplicationInfo(String packageName, int flags) {
		if (getPackageManager() != null) {
			try {
				return ApplicationDetails.fromApplicationInfo(packageManager.getApplicationInfo(packageName, flags));
			} catch (PackageManager.NameNotFoundException ignore) {
			}
		}
		return new ApplicationDetails();
	}
}
