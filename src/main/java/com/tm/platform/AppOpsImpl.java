/*
 * Checks app-op permissions through AppOpsManager, which only exists from KITKAT. The manager is
 * fetched lazily and cached. Below KITKAT, or when the lookup fails, checkPermission answers
 * AppOpsManager.MODE_DEFAULT.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import com.tm.system.api.PermissionChecker;

/**
 * Implementation of {@link PermissionChecker} for {@link ServiceRegistry}
 */
public class AppOpsImpl implements PermissionChecker {

    private Context context;
    private AppOpsManager appOpsManager;

    AppOpsImpl(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private AppOpsManager getAppOpsManager() {
        // Below KITKAT the lookup is skipped entirely, so the field stays null and every check
        // takes the fallback.
        if (appOpsManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }

        return appOpsManager;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int checkPermission(String op, int uid, String packageName) {
        if (getAppOpsManager() != null) {
            // checkOpNoThrow reports a denied op as a mode value rather than as a
            // SecurityException.
            return appOpsManager.checkOpNoThrow(op, uid, packageName);
        }

        return AppOpsManager.MODE_DEFAULT;
    }
}
