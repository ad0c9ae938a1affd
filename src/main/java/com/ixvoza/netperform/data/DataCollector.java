package com.ixvoza.netperform.data;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.OutgoingMessage;
import com.tm.y.log.PerformanceTracer;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data collector allows for adding custom data to the next outgoing message.
 */
public class DataCollector {

    /**
     * Indicates whether sending custom data is enabled or not.<br/>
     * @return true if custom data collection is enabled
     */
    public static boolean isCustomDataCollectionEnabled() {
        return TMCoreMediator.getFeatureFlags() == null || TMCoreMediator.getFeatureFlags().isExtData();
    }

    /**
     * Adds custom data to the next outgoing message.<br/>
     * Each message will be tagged with the following tag "ext." + key. If key was e.g. "cell", the tag will be "ext.cell". <br/>
     * <br/>
     * See also: {@link #isCustomDataCollectionEnabled()}
     *
     * @param key     Data package identifier, must be non-null and not empty.<br/>
     * This key's content is restricted to the following characters: a-z 0-9 .
     * @param message Content of the package, must be non-null and not empty
     * @return true on success, false if data collection is disabled
     * @throws NetPerformException if key or message are invalid or the message could not be created
     */
    public static boolean addCustomDataToNextMessage(final String key, final String message) throws NetPerformException {
        final long tTime = PerformanceTracer.elapsedRealtime();
        final String tContext = "addCustomDataToNextMessage";

        // When collection is disabled this returns false before any input is validated, so bad
        // input is not reported then. Missing feature flags count as enabled.
        if (!NetPerformContext.isDataCollectionActive() || TMCoreMediator.getFeatureFlags() != null && !TMCoreMediator.getFeatureFlags().isExtData()) {
            PerformanceTracer.logWithMessageAndEnd("DataCollector", tContext, "collection disabled", tTime, PerformanceTracer.elapsedRealtime());
            return false;
        }

        if (null == key || key.length() < 1) {
            PerformanceTracer.logWithMessageAndEnd("DataCollector", tContext, "empty key", tTime, PerformanceTracer.elapsedRealtime());
            throw new NetPerformException("key must not be null and length has to be > 0");
        }

        // Runs only on a non-empty key, because the pattern also matches an empty string.
        if (!isValidKey(key)) {
            PerformanceTracer.logWithMessageAndEnd("DataCollector", tContext, "invalid key = " + key, tTime, PerformanceTracer.elapsedRealtime());
            throw new NetPerformException("Invalid character in key. " + "The key must only contain characters" + " from the following ASCII subset: [a-z] [0-9] [.]");
        }

        // The length is checked before trimming; only the header that is sent is trimmed.
        if (null == message || message.length() < 1) {
            PerformanceTracer.logWithMessageAndEnd("DataCollector", tContext, "empty message", tTime, PerformanceTracer.elapsedRealtime());
            throw new NetPerformException("message must not be null and length has to be > 0");
        }

        try {
            final String tag = "ext" + "." + key;
            final OutgoingMessage tMsg = new OutgoingMessage();
            tMsg.tag = tag;
            tMsg.header = message.trim();
            tMsg.send();
            return true;
        } catch (final Exception e) {
            TMCoreMediator.reportError(e);
            throw new NetPerformException(e.getMessage());
        } finally {
            // Traced on success and on failure alike.
            PerformanceTracer.logWithMessageAndEnd("DataCollector", tContext, "length=" + message.length(), tTime, PerformanceTracer.elapsedRealtime());
        }
    }

    private static boolean isValidKey(final String key) throws NetPerformException {
        try {
            // Compiled on every call. The whole key must match, e.g. "cell.id" passes and "Cell"
            // fails.
            final Pattern pattern = Pattern.compile("[a-z0-9.]*");
            final Matcher matcher = pattern.matcher(key);
            return matcher.matches();
        } catch (final Exception e) {
            throw new NetPerformException("invalid character: " + e.getMessage());
        }
    }
}
