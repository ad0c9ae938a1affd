package com.ixvoza.netperform.push;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.tm.monitor.TMCoreMediator;
import com.tm.push.PushMessageHandler;
import com.tm.prefs.PushPrefs;
import com.tm.y.log.PerformanceTracer;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Map;

/**
 * The class is responsible for passing Firebase Cloud Messaging (FCM) data to NetPerform library.
 * In order to use functionality associated with NetPerform library, you need to forward the current token:
 * <pre>
 * {@code FCMConnector.updateInstanceId(FirebaseInstanceId.getInstance().getToken());}
 * </pre>
 *
 * You should redirect your firebase messages to NetPerform SDK with this method:
 * <pre>
 * {@code public void onMessageReceived(final RemoteMessage message) {
 *         super.onMessageReceived(message);
 *         boolean isMessageRecognized = FCMConnector.forwardRemoteMessageData(message.getData());
 *      }}
 * </pre>
 * */
public class FCMConnector {

    /**
     * One forwarder is shared by every static call of this class.
     */
    private static final PushMessageHandler forwarder = new PushMessageHandler();

    /**
     * Stores the Firebase token.
     *
     * @param instanceId current instance id obtained from <tt>FirebaseInstanceId.getInstance().getToken()</tt>
     * @return <tt>true</tt> if instanceId is stored.
     *         <tt>false</tt> is returned if the core is not running or if instanceId is <tt>null</tt> or empty
     */
    public static boolean updateInstanceId(@NonNull String instanceId) {
        // When the core is not running, this returns before tracing, so no trace entry is written.
        if (!TMCoreMediator.isRunning()) {
            return false;
        }

        long startTime = PerformanceTracer.elapsedRealtime();
        boolean result = false;
        try {
            // Null is still checked despite @NonNull. A null or empty token is not stored and
            // gives false.
            if ((instanceId != null) && (!instanceId.isEmpty())) {
                PushPrefs.setFcmInstanceId(instanceId);
                result = true;
            }
        } finally {
            // The result is logged even if storing throws. In that case the exception still
            // propagates.
            PerformanceTracer.logWithMessageAndEnd("FCMConnector", "updateInstanceId", "res=" + result, startTime, PerformanceTracer.elapsedRealtime());
        }
        return result;
    }


    /**
     * Forwards FCM data to NetPerform library.
     *
     * @param data Message as Map data
     * @return <tt>true</tt> if the message was forwarded. Will be <tt>false</tt> if the core is not running,
     *         is disabled remotely, data collection is inactive or the message is not intended for the library.
     */
    public static boolean forwardRemoteMessageData(@NonNull Map<String, String> data) {
        // When the core is not running or is disabled remotely, this returns false without a trace
        // entry. The later false results are traced.
        if (TMCoreMediator.isRunning() && !NetPerformContext.isDisabledRemotely()) {

            long startTime = PerformanceTracer.elapsedRealtime();
            boolean result = false;
            try {

                if (!NetPerformContext.isDataCollectionActive()) {
                    result = false;
                } else if (data == null) {
                    result = false;
                } else if (hasPushKey(data)) {
                    // Only messages that carry the push key are forwarded. All others return
                    // false, so the app can handle them itself.
                    forwarder.handleMap(data);
                    result = true;
                }

            } finally {
                PerformanceTracer.logWithMessageAndEnd("FCMConnector", "forwardRemoteMessageData",
                        "res=" + result, startTime, PerformanceTracer.elapsedRealtime());
            }
            return result;
        }
        return false;
    }

    @VisibleForTesting
    static boolean hasPushKey(final Map<String, String> data) {
        try {
            // Any exception while getting the key or looking it up counts as "not a library
            // message".
            return data.containsKey(PushMessageHandler.getKey());
        } catch (final Exception ex) {
            return false;
        }
    }
}
