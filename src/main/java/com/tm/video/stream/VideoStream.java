/*
 * Builds stream descriptions from either one comma-separated query-string piece or one JSON
 * object, URL-decoding the values and attaching an ItagFormat from the itag table when the itag is
 * zero or more. VideoInfoFetcher calls fromQueryString or fromJson once per stream and later reads
 * getQuality and getUri. writeTo appends the itag, quality label, fallback host and type to the
 * inherited url, title and format keys.
 */
package com.tm.video.stream;

import com.tm.json.JsonObject;
import com.tm.monitor.TMCoreMediator;
import com.tm.speedtest2.SpeedTestController.VideoQuality;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Contains information about one of the providable media sources of a youtube video.
 */
public class VideoStream extends VideoSource {
    private String qualityLabel = "";
    private String fallbackHost = "";
    private String streamType = "";
    private int itag = -1;

    /**
     * @return the quality label of this stream.
     */
    public String getQualityLabel() {
        return qualityLabel;
    }

    public static VideoStream fromQueryString(String queryString, String videoTitle) {
        VideoStream stream = new VideoStream();

        stream.title = videoTitle;
        stream.qualityLabel = extractParam("quality", queryString);

        try {
            // A missing itag makes extractParam return null and Integer.valueOf throw
            // NumberFormatException, so itag stays -1 and the format is left as the plain
            // FormatInfo.
            stream.itag = Integer.valueOf(extractParam("itag", queryString));
        } catch (NumberFormatException ignored) {
        }

        stream.streamType = extractParam("type", queryString);
        stream.url = extractParam("url", queryString);
        stream.fallbackHost = extractParam("fallback_host", queryString);

        if (stream.itag > -1)
            stream.format = ItagFormat.forItag(stream.itag);

        return stream;
    }

    public static VideoStream fromJson(JSONObject streamObject, String videoTitle) {
        VideoStream stream = new VideoStream();

        stream.title = videoTitle;
        stream.qualityLabel = decodeUrl(streamObject.optString("quality"));
        // optString gives "" for missing keys, so these fields end up empty rather than null;
        // optInt falls back to -1.
        stream.itag = streamObject.optInt("itag", -1);
        stream.streamType = decodeUrl(streamObject.optString("type"));
        stream.url = decodeUrl(streamObject.optString("url"));

        if (stream.itag > -1)
            stream.format = ItagFormat.forItag(stream.itag);

        return stream;
    }

    /**
     * Null passes through unchanged; a decoding failure is reported and the undecoded text is
     * returned.
     */
    private static String decodeUrl(String s) {
        if (s != null) {
            try {
                s = URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }

        return s;
    }

    /**
     * The value ends at the earliest of &, \&, comma or \" after the name, or at the string end
     * when none follows; an absent name gives null. Example: for "url" in
     * "itag=22&url=a%2Fb&type=x", pos is 8 and end is 17, so substring(12, 17) is a%2Fb, decoded
     * to a/b.
     */
    private static String extractParam(String paramName, String queryString) {
        String param = null;
        String pname = paramName + "=";
        int pos = queryString.indexOf(pname);

        int end = queryString.indexOf("&", pos);
        int endEscaped = queryString.indexOf("\\&", pos);

        if (endEscaped != -1 && endEscaped < end)
            end = endEscaped;

        int end2 = queryString.indexOf(",", pos);
        int end2Escaped = queryString.indexOf("\\\"", pos);

        if (end2Escaped != -1 && end2Escaped < end2)
            end2 = end2Escaped;

        if (end == -1 && end2 == -1)
            end = queryString.length();
        else if ((end >= end2 || end == -1) && end2 != -1)
            end = end2;

        if (pos > -1 && end > -1 && pos + pname.length() < end)
            param = queryString.substring(pos + pname.length(), end);

        return decodeUrl(param);
    }

    VideoQuality getQuality() {
        return ((ItagFormat) this.format).getQuality();
    }

    @Override
    public void writeTo(JsonObject json) {
        super.writeTo(json);
        json.put("itag", itag).put("qal", qualityLabel).put("fb", fallbackHost).put("ty",
                streamType);
    }
}
