/*
 * Owns one monitor per listener kind and forwards each add or remove call to the monitor that
 * accepts that listener type. Each field's declared type, not its name, tells which kind it
 * serves: wifiHub holds the SignalStrengthMonitor, telephonyHub the WifiMonitor, batteryHub the
 * DataActivityMonitor, and so on. Through ListenerRegistry, the first listener added to a monitor
 * triggers its onActivate and removing the last triggers onDeactivate. clearAll empties every
 * monitor in one pass.
 */
package com.tm.listener;

import android.content.Context;

/**
 * This class holds all possible listeners, providing getters and setters to
 * register and unregister the default basic RO listeners.
 */
public class ListenerHub {

    /**
     * Serves SignalStrengthListener through the package-private add and remove methods below.
     */
    private SignalStrengthMonitor wifiHub = null;

    private CellInfoMonitor alarmHub = null;

    /**
     * Serves WifiListener, and there is only an add method, so these listeners leave only through
     * clearAll.
     */
    private WifiMonitor telephonyHub = null;

    private AudioModeMonitor networkHub = null;

    /**
     * Serves SubscriptionListener, with only an add method, so removal happens only through
     * clearAll.
     */
    private SubscriptionMonitor callHub = null;

    private DataActivityMonitor batteryHub = null;

    private CellLocationMonitor scanHub = null;

    /**
     * Serves VolteSscListener, likewise add-only here.
     */
    private VolteSscMonitor simHub = null;

    private PowerManagerListener powerHub = null;

    private BatteryMonitor connectionHub = null;

    /**
     * Its listeners are RoamingStateListener instances, which receive the screen on and off
     * events.
     */
    private DisplayStateListener displayHub = null;

    private RoamingStateMonitor locationHub = null;

    private DataConnectionMonitor signalHub = null;

    private PackageMonitor cellHub = null;

    /**
     * Serves RestrictBackgroundListener, add-only here, so clearAll is the only way to drop these
     * listeners.
     */
    private RestrictBackgroundMonitor serviceHub = null;

    private ServiceStateMonitor throttleHub = null;

    private CallStateMonitor processHub = null;

    /**
     * All seventeen monitors are created eagerly here, none lazily. Seven of them take the
     * Context: WifiMonitor, VolteSscMonitor, PowerManagerListener, BatteryMonitor,
     * DisplayStateListener, PackageMonitor and RestrictBackgroundMonitor.
     */
    public ListenerHub(Context context) {
        wifiHub = new SignalStrengthMonitor();
        alarmHub = new CellInfoMonitor();
        telephonyHub = new WifiMonitor(context);
        callHub = new SubscriptionMonitor();
        networkHub = new AudioModeMonitor();
        batteryHub = new DataActivityMonitor();
        scanHub = new CellLocationMonitor();
        simHub = new VolteSscMonitor(context);
        powerHub = new PowerManagerListener(context);
        connectionHub = new BatteryMonitor(context);
        displayHub = new DisplayStateListener(context);
        locationHub = new RoamingStateMonitor();
        signalHub = new DataConnectionMonitor();
        cellHub = new PackageMonitor(context);
        serviceHub = new RestrictBackgroundMonitor(context);
        throttleHub = new ServiceStateMonitor();
        processHub = new CallStateMonitor();
    }

    /**
     * Package-private, as are the cell location methods, so code outside com.tm.listener cannot
     * register for signal strength or cell location.
     */
    void addSignalStrengthListener(SignalStrengthListener listener) {
        wifiHub.addListener(listener);
    }

    void removeSignalStrengthListener(SignalStrengthListener listener) {
        wifiHub.removeListener(listener);
    }

    /**
     * A null listener is ignored and a duplicate is not stored twice, as
     * ListenerRegistry.addListener enforces.
     */
    public void addCellInfoListener(CellInfoListener listener) {
        alarmHub.addListener(listener);
    }

    public void removeCellInfoListener(CellInfoListener listener) {
        alarmHub.removeListener(listener);
    }

    public void addWifiListener(WifiListener listener) {
        telephonyHub.addListener(listener);
    }

    public void addSubscriptionListener(SubscriptionListener listener) {
        callHub.addListener(listener);
    }

    public void addAudioModeListener(AudioModeListener listener) {
        networkHub.addListener(listener);
    }

    public void removeAudioModeListener(AudioModeListener listener) {
        networkHub.removeListener(listener);
    }

    /**
     * batteryHub is a DataActivityMonitor and accepts DataActivityListener.
     */
    public void addDataActivityListener(DataActivityListener listener) {
        batteryHub.addListener(listener);
    }

    public void removeDataActivityListener(DataActivityListener listener) {
        batteryHub.removeListener(listener);
    }

    void addCellLocationListener(CellLocationListener listener) {
        scanHub.addListener(listener);
    }

    void removeCellLocationListener(CellLocationListener listener) {
        scanHub.removeListener(listener);
    }

    public void addVolteSscListener(VolteSscListener listener) {
        simHub.addListener(listener);
    }

    public void addPowerListener(PowerStateCallback listener) {
        powerHub.addListener(listener);
    }

    public void removePowerListener(PowerStateCallback listener) {
        powerHub.removeListener(listener);
    }

    public void addBatteryListener(BatteryListener listener) {
        connectionHub.addListener(listener);
    }

    public void removeBatteryListener(BatteryListener listener) {
        connectionHub.removeListener(listener);
    }

    /**
     * Display listeners are RoamingStateListener instances and get onRoamingEntered (screen on) /
     * onRoamingExited (screen off) with a DisplayState.
     */
    public void addRoamingStateListener(RoamingStateListener listener) {
        displayHub.addListener(listener);
    }

    public void removeRoamingStateListener(RoamingStateListener listener) {
        displayHub.removeListener(listener);
    }

    public void addRoamingListener(RoamingListener listener) {
        locationHub.addListener(listener);
    }

    public void removeRoamingListener(RoamingListener listener) {
        locationHub.removeListener(listener);
    }

    public void addDataConnectionListener(DataConnectionListener listener) {
        signalHub.addListener(listener);
    }

    public void removeDataConnectionListener(DataConnectionListener listener) {
        signalHub.removeListener(listener);
    }

    public void addPackageListener(PackageListener listener) {
        cellHub.addListener(listener);
    }

    public void removePackageListener(PackageListener listener) {
        cellHub.removeListener(listener);
    }

    public void addRestrictBackgroundListener(RestrictBackgroundListener listener) {
        serviceHub.addListener(listener);
    }

    public void addServiceStateListener(ServiceStateListener listener) {
        throttleHub.addListener(listener);
    }

    public void removeServiceStateListener(ServiceStateListener listener) {
        throttleHub.removeListener(listener);
    }

    public void addCallStateListener(CallStateListener listener) {
        processHub.addListener(listener);
    }

    public void removeCallStateListener(CallStateListener listener) {
        processHub.removeListener(listener);
    }

    /**
     * clearListeners calls onDeactivate on every monitor, including one that held no listeners, so
     * each monitor's deactivation runs regardless of its current count.
     */
    public void clearAll() {
        wifiHub.clearListeners();
        alarmHub.clearListeners();
        telephonyHub.clearListeners();
        callHub.clearListeners();
        networkHub.clearListeners();
        batteryHub.clearListeners();
        scanHub.clearListeners();
        simHub.clearListeners();
        powerHub.clearListeners();
        connectionHub.clearListeners();
        displayHub.clearListeners();
        locationHub.clearListeners();
        signalHub.clearListeners();
        cellHub.clearListeners();
        serviceHub.clearListeners();
        throttleHub.clearListeners();
        processHub.clearListeners();
    }
}
