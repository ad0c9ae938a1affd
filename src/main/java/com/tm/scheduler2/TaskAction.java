/*
 * Parsed action attached to a notification: a type chosen from a fixed set of keywords plus a
 * free-form action string. It can be built from JSON or rebuilt from a Parcel. writeToParcel
 * writes the type, then the action, which is the order the Parcel constructor reads them back.
 */
package com.tm.scheduler2;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.monitor.TMCoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAction implements Parcelable {

    public enum ActionType {
        OPEN_URL("url"),
        OPEN_APP("app"),
        SEND_MAIL("mail"),
        NONE("");

        private String value;

        ActionType(String value) {
            this.value = value;
        }
        /**
         * Matches case-insensitively in declaration order, so "URL" gives OPEN_URL. Null or an
         * unknown word gives NONE, and "" also resolves to NONE through NONE's own value.
         */
        public static ActionType fromValue(String newVal) {

            if (newVal != null) {
                for (ActionType type : values()) {
                    if (newVal.equalsIgnoreCase(type.value)) {
                        return type;
                    }
                }
            }

            return NONE;
        }
    }

    public ActionType type = ActionType.NONE;
    public String action = "";

    TaskAction(JSONObject json) {
        // With a null object, or after a JSONException, any field not yet overwritten keeps its
        // default, NONE or "".
        if(null != json) {
            try {
                this.type = json.has("type") ? ActionType.fromValue(json.getString("type")) : ActionType.NONE;
                this.action = json.has("action") ? json.getString("action") : "";
            } catch (JSONException e) {
                TMCoreMediator.reportError(e);
            }
        }
    }

    TaskAction(Parcel in) {
        type = (ActionType) in.readValue(ActionType.class.getClassLoader());
        action = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeString(action);
    }

    public static final Creator<TaskAction> CREATOR = new Creator<TaskAction>() {
        @Override
        public TaskAction createFromParcel(Parcel in) {
            return new TaskAction(in);
        }

        @Override
        public TaskAction[] newArray(int size) {
            return new TaskAction[size];
        }
    };
}
