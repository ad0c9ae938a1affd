/*
 * Holds one shared instance that bundles the platform-facing providers and hands them out through
 * static getters. ServiceRegistryBuilder.build creates the instance: it fills any provider left
 * null with a default and passes itself to getInstance. The constructor also stores the Context in
 * a static field. Every provider getter goes through getOrBuild, which throws until that Context
 * is set. The voice, SMS and data getters pick a per-subscription TelephonyProvider from the
 * subscriptions the NetworkMonitor knows.
 */
package com.tm.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;

import com.tm.monitor.TMCoreMediator;
import com.tm.system.api.ActivityProvider;
import com.tm.system.api.AlarmScheduler;
import com.tm.system.api.ConnectionCounter;
import com.tm.system.api.DisplayByIdProvider;
import com.tm.system.api.DisplayProvider;
import com.tm.system.api.JobScheduler2;
import com.tm.system.api.LocationProvider;
import com.tm.system.api.Marker;
import com.tm.system.api.NetworkProvider;
import com.tm.system.api.NetworkStatsProvider;
import com.tm.system.api.PackageProvider;
import com.tm.system.api.PermissionChecker;
import com.tm.system.api.PowerProvider;
import com.tm.system.api.SensorProvider;
import com.tm.system.api.StorageProvider;
import com.tm.system.api.SubscriptionProvider;
import com.tm.system.api.TelephonyProvider;
import com.tm.system.api.TimeProvider;
import com.tm.system.api.UsageStatsProvider;
import com.tm.system.api.WifiProvider;
import com.tm.f.sim.CellIdentifier;
import com.tm.f.sim.NetworkMonitor;

/**
 * Provides implementations for android api
 */
@SuppressWarnings("WeakerAccess")
public class ServiceRegistry {

    /**
     * Read by getSdkVersion, which does not depend on the registry instance and so works before
     * any build.
     */
    private static com.tm.system.api.IntProvider sdkVersionProvider = new SdkVersionProvider();

    /**
     * Set only by the constructor; getOrBuild treats null as not yet initialised and throws.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context = null;

    /**
     * Once created, the instance is kept for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static ServiceRegistry instance;

    /**
     * Each getter returns the field of the same name.
     */
    private final TimeProvider clock;
    private final WifiProvider wifi;
    private final TelephonyProvider telephony;
    /**
     * network is taken from the builder but has no static getter in this class.
     */
    private final Marker network;
    private final SubscriptionProvider subscription;
    private final ConnectionCounter audio;
    private final NetworkProvider connectivity;
    private final AlarmScheduler alarm;
    private final PowerProvider power;
    private final LocationProvider location;
    private final UsageStatsProvider usageStats;
    private final ActivityProvider activity;
    private final DisplayByIdProvider display;
    private final NetworkStatsProvider netstats;
    private final SensorProvider sensors;
    private final DisplayProvider windowDisplay;
    private final PermissionChecker appOps;
    private final JobScheduler2 job;
    private final StorageProvider storageStats;
    private final PackageProvider packages;

    /**
     * Only the first call creates the instance. If one already exists, the builder passed here,
     * with its Context and providers, is ignored.
     */
    static ServiceRegistry getInstance(ServiceRegistryBuilder builder){
        if(instance == null){
            instance = new ServiceRegistry(builder);
        }
        return instance;
    }

    private ServiceRegistry(ServiceRegistryBuilder builder){
        // Writing the static Context here is what lets getOrBuild succeed from now on.
        context = builder.context;
        this.clock = builder.clock;
        this.wifi = builder.wifi;
        this.telephony = builder.telephony;
        this.network = builder.network;
        this.subscription = builder.subscription;
        this.audio = builder.audio;
        this.connectivity = builder.connectivity;
        this.alarm = builder.alarm;
        this.power = builder.power;
        this.location = builder.location;
        this.usageStats = builder.usageStats;
        this.activity = builder.activity;
        this.display = builder.display;
        this.netstats = builder.netstats;
        this.sensors = builder.sensors;
        this.windowDisplay = builder.windowDisplay;
        this.appOps = builder.appOps;
        this.job = builder.job;
        this.storageStats = builder.storageStats;
        this.packages = builder.packages;
    }

    private static ServiceRegistry getOrBuild(){
        // Before any build there is no Context, so every provider getter fails fast with this
        // exception rather than returning a null provider.
        if(context == null){
            throw new NullPointerException("The context must not be null while initialize the AndroidRE");
        } else if(instance == null){
            // Builds with the default provider for every slot, using the stored Context.
            instance = new ServiceRegistryBuilder().build(context);
        }
        return instance;
    }

    public static WifiProvider getWifi() {
        return getOrBuild().wifi;
    }

    public static TelephonyProvider getTelephony(){
        return getOrBuild().telephony;
    }

    public static SubscriptionProvider getSubscription(){
        return getOrBuild().subscription;
    }

    public static ConnectionCounter getAudio(){
        return getOrBuild().audio;
    }

    public static NetworkProvider getConnectivity() {
        return getOrBuild().connectivity;
    }

    public static AlarmScheduler getAlarm() {
        return getOrBuild().alarm;
    }

    public static PowerProvider getPower() {
        return getOrBuild().power;
    }

    public static LocationProvider getLocation() {
        return getOrBuild().location;
    }

    public static UsageStatsProvider getUsageStats() {
        return getOrBuild().usageStats;
    }

    public static ActivityProvider getActivity() {
        return getOrBuild().activity;
    }

    public static DisplayByIdProvider getDisplay() {
        return getOrBuild().display;
    }

    public static NetworkStatsProvider getNetstats() {
        return getOrBuild().netstats;
    }

    public static SensorProvider getSensors() {
        return getOrBuild().sensors;
    }

    public static DisplayProvider getWindowDisplay() {
        return getOrBuild().windowDisplay;
    }

    public static PermissionChecker getAppOps() {
        return getOrBuild().appOps;
    }

    public static JobScheduler2 getJob() {
        return getOrBuild().job;
    }

    public static StorageProvider getStorageStats() {
        return getOrBuild().storageStats;
    }

    public static PackageProvider getPackages() {
        return getOrBuild().packages;
    }

    public static TimeProvider getClock() {
        return getOrBuild().clock;
    }

    /**
     * Does not go through getOrBuild, so before the first build it returns null instead of
     * throwing.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * These three subscription getters return null when telephony is null; otherwise they may fall
     * back to the default TelephonyProvider, as getSubscriptionFor shows.
     */
    public static TelephonyProvider getDataSubscription() {
        return getSubscriptionFor(SubscriptionType.DATA);
    }

    public static TelephonyProvider getSmsSubscription() {
        return getSubscriptionFor(SubscriptionType.SMS);
    }

    public static TelephonyProvider getVoiceSubscription() {
        return getSubscriptionFor(SubscriptionType.VOICE);
    }

    private enum SubscriptionType {
        NONE,
        VOICE,
        SMS,
        DATA
    }

    /**
     * Falls back to the default subscription when the session manager is missing or lists no
     * subscriptions. Otherwise it passes the id of the matching cell state, or -1 if there is
     * none, to getCellAtSlot. Goes through getOrBuild, so it throws the same error before the build.
     */
    @Nullable
    private static TelephonyProvider getSubscriptionFor(SubscriptionType subType){
        // A null telephony provider yields null for every subscription type.
        if(getOrBuild().telephony == null){
            return null;
        }
        TMCoreMediator core = TMCoreMediator.getInstance();
        NetworkMonitor sessionManager = core.getNetworkMonitor();
        if (sessionManager == null || sessionManager.getSubscriptions() == null || sessionManager.getSubscriptions().isEmpty()) {
            return instance.telephony;
        }

        // -1 stays for NONE and for a missing cell state and is passed on unchanged. Example: DATA
        // with a data cell state whose subscription id is 2 calls getCellAtSlot(2); DATA with no
        // data cell state calls getCellAtSlot(-1).
        int subscriptionId = -1;
        switch (subType) {
            case VOICE:
                subscriptionId = getSubscriptionId(sessionManager.getVoiceSubscription());
                break;
            case SMS:
                subscriptionId = getSubscriptionId(sessionManager.getSmsSubscription());
                break;
            case DATA:
                subscriptionId = getSubscriptionId(sessionManager.getDataSubscription());
                break;
        }

        // instance is non-null here because getOrBuild ran at the top of this method.
        return instance.telephony.getCellAtSlot(subscriptionId);
    }

    private static int getSubscriptionId(CellIdentifier cellState) {
        return cellState != null ? cellState.getSubscriptionId() : -1;
    }

    /**
     * Works before the registry is built and recreates the default provider if the field has been
     * set to null.
     */
    public static int getSdkVersion(){
        if (sdkVersionProvider == null) {
            sdkVersionProvider = new SdkVersionProvider();
        }
        return sdkVersionProvider.getValue();
    }
}
