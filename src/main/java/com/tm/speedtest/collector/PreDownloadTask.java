/*
 * Downloads a test file from the given host and discards the bytes, then posts message 320 with a
 * null object and logs completion. A random query parameter gives each instance its own URL.
 * Success and failure both end in stop(), which closes the stream and connection and clears the
 * flag, so the loop makes one pass.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.util.CodecUtils;
import com.tm.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * PreDownload Task
 */
public class PreDownloadTask extends SpeedTestTask {
    /**
     * Volatile so that a stop() from another thread ends the read loop.
     */
    private volatile boolean running = true;
    private final String url;

    private InputStream inputStream = null;
    private final Handler handler;
    private HttpURLConnection connection = null;

    public PreDownloadTask(Handler handler, String host) {
        final Random random = new Random();
        int param = random.nextInt();
        // For a host value H and param -42 this gives H/testfolder/testvec_00512.bin?param=-42;
        // nextInt can be negative.
        this.url = host + "/testfolder/testvec_00512.bin?param=" + param;

        this.handler = handler;
    }

    @Override
    public void run() {
        final Thread currentThread = Thread.currentThread();
        // The buffer is only drained; the data is never used.
        byte[] buf = new byte[131072];
        while (!currentThread.isInterrupted() && running) {
            try {
                URL u = new URL(url);
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestMethod("GET");

                connection.connect();
                inputStream = connection.getInputStream();
            } catch (Exception e) {
                // Setup failures are reported through Logger; read failures are ignored apart from
                // stopping.
                stop();

                Logger.reportException("RO.PreDLMultiTask", e);
                break;
            }
            try {
                int readBytes = inputStream.read(buf);
                while (readBytes > 0 && !currentThread.isInterrupted() && running) {
                    readBytes = inputStream.read(buf);
                }
            } catch (Exception ignored) {
                stop();
                break;
            }

            stop();
        }

        // Posted on every exit path, including when stop() came before run started.
        handler.obtainMessage(320, null).sendToTarget();
        Logger.logInfo("Speedtest_Speed", "Init DL done");
    }

    @Override
    public void stop() {
        running = false;

        Logger.logDebug("RO.PreDLMultiTask", "Interrupt()");

        CodecUtils.closeQuietly(inputStream);

        if (connection != null) {
            Logger.logDebug("RO.PreDLMultiTask", "Disconnect HttpURLConnection.");
            try {
                connection.disconnect();
                connection = null;
            } catch (Exception e) {
                Logger.sendExceptionReport("RO.PreDLMultiTask", e, "Could not disconnect.", false);
            }
        }

        Logger.logDebug("RO.PreDLMultiTask", "Interrupt done.");
    }
}
