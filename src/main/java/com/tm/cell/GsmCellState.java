/*
 * Holds a GSM-family cell's area code and cell id, with mcc and mnc. It is built from a legacy
 * GsmCellLocation plus operator, from a GSM, LTE or WCDMA CellInfo, or from the "lac#cid" text
 * that toString writes. Each constructor first runs the private one, which adds voice, data and
 * SMS to the UNKNOWN the base constructor put in. Several paths then replace that set with what
 * ServiceTypeResolver derives from the operator. Validity, equals and hashCode rest on lac and cid
 * alone.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;

import com.tm.device.NetworkOperatorInfo;
import com.tm.f.sim.ServiceTypeResolver;
import com.tm.network.NetworkTypes;
import com.tm.platform.ServiceRegistry;
import com.tm.util.DateUtils;

class GsmCellState extends CellState {

    private int lac;
    private int cid;
    private int mcc;
    private int mnc;

    private GsmCellState() {
        this.serviceTypes.add(CellRecord.ServiceType.VOICE);
        this.serviceTypes.add(CellRecord.ServiceType.DATA);
        this.serviceTypes.add(CellRecord.ServiceType.SMS);
    }

    GsmCellState(GsmCellLocation gsmLocation, NetworkOperatorInfo operator) {
        this();
        this.location = gsmLocation;
        this.operator = operator;

        // Radio type comes from the device's current network type, not from the location object.
        this.radioType = NetworkTypes.RadioType.fromCode(NetworkTypes.getCurrentNetworkType());
        this.lac = gsmLocation.getLac();
        this.cid = gsmLocation.getCid();
        this.location = gsmLocation;
        // Copies mcc and mnc only when the operator is not null; otherwise they stay zero.
        setOperator(operator);
        this.serviceTypes = ServiceTypeResolver.getServiceTypes(operator);
        valid = isValid();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    GsmCellState(CellInfo cellInfo) {
        this();
        // Below JELLY_BEAN_MR2 nothing is read: lac, cid, mcc and mnc stay zero, location stays
        // null and valid stays false.
        if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm cellInfoGSM = (CellInfoGsm) cellInfo;
                CellIdentityGsm cellIdentityGSM = cellInfoGSM.getCellIdentity();
                // Here and in the LTE and WCDMA branches, a missing identity returns before the
                // operator, service set, time stamp, location or validity change.
                if (cellIdentityGSM == null) {
                    return;
                }
                this.radioType = NetworkTypes.RadioType.GSM;
                mcc = cellIdentityGSM.getMcc();
                mnc = cellIdentityGSM.getMnc();
                lac = cellIdentityGSM.getLac();
                cid = cellIdentityGSM.getCid();
            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte cellInfoLTE = (CellInfoLte) cellInfo;
                CellIdentityLte cellIdentityLTE = cellInfoLTE.getCellIdentity();
                if (cellIdentityLTE == null) {
                    return;
                }
                this.radioType = NetworkTypes.RadioType.LTE;
                mcc = cellIdentityLTE.getMcc();
                mnc = cellIdentityLTE.getMnc();
                // For LTE the tracking area code is stored as lac and the cell identity as cid, so
                // equals and toString treat them like GSM values.
                lac = cellIdentityLTE.getTac();
                cid = cellIdentityLTE.getCi();
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellInfoWcdma cellInfoWCDMA = (CellInfoWcdma) cellInfo;
                CellIdentityWcdma cellIdentityWCDMA = cellInfoWCDMA.getCellIdentity();
                if (cellIdentityWCDMA == null) {
                    return;
                }
                this.radioType = NetworkTypes.RadioType.UMTS;
                mcc = cellIdentityWCDMA.getMcc();
                mnc = cellIdentityWCDMA.getMnc();
                lac = cellIdentityWCDMA.getLac();
                cid = cellIdentityWCDMA.getCid();
            } else {
                // An unknown subtype leaves the operator's own mcc and mnc.
                this.serviceTypes = ServiceTypeResolver.getServiceTypes(this.operator);
                // lac and cid stay zero here, and valid stays false.
                return;
            }

            // The cell's mcc and mnc go into the operator before service types are resolved, so
            // the resolver sees the cell's network.
            this.operator.setMcc(mcc).setMnc(mnc);
            this.serviceTypes = ServiceTypeResolver.getServiceTypes(this.operator);
            this.timeStamp = DateUtils.getElapsedSince(cellInfo.getTimeStamp());
            updateLocation();
            valid = isValid();
        }
    }

    GsmCellState(String[] data) {
        this();
        // Only exactly two entries are read; e.g. "1234#5678" gives lac 1234 and cid 5678, while
        // "abc#5" fails on the first entry and zeroes both.
        if ((data != null) && (data.length == 2)) {
            try {
                lac = Integer.parseInt(data[0]);
                cid = Integer.parseInt(data[1]);
            } catch (Exception e) {
                lac = 0;
                cid = 0;
            }
        }
        // Text carries no mcc, mnc or radio type, so these are fixed at zero and UNKNOWN.
        mcc = 0;
        mnc = 0;
        this.radioType = NetworkTypes.RadioType.UNKNOWN;
        updateLocation();
        valid = isValid();
    }

    private void updateLocation() {
        GsmCellLocation gsmCellLocation = new GsmCellLocation();
        gsmCellLocation.setLacAndCid(lac, cid);
        this.location = gsmCellLocation;
    }

    @Override
    public boolean isValid() {
        // Valid when either cid or lac is positive and not Integer.MAX_VALUE; e.g. lac 0 with cid
        // 5678 is valid, both zero is not.
        return (cid > 0 && cid != Integer.MAX_VALUE) || (lac > 0 && lac != Integer.MAX_VALUE);
    }

    private void setOperator(NetworkOperatorInfo operator) {
        if (operator == null) {
            return;
        }
        mcc = operator.getMcc();
        mnc = operator.getMnc();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(lac).append("#");
        result.append(cid);
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GsmCellState)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        GsmCellState rhs = (GsmCellState) o;
        // Two states with the same lac and cid are equal even with different radio types or
        // operators.
        return lac == rhs.lac && cid == rhs.cid;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals; e.g. lac 1 and cid 2 give 16370.
        int result = 17;
        result = 31 * result + lac;
        result = 31 * result + cid;
        return result;
    }
}
