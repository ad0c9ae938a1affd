package com.tm.listener;

import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.HostTestBase;
import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.battery.BatteryStates;
import com.tm.signal.SignalStrength2;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hub's monitors, as the SDK's start creates them, with the device state set through the
 * telephony, battery, power and display broadcasts.
 */
public class ListenerHubTest extends HostTestBase {

    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Test
    public void monitorsRegisterWhileTheyHaveListenersAndRelayEachChange() throws Exception {
        startedSdk();
        ListenerHub hub = TMCoreMediator.getInstance().getListenerHub();
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));

        CallStateListener calls = (state, number) -> events.add("call " + state);
        assertFalse(listens(telephony, PhoneStateListener.LISTEN_CALL_STATE));
        hub.addCallStateListener(calls);
        assertTrue(listens(telephony, PhoneStateListener.LISTEN_CALL_STATE));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
        await(() -> events.contains("call 1"));
        hub.removeCallStateListener(calls);
        assertFalse(listens(telephony, PhoneStateListener.LISTEN_CALL_STATE));

        DataConnectionListener data = (state, type) -> events.add("data " + state + "/" + type);
        hub.addDataConnectionListener(data);
        // The shadow keeps the data state without calling back, so the test calls back as the platform does.
        for (PhoneStateListener listener : listeners(telephony, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)) {
            listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        }
        await(() -> events.contains("data 2/13"));
        hub.removeDataConnectionListener(data);

        ServiceStateListener service = state -> events.add("service " + state.getState());
        hub.addServiceStateListener(service);
        ServiceState outOfService = new ServiceState();
        outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        telephony.setServiceState(outOfService);
        await(() -> events.contains("service 1"));
        hub.removeServiceStateListener(service);

        // The cell info monitor listens to the signal strength for its listeners.
        CellInfoListener cells = new CellInfoListener() {
            @Override
            public void onCellLocationChanged(CellState cellState) {
            }

            @Override
            public void onSignalStrengthChanged(SignalStrength2 signal) {
                events.add("signal " + signal.getDbm());
            }

            @Override
            public void onCellInfoChanged(CellRecord current) {
            }
        };
        hub.addCellInfoListener(cells);
        assertTrue(listens(telephony, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS));
        telephony.setSignalStrength(new SignalStrength());
        await(() -> events.contains("signal 99"));
        hub.removeCellInfoListener(cells);

        // The worker's battery history listens all along; without it the monitor has only this one.
        hub.removeBatteryListener(TMCoreMediator.getWorker().getBatteryMonitor());
        BatteryListener battery = intent -> events.add("battery " + intent.getIntExtra("level", -1));
        hub.addBatteryListener(battery);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        await(() -> events.contains("battery 42"));
        hub.removeBatteryListener(battery);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)));

        PowerStateCallback power = new PowerStateCallback() {
            @Override
            public void onCellInfoChanged(BatteryStates.DozeState state) {
            }

            @Override
            public void onPowerSaveStateChanged(BatteryStates.PowerSaveState state) {
                events.add("power save " + state);
            }
        };
        hub.addPowerListener(power);
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        await(() -> events.contains("power save ACTIVE"));
        hub.removePowerListener(power);

        // The audio mode is checked once, 100 ms after the monitor gets its first listener.
        AudioModeListener audio = mode -> events.add("audio " + mode);
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        hub.addAudioModeListener(audio);
        await(() -> {
            SystemClock.sleep(100);
            return events.contains("audio " + AudioManager.MODE_IN_CALL);
        });
        hub.removeAudioModeListener(audio);

        RoamingStateListener display = new RoamingStateListener() {
            @Override
            public void onRoamingEntered(DisplayStateListener.DisplayState state) {
                events.add("screen on");
            }

            @Override
            public void onRoamingExited(DisplayStateListener.DisplayState state) {
                events.add("screen off");
            }
        };
        hub.addRoamingStateListener(display);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> events.contains("screen off"));
        hub.removeRoamingStateListener(display);
        assertEquals(1, events.stream().filter("screen off"::equals).count());
    }

    static Iterable<PhoneStateListener> listeners(ShadowTelephonyManager telephony, int flag) {
        return ReflectionHelpers.callInstanceMethod(telephony, "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, flag));
    }

    private static boolean listens(ShadowTelephonyManager telephony, int flag) {
        return listeners(telephony, flag).iterator().hasNext();
    }
}
