/*
 * Fetches a URL once on a background thread and builds a short record of the server IP and
 * selected response header values. doInBackground fills fieldLog, and onPostExecute later appends
 * it to the caller's StringBuilder on the main thread, so the output builder only changes after
 * the task has finished.
 */
package com.talravan.measure;

import android.os.AsyncTask;

import com.tm.monitor.TMCoreMediator;
import com.tm.util.CodecUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CdnHeaderFetch extends AsyncTask {
    private final List<String> headerNames;
    private StringBuilder fieldLog =null, output = null;
    private HttpURLConnection connection = null;
    private InputStream stream = null;
    private String host;

    public CdnHeaderFetch(String url, StringBuilder _output) {
        super();
        this.headerNames = new ArrayList<>();
        this.headerNames.add("X-CDN-Pop");
        this.headerNames.add("X-CDN-Pop-IP");
        this.headerNames.add("X-CF1");
        this.host = url;
        this.output = _output;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // The block is opened here and closed after the try, so a failed request still yields a
        // balanced block, e.g. hfields{rmIp{...}X-CF1{...}}.
        fieldLog = new StringBuilder(1024);
        fieldLog.append("hfields{");
        try {
            URL url = new URL(host);
            connection =  (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(2000);
            connection.setRequestMethod("GET");
            connection.connect();
            stream = connection.getInputStream();
            // The IP comes from a separate DNS lookup in NetUtils.resolveIp, which returns an
            // empty string on failure, so it may differ from the address the connection itself
            // used.
            String _ip = NetUtils.resolveIp(url);
            fieldLog.append("rmIp").append("{").append(_ip).append("}");
            for (String headerName : headerNames) {
                String headerVal = connection.getHeaderField(headerName);
                // Headers that are missing or empty are skipped entirely.
                if (headerVal != null && headerVal.length() > 0) {
                    fieldLog.append(headerName).append("{").append(headerVal).append("}");
                }
            }
        }catch (Exception e) {
            TMCoreMediator.reportError(e);
        }finally {
            if (connection != null) {
                try {
                    // The stream is closed before disconnect, and both run even when the request
                    // threw.
                    CodecUtils.closeQuietly(stream);
                    connection.disconnect();
                    connection = null;
                } catch (Exception _e) {
                    TMCoreMediator.reportError(_e);
                }
            }
        }
        fieldLog.append("}");
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (output != null && fieldLog != null) {
            output.append(fieldLog.toString());
        }
    }
}
