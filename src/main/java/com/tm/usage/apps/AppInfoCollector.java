package com.tm.usage.apps;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;

@SuppressWarnings("WeakerAccess")
public class AppInfoCollector {


    /**
     * Holds all the details of a package
     */
    public static class PackageDetails {
        public int uid;
        public int versionCode;
        public String packageName = "";
        public String versionName = "";
        public String sharedUserId = "";
        @NonNull
        public ServiceDetails[] services = new ServiceDetails[0];
        @NonNull
        public String[] requestedPermissions = new String[0];

        public static PackageDetails fromPackageInfo(@Nullable PackageInfo packageInfo) {
            PackageDetails packageDetails = new PackageDetails();

            if (packageInfo != null) {
                packageDetails.uid = packageInfo.applicationInfo.uid;
                packageDetails.versionCode = packageInfo.versionCode;
                packageDetails.packageName = nullToEmpty(packageInfo.packageName);
                packageDetails.versionName = nullToEmpty(packageInfo.versionName);
                packageDetails.sharedUserId = nullToEmpty(packageInfo.sharedUserId);
                packageDetails.services = extractServices(packageInfo);
                packageDetails.requestedPermissions = packageInfo.requestedPermissions != null ? packageInfo.requestedPermissions : new String[0];
            }

            return packageDetails;
        }


        @NonNull
        static ServiceDetails[] extractServices(@NonNull PackageInfo packageInfo) {
            ServiceInfo[] serviceInfo = packageInfo.services;
            ServiceDetails[] services = new ServiceDetails[0];
            if (serviceInfo != null) {
                services = new ServiceDetails[serviceInfo.length];
                for (int i = 0; i < serviceInfo.length; i++) {
                    services[i] = ServiceDetails.fromServiceInfo(serviceInfo[i]);
                }
            }
            return services;
        }
    }

    public static class ServiceDetails {
        public String permission;
        public String name;

        @NonNull
        static ServiceDetails fromServiceInfo(@Nullable ServiceInfo serviceInfo) {
            ServiceDetails serviceDetails = new ServiceDetails();

            if (serviceInfo != null) {
                serviceDetails.permission = nullToEmpty(serviceInfo.permission);
                serviceDetails.name = nullToEmpty(serviceInfo.name);
            }

            return serviceDetails;
        }
    }

    /**
     * Holds all the details of one application
     */
    public static class ApplicationDetails {
        public int minSdkVersion;
        public int targetSdkVersion;
        public int uid;
        public String label = "";
        public String packageName = "";

        public static ApplicationDetails fromApplicationInfo(@Nullable ApplicationInfo applicationInfo) {
            ApplicationDetails applicationDetails = new ApplicationDetails();

            if (applicationInfo != null) {
                applicationDetails.label = getAppLabel(applicationInfo);
                applicationDetails.minSdkVersion = getMinSdk(applicationInfo);
                applicationDetails.targetSdkVersion = applicationInfo.targetSdkVersion;
                applicationDetails.uid = applicationInfo.uid;
                applicationDetails.packageName = applicationInfo.packageName;
            }

            return applicationDetails;
        }

        @TargetApi(24)
        final static int getMinSdk(final ApplicationInfo appInfo) {
            return Build.VERSION.SDK_INT > 23 ? appInfo.minSdkVersion : -1;
        }


        final static String getAppLabel(final ApplicationInfo app) {
            try {
                return ServiceRegistry.getContext().getPackageManager().getApplicationLabel(app).toString();
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
                return "";
            }
        }
    }

    private static String nullToEmpty(@Nullable String s) {
        return s != null ? s : "";
    }
}
