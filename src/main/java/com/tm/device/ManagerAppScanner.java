/*
 * Checks whether any of a fixed set of device manager packages is installed and writes the matches
 * into a status string. The constructor registers the candidate package names together with their
 * manager type. scan rebuilds detectedApps by asking the package provider about each candidate and
 * records the version code of those it finds. appendStatus runs a fresh scan and appends one
 * nested block per detected app.
 */
package com.tm.device;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.tm.usage.apps.AppInfoCollector;

import java.util.ArrayList;
import java.util.List;

public class ManagerAppScanner {
    public enum ManagerType {
        SAMSUNG_SMART_MANAGER,
        HUAWEI_SYSTEM_MANAGER,
        UNKNOWN
    }

    private List<ManagerApp> apps = new ArrayList<>();
    private List<ManagerApp> detectedApps = new ArrayList<>();
    private Context context;

    public class ManagerApp {
        String packageName;
        ManagerType type;
        int versionCode = -1;
        boolean installed = false;

        ManagerApp(String packageName, ManagerType type) {
            this.packageName = packageName;
            this.type = type;
        }

        public String describe() {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("pn{").append(packageName).append("}")
                    .append("ty{").append(type.toString()).append("}")
                    .append("vc{").append(String.valueOf(versionCode)).append("}");
            return sb.toString();
        }

    }

    public ManagerAppScanner(@NonNull Context context) {
        this.context = context;
        apps.add(new ManagerApp("com.samsung.android.sm", ManagerType.SAMSUNG_SMART_MANAGER));
        apps.add(new ManagerApp("com.samsung.android.lool", ManagerType.SAMSUNG_SMART_MANAGER));
        apps.add(new ManagerApp("com.huawei.systemmanager", ManagerType.HUAWEI_SYSTEM_MANAGER));
    }

    public void scan() {
        // The list is replaced before the provider lookup, so a missing provider or an error drops
        // the previous scan's results instead of keeping them.
        detectedApps = new ArrayList<ManagerApp>();
        try {

            PackageProvider ps = ServiceRegistry.getPackages();

            if (ps == null) return;

            for (ManagerApp app : apps) {

                AppInfoCollector.PackageDetails packageDetails = null;
                try {
                    packageDetails = ps.getPackageInfo(app.packageName);
                } catch (Exception e) {
                    // not installed
                }

                // A lookup that throws counts as not installed, and the returned package name must
                // also match the name that was requested.
                if (packageDetails != null && packageDetails.packageName.equals(app.packageName)) {
                    app.installed = true;
                    app.versionCode = packageDetails.versionCode;
                    detectedApps.add(app);
                }
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    public boolean hasDetectedApps() {
        return (detectedApps != null && !detectedApps.isEmpty());
    }

    public void appendStatus(StringBuilder b) {

        scan();

        if (hasDetectedApps()) {
            b.append("appOpt{");

            // Entries are numbered by position, for instance
            // appOpt{i0{pn{com.huawei.systemmanager}ty{HUAWEI_SYSTEM_MANAGER}vc{...}}}. Nothing at
            // all is appended when no app is found.
            for (int i = 0; i < detectedApps.size(); i++)
                b.append("i").append(i).append("{").append(detectedApps.get(i).describe()).append("}");

            b.append("}");
        }
    }

}
