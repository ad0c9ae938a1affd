package com.tm.signal;

import android.annotation.TargetApi;
import android.telephony.CellSignalStrengthCdma;

/**
 * Wraps a CDMA cell signal reading. It copies the CDMA and EVDO values on top of the ASU and dBm
 * taken by the parent constructor, and logs both dBm values under the CDMA label.
 */
class CdmaSignalStrength extends SignalStrength2 {

    @TargetApi(17)
    CdmaSignalStrength(CellSignalStrengthCdma signal) {
        super(signal);
        if (signal != null) {
            this.signalName = "CDMA";
            this.rawString = signal.toString();
            this.evdoDbm = signal.getEvdoDbm();
            this.evdoEcio = signal.getEvdoEcio();
            this.evdoSnr = signal.getEvdoSnr();

            this.cdmaDbm = signal.getCdmaDbm();
            this.cdmaEcio = signal.getCdmaEcio();
        }
    }

    @Override
    void appendDetails(StringBuilder sb) {
        // For cdmaDbm -85 and evdoDbm -90 this appends s1{-85#-90}.
        sb.append(RadioLabel.CDMA.getLabel()).append("{").append(cdmaDbm).append("#").append(evdoDbm).append("}");
    }

}
