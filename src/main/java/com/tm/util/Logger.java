package com.tm.util;

import java.util.List;

/**
 * Main logging functionality for the SDK. This implementation is no-op.
 * 
 */
public final class Logger {

    /**
     * Every logging method in this class returns 0 and writes nothing; callers cannot rely on any
     * output.
     */
    private static String tagOf(Class<?> klass) {
        // A null class gives "UNKNOWN", otherwise e.g. "ROSDK.DbSerializer".
        return klass != null ? "ROSDK." + klass.getSimpleName() : "UNKNOWN";
    }

    /**
     * ROSDK compatible logging
     * @param origin main active class calling logger
     * @param msg message to log
     */
    public static int logForClass(Class<?> origin, String msg) {
        return logInfo(tagOf(origin), msg);
    }

    /**
     * Logs information
     *
     * @param tag identification of log source
     * @param msg message to log
     */
    public static int logInfo(String tag, String msg) {
        return 0;
    }

    /**
     * Logs warning
     *
     * @param tag identification of log source
     * @param msg message to log
     */
    public static int logWarning(String tag, String msg) {
        return 0;
    }

    /**
     * Logs error
     *
     * @param tag identification of log source
     * @param msg message to log
     */
    public static int logErrorMessage(String tag, String msg) {
        return 0;
    }

    /**
     * Log exception with class context.
     */
    public static int logErrorFor(Class<?> origin, Exception ex) {
        // getMessage is called before the no-op logging, so a null exception still throws a
        // NullPointerException here.
        return logErrorMessage(tagOf(origin), ex.getMessage());
    }

    /**
     * Logs exception
     * Do not overuse this! Use log{Error|Info|...}
     *
     * @param tag identification of log source
     */
    public static int logException(String tag, Exception ex) {
        return 0;
    }


    /**
     * Log debugging information
     *
     * @param tag identification of log source
     */
    public static int logDebug(String tag, String msg) {
        return 0;
    }

    /**
     * Log verbose information
     *
     * @param tag identification of log source
     */
    public static int logVerbose(String tag, String msg) {
        return 0;
    }


    /**
     * Logging verbose information
     *
     * @param tag identification of log source
     */
    public static int logTrace(String tag, String msg) {
        return 0;
    }

    /**
     * Report exception
     */
    public static void reportExceptionFor(Class<?> origin, Exception ex) {
        reportExceptionDetailed(tagOf(origin), ex, null);
    }

    /**
     * Report exception
     *
     * @param tag identification of log source
     */
    public static void reportException(String tag, Exception ex) {
        reportExceptionDetailed(tag, ex, null);
    }

    public static void reportExceptionDetailed(String tag, Exception ex, String msg) {
        sendExceptionReport(tag, ex, msg, false);
    }

    /**
     * The body is empty, so every report path ends here without effect, and b is never read.
     */
    public static void sendExceptionReport(String tag, Exception ex, String msg, boolean b) {
    }

    /**
     * Send radio optimizer information
     */
    public static void sendRadioOptLog(String path, String filename,
            List<String[]> entries) {
        // The directory is fixed to "/radioopt_log/". sendLog has an empty body.
        sendLog("/radioopt_log/", path, filename, entries);
    }

    private static void sendLog(
            String directory, String path,
            String filename,
            List<String[]> entries) {

    }
}
