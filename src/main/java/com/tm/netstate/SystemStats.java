/*
 * Collects device and app statistics for the monitoring core: storage sizes for the data partition
 * and external storage via StatFs, this process's memory use, the list of running processes, the
 * app's installed size and clock readings. Most lookups go through ServiceRegistry providers and
 * TMCoreMediator settings, and most failures are reported or logged and turned into a default such
 * as -1, null, an empty string or an empty list. In non-multi-process mode, getProcessList merges
 * running services, parsed ps output and the monitor's UID map, keyed by UID, then marks the UID
 * that findForegroundUid derives from usage stats. getAppSize reads PackageStats through
 * reflection below Android O and StorageStats from O on.
 */
package com.tm.netstate;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.SparseArray;

import com.tm.monitor.Monitor;
import com.tm.monitor.TMCoreMediator;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.ActivityProvider;
import com.tm.system.api.PackageProvider;
import com.tm.system.api.UsageStatsProvider;
import com.tm.usage.apps.AppInfoCollector.ApplicationDetails;
import com.tm.usage.apps.AppInfoCollector.PackageDetails;
import com.tm.util.Logger;
import com.tm.util.RunningProcessInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers and two static nested value classes, and keeps no state of its own
 * between calls.
 */
public class SystemStats
{
    /**
     * Checks if the external storage has been mounted
     *
     * @return True if the external storage has been mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Read-only media also counts as mounted, so the external getters still report sizes and
        // paths for a card mounted read-only.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Returns the amount of available disk space on the data partition
     *
     * @return the free disk space value in bytes
     */
    public static String getDataAvailableBytes()
    {
        File dataPath = Environment.getDataDirectory();
        if (dataPath != null && dataPath.exists())
        {
            StatFs statFs = new StatFs(dataPath.getPath());
            // The block size is a long, so the int block count is widened before multiplying and
            // the byte total cannot overflow int; e.g. 4096-byte blocks times 1,000,000 available
            // blocks gives "4096000000".
            long mBlockSize = statFs.getBlockSize();

            // Available blocks are those a normal app may use, so this is at most the free-block
            // figure, which also counts blocks reserved for root.
            return Long.toString(statFs.getAvailableBlocks() * mBlockSize);
        }
        // A missing data directory yields an empty string, whereas the external-storage size
        // getters return null in the same case.
        return "";
    }

    /**
     * Returns the amount of free disk space on the data partition
     *
     * @return the free disk space value in bytes
     */
    public static String getDataFreeBytes()
    {
        File dataPath = Environment.getDataDirectory();
        if (dataPath != null && dataPath.exists())
        {
            StatFs statFs = new StatFs(dataPath.getPath());
            long mBlockSize = statFs.getBlockSize();

            // Free blocks include reserved ones, so this can exceed getDataAvailableBytes for the
            // same partition.
            return Long.toString(statFs.getFreeBlocks() * mBlockSize);
        }
        return "";
    }

    /**
     * Returns the total disk space of the data partition
     *
     * @return the total disk space value in bytes
     */
    public static String getDataTotalBytes()
    {
        File dataPath = Environment.getDataDirectory();
        if (dataPath != null && dataPath.exists())
        {
            StatFs statFs = new StatFs(dataPath.getPath());
            long mBlockSize = statFs.getBlockSize();

            // Total capacity is the block count times the block size, independent of how much is
            // used.
            return Long.toString(statFs.getBlockCount() * mBlockSize);
        }
        return "";
    }

    /**
     * Returns the amount of available disk space on the external storage
     *
     * @return the free disk space value in bytes
     */
    public static String getExternalAvailableBytes()
    {
        // External storage must be mounted before StatFs is built on its path; otherwise the
        // method falls through to null.
        if (isExternalStorageMounted())
        {
            File externalPath = Environment.getExternalStorageDirectory();
            if (externalPath != null && externalPath.exists())
            {
                StatFs statFs = new StatFs(externalPath.getPath());
                long mBlockSize = statFs.getBlockSize();

                return Long.toString(statFs.getAvailableBlocks() * mBlockSize);
            }
        }
        // Callers must handle null here, not the empty string the data-partition getters use.
        return null;
    }

    /**
     * Returns the amount of free disk space on the external storage
     *
     * @return the free disk space value in bytes
     */
    public static String getExternalFreeBytes()
    {
        if (isExternalStorageMounted())
        {
            File externalPath = Environment.getExternalStorageDirectory();
            if (externalPath != null && externalPath.exists())
            {
                StatFs statFs = new StatFs(externalPath.getPath());
                long mBlockSize = statFs.getBlockSize();

                return Long.toString(statFs.getFreeBlocks() * mBlockSize);
            }
        }
        return null;
    }

    /**
     * Returns the total disk space on the external storage
     *
     * @return the total disk space value in bytes
     */
    public static String getExternalTotalBytes()
    {
        if (isExternalStorageMounted())
        {
            File externalPath = Environment.getExternalStorageDirectory();
            if (externalPath != null && externalPath.exists())
            {
                StatFs statFs = new StatFs(externalPath.getPath());
                long mBlockSize = statFs.getBlockSize();

                return Long.toString(statFs.getBlockCount() * mBlockSize);
            }
        }
        return null;
    }

    /**
     * Returns the path to the internal data storage.
     *
     * @return the path to the internal storage.
     */
    public static String getDataPath()
    {
        File dataPath = Environment.getDataDirectory();
        if (dataPath != null && dataPath.exists())
        {
            return dataPath.getPath();
        }
        // Empty string, not null, when the data directory is absent, matching getExternalPath.
        return "";
    }

    /**
     * Returns the path to the external storage.
     *
     * @return the path to the external storage.
     *         If the external storage is not mounted, return an empty string.
     */
    public static String getExternalPath()
    {
        if (isExternalStorageMounted())
        {
            File externalPath = Environment.getExternalStorageDirectory();
            if (externalPath != null && externalPath.exists())
            {
                // Reached only when storage is mounted and the directory exists; any other case
                // returns an empty string.
                return externalPath.getPath();
            }
        }
        return "";
    }

    public static void scheduleAlarm(PendingIntent alarmIntent, long cTime)
    {
        // Passes the intent and time straight to the registry's alarm provider, which decides how
        // the repeat is set up.
        ServiceRegistry.getAlarm().setRepeatingAlarm(alarmIntent, cTime);
    }

    /**
     * Totals for this process as reported by Debug.MemoryInfo, which gives these values in
     * kilobytes; each starts at zero.
     */
    public static class MemoryUsage
    {
        public int pss = 0;
        public int privateDirty = 0;
        public int sharedDirty = 0;
    }

    public static MemoryUsage getMemoryUsage()
    {
        MemoryUsage memoryUsage = new MemoryUsage();

        try
        {
            // Starts as an empty array so that, with no activity provider, the loop adds nothing
            // and all three totals stay zero.
            Debug.MemoryInfo[] infos = {};
            int myPid = android.os.Process.myPid();
            ActivityProvider provider = ServiceRegistry.getActivity();
            if (provider != null)
            {
                // Only this process's own PID is requested; the loop still sums every returned
                // entry.
                infos = provider.getProcessMemoryInfo(new int[] { myPid });
            }
            for (Debug.MemoryInfo info : infos)
            {
                memoryUsage.privateDirty += info.getTotalPrivateDirty();
                memoryUsage.sharedDirty += info.getTotalSharedDirty();
                memoryUsage.pss += info.getTotalPss();
            }
        }
        catch (Exception e)
        {
            // On failure the totals already added are kept and returned rather than reset.
            TMCoreMediator.reportError(e);
        }
        return memoryUsage;
    }

    public static boolean hasPermission(final String permission)
    {
        final Context context = TMCoreMediator.getContext();
        // Checks the permission against this app's own package, not any other package.
        return context.getPackageManager()
                .checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static RunningProcessInfo.SourceType getProcessInfoSource()
    {
        RunningProcessInfo.SourceType source = null;
        // Follows the same branching as getRunningProcesses, so the reported source names the path
        // that produced the process list.
        if (TMCoreMediator.getInstance().isMultiProcess())
        {
            source = RunningProcessInfo.SourceType.RUNNING_APP_PROC_INFO;
        }
        else
        {
            if (TMCoreMediator.getConfig().isProcFlag())
            {
                source = RunningProcessInfo.SourceType.PROCESS_STATS;
            }
            else
            {
                // Neither the multi-process API nor ps parsing is used in this branch; the list
                // then comes from services and the monitor's UID map.
                source = RunningProcessInfo.SourceType.SIG_TRAFFIC;
            }
        }
        return source;
    }

    /**
     * @return a list of currently running processes and their corresponding importance rating
     */
    public static List<RunningProcessInfo> getRunningProcesses()
    {
        List<RunningProcessInfo> procStats = new ArrayList<>();
        // first we try to get all running service and application processes, if we cannot use this API,
        // fall back to a combination of UID statistics data and `ps` output data.
        if (!TMCoreMediator.getInstance().isMultiProcess())
        {
            // Outside multi-process mode the config's proc flag decides whether ps output is
            // parsed as an extra source.
            procStats = getProcessList(TMCoreMediator.getConfig().isProcFlag());
        }
        else
        {
            final ActivityProvider util = ServiceRegistry.getActivity();
            if (util != null)
            {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = util.getRunningAppProcesses();
                // A null list from the provider leaves the result empty rather than failing.
                if (appProcesses != null)
                {
                    for (ActivityManager.RunningAppProcessInfo proc : appProcesses)
                    {
                        procStats.add(new RunningProcessInfo(proc));
                    }
                }
            }
        }
        return procStats;
    }

    private static List<RunningProcessInfo> getProcessList(boolean useProcessStats)
    {
        List<PackageDetails> list = TMCoreMediator.getInstance().getInstalledApps();

        // With no installed apps known, returns an empty list at once and queries none of the
        // sources.
        if (list.isEmpty())
        {
            return new ArrayList<>();
        }

        List<RunningProcessInfo> procList = new ArrayList<>();
        // Keyed by UID, so each UID appears once; the first source to claim a UID wins, in the
        // order services, ps output, then the monitor map.
        Map<Integer, RunningProcessInfo> procMap = new HashMap<>();

        // Yields -1 when no foreground package can be determined; the importance step below then
        // compares against that value.
        int foregroundUid = findForegroundUid(list);

        // check for running services
        ActivityProvider util = ServiceRegistry.getActivity();
        if (util != null)
        {
            try
            {
                List<ActivityManager.RunningServiceInfo> mRecentTasks = util
                        .getRunningServices(50 * 4);
                for (ActivityManager.RunningServiceInfo info : mRecentTasks)
                {
                    // Several services sharing a UID overwrite one another here, so the last one
                    // listed for a UID is kept.
                    procMap.put(info.uid, new RunningProcessInfo(info));
                }
            }
            catch (Exception e)
            {
                // A failure here leaves the map empty but the later sources are still merged.
                TMCoreMediator.reportError(e);
            }
        }

        // check process parsed from ps output
        if (useProcessStats)
        {
            // Runs ps and keeps only its processes whose UID no running service already supplied.
            List<RunningProcessInfo> parsedProcessList = parsePsOutput(list);

            for (RunningProcessInfo proc : parsedProcessList)
            {
                if (!procMap.containsKey(proc.uid))
                {
                    procMap.put(proc.uid, proc);
                }
            }
        }

        // add all entries from the polled UID map that do not exist yet
        Monitor monitor = TMCoreMediator.getWorker();
        if (monitor != null)
        {
            // Entries from the monitor's polled UID map only fill UIDs that neither services nor
            // ps provided.
            List<RunningProcessInfo> uidMapProcessList = convertSparseArray(monitor.getAppInfoMap());
            for (RunningProcessInfo info : uidMapProcessList)
            {
                if (!procMap.containsKey(info.uid))
                {
                    procMap.put(info.uid, info);
                }
            }
        }

        if (!procMap.isEmpty())
        {
            for (Map.Entry<Integer, RunningProcessInfo> entry : procMap.entrySet())
            {
                if (entry.getValue().uid == foregroundUid)
                {
                    // convert importance field to match ActivityManager format
                    entry.getValue().importance = 100;
                }
                // Output order follows HashMap iteration, not the order in which the sources were
                // merged.
                procList.add(entry.getValue());
            }
        }
        return procList;
    }

    private static List<RunningProcessInfo> parsePsOutput(List<PackageDetails> packageDetails)
    {
        List<RunningProcessInfo> list = new ArrayList<>();
        InputStreamReader reader = null;
        try
        {
            // Runs the ps binary and reads all of its standard output before waiting, so the child
            // cannot stall on a full output pipe.
            Process process = Runtime.getRuntime().exec("ps");
            StringBuilder out = new StringBuilder(128);
            reader = new InputStreamReader(process.getInputStream());
            char[] b = new char[1024];
            int read;
            while ((read = reader.read(b)) != -1)
            {
                out.append(b, 0, read);
            }
            process.waitFor();
            process.destroy();
            // Each output line is tokenised on runs of whitespace below.
            String[] psLines = out.toString().split("\n");
            for (String line : psLines)
            {
                // tokens: root 28439 1 19248 1656 ffffffff 40075414 S com.android.defcontainer
                // field: [0]USER		[1]PID		[2]PPID 	[3]VSIZE	[4]RSS		[5]WCHAN	[6]PC       [7]NAME   [8]PNAME
                String[] tokens = line.split("[\\s]+");
                // Lines with any other token count are skipped, so rows not matching the
                // nine-field layout never reach the parser.
                if (tokens.length == 9)
                {
                    int pid;
                    String pName;
                    try
                    {
                        pid = Integer.parseInt(tokens[1]);
                        pName = tokens[8];
                        list.add(new RunningProcessInfo(pid, pName, packageDetails));
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric PID skips only that line; the remaining lines are still
                        // parsed.
                        continue;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in exec, reading or waiting is logged and the entries parsed so far are
            // returned.
            Logger.logErrorFor(SystemStats.class, e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    // The reader is closed on every path, and a failure while closing is ignored.
                    reader.close();
                }
                catch (IOException e)
                {
                    // ok
                }
            }
        }
        return list;
    }

    private static List<RunningProcessInfo> convertSparseArray(SparseArray<PackageDetails> sparseArray)
    {
        List<RunningProcessInfo> list = new ArrayList<>();
        // A null or empty array yields an empty list.
        if (sparseArray != null && sparseArray.size() > 0)
        {
            int size = sparseArray.size();
            for (int i = 0; i < size; i++)
            {
                PackageDetails details = sparseArray.valueAt(i);
                // Builds each entry from the package name and UID only, with no PID.
                list.add(new RunningProcessInfo(details.packageName, details.uid));
            }
        }
        return list;
    }

    /**
     * Attempts to find the UID of the most recently used package within the last 60s. The result of this method
     * is used to set the importance of the corresponding process to FOREGROUND.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static int findForegroundUid(@NonNull final List<PackageDetails> packages)
    {
        // Detection runs only on API 23+, with a non-empty package list and the phone state
        // readable. In every other case the result is -1.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M && packages != null && !packages.isEmpty() && TMCoreMediator.getPermissionChecker().canReadPhoneState())
        {
            // query usage stats for the last 60 seconds
            long cTime = SystemStats.getCurrentTimeMillis();
            // The query window is the last 60,000 ms ending now.
            long startTime = cTime - 60 * 1000;
            final UsageStatsProvider sim2 = ServiceRegistry.getUsageStats();
            if (sim2 != null)
            {
                // The yearly bucket is used with only a 60-second range, so the provider returns
                // per-package stats touched inside that range.
                List<UsageStats> stats = sim2.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, startTime, cTime);
                if (stats != null && !stats.isEmpty())
                {
                    // iterate results and pick PName with the most recent last time stamp
                    long closestLastUsed = Long.MAX_VALUE;
                    String mostRecentlyUsedPackage = "";
                    for (UsageStats stat : stats)
                    {
                        // Smaller difference means more recent use; e.g. with now at 100,000,
                        // stamps of 95,000 and 70,000 give 5,000 and 30,000, so the first package
                        // wins.
                        long lasTimeUsed = cTime - stat.getLastTimeStamp();

                        if (lasTimeUsed < closestLastUsed)
                        {
                            closestLastUsed = lasTimeUsed;
                            mostRecentlyUsedPackage = stat.getPackageName();
                        }
                    }

                    // An empty name means no stat replaced the initial value, so no lookup is
                    // attempted.
                    if (mostRecentlyUsedPackage != null && mostRecentlyUsedPackage.length() > 0)
                    {
                        for (PackageDetails details : packages)
                        {
                            // The chosen package must be among the installed packages; otherwise
                            // no UID is found and -1 is returned.
                            if (details.packageName.equals(mostRecentlyUsedPackage))
                            {
                                Logger.logInfo("FaceTime", "detected: " + mostRecentlyUsedPackage + " uid:" + details.uid);
                                return details.uid;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Get the uid of this application's package.
     *
     * @return current package uid or -1 if it cannot be determined
     */
    public static int getCurrentUid()
    {
        int currentUid = -1;
        try
        {
            // Looks up this app's own package through the package provider; a null result or an
            // exception leaves the UID at -1.
            final ApplicationDetails packageUsageNetinfo = ServiceRegistry.getPackages().getApplicationInfo(TMCoreMediator.getPackageName(), PackageManager.GET_META_DATA);
            if (packageUsageNetinfo != null) currentUid = packageUsageNetinfo.uid;

        }
        catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return currentUid;
    }

    public static long getCurrentTimeMillis()
    {
        // Every time reading in this group goes through the registry's clock provider instead of
        // calling system time directly.
        return ServiceRegistry.getClock().getCurrentTimeMillis();
    }

    public static long getElapsedRealtime()
    {
        return ServiceRegistry.getClock().getElapsedRealtime();
    }

    public static long getUptimeMillis()
    {
        return ServiceRegistry.getClock().getUptimeMillis();
    }

    public static long getNanoTime()
    {
        return ServiceRegistry.getClock().getNanoTime();
    }

    public static Date getCurrentDate()
    {
        return ServiceRegistry.getClock().getDate();
    }

    /**
     * A holder class to provide more human readable values of app size
     */
    public static class AppSize
    {
        /**
         * Sizes are in bytes; databaseBytes is -1 when the database size lookup failed.
         */
        public long codeBytes;
        public long dataBytes;
        public long cacheBytes;
        public long databaseBytes;

        public AppSize(long code, long data, long cache, long database)
        {
            codeBytes = code;
            dataBytes = data;
            cacheBytes = cache;
            databaseBytes = database;
        }
    }

    @Nullable
    public static AppSize getAppSize()
    {
        AppSize appSize = null;
        // PackageStats is used before Android O; StorageStats from Android O on, where
        // getStorageStats can run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            final PackageStats stats = getPackageStats();
            if (stats != null)
            {
                appSize = new AppSize(stats.codeSize, stats.dataSize, stats.cacheSize, getDatabaseSize());
            }
        }
        else
        {
            final StorageStats storageStats = getStorageStats();
            if (storageStats != null)
            {
                // StorageStats app bytes fill the code-size slot, keeping the same four fields on
                // both paths.
                appSize = new AppSize(storageStats.getAppBytes(), storageStats.getDataBytes(), storageStats.getCacheBytes(), getDatabaseSize());
            }
        }
        return appSize;
    }

    @Nullable
    private static PackageStats getPackageStats()
    {
        try
        {
            // Without GET_PACKAGE_SIZE granted, no size query is attempted and null is returned.
            if (!hasPermission(android.Manifest.permission.GET_PACKAGE_SIZE)) return null;
            final PackageProvider util = ServiceRegistry.getPackages();
            // Count of one, released by the stats callback once it runs.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final PackageDetails packageUsageNetinfo = util.getPackageDetails(TMCoreMediator.getPackageName(), PackageManager.GET_PERMISSIONS);
            // getMethod throws NoSuchMethodException rather than returning null when the provider
            // lacks this method; that case is caught below and yields null.
            final Method mGetPackageSizeInfoMethod = util.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            if (packageUsageNetinfo != null && mGetPackageSizeInfoMethod != null)
            {
                // A one-element array lets the anonymous callback store its result in a variable
                // the enclosing method can read.
                final PackageStats[] packageStats = new PackageStats[1];
                mGetPackageSizeInfoMethod.invoke(util, packageUsageNetinfo.packageName, new IPackageStatsObserver.Stub()
                        {
                            @Override
                            public void onGetStatsCompleted(PackageStats pStats, boolean b) throws RemoteException
                            {
                                try
                                {
                                    packageStats[0] = pStats;
                                }
                                catch (Exception e)
                                {
                                    TMCoreMediator.reportError(e);
                                }
                                finally
                                {
                                    // Counting down in finally releases the waiting thread even if
                                    // storing the result throws.
                                    countDownLatch.countDown();
                                }
                            }
                        }
                );
                // Waits at most 100 ms; if the callback has not run by then, the slot is still
                // null and null is returned.
                countDownLatch.await(100, TimeUnit.MILLISECONDS);
                return packageStats[0];
            }
        }
        catch (NoSuchMethodException e)
        {
            // do nothing
        }
        catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return null;
    }

    private static long getDatabaseSize()
    {
        long db = -1;
        try
        {
            final String dbName = TMCoreMediator.getConfig().getDbName();
            final File path = new File(TMCoreMediator.getContext().getDatabasePath(dbName).getPath());
            // File.length gives 0 for a file that does not exist, so a missing database reports 0
            // bytes, not -1.
            db = path.length();
        }
        catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return db;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Nullable
    private static StorageStats getStorageStats()
    {
        // only works on 8.0 +
        StorageStats stats = null;
        try
        {
            // Queries the default storage volume for this process's own UID; any exception is
            // reported and null is returned.
            stats = ServiceRegistry.getStorageStats().queryStorageStats(StorageManager.UUID_DEFAULT, android.os.Process.myUid());
        }
        catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return stats;
    }

    public static boolean isDebuggable(Context ctx)
    {
        try
        {
            ApplicationInfo applicationInfo = ctx.getApplicationContext().getApplicationInfo();
            // A null ApplicationInfo counts as not debuggable.
            if (applicationInfo == null) return false;

            // Tests only the FLAG_DEBUGGABLE bit of the application flags.
            return (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        }
        catch (Exception e)
        {
            TMCoreMediator.reportError(e);
        }
        return false;
    }
}
