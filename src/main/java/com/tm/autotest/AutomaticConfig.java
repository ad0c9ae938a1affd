/*
 * Adds a battery-limit setting on top of the AppSettings fields, stored under one key with -1
 * meaning unset. The class carries that setting through JSON reading, JSON writing and a compact
 * text dump. readJson and toJson each run the parent's version first and then handle only this
 * key.
 */
package com.tm.autotest;

import org.json.JSONObject;

import com.tm.monitor.TMCoreMediator;
import com.tm.speedtest.AppSettings;

@SuppressWarnings("unused")
public class AutomaticConfig extends AppSettings {
    public AutomaticConfig(JSONObject other){
        // Builds the settings directly from the given JSON, while the no-argument constructor
        // leaves every key at its default.
        readJson(other);
    }
    public AutomaticConfig(){
    }

    @Override
    public String getName() {
        return "automatic";
    }

    public int getBatteryLimit(){
        String key = "core.st.auto.battlimit";
        return getInt(key, -1);
    }

    public void setBatteryLimit(int limit){
        String key = "core.st.auto.battlimit";
        put(key, limit);
    }

    @Override
    public void readJson(JSONObject json) {
        super.readJson(json);

        String key = "core.st.auto.battlimit";
        // Only a present key is applied, so an absent key keeps the current value instead of being
        // reset to -1.
        if(json.has(key)) {
            setBatteryLimit(json.optInt(key, -1));
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        if(result != null) {
            try {
                String key = "core.st.auto.battlimit";
                result.put(key, getBatteryLimit());
            } catch(Exception ex) {
                TMCoreMediator.reportError(ex);
            }
        }
        return result;
    }

    public void appendTo(StringBuilder builder) {
        builder.append("stCfg{")
                .append("bl{").append(getBatteryLimit()).append("}")
                .append("vUrl{").append(getVideoUrl()).append("}")
                .append("ulMin{").append(getUploadMin()).append("}")
                .append("pingMin{").append(getPingMin()).append("}")
                .append("webMin{").append(getWebMin()).append("}")
                .append("videoMin{").append(getVideoMin()).append("}");
        builder.append("}");
    }
}
