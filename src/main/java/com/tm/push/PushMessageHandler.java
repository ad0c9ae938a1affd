/*
 * Receives push data as a Bundle or a Map, reads the text stored under the "netperform" key,
 * parses it with PayloadParser and dispatches the result. Dispatching starts a measurement upload
 * only when the payload asks for one and data collection is active. The listener only logs the
 * outcome. Both entry points report any exception instead of throwing it.
 */
package com.tm.push;

import android.os.Bundle;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.Logger;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Map;

public class PushMessageHandler {

    private PayloadParser parser = new PayloadParser();

    /**
     * Handles a received push message bundle.
     *
     * @param extras received {@link Bundle}
     */
    public void handleBundle(Bundle extras) {
        try {
            // A null Bundle throws here and is reported by the catch; a missing key gives null,
            // which parses to the defaults and uploads nothing.
            final String message = extras.getString(getKey());
            PushOptions options = parser.parse(message);
            dispatch(options);
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    /**
     * Handles a received push message data map.
     *
     * @param message decoded {@link Map}
     */
    public void handleMap(Map<String, String> message) {
        try {
            final String netperformMessage = message.get(getKey());
            PushOptions options = parser.parse(netperformMessage);
            dispatch(options);
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }
    }

    private void dispatch(PushOptions options) {
        // Both the payload flag and the collection state must allow the upload.
        if (!options.uploadMeasurements || !NetPerformContext.isDataCollectionActive()) {
            return;
        }
        NetPerformContext.uploadMeasurements(transmissionListener);
    }

    private NetPerformContext.MessageTransmissionListener transmissionListener = new NetPerformContext.MessageTransmissionListener() {
        @Override
        public void onTransmissionSuccess() {
            Logger.logInfo("PushMessageHandler", "onTransmissionSuccess");
        }

        @Override
        public void onTransmissionSkipped(long remainingIdleTimeMs) {
            Logger.logInfo("PushMessageHandler", "onTransmissionSkipped::remainingIdleTime::" + remainingIdleTimeMs);
        }

        @Override
        public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String msg) {
            Logger.logInfo("PushMessageHandler", "onTransmissionFailed::" + reason.toString() + "::" + msg);
        }
    };

    /**
     * Both handlers read the payload from this single key.
     */
    public static String getKey() {
        return "netperform";
    }
}
