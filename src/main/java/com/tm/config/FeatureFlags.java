/*
 * Holds a process-wide set of on/off switches and integer location-request modes, each seeded with
 * a built-in default and overwritten from a JSON configuration object passed to updateFromJson.
 * Every value lives in a static field, so all instances read and write the same state, and an
 * update made through one instance is seen through any other. updateFromJson copies only the keys
 * present in the payload, turning flag integers into booleans via readFlag and reading mode keys
 * as raw integers; the getters then return whatever the latest update left. One query,
 * isRestrictBackgroundSupported, ignores the JSON and checks the platform API level instead.
 */
package com.tm.config;

import android.os.Build;

import com.tm.platform.ServiceRegistry;
import com.tm.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags {

	/**
	 * Each key string below is the JSON name that updateFromJson looks up, and the field after it
	 * is the value used until a payload supplies that name; a key absent from every payload keeps
	 * its default for the life of the process.
	 */
	private static String KEY_READ_PHONE_STATE = "flag.permissions.required.read_phone_state";
	private static boolean readPhoneStateFlag = true;

	private static String KEY_READ_CALL_LOG = "flag.permissions.required.read_call_log";
	private static boolean readCallLogFlag = false;

	private static String KEY_LOG_SERVER = "flag.log.server";
	private static boolean logServerFlag = false;

	private static String KEY_TOTAL_WIFI_DATA = "flag.data.total.wifi";
	private static boolean totalWifiDataFlag = true;

	private static String KEY_TOTAL_MOBILE_DATA = "flag.data.total.mobile";
	private static boolean totalMobileDataFlag = true;

	private static String KEY_APPS_WIFI_DATA = "flag.data.apps.wifi";
	private static boolean appsWifiDataFlag = true;

	private static String KEY_APPS_MOBILE_DATA = "flag.data.apps.mobile";
	private static boolean appsMobileDataFlag = true;

	private static String KEY_APPS_CLEANUP = "flag.data.apps.cleanup";
	private static boolean appsCleanupFlag = false;

	private static String KEY_CELL_DATA = "flag.data.cell";
	private static boolean cellDataFlag = true;

	private static String KEY_LOCATION_DATA = "flag.data.location";
	private static boolean locationDataFlag = true;

	private static String KEY_APPS_USAGE = "flag.apps.usage";
	private static boolean appsUsageFlag = true;

	private static String KEY_APPS_INSTALLED = "flag.apps.installed";
	private static boolean appsInstalledFlag = true;

	private static String KEY_APPS_BGTPUT = "flag.apps.bgtput";
	private static boolean appsBgtputFlag = true;

	private static String KEY_CONNTEST_WIFI = "flag.conntest.wifi";
	private static boolean conntestWifiFlag = true;

	private static String KEY_CONNTEST_MOBILE = "flag.conntest.mobile";
	private static boolean conntestMobileFlag = true;

	private static String KEY_CONNTEST_ROAM = "flag.conntest.roam";
	private static boolean conntestRoamFlag = false;

	private static String KEY_CALLS = "flag.calls";
	private static boolean callsFlag = true;

	private static String KEY_LOCATION_WIFI = "flag.location.wifi";
	private static boolean locationWifiFlag = true;

	private static String KEY_LOCATION_CELL = "flag.location.cell";
	private static boolean locationCellFlag = true;

	private static String KEY_LOCATION_GPS = "flag.location.gps";
	private static boolean locationGpsFlag = true;

	/**
	 * The mode.location.req.* entries are integers, not flags: they are stored as received without
	 * the non-zero-to-true conversion, and each has a has...() query that reports whether the
	 * value is non-zero.
	 */
	private static String KEY_SPEEDTEST_LOCATION_MODE = "mode.location.req.speedtest";
	/**
	 * Starts at 3, so hasSpeedtestLocationMode() is true until a payload sets this key to 0.
	 */
	private static int speedtestLocationMode = 3;

	private static String KEY_CONNTEST_LOCATION_MODE = "mode.location.req.conntest";
	/**
	 * This default and the following mode defaults are 0, so their has...() queries start out
	 * false.
	 */
	private static int conntestLocationMode = 0;

	private static String KEY_POSTCALL_LOCATION_MODE = "mode.location.req.postcall";
	private static int postcallLocationMode = 0;

	private static String KEY_INCALL_LOCATION_MODE = "mode.location.req.incall";
	private static int incallLocationMode = 0;

	private static String KEY_FSLOSS_LOCATION_MODE = "mode.location.req.fsloss";
	private static int fsLossLocationMode = 0;

	private static String KEY_GENERAL_DISPLAY = "flag.display.general";
	private static boolean generalDisplayFlag = true;

	private static String KEY_WIFI_SSID = "flag.wifi.ssid";
	private static boolean wifiSsidFlag = false;

	private static String KEY_WIFI_SSID_STORE = "flag.wifi.ssid.store";
	private static boolean wifiSsidStoreFlag = false;

	private static String KEY_SMS_LOG = "flag.sms.log";
	private static boolean smsLogFlag = false;

	private static String KEY_FEEDBACK_APP = "flag.feedback.app";
	private static boolean feedbackAppFlag = true;

	private static String KEY_JOURNEY = "flag.journey";
	private static boolean journeyFlag = true;

	private static String KEY_CELLULAR_MOBILITY_JOURNEY = "flag.journey.cellular.mobility";
	private static boolean cellularMobilityJourneyFlag = true;

	private static String KEY_WIFI_MOBILITY = "flag.wifi.mobility";
	private static boolean wifiMobilityFlag = true;

	private static String KEY_EXTENDED_CORE = "flag.extended.core";
	private static boolean extendedCoreFlag = false;

	private static String KEY_BATTERY_TRACE = "flag.batterytrace";
	private static boolean batteryTraceFlag = true;
	
	private static String KEY_RAT_TRACE = "flag.rattrace";
	private static boolean ratTraceFlag = true;

	private static String KEY_TMS_TRACE = "flag.tmstrace";
	private static boolean tmsTraceFlag = true;
	
	private static String KEY_EXT_DATA = "flag.ext.data";
	private static boolean extDataFlag = false;
	
	/**
	 * Applies one payload on top of the current values: a key is read only when json.has reports
	 * it, so a payload of just {"flag.calls": 0} turns calls off and leaves every other setting as
	 * it was. A null or empty object changes nothing. Keys are checked in the fixed order below
	 * inside one try block, so an exception partway through is reported through Logger and every
	 * later key in this order stays unapplied, even when present.
	 */
	public void updateFromJson(JSONObject json) {
		try {
			if (json != null && json.length() > 0) {
				if (json.has(KEY_READ_PHONE_STATE)) {
					readPhoneStateFlag = readFlag(json, KEY_READ_PHONE_STATE);
				}
				if (json.has(KEY_READ_CALL_LOG)) {
					readCallLogFlag = readFlag(json, KEY_READ_CALL_LOG);
				}
				if (json.has(KEY_LOG_SERVER)) {
					logServerFlag = readFlag(json, KEY_LOG_SERVER);
				}
				if (json.has(KEY_TOTAL_WIFI_DATA)) {
					totalWifiDataFlag = readFlag(json, KEY_TOTAL_WIFI_DATA);
				}
				if (json.has(KEY_TOTAL_MOBILE_DATA)) {
					totalMobileDataFlag = readFlag(json, KEY_TOTAL_MOBILE_DATA);
				}
				if (json.has(KEY_APPS_WIFI_DATA)) {
					appsWifiDataFlag = readFlag(json, KEY_APPS_WIFI_DATA);
				}
				if (json.has(KEY_APPS_MOBILE_DATA)) {
					appsMobileDataFlag = readFlag(json, KEY_APPS_MOBILE_DATA);
				}
				if (json.has(KEY_APPS_CLEANUP)) {
					appsCleanupFlag = readFlag(json, KEY_APPS_CLEANUP);
				}
				if (json.has(KEY_CELL_DATA)) {
					cellDataFlag = readFlag(json, KEY_CELL_DATA);
				}
				if (json.has(KEY_LOCATION_DATA)) {
					locationDataFlag = readFlag(json, KEY_LOCATION_DATA);
				}
				if (json.has(KEY_APPS_USAGE)) {
					appsUsageFlag = readFlag(json, KEY_APPS_USAGE);
				}
				if (json.has(KEY_APPS_INSTALLED)) {
					appsInstalledFlag = readFlag(json, KEY_APPS_INSTALLED);
				}
				if (json.has(KEY_APPS_BGTPUT)) {
					appsBgtputFlag = readFlag(json, KEY_APPS_BGTPUT);
				}
				if (json.has(KEY_CONNTEST_WIFI)) {
					conntestWifiFlag = readFlag(json, KEY_CONNTEST_WIFI);
				}
				if (json.has(KEY_CONNTEST_MOBILE)) {
					conntestMobileFlag = readFlag(json, KEY_CONNTEST_MOBILE);
				}
				if (json.has(KEY_CONNTEST_ROAM)) {
					conntestRoamFlag = readFlag(json, KEY_CONNTEST_ROAM);
				}
				if (json.has(KEY_CALLS)) {
					callsFlag = readFlag(json, KEY_CALLS);
				}
				// Cell is checked before wifi here, unlike the declaration order; the order only
				// decides which keys an earlier exception would skip.
				if (json.has(KEY_LOCATION_CELL)) {
					locationCellFlag = readFlag(json, KEY_LOCATION_CELL);
				}
				if (json.has(KEY_LOCATION_WIFI)) {
					locationWifiFlag = readFlag(json, KEY_LOCATION_WIFI);
				}
				if (json.has(KEY_LOCATION_GPS)) {
					locationGpsFlag = readFlag(json, KEY_LOCATION_GPS);
				}
				// Mode values go straight through getInt: {"mode.location.req.speedtest": 2}
				// stores 2, while a value getInt cannot read as an int throws JSONException into
				// the outer catch, skipping every key after it.
				if (json.has(KEY_SPEEDTEST_LOCATION_MODE)) {
					speedtestLocationMode = json.getInt(KEY_SPEEDTEST_LOCATION_MODE);
				}
				if (json.has(KEY_CONNTEST_LOCATION_MODE)) {
					conntestLocationMode = json.getInt(KEY_CONNTEST_LOCATION_MODE);
				}
				if (json.has(KEY_POSTCALL_LOCATION_MODE)) {
					postcallLocationMode = json.getInt(KEY_POSTCALL_LOCATION_MODE);
				}
				if (json.has(KEY_INCALL_LOCATION_MODE)) {
					incallLocationMode = json.getInt(KEY_INCALL_LOCATION_MODE);
				}
				if (json.has(KEY_FSLOSS_LOCATION_MODE)) {
					fsLossLocationMode = json.getInt(KEY_FSLOSS_LOCATION_MODE);
				}
				if (json.has(KEY_WIFI_SSID)) {
					wifiSsidFlag = readFlag(json, KEY_WIFI_SSID);
				}
				if (json.has(KEY_WIFI_SSID_STORE)) {
					wifiSsidStoreFlag = readFlag(json, KEY_WIFI_SSID_STORE);
				}
				if (json.has(KEY_SMS_LOG)) {
					smsLogFlag = readFlag(json, KEY_SMS_LOG);
				}
				if (json.has(KEY_GENERAL_DISPLAY)) {
					generalDisplayFlag = readFlag(json, KEY_GENERAL_DISPLAY);
				}
				if (json.has(KEY_FEEDBACK_APP)) {
					feedbackAppFlag = readFlag(json, KEY_FEEDBACK_APP);
				}
				if (json.has(KEY_JOURNEY)) {
					journeyFlag = readFlag(json, KEY_JOURNEY);
				}
				if (json.has(KEY_CELLULAR_MOBILITY_JOURNEY)) {
					cellularMobilityJourneyFlag = readFlag(json, KEY_CELLULAR_MOBILITY_JOURNEY);
				}
				if (json.has(KEY_WIFI_MOBILITY)) {
					wifiMobilityFlag = readFlag(json, KEY_WIFI_MOBILITY);
				}
				if (json.has(KEY_EXTENDED_CORE)) {
					extendedCoreFlag = readFlag(json, KEY_EXTENDED_CORE);
				}
				if (json.has(KEY_BATTERY_TRACE)) {
					batteryTraceFlag = readFlag(json, KEY_BATTERY_TRACE);
				}
				if (json.has(KEY_RAT_TRACE)) {
					ratTraceFlag = readFlag(json, KEY_RAT_TRACE);
				}
				if (json.has(KEY_TMS_TRACE)) {
					tmsTraceFlag = readFlag(json, KEY_TMS_TRACE);
				}
				if (json.has(KEY_EXT_DATA)) {
					extDataFlag = readFlag(json, KEY_EXT_DATA);
				}
			}
		}
		catch (Exception e) {
			// The exception is reported and swallowed, so callers never see it and the settings
			// applied before the failure stay in effect.
			Logger.reportException(getClass().getName(), e);
		}
	}

	// Flags are sent as integers; any non-zero value means enabled.
	private Boolean readFlag(JSONObject json, String key) {
		Boolean flag = null;
		try {
			// For example, 2 and -1 both yield true; only 0 yields false.
			flag = json.getInt(key) != 0;
		} catch (JSONException e) {
			Logger.reportException(getClass().getName(), e);
		}
		return flag;
	}

	/**
	 * Every is/has/get query below reads the shared static fields, so it reflects the most recent
	 * updateFromJson call made through any instance, or the declared default if no payload has
	 * carried that key.
	 */
	public boolean isReadPhoneStateRequired() {
		return readPhoneStateFlag;
	}

	public boolean isLogServer() {
		return logServerFlag;
	}

	public boolean isTotalWifiData() {
		return totalWifiDataFlag;
	}

	public boolean isTotalMobileData() {
		return totalMobileDataFlag;
	}

	public boolean isAppsWifiData() {
		return appsWifiDataFlag;
	}

	public boolean isAppsMobileData() {
		return appsMobileDataFlag;
	}

	public boolean isAppsCleanup() {
		return appsCleanupFlag;
	}

	public boolean isCellData() {
		return cellDataFlag;
	}

	public boolean isLocationData() {
		return locationDataFlag;
	}

	public boolean isAppsUsage() {
		return appsUsageFlag;
	}

	public boolean isAppsInstalled() {
		return appsInstalledFlag;
	}

	public boolean isAppsBgtput() {
		return appsBgtputFlag;
	}

	public boolean isCalls() {
		return callsFlag;
	}

	public boolean isConntestWifi() {
		return conntestWifiFlag;
	}

	public boolean isConntestMobile() {
		return conntestMobileFlag;
	}

	public boolean isConntestRoam() {
		return conntestRoamFlag;
	}

	public boolean isLocationCell() {
		return locationCellFlag;
	}

	public boolean isLocationWifi() {
		return locationWifiFlag;
	}

	public boolean isLocationGps() {
		return locationGpsFlag;
	}

	/**
	 * True whenever the stored mode is non-zero, negative values included; with the default of 3
	 * it returns true.
	 */
	public boolean hasSpeedtestLocationMode() {
		return speedtestLocationMode != 0;
	}

	/**
	 * Questionnaires are the feedback of the app ("flag.feedback.app").
	 */
	public boolean isQuestionnaireEnabled() {
		return feedbackAppFlag;
	}

	/**
	 * Returns the raw integer as last received, with no range check; interpreting the value is
	 * left to the caller.
	 */
	public int getSpeedtestLocationMode() {
		return speedtestLocationMode;
	}

	public boolean hasConntestLocationMode() {
		return conntestLocationMode != 0;
	}

	public int getConntestLocationMode() {
		return conntestLocationMode;
	}

	public boolean hasPostcallLocationMode() {
		return postcallLocationMode != 0;
	}

	public int getPostcallLocationMode() {
		return postcallLocationMode;
	}

	public boolean hasIncallLocationMode() {
		return incallLocationMode != 0;
	}

	public int getIncallLocationMode() {
		return incallLocationMode;
	}

	public boolean hasFsLossLocationMode() {
		return fsLossLocationMode != 0;
	}

	public int getFsLossLocationMode() {
		return fsLossLocationMode;
	}

	/**
	 * Set by its own key, independent of the ssid.store key, so a payload may enable one of the
	 * two without the other.
	 */
	public boolean isWifiSsid() {
		return wifiSsidFlag;
	}

	public boolean isWifiSsidStore() {
		return wifiSsidStoreFlag;
	}

	public boolean isSmsLog() {
		return smsLogFlag;
	}

	public boolean isGeneralDisplay() {
		return generalDisplayFlag;
	}

	public boolean isJourney() {
		return journeyFlag;
	}

	/**
	 * Read from its own key, so it can stay true while isJourney() is false, or the reverse.
	 */
	public boolean isCellularMobilityJourney() {
		return cellularMobilityJourneyFlag;
	}

	public boolean isWifiMobility() {
		return wifiMobilityFlag;
	}

	public boolean isExtendedCore() {
		return extendedCoreFlag;
	}

	public boolean isBatteryTrace() {
		return batteryTraceFlag;
	}
	
	public boolean isRatTrace() {
		return ratTraceFlag;
	}

	public boolean isTmsTrace() {
		return tmsTraceFlag;
	}

	public boolean isExtData() {
		return extDataFlag;
	}

	/**
	 * The platform announces changes of the background data restriction from API 24 on.
	 */
	public boolean isRestrictBackgroundSupported() {
		// Computed on every call from the reported SDK level, so no JSON key can change it; for
		// example level 23 gives false and 24 or above gives true.
		return ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.N;
	}

}
