/*
 * Holds the settings of an automated call test in the inherited typed map, each under its own
 * "core.call.*" key, and converts them to and from JSON and a compact text description. Getters
 * fall back to fixed defaults when a key is absent: outgoing direction, zero durations, an empty
 * outgoing number, one empty incoming number, mute off and a battery limit of -1. fromJson changes
 * only the keys present in its input, while toJson always writes all seven keys, so a round trip
 * fills in defaults for anything never set.
 */
package com.tm.autotest;

import android.text.TextUtils;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.TypedMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallConfig extends TypedMap {

    public enum CallDirection {
        MO_CALL, MT_CALL
    }

    /**
     * The direction is kept as its ordinal, so reordering the enum constants would change the
     * meaning of stored and received values.
     */
    private static final int defaultDirection = CallDirection.MO_CALL.ordinal();
    private static final String[] defaultMtNumbers = new String[]{""};

    public void setDirection(CallDirection direction) {
        put("core.call.gen", direction.ordinal());
    }

    public CallDirection getDirection() {
        // Maps the stored ordinal back through values(), where 0 is MO_CALL and 1 is MT_CALL.
        int valueWithDefault = getInt("core.call.gen", defaultDirection);
        return CallDirection.values()[valueWithDefault];
    }

    public void setMoDuration(long seconds) {
        put("core.call.mo.dur", seconds);
    }

    long getMoDuration() {
        return getLong("core.call.mo.dur", 0);
    }

    public void setMoNumber(String number) {
        put("core.call.mo.num", number);
    }

    String getMoNumber() {
        return getString("core.call.mo.num", "");
    }

    public void setMtNumbers(String[] numbers) {
        put("core.call.mt.num", numbers);
    }

    String[] getMtNumbers() {
        return getStringArray("core.call.mt.num", defaultMtNumbers);
    }

    public void setMtDuration(long seconds) {
        put("core.call.mt.dur", seconds);
    }

    long getMtDuration() {
        return getLong("core.call.mt.dur", 0);
    }

    public void setMute(boolean value) {
        put("core.call.mute", value);
    }

    boolean isMute() {
        return getBoolean("core.call.mute", false);
    }

    int getBatteryLimit() {
        return getInt("core.call.battlimit", -1);
    }

    public void setBatteryLimit(int value) {
        put("core.call.battlimit", value);
    }

    public void fromJson(JSONObject json) {
        try {
            // Null or empty input leaves every setting unchanged.
            if (json == null || json.length() <= 0) {
                return;
            }

            // Everything runs inside one try, so a failure such as a "core.call.gen" of 5 (no enum
            // constant at that index) is reported and every key checked after it is skipped, while
            // keys already applied stay set.
            if (json.has("core.call.gen")) {
                int valueWithDefault = json.optInt("core.call.gen", defaultDirection);
                setDirection(CallDirection.values()[valueWithDefault]);
            }
            if (json.has("core.call.mo.dur")) {
                setMoDuration(json.optLong("core.call.mo.dur", 0));
            }
            if (json.has("core.call.mo.num")) {
                setMoNumber(json.optString("core.call.mo.num", ""));
            }
            if (json.has("core.call.mt.dur")) {
                setMtDuration(json.optLong("core.call.mt.dur", 0));
            }
            if (json.has("core.call.mt.num")) {
                // Any value that is not an array of strings falls back to the single-empty-entry
                // default.
                try {
                    JSONArray numbers = json.getJSONArray("core.call.mt.num");
                    String[] mtNumbers = new String[numbers.length()];
                    for (int i = 0; i < mtNumbers.length; i++) {
                        mtNumbers[i] = numbers.getString(i);
                    }
                    setMtNumbers(mtNumbers);
                }
                catch (Exception x) {
                    setMtNumbers(defaultMtNumbers);
                }
            }
            if (json.has("core.call.mute")) {
                // Mute travels as a number in JSON: only 1 turns it on, and any other value,
                // including 2, turns it off.
                setMute(json.optInt("core.call.mute") == 1);
            }
            if (json.has("core.call.battlimit")) {
                setBatteryLimit(json.optInt("core.call.battlimit", -1));
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("core.call.gen", getDirection().ordinal());
            result.put("core.call.mo.dur", getMoDuration());
            result.put("core.call.mo.num", getMoNumber());
            result.put("core.call.mt.dur", getMtDuration());
            result.put("core.call.mt.num", new JSONArray(getMtNumbers()));
            // Writes mute as 1 or 0 to match what fromJson reads back.
            result.put("core.call.mute", isMute() ? 1 : 0);
            result.put("core.call.battlimit", getBatteryLimit());
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        }
        return result;
    }

    /**
     * Example: an outgoing call, mute off, no battery limit, 30 seconds to 111 gives
     * "callCfg{ct{0}mute{0}bl{-1}dur{30}msisdn{111}}".
     */
    public void appendDescription(StringBuilder sb) {
        sb.append("callCfg{");
        sb.append("ct{").append(getDirection().ordinal()).append("}");
        sb.append("mute{").append(isMute() ? 1 : 0).append("}");
        sb.append("bl{").append(getBatteryLimit()).append("}");
        if (getDirection() == CallDirection.MO_CALL) {
            sb.append("dur{").append(getMoDuration()).append("}");
            sb.append("msisdn{").append(getMoNumber()).append("}");
        } else {
            // Incoming numbers are joined with "|", so {"111","222"} becomes "111|222".
            String numbers = TextUtils.join("|", getMtNumbers());
            sb.append("dur{").append(getMtDuration()).append("}");
            sb.append("msisdn{").append(numbers).append("}");
        }
        sb.append("}");
    }
}
