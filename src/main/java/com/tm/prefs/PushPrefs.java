/*
 * Holds push-messaging identifiers (channel id, named user and FCM instance id) as preference
 * strings. Each one is written through putEncodedString and read back through getDecodedString,
 * with an empty-string default.
 */
package com.tm.prefs;

public class PushPrefs extends Prefs {


    private final static String KEY_UA_CHANNEL_ID = "KEY_UA_CHANNEL_ID";
    public static String getChannelId() {
        return getDecodedString(KEY_UA_CHANNEL_ID, "");
    }

    private static final String KEY_UA_NAMED_USER = "KEY_UA_NAMED_USER";
    public static String getNamedUser() {
        return getDecodedString(KEY_UA_NAMED_USER, "");
    }

    public static void setChannelId(String uaChannelId) {
        putEncodedString(KEY_UA_CHANNEL_ID, uaChannelId);
    }

    public static void setNamedUser(String uaNamedUser) {
        putEncodedString(KEY_UA_NAMED_USER, uaNamedUser);
    }

    private static final String KEY_FCM_INSTANCE_ID = "KEY_FCM_INSTANCE_ID";

    public static String getFcmInstanceId() {
        return getDecodedString(KEY_FCM_INSTANCE_ID, "");
    }

    public static void setFcmInstanceId(String iid) {
        putEncodedString(KEY_FCM_INSTANCE_ID, iid);
    }

    /**
     * Overwrites only the channel id and the named user with empty strings; the stored FCM
     * instance id is left unchanged.
     */
    public static void clearPushIds() {
        setChannelId("");
        setNamedUser("");
    }


}
