/*
 * Persists the three kinds of limit as JSON array strings in AppPrefs, one preference per kind.
 * Loading parses the stored string and builds each entry through the subclass's fromJson. Saving
 * has each limit rebuild its json field with toJson, then collects those objects into a new array
 * that replaces the stored one.
 */
package com.tm.usage.limit;

import com.tm.monitor.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class LimitStore
{
    /**
     * Returns an empty list when nothing is stored or the text fails to parse. If reading an
     * element throws, the error is reported and the entries built before it are returned.
     */
    List<DataLimit>     loadDataLimits() {
        List<DataLimit> limit = new ArrayList<>();
        String prefArray = AppPrefs.getLimitsData();
        JSONArray array = parseArray(prefArray);
        try {
            limit = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                DataLimit item = new DataLimit();
                item.fromJson(array.getJSONObject(i));
                limit.add(item);
            }
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        };

        return limit;
    }
    /**
     * Same flow as loadDataLimits, over the SMS preference.
     */
    List<SmsLimit>  loadSmsLimits() {
        List<SmsLimit> limit = new ArrayList<>();
        String prefArray = AppPrefs.getLimitsSms();
        JSONArray array = parseArray(prefArray);
        try {
            limit = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                SmsLimit item = new SmsLimit();
                item.fromJson(array.getJSONObject(i));
                limit.add(item);
            }
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        };

        return limit;
    }

    List<CallLimit> loadCallLimits(){
        List<CallLimit> limit = new ArrayList<>();
        String prefArray = AppPrefs.getLimitsVoice();
        JSONArray array = parseArray(prefArray);
        try {
            limit = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                CallLimit item = new CallLimit();
                item.fromJson(array.getJSONObject(i));
                limit.add(item);
            }
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        };
        return limit;
    }

    void saveDataLimits(List<DataLimit> mDataLimits) {

        // A null list returns early, so the stored value stays unchanged; an empty one is stored.
        if (mDataLimits == null) {
            return;
        }

        JSONArray array = new JSONArray();

        for (DataLimit limit : mDataLimits) {
            // toJson must run before json is read, since it replaces that field with a fresh
            // object.
            limit.toJson();
            array.put(limit.json);
        }
        AppPrefs.setLimitsData(array.toString());
    }

    void saveCallLimits(List<CallLimit> mCallLimits) {

        if (mCallLimits == null) {
            return;
        }

        JSONArray array = new JSONArray();

        for (CallLimit limit : mCallLimits) {
            limit.toJson();
            array.put(limit.json);
        }

        AppPrefs.setLimitsVoice(array.toString());
    }

    /**
     * Same null and empty rules as the other save methods, but this one is public, unlike its
     * siblings.
     */
    public void saveSmsLimits(List<SmsLimit> mSmsLimits) {

        if (mSmsLimits == null) {
            return;
        }

        JSONArray array = new JSONArray();

        for (SmsLimit limit : mSmsLimits) {
            limit.toJson();
            array.put(limit.json);
        }

        AppPrefs.setLimitsSms(array.toString());
    }

    /**
     * Null or empty input gives an empty array without parsing; malformed text is reported and
     * also gives an empty array, so callers never get null.
     */
    private JSONArray parseArray(String data){
        JSONArray ret = new JSONArray();
        if (data == null  || data.length()<=0) return ret;

        try {
            ret = new JSONArray(data);
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        };
        return ret;
    }
}
