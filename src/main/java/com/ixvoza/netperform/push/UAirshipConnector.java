package com.ixvoza.netperform.push;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.monitor.TMCoreMediator;
import com.tm.push.PushMessageHandler;
import com.tm.prefs.PushPrefs;
import com.tm.y.log.PerformanceTracer;
import com.ixvoza.netperform.NetPerformContext;

/**
 * The class is responsible for passing Airship data to NetPerform library.
 */
public class UAirshipConnector {

    /**
     * One forwarder is shared by every static call of this class.
     */
    private static final PushMessageHandler forwarder = new PushMessageHandler();

    /**
     * Stores ChannelId and, optionally, the named user.
     *
     * @param channelId the user's Airship channel ID
     * @param namedUser A custom id, often used as an alternative to the channel ID
     * @return <tt>true</tt> if the channel id is stored.
     * <tt>false</tt> is returned if the core is not running or if the channel id is <tt>null</tt> or invalid
     */
    public static boolean updateUser(@NonNull String channelId, @Nullable String namedUser) {
        if (!TMCoreMediator.isRunning()) {
            return false;
        }

        long ts = PerformanceTracer.elapsedRealtime();
        boolean res = false;
        try {
            // A rejected channel id leaves the stored ids unchanged. The named user is considered
            // only after a valid channel id has been stored.
            if (channelId != null) {
                if (isValidUserId(channelId)) {
                    PushPrefs.setChannelId(channelId);
                    res = true;
                    // An invalid or null named user does not change the result and does not clear
                    // a previously stored one.
                    if ((namedUser != null) && (isValidUserId(namedUser))) {
                        // It's optional
                        PushPrefs.setNamedUser(namedUser);
                        res = true;
                    }
                }
            }
        } finally {
            PerformanceTracer.logWithMessageAndEnd("UAConnector", "updateUser", "res=" + res, ts, PerformanceTracer.elapsedRealtime());
        }
        return res;
    }

    /**
     * Blank ids are rejected, but the id is stored untrimmed. The 128 limit counts the untrimmed
     * length: " a " passes, a 129-character id fails.
     */
    private static boolean isValidUserId(String id) {
        boolean result = id.trim().length() > 0;
        result = (result && (id.length() <= 128));
        return result;
    }

    /**
     * Forwards PushBundle data to NetPerform library.
     *
     * @param pushBundle data passed from the Airship push SDK
     * @return <tt>true</tt> if the bundle was forwarded. Will be <tt>false</tt> if the core is not running,
     *         is disabled remotely, data collection is inactive or the bundle is not intended for the library.
     */
    public static boolean forwardPushBundle(@NonNull Bundle pushBundle) {
        if (TMCoreMediator.isRunning() && !NetPerformContext.isDisabledRemotely()) {

            long startTime = PerformanceTracer.elapsedRealtime();
            boolean result = false;
            try {

                if (!NetPerformContext.isDataCollectionActive()) {
                    result = false;
                } else if (pushBundle == null) {
                    result = false;
                } else if (hasPushPayload(pushBundle)) {
                    // Only bundles with a String value under the push key reach the forwarder.
                    forwarder.handleBundle(pushBundle);
                    result = true;
                }

            } finally {
                PerformanceTracer.logWithMessageAndEnd("UAConnector", "forwardPushBundle",
                        "res=" + result, startTime, PerformanceTracer.elapsedRealtime());
            }
            return result;
        }
        return false;
    }

    @VisibleForTesting
    static boolean hasPushPayload(final Bundle data) {
        try {
            // getString returns null when the key is missing or holds a non-String value, so both
            // count as not intended for the library.
            return data.getString(PushMessageHandler.getKey()) != null;
        } catch (final Exception ex) {
            return false;
        }
    }
}
