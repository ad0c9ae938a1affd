/*
 * Performs one timed HTTP exchange with HttpTimingProbe and sends two messages. The first is
 * message 322, delayed by 3000 ms, with the ConnectionDetails and the given start timestamp in a
 * Bundle. The second is an immediate message 911 with 0 for success or 40 otherwise. Stage
 * failures use codes 501 to 504, and the while loop makes at most one attempt. When handler is
 * non-null, 911 therefore arrives before 322.
 */
package com.tm.speedtest.collector;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talravan.measure.HttpTimingProbe;
import com.tm.v.query.ConnectionDetails;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Single Connection Task
 */
public class SingleConnectionTask extends SpeedTestTask {
    private final Handler handler;
    private boolean running = true;
    private String url;
    /**
     * Not used in the measurement; it is passed through to the Bundle as TASK_INIT_TS.
     */
    private long startTime = 0;

    public SingleConnectionTask(Handler handler, String url, long startTime) {
        this.handler = handler;
        this.url = url;
        this.startTime = startTime;
    }

    @Override
    public void run() {

        int errorCode = 0;
        String errorMsg = "";
        HttpTimingProbe conn = null;
        int status = 0;
        URL u;

        // If stop() came first, conn stays null, and the result carries code 0 and an empty
        // message while 911 carries 40 because status is 0.
        while (running) {
            try {
                u = new URL(url);
            } catch (Exception e) {
                errorCode = 501;
                errorMsg = e.getMessage();
                break;
            }

            conn = new HttpTimingProbe(u);
            try {
                conn.connect();
            } catch (Exception e) {
                errorCode = 502;
                errorMsg = e.getMessage();
                break;
            }

            try {
                conn.sendRequest();
                conn.readResponseHeaders();
                conn.parseResponseHeaders();
            } catch (Exception e) {
                errorCode = 503;
                errorMsg = e.getMessage();
                break;
            }

            try {
                conn.readContent();
            } catch (Exception e) {
                errorCode = 504;
                errorMsg = e.getMessage();
                break;
            }

            // status is set only when every stage succeeded; otherwise it stays 0.
            status = conn.getHeaders().getStatusCode();
            running = false;
        }

        // conn is non-null whenever the URL parsed, so failures after that point still build a
        // result from the probe's timings.
        if (conn != null) {
            conn.close();
            sendResult(startTime, conn.buildResult(errorCode, errorMsg));
        } else {
            // On a URL failure the message goes into the server region field.
            ConnectionDetails result = new ConnectionDetails();
            result
                    .withTtl(errorCode)
                    .withServerRegion(errorMsg);
            sendResult(startTime, result);
        }

        // For example, errorCode 0 with status 304 gives 0, status 404 gives 40, and any errorCode
        // above 0 gives 40.
        final Integer code = (errorCode <= 0 && (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NOT_MODIFIED)) ? 0 : 40;
        if (handler != null)
            handler.obtainMessage(911, code).sendToTarget();
    }

    private void sendResult(long tsk_init, ConnectionDetails result) {
        Message message = new Message();
        message.what = 322;
        Bundle args = new Bundle();
        args.putLong("TASK_INIT_TS", tsk_init);
        args.putParcelable("CONN_RESULT", result);
        message.setData(args);

        if (handler != null)
            this.handler.sendMessageDelayed(message, 3000);
    }

    @Override
    public void stop() {
        running = false;
    }
}
