/*
 * Extends CellIdentifier with the ICC id and adds value equality, which NetworkMonitor uses to
 * tell whether the subscription set changed. Equality and the hash both use the ICC id, MCC, MNC,
 * slot index and the three default-role flags, so the other fields do not affect the comparison.
 */
package com.tm.f.sim;

import android.annotation.TargetApi;
import android.telephony.SubscriptionInfo;

import com.tm.platform.ServiceRegistry;

public class SimInfo extends CellIdentifier {
    private String iccId = "";

    @TargetApi(22)
    SimInfo(SubscriptionInfo subInfo, long timestamp) {
        super(subInfo, timestamp);
        // Below API 22, the ICC id stays empty, just as the base constructor leaves the other
        // fields at their defaults.
        if (ServiceRegistry.getSdkVersion() > 21) {
            this.iccId = subInfo.getIccId();
        }
    }

    public String getIccId() {
        return this.iccId;
    }

    @TargetApi(22)
    public String toDetailString() {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("si{");
        if (this.carrierName != null) {
            // Braces in the carrier name become parentheses so they cannot break the nesting; for
            // example, "Net{1}" is written as "Net(1)".
            builder.append("cn{").append(this.carrierName.replace("{", "(").replace("}", ")")).append("}");
        }
        builder.append("mcc{").append(this.mcc).append("}");
        builder.append("mnc{").append(this.mnc).append("}");
        builder.append("ssi{").append(this.slotIndex).append("}");
        builder.append("sid{").append(this.subscriptionId).append("}");
        builder.append("}");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal objects always get equal hashes.
        return ((((((((((((2 + this.iccId.hashCode()) * 3) + this.mcc) * 5) + this.mnc) * 11) + this.slotIndex) * 13) + (this.isDataDefault ? 1 : 0)) * 17) + (this.isSmsDefault ? 1 : 0)) * 19) + (this.isVoiceDefault ? 1 : 0);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SimInfo)) {
            return false;
        }
        SimInfo subInfo = (SimInfo) object;
        if (this.iccId.equals(subInfo.iccId) && this.mcc == subInfo.mcc && this.mnc == subInfo.mnc && this.slotIndex == subInfo.slotIndex && this.isDataDefault == subInfo.isDataDefault && this.isSmsDefault == subInfo.isSmsDefault && this.isVoiceDefault == subInfo.isVoiceDefault) {
            return true;
        }
        return false;
    }
}
