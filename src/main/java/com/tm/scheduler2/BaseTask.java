/*
 * Base for JSON-built rules and notifications; type holds the "type" key, or "" when it is absent.
 */
package com.tm.scheduler2;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTask {
    public String type;

    BaseTask(JSONObject json) throws JSONException {
        this.type = json.has("type") ? json.getString("type") : "";
    }
}
