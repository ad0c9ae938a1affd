/*
 * Tracks which Android permissions and usage-access grants the app holds, and reports them in a
 * brace-delimited state string. updatePermissionState refreshes the boolean flags that the can...
 * getters return, so those getters stay false until hasRequiredPermissions has run, either
 * directly or through appendState. Required permissions are a cached list of location, network,
 * boot and, depending on feature flags, phone-state permissions, and each is checked at runtime
 * through ContextCompat. Usage-stats and network-usage-history results combine a manifest
 * declaration with an app-ops check or, on SDK 23 only, a traffic probe whose outcome is cached in
 * AppPrefs.
 */
package com.tm.config;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.UidTrafficReader;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.usage.apps.AppInfoCollector;
import com.tm.util.Logger;
import com.tm.util.SdkInitializer.LogHelper;
import com.tm.util.SdkInitializer.LogHelper.LogCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionChecker2 implements PermissionChecker
{
	/**
	 * Tag for the warnings written by getMissingPermissions.
	 */
	protected final String logTag = "NetPerform";

	private final Context context;

	private boolean hasCallLogPermission = false;

	private boolean hasPhoneStatePermission = false;

	private boolean hasWakeLockPermission = false;

	private boolean hasLogsPermission = false;

	private boolean hasUsageStatsPermission = false;

	private boolean hasNetworkUsagePermission = false;

	/**
	 * Set by checkUsageStatsAccess; it counts only when ANDed with the matching
	 * manifest-declaration flag in the getters below.
	 */
	private boolean hasUsageStatsAccess = false;

	private boolean hasSmsPermission = false;

	/**
	 * Built once by getRequiredPermissions, so feature flags are read only on the first call.
	 */
	private List<String> requiredPermissions = null;

	/**
	 * Null until hasRequiredPermissions first runs. Below SDK 23 the first result is reused. From
	 * SDK 23 on it is recomputed on every call.
	 */
	private Boolean requiredPermissionsGranted = null;

	public PermissionChecker2(Context context)
	{
		this.context = context;
	}

	@Override
	public boolean canReadCallLog()
	{
		return hasCallLogPermission;
	}

	@Override
	public boolean canReadPhoneState()
	{
		return hasPhoneStatePermission;
	}

	public boolean canAcquireWakeLock()
	{
		return hasWakeLockPermission;
	}

	@Override
	public boolean canReadLogs()
	{
		return hasLogsPermission;
	}

	@Override
	public boolean canReadSms()
	{
		return hasSmsPermission;
	}

	@Override
	public boolean canReadUsageStats()
	{
		// Both the manifest declaration and the granted app-ops access are needed. Either one
		// alone gives false.
		return hasUsageStatsPermission && hasUsageStatsAccess;
	}

	/**
	 * Whether the permission is declared in the manifest, regardless of granted usage access.
	 */
	@Override
	public boolean isUsageStatsPermitted()
	{
		return hasUsageStatsPermission;
	}

	@Override
	public boolean canReadNetworkUsage()
	{
		return hasNetworkUsagePermission && hasUsageStatsAccess;
	}

	/**
	 * Whether the permission is declared in the manifest, regardless of granted usage access.
	 */
	@Override
	public boolean hasNetworkUsagePermissionGranted()
	{
		return hasNetworkUsagePermission;
	}

	@Override
	public boolean hasRequiredPermissions()
	{
		try
		{
			// Before API 23, permissions are granted at install time, so a computed result can be
			// reused. From API 23 on, the user can grant or revoke them at runtime, so the cache
			// is bypassed.
			if (Build.VERSION.SDK_INT < 23)
			{
				if (requiredPermissionsGranted != null)
					return requiredPermissionsGranted;
			}

			// The flags are refreshed before the missing-permission check, so the getters and the
			// stored result describe the same moment.
			updatePermissionState();
			requiredPermissionsGranted = hasNoMissingPermissions();
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
			// Any failure while checking is reported as not granted.
			requiredPermissionsGranted = false;
		}

		return requiredPermissionsGranted;
	}

	private boolean hasNoMissingPermissions()
	{
		// An empty list, and so an empty required list, counts as all granted.
		return getMissingPermissions().size() <= 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.tm.config.PermissionChecker#getMissingPermissions()
	 */
	@Override
	public List<String> getMissingPermissions()
	{
		List<String> missingPermissions = new ArrayList<String>();

		// If an exception occurs, the permissions collected up to that point are returned.
		try
		{
			List<String> requiredPermissions = getRequiredPermissions();

			for (String permission : requiredPermissions)
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				{
					Logger.logWarning(logTag, "Permission check failed, missing " + permission + ".");
					missingPermissions.add(permission);
				}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
		}

		return missingPermissions;
	}

	private void updatePermissionState()
	{
		// These four flags are refreshed on every call, whatever the SDK version.
		hasCallLogPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;
		hasPhoneStatePermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
		hasWakeLockPermission = ContextCompat.checkSelfPermission(context, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED;
		hasSmsPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED;

		// READ_LOGS is checked only on SDK 16 and below; on later versions the flag is forced to
		// false.
		if (Build.VERSION.SDK_INT <= 16)
		{
			try
			{
				hasLogsPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_LOGS") == PackageManager.PERMISSION_GRANTED;
			}
			catch (Exception e)
			{
				hasLogsPermission = false;
			}
		}
		else
			hasLogsPermission = false;

		if (Build.VERSION.SDK_INT >= 23)
		{
			try
			{
				// Usage access is looked up only when the permission is declared. Otherwise
				// hasUsageStatsAccess keeps its earlier value, but the getters AND it with this
				// false flag.
				hasUsageStatsPermission = hasDeclaredPermission("android.permission.PACKAGE_USAGE_STATS");

				if (hasUsageStatsPermission)
				{
					hasUsageStatsAccess = checkUsageStatsAccess();
				}
			}
			catch (Exception e)
			{
				hasUsageStatsPermission = false;
			}
		}
		else
		{
			hasUsageStatsPermission = false;
			hasUsageStatsAccess = false;
		}

		// Trace by version: on SDK 22, canReadNetworkUsageHistory returns false, so the flag is
		// false. On SDK 23 with a stored true, the flag falls through to the declaration check. On
		// SDK 24 and above, the check is skipped and the declaration alone decides.
		if (Build.VERSION.SDK_INT < 24 && !canReadNetworkUsageHistory(true))
		{
			hasNetworkUsagePermission = false;
		}
		else
		{
			try
			{
				hasNetworkUsagePermission = hasDeclaredPermission("android.permission.READ_NETWORK_USAGE_HISTORY");
			}
			catch (Exception e)
			{
				hasNetworkUsagePermission = false;
			}
		}
	}

	private List<String> getRequiredPermissions()
	{
		if (requiredPermissions != null)
			return requiredPermissions;

		// Read only on the first call, because the result is cached in the field below.
		FeatureFlags featureFlags = TMCoreMediator.getFeatureFlags();

		List<String> requiredPermissions = new ArrayList<String>();

		requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

		// When this flag is off, READ_PHONE_STATE moves to the optional list instead.
		if (featureFlags.isReadPhoneStateRequired())
			requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);

		requiredPermissions.add(Manifest.permission.INTERNET);
		requiredPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		requiredPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
		requiredPermissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);

		// From here on, every later call returns this same list instance.
		this.requiredPermissions = requiredPermissions;

		return this.requiredPermissions;
	}

	/**
	 * Built fresh on each call. Only checkManifestPermissions uses it, to log information about
	 * permissions the manifest lacks.
	 */
	private List<String> getOptionalPermissions()
	{
		List<String> optionalPermissions = new ArrayList<String>();

		FeatureFlags featureFlags = TMCoreMediator.getFeatureFlags();

		// Optional (WAKE_LOCK): needed for the speed test feature
		optionalPermissions.add(Manifest.permission.WAKE_LOCK);

		if (!featureFlags.isReadPhoneStateRequired())
			// READ_PHONE_STATE is optional when not required by the features
			optionalPermissions.add(Manifest.permission.READ_PHONE_STATE);

		optionalPermissions.add(Manifest.permission.READ_CALL_LOG);

		// Optional permission for app and location features before Android 5.0
		if (Build.VERSION.SDK_INT < 21 && (featureFlags.isLocationWifi() || featureFlags.isLocationGps() || featureFlags.isAppsBgtput() || featureFlags.isAppsUsage() || featureFlags.isAppsInstalled()))
			optionalPermissions.add(Manifest.permission.GET_TASKS);

		// Optional usage stats and network history access from Android 6.0 on
		if (ServiceRegistry.getSdkVersion() >= 23)
		{
			// These two are added when ServiceRegistry reports SDK 23 or above.
			// updatePermissionState decides its SDK branches with Build.VERSION.SDK_INT instead.
			optionalPermissions.add("android.permission.PACKAGE_USAGE_STATS");
			optionalPermissions.add("android.permission.READ_NETWORK_USAGE_HISTORY");
		}

		if (featureFlags.isSmsLog())
			optionalPermissions.add(Manifest.permission.READ_SMS);

		return optionalPermissions;
	}

	/*
	 * (non-Javadoc)
	 * @see com.tm.config.PermissionChecker#appendState(java.lang.StringBuilder)
	 */
	@Override
	public void appendState(StringBuilder vBuffer)
	{
		try
		{
			if (vBuffer == null)
				return;

			// Called first so that all the can... flags printed below are refreshed.
			boolean requiredGranted = hasRequiredPermissions();

			// Output is built in a local buffer and appended only at the end. An exception midway
			// therefore leaves vBuffer untouched.
			StringBuilder buffer = new StringBuilder();

			// @@permissions permissions
			buffer.append("permissions{");

			// Format version of this permissions block.
			buffer.append("v{").append(2).append("}");

			// @@hasRequiredPermissions hasRequiredPermissions
			buffer.append("hasRequiredPermissions{").append(requiredGranted ? 1 : 0).append("}");

			// @@scPhoneState scPhoneState
			buffer.append("scPhoneState{").append(canReadPhoneState() ? 1 : 0).append("}");

			// @@scCallLog scCallLog
			buffer.append("scCallLog{").append(canReadCallLog() ? 1 : 0).append("}");

			// @@scLogs scLogs
			buffer.append("scLogs{").append(canReadLogs() ? 1 : 0).append("}");

			// @@scWakeLock scWakeLock
			buffer.append("scWakeLock{").append(canAcquireWakeLock() ? 1 : 0).append("}");

			// @@scUsageStats scUsageStats
			buffer.append("scUsageStats{").append(canReadUsageStats() ? 1 : 0).append("}");

			// @@scReadNwUsage scReadNwUsage
			buffer.append("scReadNwUsage{").append(canReadNetworkUsage() ? 1 : 0).append("}");

			// @@scReadSMSLog scReadSMSLog
			buffer.append("scReadSMSLog{").append(canReadSms() ? 1 : 0).append("}");

			// mfL counts every declared permission. Entries are written only for
			// android.permission names and keep their original index. For example,
			// [android.permission.INTERNET, com.x.Y, android.permission.WAKE_LOCK] gives
			// mfL{3}mf0{INTERNET}mf2{WAKE_LOCK}.
			List<String> permissions = getManifestPermissions();

			// @@mfL mfL
			buffer.append("mfL{").append(permissions.size()).append("}");

			for (int i = 0; i < permissions.size(); i++)
			{
				String permission = permissions.get(i);

				if (permission.startsWith("android.permission."))
				{
					// Braces are stripped so a name cannot break the brace-delimited format.
					permission = permission.replace("android.permission.", "").replace("{", "").replace("}", "");
					buffer.append("mf").append(i).append("{").append(permission).append("}");
				}
			}

			buffer.append("}");

			vBuffer.append(buffer);
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
		}
	}

	@Override
	public boolean isManifestDeclarationComplete()
	{
		try
		{
			// Any failure, such as the package lookup failing, yields false.
			List<String> registeredPermissions = getManifestPermissions();
			List<String> requiredPermissions = getRequiredPermissions();

			for (String permission : requiredPermissions)
				if (!registeredPermissions.contains(permission))
					return false;

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.tm.config.PermissionChecker#checkManifestPermissions()
	 */
	@Override
	public void checkManifestPermissions()
	{
		// On builds that are not debuggable, the method returns without logging anything.
		if (!SystemStats.isDebuggable(context))
			return;

		// checked on debuggable builds only

		boolean result = true;

		try
		{
			List<String> registeredPermissions = getManifestPermissions();

			List<String> requiredPermissions = getRequiredPermissions();
			List<String> optionalPermissions = getOptionalPermissions();

			for (String permission : requiredPermissions)
				if (!registeredPermissions.contains(permission))
				{
					LogHelper.log(LogCategory.PERMISSIONS, "Manifest permission check failed, permission " + permission + " is not registered in the application manifest file.");
					result = false;
				}

			// Missing optional permissions are only logged as information and do not change the
			// result.
			for (String permission : optionalPermissions)
				if (!registeredPermissions.contains(permission))
					if (permission.equals(Manifest.permission.WAKE_LOCK))
						LogHelper.log(LogCategory.PERMISSIONS, "Manifest permission check information: Permission " + permission + " is required if you use the speed test feature.");
					else
						LogHelper.log(LogCategory.PERMISSIONS, "Manifest permission check information: Permission " + permission + " may enable further measurements on some Android versions.");
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
			result = false;
		}

		if (result)
			LogHelper.log(LogCategory.PERMISSIONS, "Manifest permission check completed successfully, all mandatory permissions registered in the " + "manifest file.");
		else
			LogHelper.log(LogCategory.PERMISSIONS, "Manifest permission check failed.");
	}

	@NonNull
	private List<String> getManifestPermissions() throws PackageManager.NameNotFoundException
	{
		AppInfoCollector.PackageDetails packageInfo = null;
		String packageName = context.getPackageName();

		// GET_PERMISSIONS is needed so that requestedPermissions is filled in.
		packageInfo = ServiceRegistry.getPackages().getPackageDetails(packageName, PackageManager.GET_PERMISSIONS);

		String[] permissionArray = packageInfo.requestedPermissions;

		ArrayList<String> manifestPermissions = new ArrayList<String>();
		// requestedPermissions can be null when the manifest requests nothing; an empty list is
		// returned then.
		if (permissionArray != null)
			Collections.addAll(manifestPermissions, permissionArray);

		return manifestPermissions;
	}

	/**
	 * Returns true only on an exact name match. Any failure is reported and treated as not
	 * declared.
	 */
	private boolean hasDeclaredPermission(String permission)
	{
		try
		{
			AppInfoCollector.PackageDetails packageInfo = null;
			String packageName = context.getPackageName();

			packageInfo = ServiceRegistry.getPackages().getPackageDetails(packageName, PackageManager.GET_PERMISSIONS);

			String[] permissions = packageInfo.requestedPermissions;
			if (permissions != null)
			{
				for (String perm : permissions)
					if (perm.equals(permission))
					{
						return true;
					}
				return false;
			}
			return false;
		}
		catch (Exception e)
		{
			TMCoreMediator.reportError(e);
			return false;
		}
	}

	/**
	 * Checks whether usage stats access is granted to this app on Android 6 (and above)
	 * @return True if access is granted 
	 */
	@Override
	@TargetApi(23)
	public boolean checkUsageStatsAccess()
	{
		try
		{
			if (Build.VERSION.SDK_INT < 23)
				return false;

			// The app-ops check needs both the uid and the package name of this app.
			AppInfoCollector.ApplicationDetails app = ServiceRegistry.getPackages().getApplicationInfo(context.getPackageName(), 0);
			int uid = app.uid;

			String s = app.packageName;

			// Only MODE_ALLOWED counts as access, and the field is updated as a side effect. On an
			// exception, false is returned and the field keeps its old value.
			hasUsageStatsAccess = ServiceRegistry.getAppOps().checkPermission("android:get_usage_stats", uid, s) == AppOpsManager.MODE_ALLOWED;
			return hasUsageStatsAccess;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	@TargetApi(23)
	public void cacheUsageStatsAccess()
	{
		// Acts only on SDK 23, and stores true only when nothing is stored yet; an existing value
		// is kept.
		if (ServiceRegistry.getSdkVersion() == 23)
		{
			// no cached value yet -> store the default
			if (AppPrefs.getUsageAccessRequired() == null)
			{
				AppPrefs.setUsageAccessRequired(true);
			}
		}
	}

	/**
	 * Only evaluated on SDK version 23. Returns the cached value if present; otherwise, if
	 * ignoreCache is set, inspects the traffic of other apps and caches the outcome.
	 */
	@Override
	@TargetApi(23)
	public boolean canReadNetworkUsageHistory(boolean ignoreCache)
	{
		if (ServiceRegistry.getSdkVersion() != 23)
			return false;

		Boolean cached = AppPrefs.getUsageAccessRequired();
		if (cached != null)
			return cached;

		if (ignoreCache)
		{
			try
			{
				List<AppInfoCollector.PackageDetails> records = TMCoreMediator.getInstance().getInstalledApps();
				// The app's own uid is skipped below, because only traffic of other apps is
				// probed. If the uid is unknown (-1), the method returns false without caching
				// anything.
				final int usr = SystemStats.getCurrentUid();
				if (usr == -1)
					return false;

				// An empty app list returns true without storing a value, so a later call probes
				// again.
				if (!records.isEmpty())
				{
					long ts = SystemStats.getCurrentTimeMillis();
					for (AppInfoCollector.PackageDetails p : records)
					{
						int uid = p.uid;
						if (uid == usr)
							continue;
						long received = UidTrafficReader.getRxBytes(uid, ts);
						long send = UidTrafficReader.getTxBytes(uid, ts);

						// Traffic seen for any other app, for example 10 received bytes, stores
						// and returns false. If every other app shows zero, true is stored and
						// returned.
						if (received + send > 0)
						{
							AppPrefs.setUsageAccessRequired(false);
							return false;
						}
					}

					AppPrefs.setUsageAccessRequired(true);
					return true;
				}

				return true;
			}
			catch (Exception e)
			{
				TMCoreMediator.reportError(e);
				// Failures return true without caching.
				return true;
			}
		}

		// Without ignoreCache and with no stored value, the result is false.
		return false;
	}
}
