/*
 * Turns the platform's LTE signal object into a reading: its text form becomes the raw string, the
 * rsrp entry is parsed from the space-separated "name=value" tokens, and a plausible value becomes
 * the dBm level.
 */
package com.tm.signal;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;

class LteSignalInfo extends SignalStrength2 {

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    LteSignalInfo(CellSignalStrengthLte cellSignalStrengthLte) {
		super(cellSignalStrengthLte);

		if (cellSignalStrengthLte != null) {
			this.signalName = "LTE";
			this.rawString = cellSignalStrengthLte.toString();

			int rsrpValue = parseLteValue("rsrp");

			int rsrpValueAbs = Math.abs(rsrpValue);

			// 99 marks a missing entry, and magnitudes outside 31..199 leave the inherited level
			// untouched: rsrp=-105 sets dbm to -105, rsrp=-20 does not.
			if (rsrpValue != 99 && rsrpValueAbs > 30 && rsrpValueAbs < 200) {
				this.dbm = rsrpValue;
			}
		}
	}

	@Override
    void appendDetails(StringBuilder sb) {
		sb.append(SignalStrength2.RadioLabel.LTE.getLabel()).append("{").append(this.rawString).append("}");
	}

	/**
	 * Reads the value of the given item from the raw string as a negative value, 99 if not found.
	 */
	private int parseLteValue(String type) {
		if (this.rawString == null || type == null)
			return 99;

		Integer dBmValueLTE;

		if (!this.rawString.contains(type))
			return 99;

		String[] lteMeasures = rawString.split(" ");

		if (lteMeasures == null)
			return 99;

		dBmValueLTE = 99;

		for (String measure : lteMeasures) {
			if (measure != null && measure.contains(type)) { // Check at first to avoid unnecessary split
				String[] measureValues = measure.split("=");
				if (measureValues != null && measureValues.length == 2) {
					// The first token containing the name that splits into exactly two parts wins;
					// positive values are negated, so "rsrp=105" and "rsrp=-105" both give -105.
					dBmValueLTE = Integer.parseInt(measureValues[1]);

					if (dBmValueLTE > 0) {
                        dBmValueLTE = dBmValueLTE * -1;
                    }
					break;
				}
			}
		}

		return dBmValueLTE;
	}
}
