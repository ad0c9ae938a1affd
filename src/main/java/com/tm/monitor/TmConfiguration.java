/*
 * Holds the core library's configuration as typed key/value entries on top of TypedMap. A static
 * table gives each accepted key a value type, taken from the runtime class of a sample value
 * through typeOf. loadJson walks a JSON object, stores each known key with the JSON getter for its
 * type, hands two nested objects to FeatureFlags and AppSettings, and skips keys starting with
 * "header.". Any other key is logged and makes the load report failure. The getters read entries
 * back with their own defaults, so a key that was never loaded yields the getter's default.
 */
package com.tm.monitor;

import com.tm.config.FeatureFlags;
import com.tm.speedtest.AppSettings;
import com.tm.util.CodecUtils;
import com.tm.util.Logger;
import com.tm.util.TypedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * General configuration data container
 */
public class TmConfiguration extends TypedMap {

	/**
	 * These empty arrays serve both as STRING_ARRAY type samples in the static table and as getter
	 * defaults when no array was loaded.
	 */
	private static final String[] msgTransPkgs = {};
	private static final String[] wifiSsidFilter = {};
	private static final String[] prefsKeys = {};
	private static final String[] prefsValues = {};
	private static final String[] prefsValueTypes = {};
	/**
	 * Nothing in this class assigns it, so core.flag.proc is typed BOOLEAN and isProcFlag defaults
	 * to false.
	 */
	private static boolean procFlag = false;


	/**
	 * Filled once in the static block; loadJson rejects a key absent here unless it is one of the
	 * two nested-object keys or starts with "header.".
	 */
	private static final HashMap<String, ValueType> typeByKey = new HashMap<>();

	/**
	 * Updated from the "core.permissions" object in loadJson rather than stored as a map entry.
	 */
	private final FeatureFlags permissions = new FeatureFlags();
	private final AppSettings stConfig = new AppSettings();

	protected FeatureFlags getPermissions() {
		return permissions;
	}

	static {
		// Only the runtime class of each sample matters; values are not stored. For example, new
		// Long(0) maps to LONG, so loadJson reads this key with getLong.
		typeByKey.put("core.config.id", typeOf(new Long(0)));
		typeByKey.put("core.config.isproduction", typeOf(new Boolean(false)));
		typeByKey.put("core.config.sdk.compat", typeOf(""));

		typeByKey.put("core.app.vcode", typeOf(new Integer(890)));
		typeByKey.put("core.app.ver", typeOf("5.1.0"));
		typeByKey.put("core.app.vname", typeOf("CoreLib"));


		typeByKey.put("core.lz.01", typeOf(""));
		typeByKey.put("core.lz.02", typeOf(""));
		typeByKey.put("core.lz.debug", typeOf(""));
		typeByKey.put("core.lz.rt01", typeOf(""));
		typeByKey.put("core.lz.rtic01", typeOf(""));

		typeByKey.put("core.tx.interval.wifi.hours", typeOf(new Long(22)));
		typeByKey.put("core.tx.interval.mobile.hours", typeOf(new Long(30)));
		typeByKey.put("core.tx.interval.store.hours", typeOf(new Long(36)));

		typeByKey.put("core.url.fbk.QoS", typeOf(""));
		typeByKey.put("core.url.fbk.App", typeOf(""));
		typeByKey.put("core.url.fbk.Incident", typeOf(""));
		typeByKey.put("core.url.fbk.SpeedOthers", typeOf(""));
		typeByKey.put("core.url.service.store", typeOf("/Services/StoreMessage/"));
		typeByKey.put("core.url.service.feedback", typeOf("/Services/Feedback/"));
		typeByKey.put("core.url.service.incident", typeOf(""));

		typeByKey.put("core.url.cfg", typeOf(""));

		typeByKey.put("core.location.cfg.speedtest", typeOf(""));
		typeByKey.put("core.location.cfg.coveragemap", typeOf("etc/heatmap_tm_v02.txt"));
		typeByKey.put("core.url.fmt", typeOf(""));

		typeByKey.put("core.db.name", typeOf("ro_core.db"));
		typeByKey.put("core.localprefs.name", typeOf("ro_core_prefs"));
		typeByKey.put("core.logprefs.name", typeOf("ro_core_logs"));

		typeByKey.put("core.flag.tmplus", typeOf(new Boolean(false)));
		typeByKey.put("core.flag.optin.auto", typeOf(new Boolean(false)));
		typeByKey.put("core.flag.key_y1", typeOf(new Boolean(false)));
		typeByKey.put("core.flag.debugtrace", typeOf(new Boolean(false)));
		typeByKey.put("core.flag.rt", typeOf(new Boolean(false)));
		typeByKey.put("core.flag.rt.filter", typeOf(""));
		typeByKey.put("core.conntest.url", typeOf("https://www.google.com/favicon.ico"));

		typeByKey.put("core.locations.persistent", typeOf(new Boolean(true)));

		typeByKey.put("core.locations.max", typeOf(new Integer(300)));

		typeByKey.put("core.locations.wifi.scan", typeOf(new Boolean(true)));

		typeByKey.put("core.locations.crit.acc.min", typeOf(new Integer(1000)));

		typeByKey.put("core.locations.crit.dur", typeOf(new Long(55000)));

		typeByKey.put("core.locations.crit.dist", typeOf(new Double(15)));
		typeByKey.put("core.locations.crit.dist.short", typeOf(new Long(600000)));

		typeByKey.put("core.locations.crit.acc", typeOf(new Integer(2)));

		typeByKey.put("core.locations.crit.force", typeOf(new Boolean(false)));

		typeByKey.put("core.reset.apptraces", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.smsdata", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.voicedata", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.qostrace", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.connectionsetup", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.speedtesthistory", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.scheduledtasks", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.feedbacktickets", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.facetime", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.signalstrength", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.battery", typeOf(new Boolean(true)));
		typeByKey.put("core.reset.rattrace", typeOf(new Boolean(true)));

		// String[] samples map to STRING_ARRAY, so these keys are read through
		// CodecUtils.getStringArray.
		typeByKey.put("core.reset.prefs.keys", typeOf(prefsKeys));
		typeByKey.put("core.reset.prefs.values", typeOf(prefsValues));
		typeByKey.put("core.reset.prefs.valuetypes", typeOf(prefsValueTypes));

		typeByKey.put("core.msg.trans.pkgs", typeOf(msgTransPkgs));

		typeByKey.put("core.wifi.ssid.filter", typeOf(wifiSsidFilter));
		typeByKey.put("core.wifi.ssid.mask", typeOf(""));
		typeByKey.put("core.wifi.cap", typeOf(new Boolean(false)));

		typeByKey.put("core.flag.proc", typeOf(new Boolean(procFlag)));
	}

	protected TmConfiguration() {
	}

	/**
	 * Returns false for null or empty input without changing any state. Otherwise every key is
	 * processed even after an error, and entries stored before a failing key remain. The result is
	 * true only if each key was stored, delegated or skipped as a header.
	 */
	protected boolean loadJson(final JSONObject data) {
		if (data == null || data.length() == 0)
			return false;

		boolean loaded = true;

		Iterator<?> keys = data.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();

			try {
				// The two nested keys are checked before typeByKey, so they are delegated and
				// never stored; a value that is not an object throws and is caught below.
				if (key.equals("core.permissions")) {
					JSONObject features = data.getJSONObject(key);
					permissions.updateFromJson(features);
				} else if (key.equals("core.st.config")) {
					JSONObject stConfigs = data.getJSONObject(key);
					stConfig.readJson(stConfigs);
				}
				// handle the data depending on its type
				else if (typeByKey.containsKey(key)) {
					ValueType keyType = typeByKey.get(key);

					switch (keyType) {
						case STRING:
							put(key, data.getString(key));
							break;
						case BOOLEAN:
							// Booleans arrive as numbers: 0 becomes false and any other integer
							// true. A JSON true or false literal is not a number, so getInt throws
							// and the key counts as a failure.
							put(key, (data.getInt(key) == 0) ? false : true);
							break;
						case INT:
							put(key, data.getInt(key));
							break;
						case LONG:
							put(key, data.getLong(key));
							break;
						case DOUBLE:
							put(key, data.getDouble(key));
							break;
						case STRING_ARRAY:

							// With a null default, a null result marks the load as failed and
							// leaves any earlier value for the key in place.
							String[] entries = CodecUtils.getStringArray(data, key, null);
							if (entries != null)
								put(key, entries);
							else
								loaded = false;

							break;
						default:
							loaded = false;
							Logger.logErrorMessage("RO.TMConfiguration", "Found unknown data type in config: " +
									keyType.toString() + ".");
							break;
					}
				}
				// header entries are not being stored
				else if (key.startsWith("header.")) {
					// Header keys are neither stored nor counted as errors.
					continue;
				} else {
					loaded = false;
					Logger.logErrorMessage("RO.TMConfiguration", "Found unknown key in config: " +
							key + ".");
				}

			} catch (Exception e) {
				// A missing key or a value that cannot be converted lands here; the result becomes
				// false and the loop continues with the next key.
				Logger.reportException("RO.TMConfiguration", e);
				loaded = false;
			}
		}

		return loaded;
	}


	/**
	 * Compares the exact runtime class, so a subclass would fall through to STRING; a null
	 * argument throws NullPointerException at getClass.
	 */
	private static ValueType typeOf(Object obj) {

		Class<?> objClass = obj.getClass();

		if (String.class == objClass)
			return ValueType.STRING;
		else if (Double.class == objClass)
			return ValueType.DOUBLE;
		else if (Integer.class == objClass)
			return ValueType.INT;
		else if (Long.class == objClass)
			return ValueType.LONG;
		else if (Boolean.class == objClass)
			return ValueType.BOOLEAN;
		else if (String[].class == objClass)
			return ValueType.STRING_ARRAY;
		else
			// string is the most general choice, so it is applied if
			// no other matching type is found
			return ValueType.STRING;
	}

	/**
	 * Selects which JSON getter loadJson uses for each key.
	 */
	private enum ValueType {
		STRING,
		BOOLEAN,
		INT,
		LONG,
		DOUBLE,
		STRING_ARRAY,
	}

	public String getDbName() {
		return getString("core.db.name", "ro_core.db");
	}

	public String getLocalPrefsName() {
		return getString("core.localprefs.name", "ro_core_prefs");
	}

	public String getLogPrefsName() {
		return getString("core.logprefs.name", "ro_core_logs");
	}

	public boolean isOptinAuto() {
		return getBoolean("core.flag.optin.auto", false);
	}

	public boolean isKeyY1() {
		return getBoolean("core.flag.key_y1", false);
	}

	public boolean isTmPlus() {
		return getBoolean("core.flag.tmplus", false);
	}

	public String getAppName() {
		return getString("core.app.vname", "CoreLib");
	}

	public String getAppVersion() {
		return getString("core.app.ver", "5.1.0");
	}

	/**
	 * Always returns the constant, regardless of loaded data, unlike getVersionCode.
	 */
	public int getDefaultVersionCode() {
		return 890;
	}

	public static String getBuildVersion() {
		return "5.1.0-20190221-102902_042ef7";
	}

	public String getVersionName() {
		return "5.1.0";
	}

	/**
	 * Multiplying by 1 leaves the value unchanged; the result is the loaded core.app.vcode, or 890
	 * when absent.
	 */
	public int getVersionCode() {
		return 1 * getInt("core.app.vcode", 890);
	}

	public long getConfigId() {
		return getLong("core.config.id", 0);
	}

	public boolean isProduction() {
		return getBoolean("core.config.isproduction", false);
	}

	public String getSdkCompat() {
		return getString("core.config.sdk.compat", "");
	}

	public String getConnTestUrl() {
		return getString("core.conntest.url", "https://www.google.com/favicon.ico");
	}

	public String getLz01() {
		return getString("core.lz.01", "");
	}

	public String getLz02() {
		return getString("core.lz.02", "");
	}

	public String getLzRt01() {
		return getString("core.lz.rt01", "");
	}

	public String getFbkQosUrl() {
		return getString("core.url.fbk.QoS", "");
	}

	public String getFbkAppUrl() {
		return getString("core.url.fbk.App", "");
	}

	public long getTxIntervalWifiHours() {
		return getLong("core.tx.interval.wifi.hours", 22);
	}

	public long getTxIntervalMobileHours() {
		return getLong("core.tx.interval.mobile.hours", 30);
	}

	public long getTxIntervalStoreHours() {
		return getLong("core.tx.interval.store.hours", 36);
	}

	public String getCfgUrl() {
		return getString("core.url.cfg", "");
	}

	public String getFmtUrl() {
		return getString("core.url.fmt", "");
	}

	public String getSpeedTestCfgLocation() {
		return getString("core.location.cfg.speedtest", "");
	}


	public boolean isRt() {
		return getBoolean("core.flag.rt", false);
	}

	public String getRtFilter() {
		return getString("core.flag.rt.filter", "");
	}

	public boolean isLocationsPersistent() {
		return getBoolean("core.locations.persistent", true);
	}

	public int getLocationsMax() {
		return getInt("core.locations.max", 300);
	}

	public boolean isWifiScan() {
		return getBoolean("core.locations.wifi.scan", true);
	}

	public int getCritAccMin() {
		return getInt("core.locations.crit.acc.min", 1000);
	}

	public long getCritDur() {
		return getLong("core.locations.crit.dur", 55000);
	}

	public double getCritDist() {
		return getDouble("core.locations.crit.dist", 15.0);
	}

	public long getCritDistShort() {
		return getLong("core.locations.crit.dist.short", 600000);
	}

	public int getCritAcc() {
		return getInt("core.locations.crit.acc", 2);
	}

	public boolean isCritForce() {
		return getBoolean("core.locations.crit.force", false);
	}

	public String getLzRtic01() {
		return getString("core.lz.rtic01", "");
	}

	public String getFbkIncidentUrl() {
		return getString("core.url.fbk.Incident", "");
	}

	public String getFbkSpeedOthersUrl() {
		return getString("core.url.fbk.SpeedOthers", "");
	}

	public String getServiceStoreUrl() {
		return getString("core.url.service.store", "/Services/StoreMessage/");
	}

	public String getServiceFeedbackUrl() {
		return getString("core.url.service.feedback", "/Services/Feedback/");
	}

	/**
	 * The table's sample for this key is "", but that sample only fixes the type; this default is
	 * what callers get when the key is not loaded.
	 */
	public String getServiceIncidentUrl() {
		return getString("core.url.service.incident", "/Services/Incidents/");
	}

	public boolean isResetAppTraces() {
		return getBoolean("core.reset.apptraces", true);
	}

	public boolean isResetSmsData() {
		return getBoolean("core.reset.smsdata", true);
	}

	public boolean isResetVoiceData() {
		return getBoolean("core.reset.voicedata", true);
	}

	public boolean isResetQosTrace() {
		return getBoolean("core.reset.qostrace", true);
	}

	public boolean isResetConnectionSetup() {
		return getBoolean("core.reset.connectionsetup", true);
	}

	public boolean isResetSpeedTestHistory() {
		return getBoolean("core.reset.speedtesthistory", true);
	}

	public boolean isResetScheduledTasks() {
		return getBoolean("core.reset.scheduledtasks", true);
	}

	public boolean isResetFeedbackTickets() {
		return getBoolean("core.reset.feedbacktickets", true);
	}

	public boolean isResetFaceTime() {
		return getBoolean("core.reset.facetime", true);
	}

	public boolean isResetBattery() {
		return getBoolean("core.reset.battery", true);
	}

	public boolean isResetRatTrace() {
		return getBoolean("core.reset.rattrace", true);
	}

	public boolean isResetSignalStrength() {
		return getBoolean("core.reset.signalstrength", true);
	}

	/**
	 * Returns the shared empty static array when nothing was loaded for the key.
	 */
	public String[] getMsgTransPkgs() {
		return getStringArray("core.msg.trans.pkgs", msgTransPkgs);
	}

	/**
	 * Returns the instance that loadJson fills from "core.st.config", not a copy.
	 */
	public AppSettings getStConfig() {
		return stConfig;
	}

	public String[] getWifiSsidFilter() {
		return getStringArray("core.wifi.ssid.filter", wifiSsidFilter);
	}

	public String getWifiSsidMask() {
		return getString("core.wifi.ssid.mask", "");
	}

	/**
	 * Combines three parallel arrays into [key, value, type] triples. Keys {"a","b"}, values
	 * {"1","2"} and types {"int","int"} give [["a","1","int"],["b","2","int"]]. If any array is
	 * empty or the lengths differ, the result is an empty list.
	 */
	public List<String[]> getResetPrefsEntries() {
		String[] keys = getStringArray("core.reset.prefs.keys", prefsKeys);
		String[] values = getStringArray("core.reset.prefs.values", prefsValues);
		String[] valueTypes = getStringArray("core.reset.prefs.valuetypes", prefsValueTypes);
		List<String[]> prefsEntries = new ArrayList<>();

		if (keys.length <= 0 || values.length <= 0 || valueTypes.length <= 0 ||
				keys.length != values.length || keys.length != valueTypes.length) {
			return prefsEntries;
		}

		for (int i = 0; i < keys.length; i++) {
			String[] tempList = new String[3];
			tempList[0] = keys[i];
			tempList[1] = values[i];
			tempList[2] = valueTypes[i];

			prefsEntries.add(tempList);
		}

		return prefsEntries;
	}

	public boolean isProcFlag() {
		return getBoolean("core.flag.proc", procFlag);
	}

	public boolean isWifiCap() {
		return getBoolean("core.wifi.cap", false);
	}
}
