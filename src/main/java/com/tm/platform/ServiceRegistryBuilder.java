/*
 * Collects optional provider overrides in public fields and turns them into the shared
 * ServiceRegistry. Callers assign the fields they want to replace, then call build with a Context.
 * build fills every field that is still null with a default implementation and passes the builder
 * to ServiceRegistry.getInstance. Most defaults are bound to the Context; the default clock is
 * not. The ServiceRegistry constructor then copies the fields. Because getInstance only constructs
 * once, overrides and the Context take effect only on the first build in the process.
 */
package com.tm.platform;

import android.content.Context;

public class ServiceRegistryBuilder {

    /**
     * build overwrites this with its argument, so a value assigned beforehand is never used.
     */
    public Context context = null;
    /**
     * Each provider field left null is replaced in build by the default for its slot; a non-null
     * value is kept as given.
     */
    public com.tm.system.api.TimeProvider clock = null;
    public com.tm.system.api.WifiProvider wifi = null;
    public com.tm.system.api.TelephonyProvider telephony = null;
    public com.tm.system.api.Marker network = null;
    public com.tm.system.api.SubscriptionProvider subscription = null;
    public com.tm.system.api.ConnectionCounter audio = null;
    public com.tm.system.api.NetworkProvider connectivity = null;
    public com.tm.system.api.AlarmScheduler alarm = null;
    public com.tm.system.api.PowerProvider power = null;
    public com.tm.system.api.LocationProvider location = null;
    public com.tm.system.api.UsageStatsProvider usageStats = null;
    public com.tm.system.api.ActivityProvider activity = null;
    public com.tm.system.api.DisplayByIdProvider display = null;
    public com.tm.system.api.NetworkStatsProvider netstats = null;
    public com.tm.system.api.SensorProvider sensors = null;
    public com.tm.system.api.DisplayProvider windowDisplay = null;
    public com.tm.system.api.PermissionChecker appOps = null;
    public com.tm.system.api.JobScheduler2 job = null;
    public com.tm.system.api.StorageProvider storageStats = null;
    public com.tm.system.api.PackageProvider packages = null;

    public ServiceRegistry build(Context context) {
        this.context = context;
        // The clock is the only default built without the Context.
        if(clock == null){
            this.clock = new Clock();
        }
        if(wifi == null){
            this.wifi = new WifiProviderImpl(context);
        }
        if(telephony == null){
            this.telephony = new TelephonyHelper(context);
        }
        if(network == null){
            this.network = new ContextHolder(context);
        }
        if(subscription == null){
            this.subscription = new SubscriptionHelper(context);
        }
        if(audio == null){
            this.audio = new AudioManagerImpl(context);
        }
        if(connectivity == null){
            this.connectivity = new ConnectivityImpl(context);
        }
        if(alarm == null){
            this.alarm = new AlarmManagerImpl(context);
        }
        if(power == null){
            this.power = new PowerHelper(context);
        }
        if(location == null){
            this.location = new LocationManagerImpl(context);
        }
        if(usageStats == null){
            this.usageStats = new UsageStatsHelper(context);
        }
        if(activity == null){
            this.activity = new ActivityManagerImpl(context);
        }
        if(display == null){
            this.display = new DisplayManagerImpl(context);
        }
        if(netstats == null){
            this.netstats = new NetworkStatsImpl(context);
        }
        if(sensors == null){
            this.sensors = new SensorHelper(context);
        }
        if(windowDisplay == null){
            this.windowDisplay = new WindowDisplayProvider(context);
        }
        if(appOps == null){
            this.appOps = new AppOpsImpl(context);
        }
        if(job == null){
            this.job = new JobSchedulerImpl(context);
        }
        if(storageStats == null){
            this.storageStats = new StorageStatsHelper(context);
        }
        if(packages == null){
            this.packages = new PackageQuery(context);
        }
        // If a registry already exists, it is returned unchanged and the defaults just created
        // here are discarded.
        return ServiceRegistry.getInstance(this);
    }
}
