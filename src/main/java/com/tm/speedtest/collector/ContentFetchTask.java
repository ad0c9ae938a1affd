/*
 * Fetches the status URL that UpnpRequests derives from source, reading at most 1000 bytes via
 * CodecUtils, and posts the text as message 98. An empty result or any exception posts an empty
 * message 98 instead, and exceptions are also reported to TMCoreMediator.
 */
package com.tm.speedtest.collector;

import android.os.Handler;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.CodecUtils;
import com.tm.v.d.router.UpnpRequests;

/**
 * Content Fetch Task
 */
public class ContentFetchTask extends SpeedTestTask {
    private final Handler handler;

    private boolean running = true;
    private final String source;

    public ContentFetchTask(Handler handler, String source) {
        this.handler = handler;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            String statusURL = UpnpRequests.getStatusUrl(source);

            byte[] result = null;

            // The body runs at most once; if stop() came first, result stays null and the empty
            // message is sent.
            while (running) {
                result = CodecUtils.loadBytesLimited(statusURL, 1000);
                running = false;
            }

            if (result != null && result.length > 0) {
                // Decoded with the platform default charset.
                String data = new String(result);
                handler.obtainMessage(98, data).sendToTarget();
            } else {
                handler.sendEmptyMessage(98);
            }
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
            handler.sendEmptyMessage(98);
        }
    }

    @Override
    public void stop() {
        running = false;
    }
}
