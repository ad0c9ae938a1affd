package com.ixvoza.netperform.data;

import java.util.LinkedHashMap;

/**
 * Listener for top ten apps requests.
 */
public interface TopTenAppsRequestListener {
    /**
     * Called when the request finished successfully
     * @param data - A LinkedHashMap with the top apps and their values
     */
    void onRequestFinished(LinkedHashMap<String, Double> data);

    /**
     * Called when the request failed
     * @param reason - reason why request failed
     */
    void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason);
}
