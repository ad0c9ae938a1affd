/*
 * Describes one call-related event: its type, epoch timestamp, optional text value and owning call
 * ticket. It renders the event as a single JSON array line in which each element is a one-key
 * object: version 1, the epoch time as a string, the formatted time, the event name, the value
 * when it is non-empty, and a call id. For example, a CALL_RIL_ALERT at 1000 ms with no value and
 * no ticket yields elements for v, t_epoch "1000", t_human, event and call_id "-1".
 */
package com.tm.autotest;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tm.monitor.TMCoreMediator;

@SuppressWarnings({"unused"})
public class CallEvent {

    public enum CallEventType{
        CALL_STATE_CHANGED,
        CALL_RIL_ALERT,
        CALL_RIL_CONNECT,
        APC_INVOKE_CALL_START,
        APC_INVOKE_CALL_END,
        UNDEFINED
    }

    // Millisecond-precision pattern used only for the t_human element; it formats in the device's
    // default time zone.
    private SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    private long timestamp = 0;
    private CallEventType eventType = CallEventType.UNDEFINED;
    private String eventValue;
    private CallTicket callInfo;

    public CallEvent(@NonNull CallEventType eventType, long timestamp, CallTicket callInfo){
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.eventValue = null;
        this.callInfo = callInfo;
    }

    public CallEvent(@NonNull CallEventType eventType, long timestamp, String value, CallTicket callInfo){
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.eventValue = value;
        this.callInfo = callInfo;
    }

    @Override
    public String toString(){
        String entry = "";
        try
        {
            JSONArray parts = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("v", 1);
            parts.put(obj);
            obj = new JSONObject();
            obj.put("t_epoch", String.valueOf(timestamp));
            parts.put(obj);
            obj = new JSONObject();
            obj.put("t_human", dateFormat.format(timestamp));
            parts.put(obj);
            obj = new JSONObject();
            obj.put("event", eventType.toString());
            parts.put(obj);

            // Null and empty values are both omitted, so a reader of the line cannot tell them
            // apart.
            if(eventValue != null && eventValue.length() > 0){
                obj = new JSONObject();
                obj.put("event_val", eventValue);
                parts.put(obj);
            }

            if(callInfo != null){
                obj = new JSONObject();
                obj.put("call_id", callInfo.taskInitTime);
                parts.put(obj);
            } else{
                obj = new JSONObject();
                obj.put("call_id", "-1");
                parts.put(obj);
            }

            entry = parts.toString();
        }
        catch (JSONException e)
        {
            // On a JSON failure the error is reported and the empty string is returned rather than
            // a partial array.
            TMCoreMediator.reportError(e);
        }
        return entry;
    }
}
