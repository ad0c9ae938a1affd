/*
 * Turns a push message's JSON text into PushOptions; a null, empty, unparsable or non-Android
 * payload returns the defaults, so nothing is requested.
 */
package com.tm.push;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

class PayloadParser {

    PushOptions parse(String message) {
        PushOptions options = new PushOptions();

        if (message == null || message.length() == 0) {
            return options;
        }

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(message);
        } catch (JSONException e) {
            // Malformed JSON is reported instead of thrown, and falls back to the defaults.
            TMCoreMediator.reportError(e);
            return options;
        }

        // check if os-atribute is compatible, break otherwise
        if (!isOsCompatible(jsonObject)) {
            return options;
        }

        // check for measurement upload
        if(jsonObject.has("upload_measurements")) {
            // Only the value 1 enables upload; 0, 2 or a missing number leave it off.
            final int upload = jsonObject.optInt("upload_measurements", 0);
            options.uploadMeasurements = upload == 1;
        }

        return options;
    }

    private boolean isOsCompatible(JSONObject jsonObject) {
        // A payload without an "os" key applies everywhere; otherwise the value must contain the
        // lowercase substring "android", so "ios,android" passes and "Android" does not.
        return !jsonObject.has("os") ||
                (jsonObject.has("os") && jsonObject.optString("os").contains("android"));
    }
}
