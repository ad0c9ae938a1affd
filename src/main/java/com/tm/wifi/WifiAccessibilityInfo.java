/*
 * Gathers what one snapshot learned about a single access point or saved network and renders it as
 * a compact metadata record. The collector creates one object per BSSID/SSID key. It fills
 * capabilities from scan results and the configuration from saved networks, then calls dumpTo and
 * describe on each object.
 */
package com.tm.wifi;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;

import com.tm.util.DateUtils;
import com.tm.util.Logger;

public class WifiAccessibilityInfo {

    private long time; 
    private String bssid; 
    private String ssid; 
    /**
     * Starts empty; describe leaves out the cap block while this is empty or null.
     */
    private String capabilities = "";   
    /**
     * Stays null unless a saved network configuration with the same key was attached.
     */
    private WifiConfiguration wifiConfiguration = null;

    public WifiAccessibilityInfo(long time, String bssid, String ssid) {
    	this.time = time;
    	this.bssid = bssid;
    	this.ssid = ssid;
    }
    
    public void setCapabilities(String capabilities){
    	this.capabilities = capabilities;
    }
    
    @TargetApi(18)
    public void setWifiConfiguration(WifiConfiguration wifiConfiguration) {
    	this.wifiConfiguration = wifiConfiguration;
    }
  
	@TargetApi(18)
    public void dumpTo(String LOGTAG){
    	// Writes each field on its own log line under the given tag, printing the text null for
    	// missing values; the five allowed-sets are listed only when a configuration is attached.
    	Logger.logInfo(LOGTAG,"WifiAccessibilityInfo:");
    	Logger.logInfo(LOGTAG," - Time: " + DateUtils.formatDateTime(time));
    	Logger.logInfo(LOGTAG," - Bssid: " + (bssid == null ? "null" : bssid));
    	Logger.logInfo(LOGTAG," - Ssid: " + (ssid == null ? "null" : ssid));
    	Logger.logInfo(LOGTAG," - Capabilities: " + (capabilities == null ? "null" : capabilities));
    	
    	if(wifiConfiguration != null){
    		Logger.logInfo(LOGTAG," - WifiConfiguration: ");
    		Logger.logInfo(LOGTAG,"     + AuthAlgorithms: " + wifiConfiguration.allowedAuthAlgorithms.toString());
    		Logger.logInfo(LOGTAG,"     + GroupCiphers: " + wifiConfiguration.allowedGroupCiphers.toString());
    		Logger.logInfo(LOGTAG,"     + KeyManagement: " + wifiConfiguration.allowedKeyManagement.toString());
    		Logger.logInfo(LOGTAG,"     + PairwiseCiphers: " + wifiConfiguration.allowedPairwiseCiphers.toString());
    		Logger.logInfo(LOGTAG,"     + Protocols: " + wifiConfiguration.allowedProtocols.toString());
    	}
    }
    
    /**
     * Returns an empty string when both identifiers are null. Otherwise it builds wai{t{...}} with
     * bssid, ssid, cap and km blocks added only for non-empty values; for example bssid ab:cd with
     * capabilities [ESS] gives wai{t{...}bssid{ab:cd}cap{[ESS]}}.
     */
    public String describe(){
        //If bssid and ssid is null, do not write meta-data.
        if(bssid == null && ssid == null) return "";

        StringBuilder sb = new StringBuilder();

        sb.append("wai{");
        sb.append("t{").append(DateUtils.formatTimeWithOffset(time)).append("}");

        if (bssid != null && bssid.length() > 0) {
            sb.append("bssid{").append(bssid).append("}");
        }
        if (ssid != null && ssid.length() > 0) {
            sb.append("ssid{").append(ssid).append("}");
        }
        if (capabilities != null && capabilities.length() > 0) {
            sb.append("cap{").append(capabilities).append("}");
        }
        if(wifiConfiguration != null && wifiConfiguration.allowedKeyManagement != null && wifiConfiguration.allowedKeyManagement.size() > 0){
            String km = wifiConfiguration.allowedKeyManagement.toString();
            if(km != null){
                // Removes the braces from the bit set's text form, for example {1, 2} becomes 1,
                // 2, so that they do not clash with the record's own brace delimiters.
                km = km.replace("{","").replace("}","");
                sb.append("km{").append(km).append("}");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
