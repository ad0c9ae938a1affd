/*
 * Holds the network state common to every cell reading: creation time, cell network type, mobile
 * subtype and whether mobile data is connected, all sampled once in the constructor. It also picks
 * the radio-specific subclass for a given CellLocation. fromCellLocation returns a CDMA identity
 * for a CdmaCellLocation. For a GsmCellLocation it reads the operator's MCC and MNC and chooses
 * GSM, WCDMA or LTE from the current network class. Anything else, including null, yields a plain
 * CellIdentity with radio type NOT_SPECIFIED. Subclasses extend writeTo and equals and call the
 * base versions first.
 */
package com.tm.cell.identity;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.device.NetworkOperatorInfo;
import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;
import com.tm.netstate.NetworkHelper;
import com.tm.netstate.SystemStats;
import com.tm.network.NetworkTypes;

/**
 * <p>
 * The type CellIdentity.
 */
public class CellIdentity implements JsonWritable {

	/**
	 * @return cell identity from a cell location
	 */
	public static CellIdentity fromCellLocation(CellLocation location) {
		if (location == null) {
			return new CellIdentity();
		}
		else if (location instanceof CdmaCellLocation) {
			return new CdmaCellIdentity((CdmaCellLocation)location);
		}
		else if (location instanceof GsmCellLocation) {
			final NetworkOperatorInfo info = NetworkHelper.getNetworkOperator();
			final int mcc = info.getMcc();
			final int mnc = info.getMnc();

			// The class comes from the network type at call time, not from the location object, so
			// a GsmCellLocation can become a GSM, WCDMA or LTE identity, or a plain one for any
			// other class.
			switch (NetworkTypes.getNetworkClassForCode(NetworkTypes.getCurrentNetworkType())) {
			case CLASS_2G:
				return new GsmCellIdentity((GsmCellLocation)location, mcc, mnc);
			case CLASS_3G:
				return new WcdmaCellIdentity((GsmCellLocation)location, mcc, mnc);
			case CLASS_4G:
				return new LteCellIdentity((GsmCellLocation)location, mcc, mnc);
			default:
				return new CellIdentity();
			}
		}
		else {
			return new CellIdentity();
		}
	}

	/**
	 * ENUM: RadioType
	 * <p>
	 * The enum Radio type.
	 */
	public enum RadioType {

		/**
		 * Not specified radio type.
		 */
		NOT_SPECIFIED(0),

		/**
		 * Cdma radio type.
		 */
		CDMA(1),

		/**
		 * Gsm radio type.
		 */
		GSM(2),

		/**
		 * Wcdma radio type.
		 */
		WCDMA(3),

		/**
		 * Lte radio type.
		 */
		LTE(4);

		private final int code;

		RadioType(int code) {
			this.code = code;
		}

		/**
		 * @return the numerical type code
		 */
		public int getCode() {
			return code;
		}
	}

	/**
	 * The Radio type.
	 */
	RadioType radioType = RadioType.NOT_SPECIFIED;

	private final long timestamp;
	private final int networkType;
	private final int cellCount;
	private final boolean mobileConnected;

	/**
	 * Every field is read from the system here, and each subclass constructor reaches this one
	 * implicitly, so every identity snapshots the state at its creation.
	 */
	public CellIdentity() {
		timestamp = SystemStats.getCurrentTimeMillis();
		networkType = NetworkTypes.getCellNetworkType();
		cellCount = NetworkTypes.getMobileSubtype();
		mobileConnected = NetworkHelper.isMobileNetwork(true);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CellIdentity that = (CellIdentity) o;
		// Only the network type is compared here; the timestamp, subtype and connection flag are
		// ignored, and subclasses add their own ids.
		return networkType == that.networkType;
	}

	@Override
	public int hashCode() {
		return networkType;
	}

	@Override
	public void writeTo(JsonObject json) {
		json.putEncodedLong("ts", timestamp)
			.put("ntt", networkType)
			.put("ntc", cellCount)
			.put("mc", mobileConnected);
	}
}
