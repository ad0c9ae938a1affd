/*
 * Base record of the serving cell and factory for its GSM- and CDMA-specific subclasses, chosen
 * from a legacy CellLocation, a CellInfo, or text a subclass's toString produced. Subclasses fill
 * the package-private fields directly and override isValid, while the base stores valid once and
 * its getter returns that stored value. The base constructor runs before every subclass
 * constructor. It seeds the service set with UNKNOWN, the time stamp with the current time and the
 * operator from NetworkHelper.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.device.NetworkOperatorInfo;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceRegistry;

import java.util.HashSet;

public class CellState {
    long timeStamp;
    HashSet<CellRecord.ServiceType> serviceTypes = new HashSet<>();
    NetworkOperatorInfo operator;
    NetworkTypes.RadioType radioType = NetworkTypes.RadioType.UNKNOWN;
    CellLocation location;
    boolean valid = false;

    public CellState() {
        this.serviceTypes.add(CellRecord.ServiceType.UNKNOWN);
        this.timeStamp = SystemStats.getCurrentTimeMillis();
        this.operator = NetworkHelper.getNetworkOperator();
    }

    /**
     * A location that is neither GSM nor CDMA, null included, yields a plain CellState with no
     * location and valid false.
     */
    public static CellState fromLocation(CellLocation cellLocation, NetworkOperatorInfo operator) {
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation location = (GsmCellLocation) cellLocation;
            return new GsmCellState(location, operator);
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation location = (CdmaCellLocation) cellLocation;
            return new CdmaCellState(location);
        }
        return new CellState();
    }

    public static CellState fromCellInfo(CellInfo cellInfo) {
        // Below JELLY_BEAN_MR2 or with no CellInfo, returns an empty base state without touching
        // the CellInfo API.
        if (ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2 || cellInfo == null) {
            return new CellState();
        } else {
            return fromCellInfoModern(cellInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @NonNull
    private static CellState fromCellInfoModern(CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoCdma) {
            return new CdmaCellState(cellInfo);
        }

        // Every non-CDMA subtype, LTE and WCDMA included, goes to GsmCellState.
        return new GsmCellState(cellInfo);
    }

    public static CellState parse(String data) {
        if ((data == null) || (data.equals(""))) {
            return new CellState();
        } else {
            // Part count picks the type. "1234#5678" has two parts and gives a GsmCellState,
            // "310#4#1234#-1000#500" has five and gives a CdmaCellState, and one, three or four
            // parts give a base state. Six or more also reach CdmaCellState, which leaves its ids
            // zero.
            String[] cellSplitted = data.split("\\#");
            if (cellSplitted.length == 2) {
                return new GsmCellState(cellSplitted);
            } else if (cellSplitted.length >= 5) {
                return new CdmaCellState(cellSplitted);
            } else {
                return new CellState();
            }
        }
    }

    public CellLocation getLocation() {
        return location;
    }

    public boolean isValid() {
        return valid;
    }

    public NetworkOperatorInfo getOperator() {
        return operator;
    }

    public int getRadioType() {
        return radioType.getCode();
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Returns the set itself, so a caller's changes alter this state.
     */
    public HashSet<CellRecord.ServiceType> getServiceTypes() {
        return serviceTypes;
    }

    public boolean supportsService(CellRecord.ServiceType serviceType) {
        return !serviceTypes.isEmpty() &&
                serviceTypes.contains(serviceType);
    }

    @Override
    public String toString() {
        return "null";
    }
}
