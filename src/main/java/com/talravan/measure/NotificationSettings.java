package com.talravan.measure;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both flags stay false and both configs null until a matching block is parsed.
 */
public class NotificationSettings {

    //--------------------------
    // Class members
    //--------------------------

    private boolean mobileEnabled = false;

    private boolean wifiEnabled = false;

    private String mobileConfig;

    private String wifiConfig;


    //--------------------------
    // Class public methods
    //--------------------------

    /**
     * Parse notification settings, both for Wifi and Mobile
     * @param result JSON content to parse
     */
    public void parseSettings(JSONObject  result) {
        if (result == null) {
            return;
        }
        try {
            // tries to get notification settings common for both wifi and mobile
            // in the same block
            if (result.has("notification_all")) {
                JSONObject notificationsAll = result.getJSONObject("notification_all");
                if (notificationsAll.has("enabled")) {
                    // Enabled only when the value reads as an int above 0. A non-numeric value
                    // gives 0 and so false.
                    mobileEnabled = notificationsAll.optInt("enabled", 0) > 0;
                    wifiEnabled  = notificationsAll.optInt("enabled", 0) > 0;
                }
                // The raw JSON text is stored. A specific block below replaces it whole rather
                // than merging.
                mobileConfig = notificationsAll.toString();
                wifiConfig  = notificationsAll.toString();
            }

            // then overrides settings specific for wifi (if set)
            if (result.has("notification_wifi")) {
                JSONObject notificationsWifi = result.getJSONObject("notification_wifi");
                if (notificationsWifi.has("enabled")) {
                    wifiEnabled = notificationsWifi.optInt("enabled", 0) > 0;
                }
                wifiConfig = notificationsWifi.toString();
            }

            // then settings specific for mobile (if set)
            if (result.has("notification_mobile")) {
                JSONObject notificationsMobile = result.getJSONObject("notification_mobile");
                if (notificationsMobile.has("enabled")) {
                    mobileEnabled = notificationsMobile.optInt("enabled", 0) > 0;
                }
                mobileConfig = notificationsMobile.toString();
            }

        } catch (JSONException je) {
            // A block that is not an object stops parsing here. Values set before it remain.
            TMCoreMediator.reportError(je);
        }
    }



}
