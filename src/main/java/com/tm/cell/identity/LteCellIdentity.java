/*
 * Records an LTE cell's MCC, MNC, cell identity, physical cell id, tracking area code and, from
 * API 24, its EARFCN. The values come either from a GsmCellLocation with operator codes supplied
 * by the caller, or from CellIdentityLte. The JSON output adds them after the base fields.
 * Equality and hashing cover the base network type and every one of these values except EARFCN.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.CellIdentityLte;
import android.telephony.gsm.GsmCellLocation;

import com.tm.json.JsonObject;

/**
 * <p>
 * The type LteCellIdentity.
 */
public class LteCellIdentity extends CellIdentity {

	private int mcc = -1;
	private int mnc = -1;
	private int ci = -1;
	private int pci = -1;
	private int tac = -1;
	private int earfcn = -1;

	private LteCellIdentity() {
		this.radioType = RadioType.LTE;
	}

	/**
	 * Instantiates a new LteCellIdentity constructor
	 *
	 */
	public LteCellIdentity(@NonNull GsmCellLocation id, int networkMcc, int networkMnc) {
		// The location must not be null because it is read without a check. Its cid is stored as
		// the LTE cell identity and its lac as the tracking area code, while pci and earfcn stay
		// at -1.
		this();
		mcc = networkMcc;
		mnc = networkMnc;
		ci = id.getCid();
		tac = id.getLac();
	}

	/**
	 * Instantiates a new LteCellIdentity constructor (API 18+)
	 *
	 */
	@TargetApi(18)
	public LteCellIdentity(CellIdentityLte id) {
		this();
		if (id != null) {
			mcc = id.getMcc();
			mnc = id.getMnc();
			ci = id.getCi();
			pci = id.getPci();
			tac = id.getTac();
			if (Build.VERSION.SDK_INT >= 24) {
				earfcn = id.getEarfcn();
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
		if (!super.equals(o)) {
			return false;
		}

		LteCellIdentity that = (LteCellIdentity) o;

		if (mcc != that.mcc) {
			return false;
		}
		if (mnc != that.mnc) {
			return false;
		}
		if (ci != that.ci) {
			return false;
		}
		if (pci != that.pci) {
			return false;
		}
		return tac == that.tac;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + mcc;
		result = 31 * result + mnc;
		result = 31 * result + ci;
		result = 31 * result + pci;
		result = 31 * result + tac;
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
			.put("cc", mcc)
			.put("nc", mnc)
			.put("ci", ci)
			.put("pi", pci)
			.put("tc", tac);
		// As with the other radio types, a non-positive EARFCN is omitted from the output.
		if (earfcn > 0) {
			json.put("f", earfcn);
		}
	}
}
