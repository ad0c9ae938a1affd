package com.tm.platform;

import android.content.Context;

/**
 * Callers may assign any public field before build() to replace a default. Fields left null get
 * the platform implementation bound to the given context.
 */
public class ServiceRegistryBuilder {

    public Context context = null;
    public com.tm.system.api.TimeProvider powerState = null;
    public com.tm.system.api.WifiProvider telephony = null;
    public com.tm.system.api.TelephonyProvider subscription = null;
    public com.tm.system.api.Marker network = null;
    public com.tm.system.api.SubscriptionProvider device = null;
    public com.tm.system.api.ConnectionCounter audio = null;
    public com.tm.system.api.NetworkProvider connectivity = null;
    public com.tm.system.api.AlarmScheduler alarm = null;
    public com.tm.system.api.PowerProvider cellInfo = null;
    public com.tm.system.api.LocationProvider location = null;
    public com.tm.system.api.UsageStatsProvider sim = null;
    public com.tm.system.api.ActivityProvider activity = null;
    public com.tm.system.api.DisplayByIdProvider display = null;
    public com.tm.system.api.NetworkStatsProvider netstats = null;
    public com.tm.system.api.SensorProvider wifi = null;
    public com.tm.system.api.DisplayProvider sensors = null;
    public com.tm.system.api.PermissionChecker appOps = null;
    public com.tm.system.api.JobScheduler2 job = null;
    public com.tm.system.api.StorageProvider packageInfo = null;
    public com.tm.system.api.PackageProvider batteryStatus = null;

    /**
     * Only the first build() has any effect. Once ServiceRegistry holds an instance, this
     * builder's providers and context are ignored, though its own fields are still filled in.
     */
    public ServiceRegistry build(Context context) {
        this.context = context;
        // Clock needs no context, unlike every other default.
        if(powerState == null){
            this.powerState = new Clock();
        }
        if(telephony == null){
            this.telephony = new WifiProviderImpl(context);
        }
        if(subscription == null){
            this.subscription = new TelephonyHelper(context);
        }
        if(network == null){
            this.network = new ContextHolder(context);
        }
        if(device == null){
            this.device = new SubscriptionHelper(context);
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
        if(cellInfo == null){
            this.cellInfo = new PowerHelper(context);
        }
        if(location == null){
            this.location = new LocationManagerImpl(context);
        }
        if(sim == null){
            this.sim = new UsageStatsHelper(context);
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
        if(wifi == null){
            this.wifi = new SensorHelper(context);
        }
        if(sensors == null){
            this.sensors = new WindowDisplayProvider(context);
        }
        if(appOps == null){
            this.appOps = new AppOpsImpl(context);
        }
        if(job == null){
            this.job = new JobSchedulerImpl(context);
        }
        if(packageInfo == null){
            this.packageInfo = new StorageStatsHelper(context);
        }
        if(batteryStatus == null){
            this.batteryStatus = new PackageQuery(context);
        }
        // Returns the existing registry if one was already built.
        return ServiceRegistry.getInstance(this);
    }
}
