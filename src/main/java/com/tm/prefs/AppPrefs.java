package com.tm.prefs;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tm.device.NetworkOperatorInfo;
import com.tm.listener.DisplayStateListener;
import com.tm.monitor.SessionStats;
import com.tm.monitor.TMCoreMediator;
import com.tm.monitor.TmConfiguration;
import com.tm.netstate.SystemStats;
import com.tm.util.CodecUtils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Class devoted to hold the application preferences.
 * <p>
 * Type safety is not ensured by this class.
 */
public class AppPrefs extends Prefs {

    /**
     * @return the stored timestamp of the last ril log append to file
     * (PREFKEY_LAST_RIL_LOG_APPEND), or the given default.
     */
    public static Long getRilLogAppendTimestamp(long def) {
        return getLong("PREFKEY_LAST_RIL_LOG_APPEND",
                def);
    }
    
    /**
     * Stores the timestamp for key PREFKEY_LAST_RIL_LOG_APPEND.
     * 
     * @param ts
     *            timestamp
     */
    public static void setRilLogAppendTimestamp(Long ts) {
        putLong("PREFKEY_LAST_RIL_LOG_APPEND", ts);
    }
    

    /**
     * @return the stored timestamp for key PREFKEY_LAST_CALL_LOG_APPEND
     */
    public static Long getCallLogAppendTimestamp() {
        return getLong("PREFKEY_LAST_CALL_LOG_APPEND",
                -1L);
    }
    
    /**
     * Stores the timestamp for key PREFKEY_LAST_CALL_LOG_APPEND
     * 
     * @param ts
     *            timestamp
     */
    public static void setCallLogAppendTimestamp(Long ts) {
        putLong("PREFKEY_LAST_CALL_LOG_APPEND", ts);
    }
    
    /**
     * @return the stored String value for key PREFKEY_LAST_NR_HASH
     */
    public static String getLastNrHash() {
        return getString("PREFKEY_LAST_NR_HASH", null);
    }
    
    /**
     * Stores a String for key PREFKEY_LAST_NR_HASH
     * 
     * @param lastNrHash the hash
     */
    public static void setLastNrHash(String lastNrHash) {
        putString("PREFKEY_LAST_NR_HASH", lastNrHash);
    }
    
    /**
     * @return the stored timestamp for key PREFKEY_LAST_NR_HASH_TIMESTAMP
     */
    public static Long getLastNrHashTimestamp() {
        return getLong("PREFKEY_LAST_NR_HASH_TIMESTAMP",
                -1L);
    }
    
    /**
     * Stores the timestamp for key PREFKEY_LAST_NR_HASH_TIMESTAMP
     * 
     * @param ts
     *            timestamp
     */
    public static void setLastNrHashTimestamp(Long ts) {
        putLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", ts);
    }
    
    /**
     * @return the stored String value for key PREFKEY_UNKNOWN_TETHERING_INTERFACE
     */
    public static String getUnknownTetheringInterface() {
        return getString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null);
    }
    
    /**
     * Stores a String for key PREFKEY_UNKNOWN_TETHERING_INTERFACE
     * 
     * @param s the interface
     */
    public static void setUnknownTetheringInterface(String s) {
        putString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", s);
    }

    /**
     * @return the stored Integer value for key PREFKEY_DURATION_LAST_CALL
     */
    public static int getLastCallDuration() {
        return getInt("PREFKEY_DURATION_LAST_CALL", 0);
    }

    /**
     * Stores an integer for key PREFKEY_DURATION_LAST_CALL
     */
    public static void setLastCallDuration(int duration) {
        putInt("PREFKEY_DURATION_LAST_CALL", duration);
    }

    /**
     * @return the user's opt-in state, or null if none has been stored
     */
    public static Boolean getOptInState() {
        // The sentinel -4242 marks a value that was never stored, so the result has three states:
        // null when unset, true for any stored value above 0, and false for 0 or below. A stored
        // -4242 also reads back as null.
        int ret = getInt("KEY_OPT_INOUT", -4242);
        return (ret == -4242) ? null : ret > 0;
    }

    /**
     * Sets the user's opt-in state
     *
     * @param state opt-in state: 1 - opt-in, 0 - opt-out
     */
    public static void setOptInState(int state) {
        // Only values above 0 read back as opt-in, so 1 gives true and 0 gives false.
        putInt("KEY_OPT_INOUT", state);
    }

    /**
     * @return timestamp at which the user's opt in state has been stored
     */
    public static long getOptInTimestamp() {
        return getLong("KEY_OPT_IN_TS", -1L);
    }

    /**
     * Sets the timestamp of the opt-in state
     */
    public static void setOptInTimestamp(long time) {
        putLong("KEY_OPT_IN_TS", time);
    }

    //speedtest
    
    /**
     * sets the number of mobile speedtests triggered
     */
    public static void setSpeedtestMobileNum(int count) {
        putInt("KEY_SPEEDTEST_NUM_MOBILE", count);
    }
    
    /**
     * gets the number of mobile speedtests triggered
     */
    public static int getSpeedtestMobileNum() {
        return getInt("KEY_SPEEDTEST_NUM_MOBILE", 0);
    }
    
    /**
     * sets the number of wifi speedtests triggered
     */
    public static void setSpeedtestWifiNum(int count) {
        putInt("KEY_SPEEDTEST_NUM_WIFI", count);
    }
    
    /**
     * gets the number of wifi speedtests triggered
     */
    public static int getSpeedtestWifiNum() {
        return getInt("KEY_SPEEDTEST_NUM_WIFI", 0);
    }
    
    /**
     * sets the speed test timestamp
     */
    public static void setSpeedtestTimestamp(long ts) {
        putLong("KEY_SPEEDTEST_TS", ts);
    }
    
    /**
     * gets the speed test timestamp
     */
    public static long getSpeedtestTimestamp() {
        return getLong("KEY_SPEEDTEST_TS", 0);
    }
    
    /**
     * sets the last message timestamp
     */
    public static void setMessagesTimestamp(long ts) {
        putLong("KEY_NUM_MESSAGES_TS", ts);
    }
    
    /**
     * @return the last message timestamp
     */
    public static long getMessagesTimestamp() {
        return getLong("KEY_NUM_MESSAGES_TS", 0);
    }
    
    /**
     * sets the number of messages
     */
    public static void setMessagesCount(int num) {
        putInt("KEY_NUM_MESSAGES", num);
    }
    
    /**
     * gets the number of messages
     */
    public static int getMessagesCount() {
        return getInt("KEY_NUM_MESSAGES", 0);
    }
    
    /**
     * sets the severity timestamp
     */
    public static void setSeverityTimestamp(long ts) {
        putLong("KEY_SEVERITY_TS", ts);
    }
    
    /**
     * gets the severity timestamp
     */
    public static long getSeverityTimestamp() {
        return getLong("KEY_SEVERITY_TS", 0);
    }
    
    /**
     * sets the severity
     */
    public static void setSeverity(int severity) {
        putInt("KEY_SEVERITY", severity);
    }
    
    /**
     * gets the severity
     */
    public static int getSeverity() {
        return getInt("KEY_SEVERITY", 0);
    }
    
    /**
     * Gets the count of mobile speed test queries
     * @return count of mobile speed test queries
     */
    public static int getSpeedtestCountMobile() {
        return getInt("KEY_SPEEDTEST_COUNT_MOBILE", 0);
    }
    
    /**
     * Writes the count of mobile speed test queries
     * @param speedtestCount count of mobile speed test queries
     */
    public static void setSpeedtestCountMobile(int speedtestCount) {
        putInt("KEY_SPEEDTEST_COUNT_MOBILE", speedtestCount);
    }
    
    /**
     * @return Returns the count of WiFi speed test queries
     */
    public static int getSpeedtestCountWifi() {
        return getInt("KEY_SPEEDTEST_COUNT_WIFI", 0);
    }
    
    /**
     * Writes the count of WiFi speed test queries
     * @param speedtestCountWifi count of WiFi speed test queries
     */
    public static void setSpeedtestCountWifi(int speedtestCountWifi) {
        putInt("KEY_SPEEDTEST_COUNT_WIFI", speedtestCountWifi);
    }
    
    /**
     * Gets the number of the day at which the speed tests have been performed
     * @return number of day of speed tests
     */
    public static int getSpeedtestDay() {
        return getInt("KEY_SPEEDTEST_DAY", 0);
    }
    
    /**
     * Writes the day number at which the speed tests were done.
     * @param speedNetworkInfoTestDay number of day of speed tests
     */
    public static void setSpeedtestDay(int speedNetworkInfoTestDay) {
        putInt("KEY_SPEEDTEST_DAY", speedNetworkInfoTestDay);
    }
    
    /**
     * @return the stored engineering mode flag
     */
    public static long getEngineeringModeEnabled() {
        return getInt("KEY_ENABLE_ENGINEERING_MODE", 0);
    }
    
    /**
     * @return the stored friendly user mode flag
     */
    public static long getFriendlyUserModeEnabled() {
        return getInt("KEY_ENABLE_FRIENDLYUSER_MODE", 0);
    }
    
    /**
     * @return the customer set domain
     */
    public static String getCustomerDomain() {
        return getString("PREFKEY_CUSTOMER_SET_DOMAIN", "");
    }

    /**
     * returns the stored display state.
     * The state defaults to the value found in DisplayState.STATE_UNKNOWN.
     */
    public static int getDisplayState() {
        // Until a state is stored, this returns the code of STATE_UNKNOWN.
        return getInt("PREFKEY_DISPLAY_STATE", DisplayStateListener.DisplayState.STATE_UNKNOWN.getCode());
    }

    /**
     * Sets the display state.
     * @param state the state to be recorded
     */
    public static void setDisplayState(int state) {
        putInt("PREFKEY_DISPLAY_STATE", state);
    }

    /**
     * @return the last traffic aggregation timestamp
     */
    public static long getAggregateTimestamp() {
        return getLong("tx.l.aggmp", 0L);
    }

    /**
     * Stores the last traffic aggregation timestamp
     */
    public static void setAggregateTimestamp(long aggregationTimestamp) {
        putLong("tx.l.aggmp", aggregationTimestamp);
    }

    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    public static String getDeviceId() {
        return getString(KEY_DEVICE_ID, "");
    }

    public static void setDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }


    /**
     * Random id 2 is created on first read and then kept. An empty stored string counts as absent,
     * which is how resetRandomIds forces a new value.
     */
    private static final String KEY_RANDOM_ID_2 = "KEY_RANDOM_ID_2";
    public static String getRandomId2() {
        String randomId = getString(KEY_RANDOM_ID_2, "");
        if (TextUtils.isEmpty(randomId)) {
            // Each id draws eight bytes from SecureRandom. getRandomIdAsLong splits the resulting
            // hex text after its eighth character.
            Random random = new SecureRandom();
            byte[] randomBytes = new byte[8];
            random.nextBytes(randomBytes);
            randomId = CodecUtils.bytesToHex(randomBytes);
            putString(KEY_RANDOM_ID_2, randomId);
        }
        return randomId;
    }

    /**
     * Key strings are the names under which values are stored. Renaming one, including this
     * spelling, leaves the existing value unreadable under the new name.
     */
    private static final String KEY_SCEME_ID = "KEY_SCEME_ID";
    public static void setSchemeId(int schemeId) {
        putInt(KEY_SCEME_ID, schemeId);
    }

    /**
     * @return the random id 2 parsed as hexadecimal long
     */
    public static Long getRandomIdAsLong() {
        // Ids longer than 8 characters are split: the first 8 hex digits become the upper 32 bits
        // and the rest become the lower bits. Example: "0000000100000002" gives (1 << 32) | 2 =
        // 4294967298. A first half of 80000000 or above gives a negative long.
        String randomId = getRandomId2();
        if(randomId == null) {
            return null;
        } else if(randomId.length() > 8) {
            String first8Chars = randomId.substring(0, 8);
            String last8Chars = randomId.substring(8);

            // The two halves stay separate only when the remainder has at most 8 digits, which
            // holds for a 16-character id. A character that is not hex makes this throw
            // NumberFormatException to the caller.
            return ((Long.parseLong(first8Chars, 16) << 32) | Long.parseLong(last8Chars, 16));
        } else {
            // Ids of up to 8 characters are parsed whole.
            return Long.parseLong(randomId, 16);
        }
    }

    private static final String KEY_RANDOM_ID_3 = "KEY_RANDOM_ID_3";
    /**
     * @return the stored random id 3, generating and storing a new one if none exists
     */
    public static String getRandomId3() {
        // Same lazy scheme as random id 2: an empty or unset value is replaced by a fresh one,
        // which is stored and returned.
        String randomId = getString(KEY_RANDOM_ID_3, "");
        if (TextUtils.isEmpty(randomId)) {
            Random random = new SecureRandom();
            byte[] randomBytes = new byte[8];
            random.nextBytes(randomBytes);
            randomId = CodecUtils.bytesToHex(randomBytes);
            putString(KEY_RANDOM_ID_3, randomId);
        }
        return randomId;
    }

    private static final String KEY_RANDOM_ID_1 = "KEY_RANDOM_ID_1";
    /**
     * @return the stored random id 1, generating and storing a new one if none exists
     */
    public static String getRandomId1() {
        // Same lazy scheme as random id 2, using its own key.
        String randomId = getString(KEY_RANDOM_ID_1, "");
        if (TextUtils.isEmpty(randomId)) {
            Random random = new SecureRandom();
            byte[] randomBytes = new byte[8];
            random.nextBytes(randomBytes);
            randomId = CodecUtils.bytesToHex(randomBytes);
            putString(KEY_RANDOM_ID_1, randomId);
        }
        return randomId;
    }

    /**
     * Reset the random ids
     */
    public static void resetRandomIds() {
        // All three ids are blanked in one batch. Each getter then treats the empty string as
        // absent and generates a new id on its next call. Empty strings are written rather than
        // the keys being removed.
        PrefsEditor editor = new PrefsEditor();
        editor.putString(KEY_RANDOM_ID_1, "");
        editor.putString(KEY_RANDOM_ID_2, "");
        editor.putString(KEY_RANDOM_ID_3, "");
        editor.commit();
    }


    private static final String KEY_DEVICE_ROOT_STATE = "KEY_DEVICE_ROOT_STATE";
    public static void setDeviceRootState(boolean rooted) {
        putBoolean(KEY_DEVICE_ROOT_STATE, rooted);
    }
    public static boolean getDeviceRootState() {
        return getBoolean(KEY_DEVICE_ROOT_STATE, false);
    }


    private static final String KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE";
    public static int getLastVersionCode() {
        return getInt(KEY_LAST_VERSION_CODE, 0);
    }
    public static void setLastVersionCode(int value) {
        putInt(KEY_LAST_VERSION_CODE, value);
    }


    private static final String KEY_LAST_CORELIB_VERSION_CODE = "KEY_LAST_CORELIB_VERSION_CODE";
    private static final String KEY_LAST_CORELIB_VERSION = "KEY_LAST_CORELIB_VERSION";
    public static int getLastCorelibVersionCode() {
        return getInt(KEY_LAST_CORELIB_VERSION_CODE, 0);
    }
    public static String getLastCorelibVersion() {
        return getString(KEY_LAST_CORELIB_VERSION, "");
    }
    public static void saveCorelibVersion(int versionCode, String versionName) {
        // Code and name go into one batch, so they are applied together.
        PrefsEditor editor = new PrefsEditor();
        editor.putInt(KEY_LAST_CORELIB_VERSION_CODE, versionCode);
        editor.putString(KEY_LAST_CORELIB_VERSION, versionName);
        editor.commit();
    }


    /**
     * This is not a pure read. Each call counts a resume, may count a data request, moves the last
     * time to now and persists those three fields. Calling it twice counts two resumes.
     */
    public static SessionStats getProfileData() {
        SessionStats ps = new SessionStats();
        SharedPreferences settings = getPrefs();
        ps.setStartTime(settings.getLong("prf.lt", 0));

        ps.setAutoSeconds(settings.getInt("prf.ut", 0));
        ps.setResumeCount(settings.getInt("prf.rsa", 0));
        ps.setDataRequests(settings.getInt("prf.rsd", 0));
        ps.setMediaPlays(settings.getInt("prf.mp", 0));
        ps.setLastTime(settings.getLong("prf.ldrt", 0));
        long now = SystemStats.getElapsedRealtime();
        // A data request is counted only when the stored last time lies after the current
        // time-stamp D.
        if (now < ps.getLastTime()) {
            ps.countDataRequest();
        }
        ps.setLastTime(now);
        ps.countResume();

        // Only the fields changed above are written back. Start time, auto seconds and media plays
        // are read but left as stored.
        PrefsEditor prefsEditor = new PrefsEditor();
        prefsEditor.putInt("prf.rsa", ps.getResumeCount());
        prefsEditor.putInt("prf.rsd", ps.getDataRequests());
        prefsEditor.putLong("prf.ldrt", ps.getLastTime());
        prefsEditor.commit();

        return ps;
    }


    /**
     * Reads the four counters, each 0 when unset. saveTransactionAndProfile writes them back under
     * the same keys.
     */
    public static TransactionStats getTransactionStats() {

        TransactionStats ts = new TransactionStats();
        SharedPreferences settings = getPrefs();
        ts.transactionCount = settings.getInt("tx.number", 0);
        ts.successCount = settings.getInt("tx.success", 0);
        ts.failedCount = settings.getInt("tx.failed", 0);
        ts.droppedCount = settings.getInt("tx.dropped", 0);

        return ts;
    }


    /**
     * Either argument may be null, in which case its group is skipped; with both null nothing is
     * written. Both groups share one batch.
     */
    public static void saveTransactionAndProfile(TransactionStats ts, SessionStats ss) {
        if (ts != null || ss != null) {
            PrefsEditor editor = new PrefsEditor();
            if (ts != null) {
                editor.putInt("tx.number", ts.transactionCount);
                editor.putInt("tx.success", ts.successCount);
                editor.putInt("tx.failed", ts.failedCount);
                editor.putInt("tx.dropped", ts.droppedCount);
            }

            if (ss != null) {
                editor.putLong("prf.lt", ss.getStartTime());
                editor.putLong("prf.ldrt", ss.getLastTime());
                editor.putInt("prf.ut", ss.getAutoSeconds());
                editor.putInt("prf.rsa", ss.getResumeCount());
                editor.putInt("prf.rsd", ss.getDataRequests());
                editor.putInt("prf.mp", ss.getMediaPlays());
            }

            editor.commit();
        }
    }

    public static int getRebootCount() {
        return getInt("reboot.number", 0);
    }

    public static void setRebootCount(int i) {
        putInt("reboot.number", i);
    }


    public static void setTmUpdated(boolean isTmUpdated) {
        putBoolean("KEY_TM_UPDATE", isTmUpdated);
    }

    public static void setTmNew(boolean isTmNew) {
        putBoolean("KEY_TM_NEW", isTmNew);
    }

    public static long getFacetimeLastTrigger() {
        // The default is computed on every call. While the key is unset, the result is whatever
        // SystemStats.getCurrentTimeMillis() returns at that moment, not a fixed value.
        return getLong("facetime.lasttrigger", SystemStats.getCurrentTimeMillis());
    }

    public static void setFacetimeLastTrigger(long time) {
        putLong("facetime.lasttrigger", time);
    }

    public static long getNotificationLastTrigger(long def) {
        return getLong("notification.lasttrigger", def);
    }

    public static void setNotificationLastTrigger(long time) {
        putLong("notification.lasttrigger", time);
    }

    public static long getScreenLastTrigger(long def) {
        return getLong("screen.lasttrigger", def);
    }

    public static void setScreenLastTrigger(long time) {
        putLong("screen.lasttrigger", time);
    }

    public static long getServiceOffTimestamp() {
        return getLong("KEY_TIMESTAMP_TM_SERVICE_OFF", -1L);
    }

    public static void setServiceOffTimestamp(long timestamp) {
        putLong("KEY_TIMESTAMP_TM_SERVICE_OFF", timestamp);
    }

    public static String getSignalLevelSourceRatValidity(String key) {
        // Stores one entry per caller key, named by the prefix plus that key. Returns null when
        // that key was never set.
        return getString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + key, null);
    }

    public static void setSignalLevelSourceRatValidity(String key, String value) {
        putString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + key, value);
    }

    private static final String KEY_LAST_ST_DL = "KEY_LAST_ST_DL";

    public static long getLastStDl() {
        return getLong(KEY_LAST_ST_DL, 0L);
    }

    public static void setLastStDl(long stDl) {
        putLong(KEY_LAST_ST_DL, stDl);
    }

    private static final String KEY_LAST_ST_DL_TS = "KEY_LAST_ST_DL_TS";

    public static long getLastStDlTimestamp() {
        return getLong(KEY_LAST_ST_DL_TS, 0L);
    }

    public static void setLastStDlTimestamp(long stDlTs) {
        putLong(KEY_LAST_ST_DL_TS, stDlTs);
    }

    private static final String KEY_LAST_RAT_SS_TS = "KEY_LAST_RAT_SS_TS";

    public static long getLastRatSsTimestamp() {
        // As with getFacetimeLastTrigger, an unset key yields the current getCurrentTimeMillis() value.
        return getLong(KEY_LAST_RAT_SS_TS, SystemStats.getCurrentTimeMillis());
    }

    public static void setLastRatSsTimestamp(long ratSsTimestamp) {
        putLong(KEY_LAST_RAT_SS_TS, ratSsTimestamp);
    }

    private static final String KEY_LAST_RAT = "KEY_LAST_RAT";

    public static int getLastRat() {
        return getInt(KEY_LAST_RAT, 0);
    }

    public static void setLastRat(int rat) {
        putInt(KEY_LAST_RAT, rat);
    }

    private static final String KEY_USAGE_ACCESS_REQUIRED = "KEY_USAGE_ACCESS_REQUIRED";

    @Nullable
    public static Boolean getUsageAccessRequired() {
        // -4711 marks a value that was never stored. The setter writes only 1 or 0, so null means
        // the flag was never set.
        int ret = getInt(KEY_USAGE_ACCESS_REQUIRED, -4711);
        return (ret == -4711) ? null : ret > 0;
    }

    public static void setUsageAccessRequired(boolean accessRequired) {
        putInt(KEY_USAGE_ACCESS_REQUIRED, accessRequired ? 1 : 0);
    }


    public static NetworkOperatorInfo getSimOperatorInfo() {
        // When the key is unset, the empty string is passed to NetworkOperatorInfo.parse.
        return NetworkOperatorInfo.fromJson(getString("simOperatorInfo", ""));
    }

    public static void setSimOperatorInfo(NetworkOperatorInfo networkOperatorInfo) {
        // The argument must be non-null, because it is dereferenced to serialize it.
        putString("simOperatorInfo", networkOperatorInfo.toJson().toString());
    }


    public static final String KEY_LAST_DAILY_MSG_PACKED = "KEY_LAST_DAILY_MSG_PACKED";
    public static long getDailyMsgPacked() {
        return  getLong(KEY_LAST_DAILY_MSG_PACKED, 0L);
    }
    public static void setDailyMsgPacked(long value) {
        putLong(KEY_LAST_DAILY_MSG_PACKED, value);
    }

    /**
     * UNKNOWN covers any type code that parseValueType does not recognise; applyConfigEntries then
     * skips that entry.
     */
    public enum  ValueType {UNKNOWN, STRING, INTEGER, LONG, FLOAT, BOOLEAN }

    /**
     * Maps an abbreviated value type code:
     * (s,i,l,f,b) -> (String, Integer, Long, Float, Boolean)
     *
     * @param valueTypeAbbrev One of (s,i,l,f,b)
     * @return The detected type, UNKNOWN otherwise
     */
    private static ValueType parseValueType(String valueTypeAbbrev) {
        // Matching is case-sensitive, so "S" maps to UNKNOWN. A null code throws
        // NullPointerException, as switching on a null String does.
        switch (valueTypeAbbrev) {
            case "s": return ValueType.STRING;
            case "i": return ValueType.INTEGER;
            case "l": return ValueType.LONG;
            case "f": return ValueType.FLOAT;
            case "b": return ValueType.BOOLEAN;
            default: return ValueType.UNKNOWN;
        }
    }

    public final static String KEY_TASK_DEF_ID = "KEY_TASK_DEF_ID";
    public static void setTaskDefId(long taskDefId) {
        putLong(KEY_TASK_DEF_ID, taskDefId);
    }

    public static long getTaskDefId() {
        return getLong(KEY_TASK_DEF_ID, 0L);
    }

    public final static String KEY_AUTOTEST_CFG = "KEY_AUTOTEST_CFG";
    public static void setAutotestCfg(String autotestCfg) {
        putString(KEY_AUTOTEST_CFG, autotestCfg);
    }

    public static String getAutotestCfg() {
        return getString(KEY_AUTOTEST_CFG, "");
    }

    public final static String KEY_AUTOTEST_SEQUENCE_ACTIVE = "KEY_AUTOTEST_SEQUENCE_ACTIVE";
    public static void setAutotestSequenceActive(boolean active) {
        putBoolean(KEY_AUTOTEST_SEQUENCE_ACTIVE, active);
    }

    public static boolean isAutotestSequenceActive() {
        return getBoolean(KEY_AUTOTEST_SEQUENCE_ACTIVE, false);
    }

    private static final String KEY_HEART_BEAT_STATE = "KEY_HEART_BEAT_STATE";
    public static boolean getHeartBeatState() {
        return getBoolean(KEY_HEART_BEAT_STATE, false);
    }
    public static void setHeartBeatState(boolean state) {
        putBoolean(KEY_HEART_BEAT_STATE, state);
    }

    private static final String KEY_ANON_MODES = "KEY_ANON_MODES";
    public static void setAnonModes(String anonModes) {
        putString(KEY_ANON_MODES, anonModes);
    }
    public static String getAnonModes() {
        return getString(KEY_ANON_MODES, "");
    }

    private static final String KEY_AUTO_TEST_MSG_TRANS = "KEY_AUTO_TEST_MSG_TRANS";

    public static void setAutoTestMsgTrans(long transactions) {
        putLong(KEY_AUTO_TEST_MSG_TRANS, transactions);
    };
    public static long getAutoTestMsgTrans() {
        return getLong(KEY_AUTO_TEST_MSG_TRANS, 0L);
    }

    private static final String KEY_LIMITS_DATA = "KEY_LIMITS_DATA";
    public static void setLimitsData(String limits) {
        // The three limit strings are written with putEncodedString and must be read with
        // getDecodedString, as the getters below do. Plain putString or getString2 on these keys
        // would not match that pairing.
        putEncodedString(KEY_LIMITS_DATA, limits);
    }
    public static String getLimitsData() {
        return getDecodedString(KEY_LIMITS_DATA, "");
    }

    private static final String KEY_LIMITS_VOICE = "KEY_LIMITS_VOICE";
    public static void setLimitsVoice(String limits) {
        putEncodedString(KEY_LIMITS_VOICE, limits);
    }
    public static String getLimitsVoice() {
        return getDecodedString(KEY_LIMITS_VOICE, "");
    }

    private static final String KEY_LIMITS_SMS = "KEY_LIMITS_SMS";
    public static void setLimitsSms(String limits) {
        putEncodedString(KEY_LIMITS_SMS, limits);
    }
    public static String getLimitsSms() {
        return getDecodedString(KEY_LIMITS_SMS, "");
    }



    public static void setLastDbStoreTransaction(long lastDbStoreTransaction) {
        putLong("bat.last_db_store_transaction", lastDbStoreTransaction);
    }

    public static long getLastDbStoreTransaction() {
        // As with getFacetimeLastTrigger, an unset key yields the current getCurrentTimeMillis() value.
        return getLong("bat.last_db_store_transaction", SystemStats.getCurrentTimeMillis());
    }

    private static final String KEY_OUI_EASYBOX = "KEY_OUI_EASYBOX";
    private static final String KEY_OUI_FRITZBOX = "KEY_OUI_FRITZBOX";

    public static String getOuiEasybox() { return getString(KEY_OUI_EASYBOX, ""); }
    public static String getOuiFritzbox() { return getString(KEY_OUI_FRITZBOX, ""); }
    public static void setOuiEasybox(String oui) { putString(KEY_OUI_EASYBOX, oui); }
    public static void setOuiFritzbox(String oui) { putString(KEY_OUI_FRITZBOX, oui); }

    /**
     * Writes the (key, value, type code) entries of the configuration into the preferences.
     */
    public static void applyConfigEntries(TmConfiguration conf) {
        // Each entry is read as {key, value, type code}. All entries go into one batch, which is
        // committed after the loop.
        if(conf != null && !conf.getResetPrefsEntries().isEmpty()) {
        PrefsEditor editor = new PrefsEditor();
            for(String[] entry : conf.getResetPrefsEntries()) {
                // The index and type lookups sit outside the try. An entry with fewer than three
                // elements, or with a null type code, throws out of the method, and none of the
                // batch is committed.
                String key = entry[0];
                String value = entry[1];
                ValueType type = parseValueType(entry[2]);

                // A value that fails to parse is reported, and only that entry is skipped; the
                // rest are still written. Boolean.parseBoolean never throws: anything other than
                // "true", ignoring case, stores false.
                try {
                    // Entries of UNKNOWN type match no case and are dropped without a report.
                    switch (type) {
                        case INTEGER:
                            editor.putInt(key, Integer.parseInt(value));
                            break;
                        case STRING:
                            editor.putString(key, value);
                            break;
                        case BOOLEAN:
                            editor.putBoolean(key, Boolean.parseBoolean(value));
                            break;
                        case FLOAT:
                            editor.putFloat(key, Float.parseFloat(value));
                            break;
                        case LONG:
                            editor.putLong(key, Long.parseLong(value));
                            break;

                    }
                } catch(Exception e) {
                    TMCoreMediator.reportError(e);
                }
            }
            editor.commit();
        }
    }

    private static final String KEY_APP_USAGE_MOBILE_QUERY_TS = "KEY_APP_USAGE_MOBILE_QUERY_TS";
    public static long getAppUsageMobileQueryTimestamp(long def) {
        return getLong(KEY_APP_USAGE_MOBILE_QUERY_TS, def);
    }
    public static void setAppUsageMobileQueryTimestamp(long ts) {
        putLong(KEY_APP_USAGE_MOBILE_QUERY_TS, ts);
    }

    private static final String KEY_APP_USAGE_WIFI_QUERY_TS = "KEY_APP_USAGE_WIFI_QUERY_TS";
    public static long getAppUsageWifiQueryTimestamp(long def) {
        return getLong(KEY_APP_USAGE_WIFI_QUERY_TS, def);
    }
    public static void setAppUsageWifiQueryTimestamp(long ts) {
        putLong(KEY_APP_USAGE_WIFI_QUERY_TS, ts);
    }

    private static final String KEY_APP_USAGE_QUERY_TS = "KEY_APP_USAGE_QUERY_TS";
    public static long getAppUsageQueryTimestamp(long def) {
        return getLong(KEY_APP_USAGE_QUERY_TS, def);
    }
    public static void setAppUsageQueryTimestamp(long ts) {
        putLong(KEY_APP_USAGE_QUERY_TS, ts);
    }

    private static final String KEY_LAST_CALL_TS = "KEY_LAST_CALL_TS";
    public static void setLastCallTimestamp(long ts) {
        putLong(KEY_LAST_CALL_TS, ts);
    }
    public static long getLastCallTimestamp(long def) {
        return getLong(KEY_LAST_CALL_TS, def);
    }

    private static final String KEY_LAST_SMS_TS = "KEY_LAST_SMS_TS";
    public static void setLastSmsTimestamp(long ts) {
        putLong(KEY_LAST_SMS_TS, ts);
    }
    public static long getLastSmsTimestamp(long def) {
        return getLong(KEY_LAST_SMS_TS, def);
    }

}
