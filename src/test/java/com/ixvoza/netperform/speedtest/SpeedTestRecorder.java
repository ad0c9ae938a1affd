package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.talravan.measure.NotificationSettings;
import com.talravan.measure.ValueContainer;
import com.tm.speedtest.SpeedTestTaskListener;
import com.tm.v.query.ResultBuilder;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's listener: records each callback as text ("finish DOWNLOAD", ...) and keeps the ICMP
 * ping's details. Its WebView loads
 * a page as the platform's would: it fetches the URL and tells the page's client that the load
 * started and finished (or failed).
 */
class SpeedTestRecorder implements SpeedTestTaskListener {

    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    final List<TaskResult> results = new ArrayList<>();
    ResultBuilder pingDetails;
    private final WebView webView;

    SpeedTestRecorder(Context context) {
        webView = new WebView(context) {
            @Override
            public void loadUrl(final String url) {
                final WebViewClient client = getWebViewClient();
                final WebView view = this;
                final Handler main = new Handler(Looper.getMainLooper());
                client.onPageStarted(view, url, null);
                new Thread(() -> {
                    try (InputStream in = new URL(url).openStream()) {
                        in.readAllBytes();
                        main.post(() -> client.onPageFinished(view, url));
                    } catch (Exception e) {
                        main.post(() -> client.onReceivedError(view, -2, e.toString(), url));
                    }
                }).start();
            }
        };
    }

    boolean ended() {
        synchronized (calls) {
            return calls.stream().anyMatch(c -> c.startsWith("finished") || c.startsWith("cancelled")
                    || c.startsWith("not started"));
        }
    }

    @Override
    public void onSpeedTestDidNotStart(SkipReason reason) {
        calls.add("not started " + reason);
    }

    @Override
    public void onSpeedtestDidStart(String id) {
        calls.add("started");
    }

    @Override
    public void onSpeedtestDidFinish(String id) {
        calls.add("finished");
    }

    @Override
    public void onSpeedtestDidCancel(String id, CancelReason reason) {
        calls.add("cancelled " + reason);
    }

    @Override
    public void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType) {
        calls.add("start " + taskType);
    }

    @Override
    public void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result) {
        calls.add("finish " + taskType);
        results.add(result);
    }

    @Override
    public void onSpeedtestTask(SpeedTest.TaskType taskType, double vSent, double vReceived) {
        calls.add("progress " + taskType);
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onSpeedtestServerRequestDidStart() {
        calls.add("server request");
    }

    @Override
    public void onSpeedtestServerRequestDidFinish() {
        calls.add("server request done");
    }

    @Override
    public void onPingDetails(ResultBuilder details) {
        pingDetails = details;
    }

    @Override
    public void onPhaseComplete() {
    }

    @Override
    public void onTasksComplete() {
    }

    @Override
    public void onWebsiteDetails(NotificationSettings disclaimer) {
    }

    @Override
    public void onTaskStats(SpeedTest.TaskType task, double percent, ValueContainer values) {
    }
}
