package com.ixvoza.netperform.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tm.monitor.TMCoreMediator;
import com.tm.scheduler2.TaskAction;

import org.json.JSONObject;

/**
 * Provides data about new event which occurred. Event can be of two types: a questionnaire or commercial notification.
 * Depending on type you should either show commercial notification with given content to the user or begin questionnaire
 */
public class NetPerformEvent implements Parcelable {

    /**
     * The type of an event
     */
    public enum Type {
        /**
         * Commercial notification
         */
        NOTIFICATION,
        /**
         * Questionnaire notification
         */
        QUESTIONNAIRE,
    }

    /**
     * Ticker text displayed in status bar as soon as notification appear
     */
    private String notificationTickerText;
    /**
     * Notification's title
     */
    private String notificationTitle;
    /**
     * Notification's summary
     */
    private String notificationSummary;
    /**
     * Event content. It's format depends on type of the event. It could be the comercial notification or questionnare.
     *
     * It could be e.g. an JSON
     */
    private String eventContent;
    /**
     * Type of event
     */
    private Type type;
    /**
     * Is sending a sound by this commercial notification enabled?
     */
    private boolean notificationToneEnabled;
    /**
     * Action to perform for the notification, or null if none is set.
     */
    private TaskAction notificationActionDescription;

    /**
     * Fields start as null or false. Because type starts as null, every notification getter
     * returns "", false or null until the type is set to NOTIFICATION.
     */
    public NetPerformEvent() {}

    /**
     * Gets the type of an event
     *
     * @return the type of an event
     */
    public Type getType() {
        return type;
    }

    /**
     * Set the type of an event
     *
     * @param type the type of an event
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Returns string value displayed in status bar as soon as notification appear
     * If {@link #getType} is not {@link Type#NOTIFICATION} this method will return an empty string
     *
     * @return string displayed in status bar as soon as notification appear
     */
    public String getNotificationTickerText() {
        // Setters store values whatever the type is. Only the getters hide them, so changing the
        // type later makes the stored values visible again.
        return type == Type.NOTIFICATION ? notificationTickerText : "";
    }

    /**
     * Sets text to be displayed in status bar as soon as notification appear
     *
     * @param notificationTickerText status bar text
     */
    public void setNotificationTickerText(String notificationTickerText) {
        this.notificationTickerText = notificationTickerText;
    }

    /**
     * Returns notification's title
     * If {@link #getType} is not {@link Type#NOTIFICATION} this method will return an empty string
     *
     * @return notification's title
     */
    public String getNotificationTitle() {
        return type == Type.NOTIFICATION ? notificationTitle : "";
    }

    /**
     * Sets notification title
     *
     * @param notificationTitle notification title
     */
    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    /**
     * Returns notification's summary
     * If {@link #getType} is not {@link Type#NOTIFICATION} this method will return an empty string
     *
     * @return notification's summary
     */
    public String getNotificationSummary() {
        return type == Type.NOTIFICATION ? notificationSummary : "";
    }

    /**
     * Sets notification summary
     *
     * @param notificationSummary notification's summary
     */
    public void setNotificationSummary(String notificationSummary) {
        this.notificationSummary = notificationSummary;
    }

    /**
     * Gets event content. It's format depends on type of the event. It could be the commercial notification or questionnaire.
     * It could be e.g. an JSON
     * If {@link #getType} is not {@link Type#NOTIFICATION} this method will return an empty string
     *
     * @return event content
     */
    public String getEventContent() {
        // For a QUESTIONNAIRE this returns "", so code that needs the questionnaire body reads the
        // field directly.
        return type == Type.NOTIFICATION ? eventContent : "";
    }

    /**
     * Sets event content. It's format depends on type of the event. It could be the commercial notification or questionnaire.
     * It could be e.g. an JSON
     *
     * @param eventContent event content
     */
    public void setEventContent(String eventContent) {
        this.eventContent = eventContent;
    }

    /**
     * Checks if tone is enabled for commercial notification
     * If {@link #getType} is not {@link Type#NOTIFICATION} this method will return false
     *
     * @return true if tone is enabled for commercial notification
     */
    public boolean isNotificationToneEnabled() {
        return type == Type.NOTIFICATION ? notificationToneEnabled : false;
    }

    /**
     * Sets tone enabled state for commercial notification
     *
     * @param notificationToneEnabled info about tone state for commercial notification
     */
    public void setNotificationToneEnabled(boolean notificationToneEnabled) {
        this.notificationToneEnabled = notificationToneEnabled;
    }

    /**
     * Returns the action description of the notification.
     * If {@link #getType} is not {@link Type#NOTIFICATION} this method will return null
     *
     * @return the action description to be performed if any. Else null.
     */
    @Nullable
    public TaskAction getNotificationActionDescription() {
        return type == Type.NOTIFICATION ? notificationActionDescription : null;
    }

    /**
     * Sets the action description of the notification.
     *
     * @param actionDescription an action description
     */
    public void setNotificationActionDescription(TaskAction actionDescription) {
        this.notificationActionDescription = actionDescription;
    }

    /**
     * Sends the questionnaire content to the backend if this event is a valid questionnaire.
     */
    public void sendEventToServer() {
        // When questionnaires are disabled in the configuration, nothing is sent, whatever the
        // type.
        if (TMCoreMediator.getFeatureFlags().isQuestionnaireEnabled()) {
            // This reads the eventContent field directly, because getEventContent() returns "" for
            // any type other than NOTIFICATION.
            if (getType() == Type.QUESTIONNAIRE && isValidQuestionnaire(eventContent)) {
                StringBuilder sb = new StringBuilder();
                sb.append("QuestionaireTickets{");
                // NO_WRAP keeps the Base64 text on one line, so the payload stays a single token
                // between the braces. getBytes() uses the platform default charset.
                sb.append(new String(Base64.encode(eventContent.getBytes(), Base64.NO_WRAP)));
                sb.append("}");
                TMCoreMediator.getInstance().sendTickets(sb);
            }
        }
    }

    /**
     * Returns false when parsing throws, for any reason. Returns true only for a JSON object that
     * has a "qnn" key.
     */
    private boolean isValidQuestionnaire(String questionnaire) {
        try {
            JSONObject json = new JSONObject(questionnaire);
            return json != null && json.has("qnn");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The read order must match writeToParcel field for field. Any reordering shifts every later
     * value.
     */
    public NetPerformEvent(Parcel in) {
        notificationTickerText = in.readString();
        notificationTitle = in.readString();
        notificationSummary = in.readString();
        eventContent = in.readString();
        // The type was written with writeValue, so a null type is preserved.
        type = (NetPerformEvent.Type) in.readValue(Type.class.getClassLoader());
        // The boolean travels as a single byte: 1 for true, 0 for false.
        notificationToneEnabled = in.readByte() != 0;
        notificationActionDescription = (TaskAction) in.readParcelable(TaskAction.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationTickerText);
        dest.writeString(notificationTitle);
        dest.writeString(notificationSummary);
        dest.writeString(eventContent);
        dest.writeValue(type);
        dest.writeByte((byte) (notificationToneEnabled ? 1 : 0));
        dest.writeParcelable(notificationActionDescription, flags);
    }

    /**
     * Parcelable requires a public static CREATOR field to rebuild instances from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Creator<NetPerformEvent> CREATOR = new Creator<NetPerformEvent>() {
        @Override
        public NetPerformEvent createFromParcel(Parcel in) {
            return new NetPerformEvent(in);
        }

        @Override
        public NetPerformEvent[] newArray(int size) {
            return new NetPerformEvent[size];
        }
    };
}
