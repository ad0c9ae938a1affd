/*
 * Picks the identity class matching a CellInfo's radio subtype and writes it under the key "cid"
 * when serialised to JSON. Identity stays null when the CellInfo is null, when the SDK is below
 * JELLY_BEAN_MR2, or when the subtype is none of GSM, WCDMA, LTE or CDMA. In those cases
 * getIdentity returns null and writeTo adds nothing.
 */
package com.tm.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import com.tm.cell.identity.CdmaCellIdentity;
import com.tm.cell.identity.CellIdentity;
import com.tm.cell.identity.GsmCellIdentity;
import com.tm.cell.identity.LteCellIdentity;
import com.tm.cell.identity.WcdmaCellIdentity;
import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;
import com.tm.platform.ServiceRegistry;

public class CellIdentityWrapper implements JsonWritable {
	private CellIdentity identity = null;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public CellIdentityWrapper(CellInfo cellInfo) {

		// The SDK check comes before the getCellIdentity calls, which the annotation marks as
		// needing JELLY_BEAN_MR2.
		if (cellInfo == null || ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;

		if (cellInfo instanceof CellInfoGsm) {
			CellInfoGsm cellInfoGSM = (CellInfoGsm) cellInfo;
			identity = new GsmCellIdentity(cellInfoGSM.getCellIdentity());
		} else if (cellInfo instanceof CellInfoWcdma) {
			CellInfoWcdma cellInfoWCDMA = (CellInfoWcdma) cellInfo;
			identity = new WcdmaCellIdentity(cellInfoWCDMA.getCellIdentity());
		} else if (cellInfo instanceof CellInfoLte) {
			CellInfoLte cellInfoLTE = (CellInfoLte) cellInfo;
			identity = new LteCellIdentity(cellInfoLTE.getCellIdentity());
		} else if (cellInfo instanceof CellInfoCdma) {
			CellInfoCdma cellInfoCDMA = (CellInfoCdma) cellInfo;
			identity = new CdmaCellIdentity(cellInfoCDMA.getCellIdentity());
		}
	}

	public CellIdentity getIdentity() {
		return identity;
	}

	@Override
	public void writeTo(JsonObject json) {
		if (identity != null) {
			json.put("cid", identity);
		}
	}
}
