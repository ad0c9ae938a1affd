package com.tm.signal;

import android.support.annotation.MainThread;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.listener.CellInfoListener;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.RadioType;
import com.tm.thread.ThreadPools;
import com.tm.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Receives signal samples as a cell info listener and passes the dBm value and a network type name
 * to a weakly held SignalListener on the main thread. Only samples that support the DATA service
 * type are reported, and cell info and cell location changes are ignored. Each reported sample is
 * also logged with its value, or INVALID.
 */
public class SignalStrengthMeter implements CellInfoListener {

    /**
     * Held weakly so the meter never keeps the listener alive; a collected listener is skipped
     * when the notification runs.
     */
    private WeakReference<SignalListener> listener;

    public interface SignalListener {
        /**
         * Notify the application about the Signal Strength
         *
         * @param value The signal strength in dBm
         * @param type  The type of the network technologie ( GSM, CDMA, UMTS ....)
         */
        @MainThread
        void onSignalStrength(int value, String type);
    }

    @Override
    public void onSignalStrengthChanged(SignalStrength2 signalStrength2) {
        final String WARRANTY = "RO.MobileSignalStrengthMeter";
        if (signalStrength2.supportsType(CellRecord.ServiceType.DATA)) {
            final int invalid = 99;

            final int dbm = signalStrength2.getDbm();
            int strength = 0;
            String networkTypeName = null;
            int signalStrengthNetworkType = signalStrength2.getNetworkType();

            String signalDesc;

            RadioType rt = RadioType.fromCode(signalStrengthNetworkType);
            // EHRPD, IDEN and UNKNOWN are reported as UNKNOWN; every other type uses its type
            // name.
            switch (rt) {
                case EHRPD:
                case IDEN:
                case UNKNOWN:
                    networkTypeName = "UNKNOWN";
                    break;

                default:
                    networkTypeName = NetworkTypes.getTypeName(rt);
                    break;
            }

            // An unknown dBm of 99 is reported as 0 rather than 99, while a reading such as -85 is
            // passed on unchanged.
            if (dbm != invalid)
                strength = dbm;

            notifySignal(listener, strength, networkTypeName);

            signalDesc = (dbm != invalid) ? (dbm + " dBm" ) : "INVALID";
            Logger.logInfo(WARRANTY, "Signal Strength: " + signalDesc);
        }
    }

    @Override
    public void onCellInfoChanged(CellRecord record) { }

    @Override
    public void onCellLocationChanged(CellState state) { }

    /**
     * The reference is read inside the runnable, so whether the listener still exists is decided
     * when the main thread runs it, not when the sample arrived.
     */
    private void notifySignal(final WeakReference<SignalListener> listener, final int value, final String type) {
        ThreadPools.getMainExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                if (listener != null && listener.get() != null) {
                    listener.get().onSignalStrength(value, type);
                }
            }
        });
    }


}
