/*
 * Wraps the platform ActivityManager behind the ActivityProvider interface. The manager is looked
 * up lazily from the stored Context on first use and cached in a field. Every public method first
 * calls getActivityManager(); when that yields null, the method returns a neutral value instead:
 * an empty list, an empty MemoryInfo array or false. ServiceRegistryBuilder creates instances
 * through the package-private constructor.
 */
package com.tm.platform;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug.MemoryInfo;

import com.tm.system.api.ActivityProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ActivityProvider} for {@link ServiceRegistry}
 */
public class ActivityManagerImpl implements ActivityProvider {
    private Context context;
    private ActivityManager activityManager;

    ActivityManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Only a non-null result is cached, so a failed lookup is retried on the next call.
     */
    private ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        return activityManager;
    }

    @Override
    public List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        if (getActivityManager() != null) {
            // Reads the field directly because the null check just above has filled it.
            return activityManager.getRunningServices(maxNum);
        }
        return new ArrayList<>();
    }

    @Override
    public MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        if (getActivityManager() != null) {
            return activityManager.getProcessMemoryInfo(pids);
        }

        return new MemoryInfo[0];
    }

    @Override
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        if (getActivityManager() != null) {
            return activityManager.getRunningAppProcesses();
        }

        return new ArrayList<>();
    }

    @Override
    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum,
                                                               int flags) {
        if (getActivityManager() != null) {
            return activityManager.getRecentTasks(maxNum, flags);
        }

        return new ArrayList<>();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isLowMemoryDevice() {
        // isLowRamDevice only exists from KITKAT, so below that level the SDK check skips the call
        // and the method reports false.
        if (getActivityManager() != null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            return activityManager.isLowRamDevice();
        }

        return false;
    }

    @Override
    public boolean isRunningInTestHarness() {
        if (getActivityManager() != null) {
            // This static check is only consulted when the service lookup succeeded; otherwise the
            // answer is false.
            return ActivityManager.isRunningInTestHarness();
        }

        return false;
    }

    @Override
    public boolean isUserAMonkey() {
        // Same guard as above: false whenever no ActivityManager could be obtained.
        if (getActivityManager() != null) {
            return ActivityManager.isUserAMonkey();
        }

        return false;
    }
}
