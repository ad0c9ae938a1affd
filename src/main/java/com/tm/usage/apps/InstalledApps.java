package com.tm.usage.apps;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tm.listener.PackageListener;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.system.api.PackageProvider;
import com.tm.usage.apps.AppInfoCollector.PackageDetails;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InstalledApps implements PackageListener{

    private final List<PackageDetails> apps = new CopyOnWriteArrayList<>();
    private long lastUpdateTs;
    private final Lock refreshLock = new ReentrantLock();

    public InstalledApps() {
        lastUpdateTs = SystemStats.getElapsedRealtime();
    }

    /**
     * Returns a list of installed packages on this device.
     */
    public List<PackageDetails> getApps() {

        synchronized (apps) {
            long nowTs = SystemStats.getElapsedRealtime();
            if (apps.isEmpty() || Math.abs(nowTs - lastUpdateTs) > 20000l) {
                refreshPackages();
                lastUpdateTs = nowTs;
            }
        }
        return apps;
    }

    private void refreshPackages() {
        if (refreshLock.tryLock()) {
            try {
                if (TMCoreMediator.getInstance() != null) {
                    TMCoreMediator.getInstance().getListenerHub().addPackageListener(this);
                }
                PackageProvider packageProvider = ServiceRegistry.getPackages();

                if (packageProvider != null) {
                    List<PackageInfo> packages = packageProvider.getInstalledPackages2(
                            PackageManager.GET_SERVICES |
                                    PackageManager.GET_META_DATA);

                    if (!packages.isEmpty()) {
                        synchronized (apps) {
                            apps.clear();
                            for (PackageInfo info : packages) {
                                apps.add(PackageDetails.fromPackageInfo(info));
                            }
                        }
                    }
                }
            } finally {
                refreshLock.unlock();
            }
        }
    }

    @Override
    public void onPackageAdded(Intent intent) {
        refreshPackages();
    }

    @Override
    public void onPackageRemoved(Intent intent) {
        refreshPackages();
    }

    public void refresh() {
        refreshPackages();
    }
}
