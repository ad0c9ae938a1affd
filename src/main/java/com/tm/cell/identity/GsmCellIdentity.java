/*
 * Records a GSM cell's MCC, MNC, cell id, location area code and, from API 24, its ARFCN. The
 * values come either from a GsmCellLocation plus operator codes supplied by the caller, or from
 * CellIdentityGsm. The JSON output adds these values after the base fields. Equality and hashing
 * cover the base network type plus MCC, MNC, cid and lac.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.gsm.GsmCellLocation;

import com.tm.json.JsonObject;

/**
 * <p>
 * The type GsmCellIdentity.
 */
public class GsmCellIdentity extends CellIdentity {

	private int mcc = -1;
	private int mnc = -1;
	private int cid = -1;
	private int lac = -1;
	private int arfcn = -1;

	private GsmCellIdentity() {
		this.radioType = RadioType.GSM;
	}

	/**
	 * Instantiates a new GsmCellIdentity constructor
	 *
	 */
	public GsmCellIdentity(GsmCellLocation location, int networkMcc, int networkMnc) {
		this();
		// MCC and MNC are stored even when location is null, so in that case only cid and lac stay
		// at -1.
		mcc = networkMcc;
		mnc = networkMnc;
		if (location != null) {
			cid = location.getCid();
			lac = location.getLac();
		}
	}

	/**
	 * Instantiates a new GsmCellIdentity constructor (API 17+)
	 *
	 * @param id the gsm cell id
	 */
	@TargetApi(17)
	public GsmCellIdentity(CellIdentityGsm id) {
		this();
		if (id != null) {
			mcc = id.getMcc();
			mnc = id.getMnc();
			cid = id.getCid();
			lac = id.getLac();
			if (Build.VERSION.SDK_INT >= 24) {
				arfcn = id.getArfcn();
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) return false;

		GsmCellIdentity that = (GsmCellIdentity) o;

		if (mcc != that.mcc) {
			return false;
		}
		if (mnc != that.mnc) {
			return false;
		}
		if (cid != that.cid) {
			return false;
		}
		return lac == that.lac;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + mcc;
		result = 31 * result + mnc;
		result = 31 * result + cid;
		result = 31 * result + lac;
		return result;
	}

	@Override
	@TargetApi(18)
	public String toString() {
		final JsonObject json = new JsonObject();
		writeTo(json);
		return json.toString();
	}

	@Override
	@TargetApi(18)
	public void writeTo(JsonObject json) {
		super.writeTo(json);
		json.put("t", radioType.getCode())
			.put("lc", lac)
			.put("ci", cid)
			.put("cc", mcc)
			.put("nc", mnc);
		// Only a positive ARFCN is written, so both the -1 default and a zero value leave the key
		// "f" out.
		if (arfcn > 0) {
			json.put("f", arfcn);
		}
	}
}
