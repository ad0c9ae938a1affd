/*
 * Wraps a WCDMA signal reading by setting its signal name and raw text; its details output is the
 * WCDMA label with the ASU level in braces.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthWcdma;

/**
 * Generalize wcdma signal information of different Android versions to one Java object
 *	
 */
public class WcdmaSignalInfo extends SignalStrength2  {
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public WcdmaSignalInfo(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
		super(cellSignalStrengthWcdma);
		if (cellSignalStrengthWcdma != null) {
			this.signalName = "WCDMA";
            this.rawString = cellSignalStrengthWcdma.toString();
		}
	}

	@Override
    void appendDetails(StringBuilder sb) {
		sb.append(SignalStrength2.RadioLabel.WCDMA.getLabel()).append("{").append(this.asuLevel).append("}");
	}
}
