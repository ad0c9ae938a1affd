/*
 * Hosts the core's state machine. On create, start or bind it fetches the core's state controller
 * and listens to it, and on API 21 and higher it also registers a receiver for battery-changed
 * broadcasts. Entering WAITING_FOR_PERMISSIONS schedules an ACTIVATE event 5 seconds later on the
 * main-thread handler. Battery broadcasts also push ACTIVATE while waiting, and while active they
 * recheck permissions at most every 20 seconds, sending NO_PERMISSIONS or ACTIVATE. Lifecycle
 * callbacks are traced through the core when its instance exists, and a static flag records binds
 * with the carrier-service action.
 */
package com.ixvoza.netperform.runtime;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tm.monitor.StateController;
import com.tm.monitor.StateMachine;
import com.tm.monitor.TMCoreMediator;
import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.telemetry.ServiceTrace;

/**
 * <p>The {@link com.ixvoza.netperform.runtime.NetPerformService} drives the core's state machine and
 * forwards its lifecycle events to the core.
 *
 * @see <a href="https://developer.android.com/reference/android/app/Service.html">developer.android.com/reference/android/app/Service</a>
 */
public class NetPerformService extends Service implements StateMachine.StateListener {

    /**
     * Created with the service on the main thread, so activateRunnable runs there; onDestroy
     * clears all of its pending callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the core provides one; ensureController retries on each create, start, bind and
     * battery broadcast.
     */
    @Nullable
    private StateController controller;

    private final BatteryReceiver batteryReceiver = new BatteryReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        forwardLifecycleEvent(ServiceTrace.ServiceEvent.OnCreate);
        // The controller is fetched before the receiver is registered, so the sticky battery
        // broadcast delivered on registration can already drive the state machine.
        ensureController();
        registerBatteryReceiver();
    }

    private void ensureController() {
        // Only the first successful lookup adds this service as a listener, so repeated calls
        // never register it twice.
        if (controller == null) {
            controller = TMCoreMediator.getStateController();
            if (controller != null) {
                controller.addListener(this);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerBatteryReceiver() {
        // Below Lollipop no receiver is registered; onDestroy tests the same condition before
        // unregistering, so the two stay paired.
        if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    /**
     * Static, so the value outlives the service instance and can be read through
     * isCarrierServiceBound without a reference to it.
     */
    private static boolean carrierServiceBound = false;

    /**
     * Forwards the start to the core and keeps the service sticky.
     *
     * @see <a href="https://developer.android.com/reference/android/app/Service.html#onStartCommand(android.content.Intent, int, int)">developer.android.com/reference/android/app/Service#onStartCommand</a>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        forwardLifecycleEvent(ServiceTrace.ServiceEvent.OnStartCommand);
        ensureController();

        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // deliver a null intent.
        return START_STICKY;
    }

    /**
     * Binding with the carrier service action sets {@link NetPerformService#carrierServiceBound} to true.
     *
     * @param intent - The value passed to {@link Context#bindService(Intent, ServiceConnection, int)}.
     *
     * @return Return an IBinder through which clients can call on to the service.
     *
     * @see <a href="https://developer.android.com/reference/android/app/Service.html#onBind(android.content.Intent)">developer.android.com/reference/android/app/Service#onBind</a>
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind whose intent carries the carrier service action sets the flag; a bind
        // through bind() has no action and leaves the flag unchanged.
        if (isCarrierIntent(intent)) {
            carrierServiceBound = true;
        }
        ensureController();
        // A bare Binder gives clients no interface; binding only keeps the service alive.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (isCarrierIntent(intent)) {
            carrierServiceBound = false;
        }
        return super.onUnbind(intent);
    }

    private static boolean isCarrierIntent(Intent intent) {
        // A null action yields false instead of throwing.
        return intent.getAction() != null &&
                intent.getAction().equals("android.service.carrier.CarrierService");
    }

    private Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reached only through scheduleActivation from onEnter, a listener callback that is
            // added only after controller is set, so controller is not null here.
            controller.updateState(StateMachine.Event.ACTIVATE);
        }
    };

    private void scheduleActivation() {
        // Removing first keeps at most one activation pending, so repeated entries into
        // WAITING_FOR_PERMISSIONS restart the 5000 ms delay instead of stacking events.
        handler.removeCallbacks(activateRunnable);
        handler.postDelayed(activateRunnable, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        forwardLifecycleEvent(ServiceTrace.ServiceEvent.OnDestroy);

        // All teardown steps share one try, so an exception in one step skips the steps after it
        // and is reported to the core.
        try {
            // Drops any pending activation so it cannot fire after the controller listener is
            // removed.
            this.handler.removeCallbacksAndMessages(null);
            if (controller != null) {
                controller.removeListener(this);
            }
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                unregisterReceiver(this.batteryReceiver);
            }
            TMCoreMediator.getInstance().onServiceDestroyed();
        } catch (final Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    @Override
    public void onEnter(StateMachine.State state) {
        // Only WAITING_FOR_PERMISSIONS is handled; entering any other state does nothing.
        switch (state) {
            case WAITING_FOR_PERMISSIONS:
                scheduleActivation();
                break;
        }
    }

    @Override
    public void onExit(StateMachine.State state) {
    }

    @Override
    public void onNoTransition() {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final class BatteryReceiver extends BroadcastReceiver {
        /**
         * Elapsed realtime of the last permission check, starting at 0, so the first broadcast in
         * ACTIVE state checks at once when more than the interval has elapsed since boot.
         */
        long lastCheckTime;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ensureController();
                String action = intent.getAction();

                // While waiting for permissions, any broadcast pushes ACTIVATE at once, without
                // throttling, and ends handling.
                if (controller != null && controller.getState() == StateMachine.State.WAITING_FOR_PERMISSIONS) {
                    controller.updateState(StateMachine.Event.ACTIVATE);
                    return;
                }

                if (controller != null && controller.getState() == StateMachine.State.ACTIVE) {
                    if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        // Example with the last check at 0 s: a broadcast at 25 s exceeds 20000
                        // ms, so it checks and moves the mark to 25 s; one at 30 s is skipped; one
                        // at 46 s is 21 s later and checks again.
                        checkPermissionsThrottled(20000);
                    }
                }
            } catch (final Exception ex) {
                TMCoreMediator.reportError(ex);
            }
        }

        // Rechecks permissions at most once per interval (at least 2 seconds)
        private void checkPermissionsThrottled(long interval) {
            if (interval < 2000) {
                interval = 2000;
            }

            long now = SystemStats.getElapsedRealtime();

            // Math.abs also lets a check through when the clock reads earlier than lastCheckTime
            // by more than the interval.
            if (Math.abs(now - lastCheckTime) > interval) {
                lastCheckTime = now;

                if (!TMCoreMediator.getPermissionChecker().hasRequiredPermissions()) {
                    // controller is used unchecked here; the only caller tests it for null before
                    // calling.
                    controller.updateState(StateMachine.Event.NO_PERMISSIONS);
                } else {
                    controller.updateState(StateMachine.Event.ACTIVATE);
                }
            }
        }
    }

    // Empty connection, used only to bind the service.
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
        }

        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Binds the android service.
     *
     * @param context An android context.
     */
    public static void bind(Context context) {
        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while the static
        // connection stays bound.
        context.bindService(new Intent(context, NetPerformService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts the android service.
     *
     * @param context An android context.
     */
    public static void start(Context context) {
        // Each call delivers onStartCommand; the service is created only if it is not already
        // running.
        context.startService(new Intent(context, NetPerformService.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        forwardLifecycleEvent(ServiceTrace.ServiceEvent.OnLowMemory);
    }

    /**
     * This method is called when user removes the app from the recent apps list
     * @param rootIntent - The original root Intent that was used to launch the task that is being removed.
     *
     * @see <a href="https://developer.android.com/reference/android/app/Service.html#onTaskRemoved(android.content.Intent)">developer.android.com/reference/android/app/Service#onTaskRemoved</a>
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        forwardLifecycleEvent(ServiceTrace.ServiceEvent.OnTaskRemoved);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trimming is skipped when either the core instance or its session stats is null.
        if ((TMCoreMediator.getInstance() != null) && (TMCoreMediator.getSessionStats() != null)) {
            TMCoreMediator.getSessionStats().trimMemory();
        }
        forwardLifecycleEvent(ServiceTrace.ServiceEvent.OnTrimMemory);
    }

    private void forwardLifecycleEvent(ServiceTrace.ServiceEvent serviceEvent) {
        // Tracing is skipped when the core instance is null, so lifecycle callbacks that arrive
        // then go unrecorded.
        if (TMCoreMediator.getInstance() != null) {
            TMCoreMediator.getInstance().getServiceTrace().traceEvent(serviceEvent);
        }
    }

    public static boolean isCarrierServiceBound() {
        // Reflects the latest carrier bind or unbind of any instance in this process.
        return carrierServiceBound;
    }
}
