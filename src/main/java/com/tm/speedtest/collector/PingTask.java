/*
 * Runs the system ping command against host with the arguments from AppSettings, waits for it to
 * exit, and collects its standard output. NetUtils.parsePingResponse turns the text, error code
 * and message into a ResultBuilder, which is tagged with the PingTarget and posted as message 304.
 * Message 302 is posted just before waiting. The outer loop makes at most one attempt, and the
 * process's streams are closed and the process destroyed before the result is sent.
 */
package com.tm.speedtest.collector;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.talravan.measure.NetUtils;
import com.tm.speedtest.AppSettings;
import com.tm.util.CodecUtils;
import com.tm.v.query.ResultBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Ping Task
 */
public final class PingTask extends SpeedTestTask {
    private final Handler handler;
    private final String host;

    /**
     * Not volatile; stop() also destroys the process, which ends a pending wait or read.
     */
    private boolean running = true;
    private Process process = null;
    private InputStream inputStream = null;
    private ByteArrayOutputStream output = null;
    private PingTarget targetType;

    private String pingArgs = "-c 5";

    public PingTask(Handler handler, String host, PingTarget targetType, @NonNull AppSettings appSettings) {
        this.handler = handler;
        this.host = host;
        this.targetType = targetType;
        this.pingArgs = appSettings.getPingArgs();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        Thread currentThread = Thread.currentThread();

        int errorCode = 0;
        String errorMsg = "";

        while (!currentThread.isInterrupted() && running) {
            Runtime runtime = Runtime.getRuntime();
            try {
                // Passing an argument array runs ping directly without a shell, so host is passed
                // as one argument.
                process = runtime.exec(new String[]{"ping", pingArgs, host});
            } catch (Exception e) {
                errorCode = 506;
                errorMsg = e.getMessage();
                running = false;
                break;
            }

            if (process != null) {
                try {
                    handler.sendEmptyMessage(302);
                    // Output is read only after the process has exited.
                    process.waitFor();
                } catch (Exception e) {
                    errorCode = 506;
                    errorMsg = e.getMessage();
                    running = false;
                    break;
                }

                try {
                    inputStream = process.getInputStream();
                } catch (Exception e) {
                    errorCode = 503;
                    errorMsg = e.getMessage();
                    running = false;
                    break;
                }

                int receivedBytes = 0;
                output = new ByteArrayOutputStream();
                // Reads until end of stream (-1); reads that return 0 bytes simply repeat.
                while (receivedBytes > -1) {
                    try {
                        receivedBytes = inputStream.read(buffer);
                        if (receivedBytes > 0) {
                            output.write(buffer, 0, receivedBytes);
                        }
                    } catch (Exception e) {
                        errorCode = 503;
                        errorMsg = e.getMessage();
                        running = false;
                        // This break leaves only the inner read loop; the assignment after it then
                        // ends the outer loop.
                        break;
                    }
                }
            } else {
                errorCode = 503;
                errorMsg = "Ping failed";
            }
            // Ensures a single attempt even when every stage succeeded.
            running = false;
        }

        if (process != null) {
            // All three process streams are closed on every path where a process was started.
            CodecUtils.closeQuietly(process.getInputStream());
            CodecUtils.closeQuietly(process.getErrorStream());
            CodecUtils.closeQuietly(process.getOutputStream());
            process.destroy();
        }

        // Stays null if the process never started, and parsePingResponse then receives null
        // output.
        String result = null;
        if (null != output) {
            result = output.toString();
        }

        ResultBuilder resultBuilder = NetUtils.parsePingResponse(result, host, errorCode, errorMsg);
        // The builder can be null, in which case message 304 carries null.
        if (resultBuilder != null) {
            resultBuilder.withConnectionType(targetType);
        }
        handler.obtainMessage(304, resultBuilder).sendToTarget();
    }

    @Override
    public void stop() {
        running = false;
        // Closes the streams and destroys the process so run can finish; run still posts 304
        // afterwards.
        CodecUtils.closeQuietly(inputStream);
        CodecUtils.closeQuietly(output);
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Copied into the result through withConnectionType.
     */
    public enum PingTarget {
        ICMP_URL, ICMP_GATEWAY
    }
}
