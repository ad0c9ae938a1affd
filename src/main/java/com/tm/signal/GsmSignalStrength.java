package com.tm.signal;

import android.annotation.TargetApi;
import android.telephony.CellSignalStrengthGsm;

/**
 * Wraps a GSM cell signal reading whose ASU level and dBm come from the parent constructor; its
 * log entry holds only the ASU level under the GSM label.
 */
class GsmSignalStrength extends SignalStrength2 {

    @TargetApi(17)
    GsmSignalStrength(CellSignalStrengthGsm signal) {
        super(signal);
        if (signal != null) {
            this.signalName = "GSM";
            this.rawString = signal.toString();
        }
    }

    @Override
    void appendDetails(StringBuilder sb) {
        sb.append(SignalStrength2.RadioLabel.GSM.getLabel()).append("{").append(asuLevel).append("}");
    }


}
