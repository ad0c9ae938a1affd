/*
 * Notification settings parsed from a task's "task_action" object. Missing text keys become "",
 * and notifAction is null when there is no "notif_action" object. JSON errors propagate to the
 * caller.
 */
package com.tm.scheduler2;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTask extends BaseTask {

    public String ticker;
    public String title;
    public String summary;
    public String content;
    public String notifUrl;
    public TaskAction notifAction;
    public boolean tone;

    NotificationTask(JSONObject json) throws JSONException {
        super(json);
        this.ticker = json.has("notif_ticker_text") ? json.getString("notif_ticker_text") : "";
        this.title = json.has("notif_title") ? json.getString("notif_title") : "";
        this.summary = json.has("notif_summary") ? json.getString("notif_summary") : "";
        this.content = json.has("content") ? json.getString("content") : "";
        this.notifUrl = json.has("url") ? json.getString("url") : "";
        // The tone is on only when "notif_tone" equals 1; any other number, or a missing key,
        // leaves it off.
        this.tone = json.has("notif_tone") && json.getInt("notif_tone") == 1;
        this.notifAction = json.has("notif_action") ? new TaskAction(json.getJSONObject("notif_action")) : null;
    }
}
