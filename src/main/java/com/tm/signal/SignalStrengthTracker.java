package com.tm.signal;

import android.telephony.CellInfo;

import com.tm.cell.CellRecord;
import com.tm.network.NetworkTypes;
import com.tm.netstate.SystemStats;

import java.util.List;

/**
 * Keeps the latest signal, choosing between platform SignalStrength updates and cell-info readings
 * per network class.
 */
public class SignalStrengthTracker {

    private NetworkClassState ssc = new NetworkClassState(true, "SSC");
    private NetworkClassState cic = new NetworkClassState(false, "CIC");
    private SignalStrength2 current = new SignalStrength2();

    public SignalStrength2 getCurrent() {
        return this.current;
    }

    public void update(SignalStrength2 signalStrength) {

        // The sample is always recorded, even when this source does not become current.
        recordSample(signalStrength, ssc);

        int networkType = NetworkTypes.getCurrentNetworkType();
        int ncIndex = NetworkTypes.getNetworkClassForCode(networkType).ordinal();

        // The platform source wins when it is enabled for the class, or when neither source is
        // enabled.
        if (ssc.isEnabled(ncIndex) || (!ssc.isEnabled(ncIndex) && !cic.isEnabled(ncIndex))) {
            setCurrent(signalStrength);
        }
    }

    /**
     * This updates the SignalStrengthTracker using the signal strength of each given {@link CellInfo}.
     * A record becomes the current entry when the cell info source is enabled for the current network class.
     * @param cellInfo the cell infos to read, may be null
     */
    public void updateFromCellInfo(List<CellInfo> cellInfo) {
        if (cellInfo == null)
            return;
        CellRecord record;
        // Every record in one batch shares the same timestamp.
        long ts = SystemStats.getCurrentTimeMillis();

        // Each cell info may replace the current value, so the last one in the list wins.
        for (CellInfo current : cellInfo) {
            record = new CellRecord(ts, current, CellRecord.DataSource.SIGNAL_STRENGTH);
            handleSignal(record);
        }
    }

    private void handleSignal(CellRecord record) {
        // check if signal strength is set before trying to read it...
        if (record == null)
            return;

        SignalStrength2 signalStrength = record.getSignalStrength();
        int networkType = NetworkTypes.getCurrentNetworkType();

        if (signalStrength == null)
            return;

        recordSample(signalStrength, cic);

        int ncIndex = NetworkTypes.getNetworkClassForCode(networkType).ordinal();
        // Cell info becomes current only when it alone is enabled for the class, so the two
        // sources never both take the slot for one class.
        if (!ssc.isEnabled(ncIndex) && cic.isEnabled(ncIndex)) {
            setCurrent(signalStrength);
        }
    }

    private void setCurrent(SignalStrength2 signalStrength) {
        current = signalStrength;
    }

    private void recordSample(SignalStrength2 signalStrength, NetworkClassState state) {
        if (state == null)
            return;

        state.onSignal(signalStrength.getDbm());

    }

}
