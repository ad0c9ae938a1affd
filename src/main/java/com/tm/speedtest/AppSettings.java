package com.tm.speedtest;

import com.tm.util.TypedMap;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The speed-test settings, read from the "core.st.config" block of the core configuration.
 */
public class AppSettings extends TypedMap {

    /**
     * Each key of the block is stored with the value type JSON gives it.
     */
    public void updateFromJson(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, json.opt(key));
        }
    }
}
