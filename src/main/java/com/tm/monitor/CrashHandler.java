/*
 * Records an uncaught exception as an "Exception_UC" metadata record, then passes the exception on
 * to the handler that was installed before this one. uncaughtException Base64-encodes the
 * exception class name and message, and gzips and Base64-encodes the printed stack trace. It
 * combines these with app, configuration, clock and session fields into a nested key{value}
 * string, encodes it with MessageFileStore and hands it to TMCoreMediator.instance.saveMetadata.
 * Any exception thrown while building the record is swallowed so the chained handler still runs;
 * only a null throwable skips the chained handler.
 */
package com.tm.monitor;

import android.util.Base64;

import com.tm.netstate.SystemStats;
import com.tm.util.CodecUtils;
import com.tm.util.DateUtils;
import com.tm.util.MessageFileStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Handler to forward to after recording; when it is null the crash goes no further than this
     * class.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Returning here leaves the whole method, so a null throwable is not forwarded to
            // previousHandler either.
            if (e == null) {
                return;
            }
            String exceptionClassName = (e.getClass() != null) ? e.getClass()
                    .getName() : null;
            // Stays empty when the class name is missing, so the record still has a name{} field,
            // just with no value.
            String base64className = "";
            if (exceptionClassName != null && exceptionClassName.length() > 0) {
                // NO_WRAP keeps the Base64 text on one line, and the Base64 alphabet has no
                // braces, so the value cannot break the key{value} nesting.
                base64className = Base64.encodeToString(
                        exceptionClassName.getBytes(), Base64.NO_WRAP);
            }
            String exceptionMessage = e.getMessage();
            String base64message = "";
            if (exceptionMessage != null && exceptionMessage.length() > 0) {
                base64message = Base64.encodeToString(
                        exceptionMessage.getBytes(), Base64.NO_WRAP);
            }
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(bao, true);
            e.printStackTrace(printStream);
            byte[] gzipStackTrace = null;
            // An empty trace buffer skips compression, leaving trace{} empty.
            if (bao.size() > 0) {
                gzipStackTrace = CodecUtils.gzipCompress(bao.toByteArray());
            }
            String base64gzipStackTrace = "";
            if (gzipStackTrace != null) {
                base64gzipStackTrace = Base64.encodeToString(gzipStackTrace,
                        Base64.NO_WRAP);
            }

            // Each field is written as key{value} inside one outer exuc{...}; unencoded values
            // such as the app name are appended as they are.
            StringBuilder exucData = new StringBuilder();
            exucData.append("exuc{");

            exucData.append("ver{1}");

            // basic identifiers
            exucData.append("na{").append(TMCoreMediator.getAppName())
                    .append("}");
            exucData.append("np{").append(TMCoreMediator.getAppChannel())
                    .append("}");
            exucData.append("mfv{").append(TMCoreMediator.getAppVersionName())
                    .append("}");
            exucData.append("mfvc{").append(TMCoreMediator.getAppVersionCode())
                    .append("}");

            TmConfiguration config = TMCoreMediator.getConfig();

            // Configuration fields are written only when a configuration is present; without one
            // the record goes straight from mfvc to dt.
            if (config != null) {
                exucData.append("v{").append(config.getAppVersion())
                        .append("}");
                exucData.append("vc{")
                        .append(TMCoreMediator.getAppBuildNumber())
                        .append("}");

                String appName = config.getAppName();

                if (appName != null && appName.length() > 0) {
                    exucData.append("vn{").append(appName).append("}");
                }

                exucData.append("libv{").append(config.getVersionName())
                        .append("}");
                exucData.append("libvc{").append(config.getDefaultVersionCode())
                        .append("}");
                exucData.append("cfgid{").append(config.getConfigId())
                        .append("}");
            }

            exucData.append("dt{")
                    .append(DateUtils.formatTimeWithOffset(
                            SystemStats.getCurrentTimeMillis())).append("}");
            // ut and wt are whole seconds by integer division, e.g. 125,900 ms becomes 125.
            exucData.append("ut{")
                    .append(SystemStats.getUptimeMillis() / 1000L).append("}");
            exucData.append("wt{")
                    .append(SystemStats.getElapsedRealtime() / 1000L).append("}");
            exucData.append("caut{")
                    .append(TMCoreMediator.getSessionDuration()).append("}");

            exucData.append("name{").append(base64className).append("}");
            exucData.append("msg{").append(base64message).append("}");
            exucData.append("trace{").append(base64gzipStackTrace).append("}");
            exucData.append("}");
            // The record pairs the "Exception_UC" tag bytes with the body bytes, both from the
            // default charset.
            byte[] record = MessageFileStore.encodeRecord(
                    "Exception_UC".getBytes(), exucData.toString().getBytes());
            TMCoreMediator.instance.saveMetadata(record);
        } catch (Exception ex) {

        }

        // Forwarding runs after the record attempt, whether it succeeded or not, so the earlier
        // handler still sees the crash.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

}
