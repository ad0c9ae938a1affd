/*
 * Parses a scheduled task and, when its JSON has an "auto_cfg" object, builds an AutoTestConfig
 * from that object plus fields of the outer task JSON. autoConfig stays null if "auto_cfg" is
 * missing or a JSONException is reported.
 */
package com.tm.scheduler2;

import com.tm.autotest.AutoTestConfig;
import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

class AutoStartTask extends Task {
    AutoTestConfig autoConfig;

    AutoStartTask(final JSONObject jsonData)
    {
        super(jsonData);

        try {
            AutoTestConfig.AutoTestConfigBuilder builder = jsonData.has("auto_cfg") ? new AutoTestConfig.AutoTestConfigBuilder(jsonData.getJSONObject("auto_cfg")) : null ;

            if(null != builder)
            {
                // Missing numeric keys become -1. Auto start is on for any nonzero
                // "KEY_TASKS_AUTO_START" value and off when the key is absent, since optInt then
                // gives 0.
                builder
                        .setConfigId(jsonData.optLong("id", -1))
                        .setStartTime(jsonData.optLong("start_long", -1))
                        .setDuration(jsonData.optLong("dur_min", -1))
                        .setLatCenter(jsonData.optDouble("center_lat", -1))
                        .setLonCenter(jsonData.optDouble("center_lon", -1))
                        .setLatRadius(jsonData.optDouble("radius_lat", -1))
                        .setLonRadius(jsonData.optDouble("radius_lon", -1))
                        .setAutoStart(jsonData.optInt("KEY_TASKS_AUTO_START") != 0);

                autoConfig = builder.build();
            }
        }
        catch(JSONException e)
        {
            TMCoreMediator.reportError(e);
        }
    }
}
