/*
 * Records a WCDMA cell's MCC, MNC, full UTRAN cell id, location area code and, from API 24, its
 * UARFCN. The values come either from a GsmCellLocation with operator codes supplied by the
 * caller, or from CellIdentityWcdma. Both constructors call splitCid after storing the full id,
 * which derives the 16-bit cell id and the RNC part above it. Equality, hashing and JSON all use
 * the full id, while the derived cellId and rnc are neither written nor compared.
 */
package com.tm.cell.identity;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityWcdma;
import android.telephony.gsm.GsmCellLocation;

import com.tm.json.JsonObject;

/**
 * <p>
 * The type WcdmaCellIdentity.
 */
public class WcdmaCellIdentity extends CellIdentity {

    private int mcc = -1;
    private int mnc = -1;
    private int cellId = -1;
    private int lac = -1;
    private int uarfcn = -1;
    private int ucid = -1;
    private int rnc = -1;

    private WcdmaCellIdentity() {
        this.radioType = RadioType.WCDMA;
    }

    /**
     * Instantiates a new WcdmaCellIdentity constructor
     *
     */
    public WcdmaCellIdentity(GsmCellLocation location, int networkMcc, int networkMnc) {
        this();
        mcc = networkMcc;
        mnc = networkMnc;
        if (location != null) {
            // The legacy location's cid is taken as the full UTRAN id, which splitCid then breaks
            // into parts.
            ucid = location.getCid();
            lac = location.getLac();
            splitCid();
        }
    }

    /**
     * Instantiates a new WcdmaCellIdentity constructor (API 18+)
     *
     * @param id the wcdma cell id
     */
    @TargetApi(18)
    public WcdmaCellIdentity(CellIdentityWcdma id) {
        this();
        if (id != null) {
            mcc = id.getMcc();
            mnc = id.getMnc();
            ucid = id.getCid();
            lac = id.getLac();
            splitCid();
            if (Build.VERSION.SDK_INT >= 24) {
                uarfcn = id.getUarfcn();
            }
        }
    }

    // Splits the UTRAN cell id into the 16 bit cell id and the RNC id above it
    private void splitCid() {
        // Negative ids reset both parts to -1. For example, ucid 0x1A2B3C (1715004) gives cellId
        // 0x2B3C (11068) and rnc 0x1A (26). An id of 300 has no bits above the low 16, so rnc
        // stays -1.
        if (ucid >= 0) {
            cellId = ucid & 0xFFFF;
            if (cellId != ucid) {
                // Because ucid is non-negative in this branch, the right shift brings in no sign
                // bits.
                rnc = (ucid & ~0xFFFF) >> 16;
            }
            else {
                rnc = -1;
            }
        }
        else {
            cellId = -1;
            rnc = -1;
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

        WcdmaCellIdentity that = (WcdmaCellIdentity) o;

        if (mcc != that.mcc) {
            return false;
        }
        if (mnc != that.mnc) {
            return false;
        }
        if (ucid != that.ucid) {
            return false;
        }
        return lac == that.lac;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        result = 31 * result + ucid;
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
            .put("ci", ucid)
            .put("cc", mcc)
            .put("nc", mnc);
        if (uarfcn > 0) {
            json.put("f", uarfcn);
        }
    }
}
