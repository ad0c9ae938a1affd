/*
 * Repeats an HTTP exchange with one URL up to connectCount times using HttpTimingProbe, builds a
 * ConnectionDetails for each round, and reports through the Handler. Construction posts message
 * 310, each successful round posts 311 with progress values, and the end of run posts 312 with the
 * whole list. A failure in any stage adds one error result and ends the loop, so the list holds
 * successful rounds followed by at most one failure. stop() clears a volatile flag that is checked
 * before each round.
 */
package com.tm.speedtest.collector;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.talravan.measure.HttpTimingProbe;
import com.talravan.measure.NetUtils;
import com.tm.util.DnsUtils;
import com.tm.v.query.ConnectionDetails;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection Loop Task
 */
public final class ConnectionLoopTask extends SpeedTestTask {

    private final Handler handler;
    private final int connectCount;
    private final String url;
    /**
     * Volatile so that a stop() call from another thread is seen by the loop condition in run.
     */
    private volatile boolean running = true;
    /**
     * Running sum of getProtocolVersion over successful rounds, which reportProgress uses to
     * compute the average.
     */
    private int totalValue = 0;

    public ConnectionLoopTask(Handler handler, String url, int connectCount) {
        this.handler = handler;
        this.url = url;
        this.connectCount = connectCount;
        // Posted as soon as the task is constructed, before run is ever called.
        this.handler.sendEmptyMessage(310);
    }

    @Override
    public void run() {
        // The capacity of 5 is only an initial size; the list grows if more rounds complete.
        List<ConnectionDetails> results = new ArrayList<>(5);
        // The flag is checked only between rounds, so stop() lets an in-progress probe finish its
        // round.
        for (int i = 0; running && i < connectCount; i++) {
            URL u;
            try {
                u = new URL(url);
            } catch (MalformedURLException e) {
                // No probe exists yet, so the error result is built directly with code 501.
                addErrorResult(results, 501, e.getMessage());
                break;
            }

            HttpTimingProbe conn = new HttpTimingProbe(u, 2000);
            try {
                conn.connect();
            } catch (Exception e) {
                // Codes 502, 503 and 504 tell which stage failed: connect, request and header
                // handling, or content read.
                addFailedResult(results, conn, 502, e.getMessage());
                break;
            }

            try {
                conn.sendRequest();
                conn.readResponseHeaders();
                conn.parseResponseHeaders();
            } catch (Exception e) {
                addFailedResult(results, conn, 503, e.getMessage());
                break;
            }

            try {
                conn.readContent();
            } catch (Exception e) {
                addFailedResult(results, conn, 504, e.getMessage());
                break;
            }

            // On success the probe is closed here; failure paths close it inside addFailedResult.
            conn.close();

            ConnectionDetails result = conn.getResult();
            result
                    .withServerCountry(NetUtils.resolveIp(u))
                    .withAddresses(DnsUtils.getDnsServers());
            results.add(result);
            // i is zero-based; reportProgress turns it into a round count.
            reportProgress(result, i);
        }
        // Also sent with an empty list when connectCount is 0 or less, or when stop() came before
        // the first round.
        this.handler.obtainMessage(312, results).sendToTarget();
    }

    /**
     * The error code goes into the TTL field and the message into the server name; all other
     * fields keep their defaults.
     */
    private void addErrorResult(@NonNull List<ConnectionDetails> results, int errorCode, String errorMsg) {
        ConnectionDetails result = new ConnectionDetails();
        result
                .withTtl(errorCode)
                .withServerName(errorMsg);
        results.add(result);
    }

    private void addFailedResult(@NonNull List<ConnectionDetails> results, @NonNull HttpTimingProbe conn, int errorCode, String errorMsg) {
        conn.close();
        results.add(conn.buildResult(errorCode, errorMsg));
    }

    /**
     * Percent is computed against a fixed 5 rounds, so round 3 gives 300 / 5 = 60; with values 40
     * then 60 the average goes 40, then 100 / 2 = 50.
     */
    private void reportProgress(ConnectionDetails res, int index) {
        int count = index + 1;
        totalValue += res.getProtocolVersion();
        int avg = totalValue / count;

        int[] values = new int[]{Math.round(count * 100 / 5), res.getProtocolVersion(), avg};
        handler.obtainMessage(311, values).sendToTarget();
    }

    @Override
    public void stop() {
        running = false;
    }
}
