/*
 * Task that describes what to delete, read from keys ending in "_del". Strings default to "",
 * times to 0 and the state to -1.
 */
package com.tm.scheduler2;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTask extends Task {

    public String deleteType;
    public String deleteName;
    public String deleteId;
    public long deleteStart;
    public long deleteEnd;
    public int deleteState;

    public DeleteTask(JSONObject json) {
        super(json);
        // Fields are filled in order, so a JSONException on one key leaves that field and every
        // later one at Java defaults, for example deleteState 0 rather than -1.
        try {
            this.deleteType = json.has("type_del") ? json.getString("type_del") : "";
            this.deleteName = json.has("name_del") ? json.getString("name_del") : "";
            this.deleteId = json.has("id_del") ? json.getString("id_del") : "";
            this.deleteStart = json.has("start_long_del") ? json.getLong("start_long_del") : 0;
            this.deleteEnd = json.has("end_long_del") ? json.getLong("end_long_del") : 0;
            this.deleteState = json.has("state_del") ? json.getInt("state_del") : -1;
        } catch (JSONException e) {
            TMCoreMediator.reportError(e);
        }
    }
}
