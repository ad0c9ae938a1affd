/*
 * Stores parsed response headers as one flat list of alternating names and values, plus the status
 * code set by the parser. Content type and length are found by a case-insensitive scan on first
 * request and then cached in fields.
 */
package com.talravan.measure;

import java.util.ArrayList;

public final class ResponseHeaders {

    /**
     * Even indexes hold names and odd indexes hold values; values are trimmed on insert.
     */
    ArrayList<String> headers = new ArrayList<String>();
    private int statusCode;
    int contentLength = -1;
    String contentType = null;

    public void addHeader(String name, String value) {
        headers.add(name);
        headers.add(value.trim());
    }

    public String getContentType() {

        if (contentType != null) {
            return contentType;
        }

        String h, v;
        // len is size minus one, so i + 1 always indexes a value.
        for (int i = 0, len = headers.size() - 1; i < len; i += 2) {
            h = headers.get(i);
            v = headers.get(i + 1);
            if ("Content-Type".equalsIgnoreCase(h)) {
                contentType = v;
                break;
            }
        }

        if (contentType == null) {
            contentType = "";
        }
        return contentType;
    }

    public int getContentLength() {

        // -1 means nothing has been found yet. A missing header therefore causes a fresh scan on
        // every call, whereas contentType caches an empty string.
        if (contentLength >= 0) {
            return contentLength;
        }

        String h, v;
        for (int i = 0, len = headers.size() - 1; i < len; i += 2) {
            h = headers.get(i);
            v = headers.get(i + 1);
            if ("Content-Length".equalsIgnoreCase(h)) {
                try {
                    contentLength = Integer.parseInt(v);
                    break;
                } catch (Exception ex) {
                    // An unparsable value stores 0 and the scan goes on, so a later valid
                    // Content-Length header still wins.
                    contentLength = 0;
                }
            }
        }

        return contentLength;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ResponseHeaders setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }
}
