package com.tm.system.api;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.List;

/**
 * Abstraction over process, service, task and memory queries plus the test-harness and monkey
 * flags.
 */
public interface ActivityProvider {

    List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum);

    Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids);

    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses();

    List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags);

    boolean isLowMemoryDevice();

    boolean isRunningInTestHarness();

    boolean isUserAMonkey();
}
