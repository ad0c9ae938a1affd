package com.tm.cell;

import android.support.annotation.NonNull;
import android.telephony.CellInfo;

import com.tm.cell.identity.CellIdentity;
import com.tm.signal.SignalStrength2;
import com.tm.util.DateUtils;

/**
 * One cell observation: when it was taken, the cell state, the signal strength and which API it
 * came from.
 */
public class CellRecord {
    private long timeStamp;
    private CellState cellState;
    private SignalStrength2 signalStrength;
    private CellIdentity identity;
    private DataSource source;

    public CellRecord(long timeStamp, CellInfo cellInfo, DataSource source) {
        this.timeStamp = timeStamp;
        // This identity may be null; see CellIdentityWrapper.
        this.identity = new CellIdentityWrapper(cellInfo).getIdentity();
        this.cellState = CellState.fromCellInfo(cellInfo);
        this.signalStrength = SignalStrength2.fromCellInfo(cellInfo);
        this.source = source;
        // Passes the state's operator on to the signal strength, so both carry the same operator.
        this.signalStrength.setCellLocation(cellState.operator);
    }

    public CellRecord(long timeStamp, SignalStrength2 signalStrength, CellState cellState, DataSource source) {
        this.timeStamp = timeStamp;
        // Uses an empty CellIdentity here instead of null, unlike the CellInfo constructor.
        this.identity = new CellIdentity();
        this.cellState = cellState;
        this.signalStrength = signalStrength;
        this.source = source;
        this.signalStrength.setCellLocation(cellState.operator);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellRecord record = (CellRecord) o;
        // Two records are equal when their time stamps are at most 1000 ms apart and their cell
        // states are equal. For example, 10000 and 11000 match, but 10000 and 11001 do not.
        return Math.abs(getTimeStamp() - record.getTimeStamp()) <= 1000 &&
                getCellState().equals(record.getCellState());
    }

    @Override
    public int hashCode() {
        // The time stamp is left out, since equals lets it differ by up to 1000 ms.
        int result = getCellState().hashCode();
        return result;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @NonNull
    public CellState getCellState() {
        return cellState;
    }

    public boolean isFrom(DataSource source) {
        return this.source == source;
    }

    @NonNull
    public SignalStrength2 getSignalStrength() {
        return signalStrength;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("Time stamp: ").append(DateUtils.formatDateTime(timeStamp));
        // Nulls are skipped here even though the getters are marked NonNull.
        if (cellState != null) {
            sb.append(" ROCellLocation: ");
            sb.append(cellState.toString());
        }
        if (signalStrength != null) {
            sb.append(" ROSignalStrength: ");
            sb.append(signalStrength.toString());
        }
        return sb.toString();
    }

    /**
     * Data source from which cell record was composed
     */
    public enum DataSource {
        /**
         * Fetched with ${@link CellInfo}
         */
        CELL_INFO(0),
        /**
         * Fetched with ${@link CellLocation}
         */
        CELL_LOCATION(1),
        /**
         * Fetched with ${@link SignalStrength}
         **/
        SIGNAL_STRENGTH(2);

        private final int code;

        DataSource(int i) {
            this.code = i;
        }
    }

    public enum ServiceType {
        /**
         * Device is supposed to support voice telecommunications with the cell
         */
        VOICE(0),
        /**
         * Device is supposed to support data telecommunications with the cell
         */
        DATA(1),
        /**
         * Device is supposed to support SMS telecommunications with the cell
         */
        SMS(2),
        /**
         * Telecommunication service support of device with the cell is unknown
         */
        UNKNOWN(3),
        /**
         * Device is not registered to any cell yet
         */
        NOT_IN_SERVICE(4);

        private final int code;

        ServiceType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
