package com.tm.speedtest;

import com.tm.util.CodecUtils;
import com.tm.util.TypedMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The speed-test settings, read from the "core.st.config" block of the core configuration. A
 * missing key gives the default that runs a manual test (download, upload, both pings and the web
 * page) against the configured servers.
 */
public class AppSettings extends TypedMap {

    private static final String DOWNLOAD = "core.st.dl.enabled";
    private static final String UPLOAD = "core.st.ul.enabled";
    private static final String PING_ICMP = "core.st.ping.icmp.enabled";
    private static final String PING_HTTP = "core.st.ping.http.enabled";
    private static final String WEB_PAGE_TEST = "core.st.web.enabled";
    private static final String WEB_PAGE_LOAD = "core.st.web.load.enabled";
    private static final String ADVANCED = "core.st.advanced.enabled";
    private static final String THROUGHPUT_METHOD = "core.st.tput.method";

    /**
     * Each key of the block is stored with the value type JSON gives it; arrays as String[].
     */
    public void readJson(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            put(key, value instanceof JSONArray ? CodecUtils.getStringArray(json, key, null) : value);
        }
    }

    public JSONObject toJson() {
        return new JSONObject(getValues());
    }

    /**
     * "automatic" for the automatic tests' settings, "manual" for these.
     */
    public String getName() {
        return "manual";
    }

    /**
     * A flag is stored as a boolean (setters) or as 0/1 (configuration).
     */
    private boolean getFlag(String key, boolean defaultValue) {
        return getInt(key, getBoolean(key, defaultValue) ? 1 : 0) != 0;
    }

    public boolean isDownloadEnabled() {
        return getFlag(DOWNLOAD, true);
    }

    public void setDownloadEnabled(boolean enabled) {
        put(DOWNLOAD, enabled);
    }

    public boolean isUploadEnabled() {
        return getFlag(UPLOAD, true);
    }

    public void setUploadEnabled(boolean enabled) {
        put(UPLOAD, enabled);
    }

    public boolean isPingIcmpEnabled() {
        return getFlag(PING_ICMP, true);
    }

    public void setPingIcmpEnabled(boolean enabled) {
        put(PING_ICMP, enabled);
    }

    public boolean isPingHttpEnabled() {
        return getFlag(PING_HTTP, true);
    }

    public void setPingHttpEnabled(boolean enabled) {
        put(PING_HTTP, enabled);
    }

    /**
     * The public test's web page task (its WebView).
     */
    public boolean isWebPageTestEnabled() {
        return getFlag(WEB_PAGE_TEST, true);
    }

    public void setWebPageTestEnabled(boolean enabled) {
        put(WEB_PAGE_TEST, enabled);
    }

    /**
     * The engine's page-load timing step.
     */
    public boolean isWebDownloadEnabled() {
        return getFlag(WEB_PAGE_LOAD, true);
    }

    public void setWebPageLoadEnabled(boolean enabled) {
        put(WEB_PAGE_LOAD, enabled);
    }

    public boolean isAdvancedTasksEnabled() {
        return getFlag(ADVANCED, false);
    }

    public void setAdvancedTasksEnabled(boolean enabled) {
        put(ADVANCED, enabled);
    }

    public int getThroughputCalculationMethod() {
        return getInt(THROUGHPUT_METHOD, 0);
    }

    public void setThroughputCalculationMethod(int method) {
        put(THROUGHPUT_METHOD, method);
    }

    public boolean isIntermediateResultEnabled() {
        return getFlag("core.st.intermediate.enabled", false);
    }

    public boolean isJavaScriptEnabled() {
        return getFlag("core.st.web.js.enabled", true);
    }

    public boolean isVideoEnabled() {
        return getFlag("core.st.video.enabled", false);
    }

    /**
     * The feedback comparison with other users near the test's location.
     */
    public boolean isLocationEnabled() {
        return getFlag("core.st.feedback.enabled", false);
    }

    public boolean isResultUploadEnabled() {
        return getFlag("core.st.result.store", true);
    }

    public boolean isRouterDetectionEnabled() {
        return getFlag("core.st.router.detection", false);
    }

    public boolean isRunAllowed() {
        return getFlag("core.st.run.allowed", true);
    }

    public boolean isSkipDataCheck() {
        return getFlag("core.st.web.skip.datacheck", false);
    }

    public boolean isStopOnError() {
        return getFlag("core.st.stop.on.error", false);
    }

    /**
     * Runs also while roaming.
     */
    public boolean isAlwaysAllowed() {
        return getFlag("core.st.roaming.allowed", false);
    }

    public boolean useStreamLoader() {
        return getFlag("core.st.video.streamloader", false);
    }

    public boolean isCustomUrl() {
        return getCustomUrl().length() > 0;
    }

    public String getCustomUrl() {
        return getString("core.st.web.url", "");
    }

    public String[] getTestPageParts() {
        return getStringArray("core.st.web.pages", null);
    }

    /**
     * Parallel connections of the download and of the upload.
     */
    public int getDownloadTestFiles() {
        return getInt("core.st.dl.threads", 2);
    }

    public int getUploadTestFiles() {
        return getInt("core.st.ul.threads", 2);
    }

    public int getWifiDownloadLimitMb() {
        return getInt("core.st.dl.limit.wifi", 50);
    }

    public int get4GDownloadLimitMb() {
        return getInt("core.st.dl.limit.4g", 30);
    }

    public int getMobileDownloadLimitMb() {
        return getInt("core.st.dl.limit.mobile", 10);
    }

    public int getWifiUploadLimitMb() {
        return getInt("core.st.ul.limit.wifi", 20);
    }

    public int get4GUploadLimitMb() {
        return getInt("core.st.ul.limit.4g", 10);
    }

    public int getMobileUploadLimitMb() {
        return getInt("core.st.ul.limit.mobile", 5);
    }

    /**
     * The file each download connection fetches, appended to the download server's URL.
     */
    public String getWifiDownloadPath() {
        return getString("core.st.dl.path.wifi", "/testfolder/testvec_51200.bin");
    }

    public String get4GDownloadPath() {
        return getString("core.st.dl.path.4g", "/testfolder/testvec_30720.bin");
    }

    public String getMobileDownloadPath() {
        return getString("core.st.dl.path.mobile", "/testfolder/testvec_10240.bin");
    }

    /**
     * The lowest last download speed (kbit/s) at which the step runs; 0 runs it always.
     */
    public long getUploadMin() {
        return getInt("core.st.ul.min", 0);
    }

    public long getPingMin() {
        return getInt("core.st.ping.min", 0);
    }

    public long getWebMin() {
        return getInt("core.st.web.min", 0);
    }

    public long getVideoMin() {
        return getInt("core.st.video.min", 0);
    }

    /**
     * The arguments given to the system ping, as one argument.
     */
    public String getPingArgs() {
        return getString("core.st.ping.args", "-c 5");
    }

    /**
     * The server table: "id;urlTemplate;serverCount;label" each.
     */
    public String[] getSpeedtestServerUrls() {
        return getStringArray("speedtest_server_url", new String[0]);
    }

    public String getDefaultPingUrl() {
        return getString("core.st.ping.url", "");
    }

    public int getConfigId() {
        return getInt("core.st.config.id", 0);
    }

    public int getConfigResult() {
        return getInt("core.st.config.result", 0);
    }

    public String getVideoUrl() {
        return getString("core.st.video.url", "");
    }

    public String getVideoTitle() {
        return getString("core.st.video.title", "");
    }

    public long getVideoTimeout() {
        return getInt("core.st.video.timeout", 60000);
    }

    public int getVideoQuality() {
        return getInt("core.st.video.quality", 0);
    }
}
