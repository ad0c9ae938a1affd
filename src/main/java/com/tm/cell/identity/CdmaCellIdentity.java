/*
 * Captures a CDMA cell's base station, network and system ids plus the base station coordinates,
 * taken either from the legacy CdmaCellLocation or from CellIdentityCdma, and serializes them to
 * JSON after the common fields written by CellIdentity. Both public constructors chain to the
 * private one, so radioType is CDMA before any field is read. A null source leaves the -1 ids and
 * 0 coordinates in place. Equality and hashing use the base network type plus the three ids, but
 * not the coordinates.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.telephony.CellIdentityCdma;
import android.telephony.cdma.CdmaCellLocation;

import com.tm.json.JsonObject;

/**
 * <p>
 * The type CdmaCellIdentity.
 */
public class CdmaCellIdentity extends CellIdentity {

	/**
	 * Ids start at -1 and keep that value when the source is null, so -1 in the JSON marks an id
	 * that was never read.
	 */
	private int baseStationId = -1;
	private int networkId = -1;
	private int systemId = -1;
	private int latitude = 0;
	private int longitude = 0;

	private CdmaCellIdentity() {
		this.radioType = RadioType.CDMA;
	}

	/**
	 * Instantiates a new CdmaCellIdentity constructor
	 *
	 * @param id the cdma cell id
	 */
	public CdmaCellIdentity(CdmaCellLocation id) {
		this();
		if (id != null) {
			baseStationId = id.getBaseStationId();
			networkId = id.getNetworkId();
			systemId = id.getSystemId();
			latitude = id.getBaseStationLatitude();
			longitude = id.getBaseStationLongitude();
		}
	}

	/**
	 * Instantiates a new CdmaCellIdentity constructor (API 18+)
	 *
	 * @param id the cdma cell id
	 */
	@TargetApi(18)
	 public CdmaCellIdentity(CellIdentityCdma id) {
		 this();
		 if (id != null) {
			 baseStationId = id.getBasestationId();
			 networkId = id.getNetworkId();
			 systemId = id.getSystemId();
			 latitude = id.getLatitude();
			 longitude = id.getLongitude();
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

		CdmaCellIdentity that = (CdmaCellIdentity) o;

		// Latitude and longitude are not compared, so two readings of the same station that report
		// different coordinates are still equal.
		if (baseStationId != that.baseStationId) {
			return false;
		}
		if (networkId != that.networkId) {
			return false;
		}
		return systemId == that.systemId;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + baseStationId;
		result = 31 * result + networkId;
		result = 31 * result + systemId;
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
	public void writeTo(JsonObject json) {
		super.writeTo(json);
		json.put("t", radioType.getCode())
			.put("bi", baseStationId)
			.put("ni", networkId)
			.put("si", systemId)
			.put("la", latitude)
			.put("lo", longitude);
	}
}
