/*
 * Downloads one URL over HttpURLConnection and times every read into the shared SampleBuffer.
 * Along the way it records time and device-wide received-byte snapshots in the SpeedTestCollector
 * at stage indices 0 to 4. The resolved server IP and the DNS servers are added to collections
 * owned by the caller, and failures append a TaskResult2 to the shared results list. A single pass
 * ends in stop(), which closes the stream and connection, and engine.onTaskFinished then receives
 * the last error code and message.
 */
package com.tm.speedtest.collector;

import android.net.TrafficStats;

import com.tm.speedtest.collector.SpeedTestCollector.SampleBuffer;
import com.tm.util.CodecUtils;
import com.tm.util.DnsUtils;
import com.tm.util.Logger;
import com.talravan.measure.NetUtils;
import com.tm.netstate.SystemStats;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Multi Download Task
 */
public class MultiDownloadTask extends SpeedTestTask {

    private final SpeedTestCollector engine;
    private final SampleBuffer listener;
    private final String url;
    private final ArrayList<String> urls;
    private final Set<InetAddress> addresses;

    /**
     * Volatile because stop() may be called from another thread while run is reading.
     */
    private volatile boolean running = true;
    /**
     * Kept as fields so that stop() can close the stream and disconnect from outside the read
     * loop.
     */
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    /**
     * Shared with the caller; it may be null, which stopWithResult checks.
     */
    private final List<TaskResult2> results;

    MultiDownloadTask(SpeedTestCollector engine, SampleBuffer listener, String url, ArrayList<String> urls, Set<InetAddress> addresses, List<TaskResult2> results) {
        this.engine = engine;
        this.listener = listener;
        this.url = url;

        this.urls = urls;
        this.addresses = addresses;

        this.results = results;
    }

    @Override
    public void run() {
        int errorCode = 0;
        String errorMsg = "";

        final Thread currentThread = Thread.currentThread();
        // A 128 KiB buffer reused for every read; its contents are never inspected, only the byte
        // counts.
        byte[] buf = new byte[131072];
        while (!currentThread.isInterrupted() && running) {
            long time = SystemStats.getElapsedRealtime();
            long bytes = TrafficStats.getTotalRxBytes();
            // Index 0 is taken before URL parsing; 1 after parsing, 2 before connect, 3 before
            // getInputStream and 4 after it. Each pairs elapsed realtime with TrafficStats total
            // received bytes.
            engine.setSnapshot(0, time, bytes);

            URL u;
            try {
                u = new URL(url);
                bytes = TrafficStats.getTotalRxBytes();
                time = SystemStats.getElapsedRealtime();
                engine.setSnapshot(1, time, bytes);
            } catch (Exception e) {
                errorCode = 501;
                errorMsg = e.getMessage();
                Logger.reportException("RO.DLMultiTask", e);
                stopWithResult(TaskResult2.ofException(errorCode, e));
                break;
            }

            try {
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestMethod("GET");
                bytes = TrafficStats.getTotalRxBytes();
                time = SystemStats.getElapsedRealtime();
                engine.setSnapshot(2, time, bytes);

                connection.connect();
            } catch (Exception e) {
                errorCode = 502;
                errorMsg = e.getMessage();
                Logger.reportException("RO.DLMultiTask", e);
                stopWithResult(TaskResult2.ofException(errorCode, e));
                break;
            }

            // Reached only after connect succeeded, so the IP and DNS entries belong to a
            // connection that was actually made.
            urls.add(NetUtils.resolveIp(u));
            addresses.addAll(DnsUtils.getDnsServers());

            try {
                bytes = TrafficStats.getTotalRxBytes();
                time = SystemStats.getElapsedRealtime();
                engine.setSnapshot(3, time, bytes);
                inputStream = connection.getInputStream();
                bytes = TrafficStats.getTotalRxBytes();
                time = SystemStats.getElapsedRealtime();
                engine.setSnapshot(4, time, bytes);
            } catch (Exception e) {
                errorCode = 503;
                errorMsg = e.getMessage();
                Logger.reportException("RO.DLMultiTask", e);
                stopWithResult(TaskResult2.ofException(errorCode, e));
                break;
            }

            try {
                long stampBeforeOp = SystemStats.getElapsedRealtime();
                // The first read happens outside the loop, so one sample is recorded even when it
                // returns 0 or -1.
                int receivedBytes = inputStream.read(buf);
                long stampAfterOp = SystemStats.getElapsedRealtime();

                // receivedBytes can be -1 at end of stream, and that value is still passed to the
                // buffer.
                listener.add(stampBeforeOp, stampAfterOp, receivedBytes);

                while (receivedBytes > 0 && !currentThread.isInterrupted() && running) {
                    stampBeforeOp = SystemStats.getElapsedRealtime();
                    receivedBytes = inputStream.read(buf);
                    stampAfterOp = SystemStats.getElapsedRealtime();

                    listener.add(stampBeforeOp, stampAfterOp, receivedBytes);

                    // Checked after each sample so the collector can end this transfer once it has
                    // enough data.
                    if (engine.isFinished()) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Read failures use code 505 and, unlike the earlier stages, are not logged
                // through Logger.
                errorCode = 505;
                errorMsg = e.getMessage();
                stopWithResult(TaskResult2.ofException(errorCode, e));
                break;
            }

            // After one pass stop() clears running, so the outer loop exits and never reconnects.
            stop();
        }
        // Reached on success, failure or stop; errorCode 0 with an empty message means no stage
        // failed.
        engine.onTaskFinished(errorCode, errorMsg);
    }

    @Override
    public void stop() {
        running = false;

        Logger.logDebug("RO.DLMultiTask", "Interrupt()");

        CodecUtils.closeQuietly(inputStream);

        if (connection != null) {
            Logger.logDebug("RO.DLMultiTask", "Disconnect HttpURLConnection.");
            try {
                connection.disconnect();
                // The field is cleared only when disconnect succeeds, so a failed disconnect
                // leaves it set.
                connection = null;
            } catch (Exception e) {
                Logger.sendExceptionReport("RO.DLMultiTask", e, "Could not disconnect.", false);
            }
        }

        Logger.logDebug("RO.DLMultiTask", "Interrupt done.");
    }

    /**
     * The result is appended only when both the list and the result are non-null; stop() runs
     * either way.
     */
    public void stopWithResult(TaskResult2 result) {
        if (results != null && result != null) {
            results.add(result);
        }
        stop();
    }
}
