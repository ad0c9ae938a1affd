/*
 * Mutable heartbeat state shared by the manager, sender and storage, together with its
 * serialization as the hb{...} payload prefix.
 */
package com.tm.heartbeat;

import android.util.Base64;

class HeartBeatState {

    long activationTs = 0;
    long deactivationTs = 0;
    long lastTransmissionTs = 0;
    String lastTransmissionResponse = "";
    HeartBeatManager.HeartBeatMode state = HeartBeatManager.HeartBeatMode.INACTIVE;

    String toPayload() {
        StringBuilder logString = new StringBuilder();
        logString.append("hb{");
        logString.append("v{").append(1).append("}");
        // The mode is sent as its ordinal: 0 for INACTIVE, 1 for ACTIVE_STRICT_MODE, 2 for
        // ACTIVE_MODE.
        logString.append("state{").append(state.ordinal()).append("}");
        logString.append("aTs{").append(activationTs).append("}");
        logString.append("deATs{").append(deactivationTs).append("}");
        logString.append("lTransTs{").append(lastTransmissionTs).append("}");
        // Base64 without line wrapping keeps any braces or newlines in the response from breaking
        // the payload format.
        logString.append("lTransResp{").append(Base64.encodeToString(lastTransmissionResponse.getBytes(), Base64.NO_WRAP)).append("}");
        logString.append("}");
        return logString.toString();
    }
}
