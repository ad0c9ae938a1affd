/*
 * Reduces an SSID to what configuration allows reporting: quotes are stripped, anything not on the
 * configured list becomes empty, and a listed SSID is replaced by the configured mask when one is
 * set.
 */
package com.tm.wifi;

import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TmConfiguration;

public class SsidFilter {

    public static String filterSsid(String ssid) {
        String result = "";
        if (ssid == null || ssid.length() < 1) {
            return result;
        }

        String strippedSsid = stripQuotes(ssid);
        TmConfiguration config = TMCoreMediator.getConfig();
        String[] legalSsids = config.getWifiSsidFilter();
        // With no list configured, every SSID yields the empty string.
        if (legalSsids != null && legalSsids.length > 0) {
            for (String i : legalSsids) {
                if (i.equals(strippedSsid)) {
                    result = strippedSsid;
                    break;
                }
            }
        }

        String mask = config.getWifiSsidMask();
        // Example: with list {"Lab"} and mask "masked", "\"Lab\"" gives "masked" and "\"Cafe\""
        // gives "".
        if (mask != null && mask.length() > 0 && result.length() > 0) {
             result = mask;
        }
        return result;
    }

    /**
     * Removes at most one leading and one trailing quote, each independently; a lone quote becomes
     * empty.
     */
    private static String stripQuotes(String ssid) {
        String result = ssid;
        String quote = "\"";
        if (result.startsWith(quote)) {
            result = result.substring(1, result.length());
        }
        if (result.endsWith(quote)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
