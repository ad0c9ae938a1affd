/*
 * Holds one CDMA cell's system, network and base station ids plus base station latitude and
 * longitude, built from a legacy CdmaCellLocation, from a CellInfoCdma, or from the '#'-joined
 * text that toString writes and CellState.parse splits. Each constructor first runs the private
 * one. That one runs after the base constructor has added UNKNOWN and set the time stamp, then
 * adds voice, data and SMS and swaps in a network-type operator. Each constructor then fills the
 * fields, rebuilds location from them and stores the validity.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.device.NetworkOperatorInfo;
import com.tm.network.NetworkTypes;
import com.tm.util.DateUtils;

class CdmaCellState extends CellState{
    private int latitude;
    private int longitude;
    private int systemId;
    private int networkId;
    private int baseStationId;

    private CdmaCellState() {
        this.radioType = NetworkTypes.RadioType.CDMA;
        this.serviceTypes.add(CellRecord.ServiceType.VOICE);
        this.serviceTypes.add(CellRecord.ServiceType.DATA);
        this.serviceTypes.add(CellRecord.ServiceType.SMS);
        this.operator = new NetworkOperatorInfo(NetworkOperatorInfo.OperatorType.NETWORK);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    CdmaCellState(CdmaCellLocation cdmaLocation) {
        this();
        // updateLocation below overwrites this, so location ends up a new CdmaCellLocation holding
        // the copied values.
        this.location = cdmaLocation;
        baseStationId = cdmaLocation.getBaseStationId();
        systemId = cdmaLocation.getSystemId();
        networkId = cdmaLocation.getNetworkId();
        latitude = cdmaLocation.getBaseStationLatitude();
        longitude = cdmaLocation.getBaseStationLongitude();
        updateLocation();
        valid = isValid();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    CdmaCellState(CellInfo cellInfo) {
        this();
        CellIdentityCdma cellIdentityCDMA = ((CellInfoCdma) cellInfo).getCellIdentity();
        // With no identity the constructor stops here: the ids stay zero, location stays null,
        // valid stays false and the time stamp keeps the construction time.
        if (cellIdentityCDMA == null) {
            return;
        }
        baseStationId = cellIdentityCDMA.getBasestationId();
        systemId = cellIdentityCDMA.getSystemId();
        networkId = cellIdentityCDMA.getNetworkId();
        latitude = cellIdentityCDMA.getLatitude();
        longitude = cellIdentityCDMA.getLongitude();
        updateLocation();
        valid = isValid();
        // Replaces the construction time with the value DateUtils.getElapsedSince derives from the
        // CellInfo time stamp.
        timeStamp = DateUtils.getElapsedSince(cellInfo.getTimeStamp());
    }

    CdmaCellState(String[] data) {
        this();
        // Reads exactly five entries, in the order toString writes them: systemId, networkId,
        // baseStationId, longitude, latitude. Null or any other length leaves every field zero, so
        // the state is invalid but still gets a location.
        if ((data != null) && (data.length == 5)) {
            try {
                systemId = Integer.parseInt(data[0]);
                networkId = Integer.parseInt(data[1]);
                baseStationId = Integer.parseInt(data[2]);
                longitude = Integer.parseInt(data[3]);
                latitude = Integer.parseInt(data[4]);
            } catch (Exception e) {
                // One bad entry resets all five to zero, even those already parsed; e.g.
                // "1#2#x#4#5" yields zeros and valid false.
                systemId = 0;
                networkId = 0;
                baseStationId = 0;
                longitude = 0;
                latitude = 0;
            }
        }
        updateLocation();
        valid = isValid();
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void updateLocation() {
        CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
        cdmaCellLocation.setCellLocationData(baseStationId, latitude, longitude, systemId, networkId);
        location = cdmaCellLocation;
    }

    @Override
    public boolean isValid() {
        // Valid when any of the three ids is positive and not Integer.MAX_VALUE. For example,
        // systemId 310 with zero network and base station ids is valid, while all three at zero or
        // MAX_VALUE is not. Latitude and longitude play no part.
        return (baseStationId > 0 && baseStationId != Integer.MAX_VALUE)
                || (networkId > 0 && networkId != Integer.MAX_VALUE) || (systemId > 0 && systemId != Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(systemId).append("#");
        result.append(networkId).append("#");
        result.append(baseStationId).append("#");
        result.append(longitude).append("#");
        result.append(latitude);
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Only another CdmaCellState can match, so a GsmCellState or plain CellState never equals
        // this one.
        if (!(o instanceof CdmaCellState)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        CdmaCellState rhs = (CdmaCellState) o;
        return this.systemId == rhs.systemId &&
                this.networkId == rhs.networkId &&
                this.baseStationId == rhs.baseStationId &&
                this.latitude == rhs.latitude &&
                this.longitude == rhs.longitude;
    }

    @Override
    public int hashCode() {
        // Hashes only the three ids, a subset of what equals compares, so equal states share a
        // hash; e.g. base station 1, system 2, network 3 give 507473.
        int result = 17;
        result = 31 * result + baseStationId;
        result = 31 * result + systemId;
        result = 31 * result + networkId;
        return result;
    }
}
