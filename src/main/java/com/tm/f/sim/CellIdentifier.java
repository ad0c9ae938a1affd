/*
 * Holds one SIM subscription's identity and roles, taken from an Android SubscriptionInfo, and
 * writes them as a brace-delimited log record. Fields are package-visible because NetworkMonitor
 * sets the default-role flags, device id, TAC and subscriber ids after construction, and the
 * getters expose the rest. Every field starts at -1 or an empty string, so a field that is never
 * filled is logged with that value.
 */
package com.tm.f.sim;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;

import com.tm.netstate.SystemStats;
import com.tm.platform.ServiceRegistry;
import com.tm.util.DateUtils;

public class CellIdentifier {
    String carrierName = "";
    String displayName = "";
    String countryIso = "";
    int dataRoaming = -1;
    int mcc = -1;
    int mnc = -1;
    int slotIndex = -1;
    int subscriptionId = -1;
    String infoString = "";
    boolean isVoiceDefault = false;
    boolean isSmsDefault = false;
    boolean isDataDefault = false;
    String deviceId = "";
    String tac = "";
    long timestamp = -1;
    String simId = "";
    String simIdRaw = "";

    /**
     * Used when no SubscriptionInfo exists; only the timestamp is set, to the current time.
     */
    CellIdentifier() {
        timestamp = SystemStats.getCurrentTimeMillis();
    }

    @TargetApi(22)
    CellIdentifier(SubscriptionInfo subInfo, long timestamp) {
        // Below API 22, or with no info, the object keeps all its defaults, including timestamp
        // -1, because the timestamp is only assigned after this check.
        if (ServiceRegistry.getSdkVersion() <= 21 || subInfo == null) {
            return;
        }
        this.timestamp = timestamp;
        // Carrier and display names come back as CharSequence values; a null one becomes an empty
        // string, so the record never shows "null" for them.
        String charSequence = subInfo.getCarrierName() != null ? subInfo.getCarrierName().toString() : "";
        this.carrierName = charSequence;
        this.countryIso = subInfo.getCountryIso();
        this.dataRoaming = subInfo.getDataRoaming();
        charSequence = subInfo.getDisplayName() != null ? subInfo.getDisplayName().toString() : "";
        this.displayName = charSequence;
        this.mcc = subInfo.getMcc();
        this.mnc = subInfo.getMnc();
        this.slotIndex = subInfo.getSimSlotIndex();
        this.subscriptionId = subInfo.getSubscriptionId();
        this.infoString = subInfo.toString();
    }

    public int getSlotIndex() {
        return this.slotIndex;
    }

    public int getSubscriptionId() {
        return this.subscriptionId;
    }

    public int getMcc() {
        return this.mcc;
    }

    public int getMnc() {
        return this.mnc;
    }

    public boolean isVoice() {
        return this.isVoiceDefault;
    }

    public boolean isSms() {
        return this.isSmsDefault;
    }

    public boolean isData() {
        return this.isDataDefault;
    }

    /**
     * Produces the same record as toLogString with entity id 0; NetworkMonitor uses it for its
     * per-subscription metadata entries.
     */
    public String toSummary() {
        return toLogString(0);
    }

    /**
     * Each field becomes key{value} inside e<entityId>{...}, with version 1 first and each role
     * flag written as 1 or 0. For example, entity 1 that is only the data default yields
     * "e1{v{1}ts{...}...dv{0}dsms{0}dd{1}...}". Field values are appended verbatim.
     */
    public String toLogString(int entityId) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("e").append(entityId).append("{")
                .append("v{").append(1)
                .append("}").append("ts{").append(DateUtils.formatTimeWithOffset(this.timestamp))
                .append("}").append("cn{").append(this.carrierName)
                .append("}").append("dn{").append(this.displayName)
                .append("}").append("ci{").append(this.countryIso)
                .append("}").append("dr{").append(this.dataRoaming)
                .append("}").append("mcc{").append(this.mcc)
                .append("}").append("mnc{").append(this.mnc)
                .append("}").append("ssi{").append(this.slotIndex)
                .append("}").append("sid{").append(this.subscriptionId)
                .append("}").append("dv{").append(this.isVoiceDefault ? 1 : 0)
                .append("}").append("dsms{").append(this.isSmsDefault ? 1 : 0)
                .append("}").append("dd{").append(this.isDataDefault ? 1 : 0)
                .append("}").append("devid{").append(this.deviceId)
                .append("}").append("tac{").append(this.tac)
                .append("}").append("siid{").append(this.simId)
                .append("}").append("siidr{").append(this.simIdRaw)
                .append("}}");
        return builder.toString();
    }
}
