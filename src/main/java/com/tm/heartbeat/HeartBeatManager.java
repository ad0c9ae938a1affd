/*
 * Runs a heartbeat cycle that is switched on by a stored activation code. activate checks the
 * code, registers this receiver for its alarm action and calls activateState, which either starts
 * a new cycle with an initial heartbeat or resumes a persisted one. Each alarm reaches onReceive,
 * which sends an active heartbeat when none has succeeded for three days and then reschedules.
 * checkActivation tears everything down when the stored code is the test code, or 0 while in
 * ACTIVE_MODE; HeartBeatSender stores both of these codes.
 */
package com.tm.heartbeat;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.prefs.AppPrefs;
import com.tm.platform.ServiceRegistry;
import com.tm.util.Logger;

public class HeartBeatManager extends BroadcastReceiver {

    /**
     * The ordinals are persisted and sent, so reordering these values changes both stored and
     * transmitted data.
     */
    enum HeartBeatMode {
        INACTIVE,
        ACTIVE_STRICT_MODE,
        ACTIVE_MODE
    }

    public enum ActivationResult {
        FAILED,
        FAILED_INVALID_CODE,
        FAILED_MANIFEST_ERROR,
        PASSED
    }

    @SuppressLint("StaticFieldLeak")
    private static HeartBeatManager instance = null;


    private Context context;
    private HeartBeatState state;

    private HeartBeatManager(Context context) {
        this.context = context;
        state = new HeartBeatState();
    }

    /**
     * Creates the single instance lazily with the first context given. Later contexts are ignored
     * until deactivate clears the instance.
     */
    public static HeartBeatManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeartBeatManager(context);
        }
        return instance;
    }

    public static HeartBeatManager peekInstance() {
        return instance;
    }

    private static boolean isActivationCode(long activationCode) {
        return activationCode == 1963081302L || activationCode == 1963081301L;
    }

    static boolean isTestCode(long activationCode) {
        return activationCode == 1989110901L;
    }

    public ActivationResult activate() {
        if (HeartBeatManager.isActivationCode(HeartBeatStorage.getActivationCode())) {
            AppPrefs.setHeartBeatState(true);
            IntentFilter filter = new IntentFilter("com.radioopt.tm.heartbeat");
            context.registerReceiver(this, filter);
            activateState();
            return ActivationResult.PASSED;
        }
        return ActivationResult.FAILED_INVALID_CODE;
    }

    public void checkActivation() {
        long code = HeartBeatStorage.getActivationCode();
        // ACTIVE_STRICT_MODE is not ended by code 0, only by the test code.
        if (HeartBeatManager.isTestCode(code) || (state.state == HeartBeatMode.ACTIVE_MODE && code == 0L)) {
            deactivate();
        }
    }

    private void deactivate() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is ignored so that teardown continues.
            if (context != null) context.unregisterReceiver(this);
        } catch (IllegalArgumentException ex) {
            // receiver was not registered
        }
        AppPrefs.setHeartBeatState(false);
        state.state = HeartBeatMode.INACTIVE;
        state.deactivationTs = SystemStats.getCurrentTimeMillis();
        // The deactivation heartbeat carries the INACTIVE state and the deactivation time that was
        // just set.
        HeartBeatSender sender = new HeartBeatSender(state);
        sender.sendDeactivationHeartBeat();
        // This works because createAlarmIntent builds a PendingIntent equivalent to the scheduled
        // one, with the same action and request code.
        ServiceRegistry.getAlarm().cancelAlarm(createAlarmIntent());
        HeartBeatStorage.clearPrefs();
        // Clearing the instance makes the next getInstance build a fresh manager with fresh state.
        HeartBeatManager.instance = null;
    }

    public static boolean isValidCode(long activationCode) {
        return HeartBeatManager.isActivationCode(activationCode) || HeartBeatManager.isTestCode(activationCode);
    }

    /**
     * Only stores the code and asks the state controller to send a heartbeat. Receiver
     * registration happens when activate later reads the stored code.
     */
    public static void applyActivation(long code) {
        if (HeartBeatManager.isActivationCode(code)) {
            HeartBeatManager.applyCodeState(true, code);
            TMCoreMediator.getStateController().sendHeartbeat();
        }
    }

    private void activateState() {
        this.state = HeartBeatStorage.loadPrefs();
        if (this.state.state == HeartBeatMode.INACTIVE) {
            // One of the two activation codes selects strict mode and the other selects
            // ACTIVE_MODE.
            this.state.state = (HeartBeatStorage.getActivationCode() == 1963081301L) ? HeartBeatMode.ACTIVE_STRICT_MODE : HeartBeatMode.ACTIVE_MODE;
            this.state.activationTs = SystemStats.getCurrentTimeMillis();
            HeartBeatSender sender = new HeartBeatSender(this.state);
            sender.sendInitialHeartBeat();
            scheduleAlarm();
        } else if (this.state.state == HeartBeatMode.ACTIVE_MODE || this.state.state == HeartBeatMode.ACTIVE_STRICT_MODE) {
            // Three days is 259,200,000 ms; a shorter gap since the last successful send only
            // reschedules the alarm.
            if (SystemStats.getCurrentTimeMillis() - state.lastTransmissionTs > (1000 * 60 * 60 * 24 * 3)) {
                HeartBeatSender sender = new HeartBeatSender(this.state);
                sender.sendActiveHeartBeat();
            }
            scheduleAlarm();
        }
    }

    private void scheduleAlarm() {
        // Passes 86,400,000 ms, which is 24 hours, to the alarm helper.
        SystemStats.scheduleAlarm(createAlarmIntent(), 1000 * 60 * 60 * 24);
    }

    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent("com.radioopt.tm.heartbeat");
        // From API 23 the intent is made immutable. The fixed request code 1 and the fixed action
        // keep it matching for cancelAlarm.
        return PendingIntent.getBroadcast(context, 1, intent, (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("com.radioopt.tm.heartbeat".equals(intent.getAction())) {
                Logger.logInfo("RO.HeartBeatMonitor", "on alarm received");
                // Applies the same three-day rule as activateState, using lastTransmissionTs,
                // which HeartBeatSender.onSuccess updates.
                if (SystemStats.getCurrentTimeMillis() - this.state.lastTransmissionTs > (1000 * 60 * 60 * 24 * 3)) {
                    HeartBeatSender sender = new HeartBeatSender(this.state);
                    sender.sendActiveHeartBeat();
                }
                scheduleAlarm();
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Persists both the flag and the code; activate and checkActivation read the code back later.
     */
    static void applyCodeState(boolean activate, long code) {
        AppPrefs.setHeartBeatState(activate);
        HeartBeatStorage.saveActivationCode(code);
    }
}
