/*
 * Builds a snapshot of the host app's version name, version code, label and package name from the
 * package registry, and takes buildNumber from the last version code stored in preferences. Any
 * exception during the lookup is reported, and the strings become "unknown" and the version code
 * 0. Null strings left after a lookup that succeeded are also replaced with "unknown", so callers
 * never get a null string.
 */
package com.tm.monitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tm.platform.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.usage.apps.AppInfoCollector;

class AppInfo
{
  int buildNumber;
  String versionName="";
  String appName="";
  String packageName="";
  int versionCode;

  static AppInfo fromContext(Context ctx)
  {
    AppInfo info = new AppInfo();
    try
    {

      final AppInfoCollector.PackageDetails packageDetails =
              ServiceRegistry.getPackages().getPackageDetails(ctx.getPackageName(),0);
      info.versionName = packageDetails.versionName;
      info.versionCode = packageDetails.versionCode;


      final AppInfoCollector.ApplicationDetails applicationDetails =
              ServiceRegistry.getPackages().getApplicationInfo((ctx.getPackageName()), PackageManager.GET_META_DATA);
      // Without application details the label keeps its empty default, not "unknown", unless the
      // lookup throws.
      if (applicationDetails != null)
      {
        info.appName = applicationDetails.label;
      }

      // package name
      info.packageName = packageDetails.packageName;

    }
    catch(Exception e)
    {
      TMCoreMediator.reportError(e);
      info.versionName="unknown";
      info.versionCode=0;
      info.appName="unknown";
      info.packageName="unknown";
    }
    if(info.versionName == null)
      info.versionName="unknown";
    if(info.appName == null)
      info.appName="unknown";
    if(info.packageName == null)
      info.packageName="unknown";
    // Read from preferences rather than the package lookup, so it is set even when the lookup
    // failed.
    info.buildNumber = AppPrefs.getLastVersionCode();
    return info;
  }
}
