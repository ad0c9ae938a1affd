/*
 * Holds the automatic data-transfer test settings in a typed key/value map: connection type,
 * timeout, network subtype and family, minimum delay between transfers, battery limit and a list
 * of excluded network ids. Numeric getters fall back to -1 when a key is unset, and the excluded
 * ids are kept as a String array. readJson copies only the keys present in a JSON object through
 * the setters, while writeJson emits every key, so a written object read back restores the same
 * values.
 */
package com.tm.autotest;

import org.json.JSONObject;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.TypedMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DataConfig extends TypedMap {

    public enum ConnectionType{
        MOBILE(0),
        WIFI(1),
        ALL(2);

        /**
         * Numeric code written to JSON and debug output; each constant's value equals its ordinal,
         * which is what lets the stored ordinal and the written value be used interchangeably.
         */
        private final int value;
        ConnectionType(int val){
            this.value = val;
        }
        public int getValue(){
            return value;
        }
    }

    // Equals 2, which is both the value and the ordinal of ALL, so an unset type reads back as
    // ALL.
    private static final int defaultConnectionType = ConnectionType.ALL.getValue();
    private static final String[] emptyStringArray = new String[0];

    DataConfig(){
    }

    public void setConnectionType(ConnectionType type){
        String key = "core.auto.data.conn.type";
        // The ordinal is stored, and getConnectionType uses it directly as an index into values().
        put(key, type.ordinal());
    }

    public ConnectionType getConnectionType(){

        String key = "core.auto.data.conn.type";
        int index = getInt(key, defaultConnectionType);

        // A stored number outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
        return ConnectionType.values()[index];
    }

    public void setBatteryLimit(int limit){
        String key = "core.data.battlimit";
        put(key, limit);
    }

    public int getBatteryLimit(){
        String key = "core.data.battlimit";
        return getInt(key, -1);
    }

    public void setTimeout(int timeout){
        String key = "core.auto.data.timeout";
        put(key, timeout);
    }

    public int getTimeout(){
        String key = "core.auto.data.timeout";
        return getInt(key, -1);
    }

    public void setRatSubtype(int subtype){
        String key = "core.auto.data.conn.rat.subtype";
        put(key, subtype);
    }

    public int getRatSubtype(){
        String key = "core.auto.data.conn.rat.subtype";
        return getInt(key, -1);
    }

    public void setRatFamily(int code){
        String key = "core.auto.data.conn.rat.familiy";
        put(key, code);
    }

    public int getRatFamily(){
        String key = "core.auto.data.conn.rat.familiy";
        return getInt(key, -1);
    }

    public void setTransDelay(long delay){
        String key = "core.auto.data.conn.trans.delay";
        put(key, delay);
    }

    public long getTransDelay(){
        String key = "core.auto.data.conn.trans.delay";
        return getLong(key, -1);
    }

    public  void setExcludedRats(int[] ratIds){
        // A null array leaves the stored list unchanged, while an empty array stores an empty
        // list.
        if(ratIds == null){
            return;
        }

        int len = ratIds.length;
        String[] array = new String[len];
        if(len > 0){
            for(int i = 0; i < ratIds.length; i++){
                array[i] = String.valueOf(ratIds[i]);
            }
        }

        String key = "core.auto.data.rat.excl";
        // The cast makes the call pick the Object overload of put, so the array is stored as one
        // value.
        put(key, (Object)array);
    }

    public int[] getExcludedRats(){
        String key = "core.auto.data.rat.excl";
        String[] array = getStringArray(key, emptyStringArray);
        int[] result = new int[array.length];

        if(array.length > 0){
            for(int i = 0; i < array.length; i++){
                // Each entry is expected to be a decimal int as written by setExcludedRats;
                // anything else throws NumberFormatException.
                result[i] = Integer.valueOf(array[i]);
            }
        }

        return result;
    }

    private void parseExcludedRats(String excludedRats){

        if(excludedRats.length() > 0){
            // Splits on a literal pipe, so "3|13" gives [3, 13]. An empty input leaves the list
            // unchanged, and an empty field such as in "3||13" throws NumberFormatException, which
            // readJson catches and reports.
            String[] values = excludedRats.split("\\|");
            if(values.length > 0){
                int[] result = new int[values.length];

                for(int i = 0; i < values.length; i++){
                    result[i] = Integer.valueOf(values[i]);
                }
                setExcludedRats(result);
            }
        }
    }

    private String serializeExcludedRats(){
        // Joins the ids with a pipe and no trailing separator, the inverse of parseExcludedRats:
        // [3, 13] becomes "3|13" and an empty list becomes the empty string.
        String result = "";
        int[] ratIds = getExcludedRats();
        if(ratIds.length > 0){
            for(int i = 0; i < ratIds.length; i++){
                if(i == 0){
                    result += String.valueOf(ratIds[i]);
                } else{
                    result += "|" + String.valueOf(ratIds[i]);
                }
            }
        }
        return result;
    }

    public void readJson(JSONObject json) {
        try {
            // A null or empty object changes nothing. Keys are applied in this order, so if a
            // later one throws, the earlier ones stay set and the rest are skipped.
            if(json != null && json.length() > 0) {

                String key = "core.auto.data.conn.type";
                if(json.has(key)) {
                    setConnectionType(ConnectionType.values()[json.optInt(key, defaultConnectionType)]);
                }

                key = "core.auto.data.timeout";
                if(json.has(key)) {
                    setTimeout(json.optInt(key, -1));
                }

                key = "core.auto.data.conn.rat.subtype";
                if(json.has(key)) {
                    setRatSubtype(json.optInt(key, -1));
                }

                key = "core.auto.data.conn.rat.familiy";
                if(json.has(key)) {
                    setRatFamily(json.optInt(key, -1));
                }

                key = "core.auto.data.conn.trans.delay";
                if(json.has(key)) {
                    setTransDelay(json.optLong(key, -1));
                }

                key = "core.data.battlimit";
                if(json.has(key)) {
                    setBatteryLimit(json.optInt(key, -1));
                }

                key = "core.auto.data.rat.excl";
                if(json.has(key)) {
                    parseExcludedRats(json.optString(key));
                }
            }
        } catch(Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /* package */ JSONObject writeJson() {
        // Every key is written, unset ones as -1 and the excluded list as a pipe string, so a run
        // without exceptions produces all seven keys.
        JSONObject result = new JSONObject();
        try {

            result.put("core.auto.data.conn.type", getConnectionType().getValue());
            result.put("core.auto.data.timeout", getTimeout());
            result.put("core.auto.data.conn.rat.subtype", getRatSubtype());
            result.put("core.auto.data.conn.rat.familiy", getRatFamily());
            result.put("core.auto.data.conn.trans.delay", getTransDelay());
            result.put("core.data.battlimit", getBatteryLimit());
            result.put("core.auto.data.rat.excl", serializeExcludedRats());

        } catch(Exception ex) {
            TMCoreMediator.reportError(ex);
        }
        return result;
    }

    public void appendTo(StringBuilder builder) {
        builder.append("dataCfg{")
                .append("ct{").append(getConnectionType().getValue()).append("}")
                .append("cto{").append(getTimeout()).append("}")
                .append("sub{").append(getRatSubtype()).append("}")
                .append("fam{").append(getRatFamily()).append("}")
                .append("del{").append(getTransDelay()).append("}")
                .append("bl{").append(getBatteryLimit()).append("}")
                .append("excl{").append(serializeExcludedRats()).append("}");
        builder.append("}");
    }
}
