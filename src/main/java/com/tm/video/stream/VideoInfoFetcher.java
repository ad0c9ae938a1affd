/*
 * Downloads one page over HTTP GET, pulls JSON objects out of its lines, finds a stream list in
 * them and posts the chosen VideoStream to a Handler. run does the download on whatever thread
 * executes the task, then deliverResult parses the body with parseStreams, walks the streams
 * against the configured quality and sends message 706 carrying the pick or null. stop may be
 * called from another thread: it sets the volatile flags and closes the shared stream and
 * connection. A run that reaches the download step leaves valid false, so a second call to run
 * returns at once.
 */
package com.tm.video.stream;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tm.monitor.TMCoreMediator;
import com.tm.speedtest.AppSettings;
import com.tm.speedtest.collector.SpeedTestTask;
import com.tm.speedtest2.SpeedTestController.VideoQuality;
import com.tm.util.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that fetches the metadata and video urls of a youtube video.
 */
public class VideoInfoFetcher extends SpeedTestTask {
    private final Handler handler;
    private final byte[] buffer;
    /**
     * Volatile because stop reads these from another thread to close them while run may be blocked
     * on them.
     */
    private volatile HttpURLConnection connection = null;
    private volatile InputStream inputStream = null;
    private URL url = null;
    private String responseBody = "";

    private volatile boolean valid = true;

    private volatile boolean stopped = false;

    private AppSettings config;

    /**
     * Matches greedily from the first {" on a line to the last } on that line, with at least two
     * colons between; only such spans are tried as JSON.
     */
    private static Pattern streamMapPattern = Pattern.compile("\\{\\\".*\\:.*\\:.*\\}");

    /**
     * A malformed URL only marks the task invalid; run then returns before any network work and
     * posts nothing.
     */
    public VideoInfoFetcher(Handler handler, String url, AppSettings config) {
        this.handler = handler;
        this.buffer = new byte[128];
        this.config = config;

        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            this.valid = false;
        }
    }

    @Override
    public void run() {
        if (Thread.currentThread().isInterrupted() || !valid)
            return;

        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            this.valid = false;
        }

        try {
            connection.setRequestMethod("GET");
        } catch (Exception e) {
            this.valid = false;
        }

        try {
            if (!stopped)
                connection.connect();
        } catch (Exception e) {
            this.valid = false;
        }

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            if (stopped)
                return;
            inputStream = connection.getInputStream();

            int bytesRead = inputStream.read(buffer);

            // Ends when read returns -1 at end of stream or when stop sets the flag; stop closing
            // the stream from another thread can also make read throw, which the catch reports.
            while (bytesRead > 0 && !stopped) {
                out.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }

            out.flush();
            responseBody = out.toString();
        } catch (Exception e) {
            TMCoreMediator.reportError(e);
        } finally {
            // Runs even after an exception, so a failed download still posts unless stop was
            // called. Example: the body stays "", it splits into one empty line, the pattern
            // doesn't match, parseStreams returns an empty list and null is sent.
            if (!stopped)
                deliverResult(responseBody);
            CodecUtils.closeQuietly(out);
            CodecUtils.closeQuietly(inputStream);
            if (connection != null)
                connection.disconnect();

            this.valid = false;
        }
    }

    /**
     * Uses pickBetter to keep the highest-quality stream with a URI, but switches to and stops at
     * the first stream whose quality value equals the configured one and has a URI. Example:
     * streams LD, HD, SD with SD configured end with SD, whatever the earlier pick was.
     */
    private void deliverResult(@NonNull String html) {
        List<VideoStream> streams = parseStreams(html);
        VideoStream bestFallback = null;

        if (streams != null && streams.size() > 0) {
            int targetQual = config.getVideoQuality();

            for (VideoStream stream : streams) {
                bestFallback = pickBetter(bestFallback, stream);

                if (stream.getQuality().getValue() == targetQual &&
                        stream.getUri() != null) {
                    bestFallback = stream;
                    break;
                }
            }
        }

        handler.obtainMessage(706, bestFallback).sendToTarget();
    }

    @Nullable
    private VideoStream pickBetter(VideoStream bestFallback, VideoStream stream) {
        VideoQuality currentQual = stream != null ? stream.getQuality() : VideoQuality.UNKNOWN;
        VideoQuality fallbackQual = bestFallback != null ? bestFallback.getQuality() :
                VideoQuality.UNKNOWN;

        if (bestFallback == null && stream != null && stream.getUri() != null) {
            bestFallback = stream;
        } else if (stream != null && stream.getUri() != null &&
                currentQual.getValue() > fallbackQual.getValue()) {
            bestFallback = stream;
        }
        return bestFallback;
    }

    @Override
    public void stop() {
        this.stopped = true;
        this.valid = false;
        CodecUtils.closeQuietly(inputStream);
        if (connection != null)
            connection.disconnect();
    }

    @VisibleForTesting
    List<VideoStream> parseStreams(String html) {

        List<JSONObject> jsonObjects = extractJsonObjects(html);

        for (JSONObject jsonObject : jsonObjects) {
            try {
                JSONArray jsonStreams = findArray(jsonObject, "fmt_stream_map");
                String urlEncodedStreams = findString(jsonObject,
                        "url_encoded_fmt_stream_map");

                if (jsonStreams != null) {

                    return parseJsonStreams(jsonStreams);
                } else if (urlEncodedStreams != null) {

                    return parseUrlEncodedStreams(urlEncodedStreams);
                }
            } catch (Exception e) {
                TMCoreMediator.reportError(e);
            }
        }

        return new ArrayList<>();
    }

    /**
     * Tries at most one span per line; a span that isn't valid JSON drops that line silently.
     */
    private static List<JSONObject> extractJsonObjects(String html) {

        List<JSONObject> jsonObjects = new ArrayList<>();
        String[] lines = html.split("\n");
        for (String line : lines) {
            Matcher streamMapMatcher = streamMapPattern.matcher(line);

            try {
                if (streamMapMatcher.find()) {
                    String match = streamMapMatcher.group();
                    jsonObjects.add(new JSONObject(match));
                }
            } catch (JSONException ignored) {
            }
        }
        return jsonObjects;
    }

    private String findString(JSONObject jsonObject, String key) {
        return (String) findValue(jsonObject, key, String.class);
    }

    private JSONArray findArray(JSONObject jsonObject, String key) {
        return (JSONArray) findValue(jsonObject, key, JSONArray.class);
    }

    /**
     * Searches the given object and all nested objects for the key.
     */
    private Object findValue(JSONObject json, String key, Class<?> resultClass) {
        Object result = null;
        // If the key exists at this level but its value can't be read as the requested type, the
        // JSONException is swallowed and null is returned without searching nested objects.
        boolean isFound = json.has(key);
        try {
            if (isFound) {
                if (resultClass == String.class)
                    result = json.getString(key);
                else if (resultClass == JSONArray.class)
                    result = json.getJSONArray(key);
            } else {
                Iterator<String> keyList = json.keys();
                // Depth-first: recursion enters object values only, never arrays, and stops at the
                // first non-null result.
                while (keyList.hasNext() && !isFound) {
                    String k = keyList.next();
                    if (json.get(k) instanceof JSONObject) {
                        result = findValue(json.getJSONObject(k), key, resultClass);
                        isFound = result != null;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    private List<VideoStream> parseUrlEncodedStreams(String urlEncodedStreams) {
        List<VideoStream> streams = new ArrayList<VideoStream>();

        if (urlEncodedStreams != null && urlEncodedStreams.length() > 0) {
            // Each comma-separated piece is one stream's query string; an empty input yields an
            // empty list.
            String[] streamValues = urlEncodedStreams.split(",");
            for (String streamValue : streamValues) {
                streams.add(VideoStream.fromQueryString(streamValue, config.getVideoTitle()));
            }
        }

        return streams;
    }

    private List<VideoStream> parseJsonStreams(JSONArray jsonStreams) {
        List<VideoStream> streams = new ArrayList<VideoStream>();

        for (int i = 0; i < jsonStreams.length(); i++) {
            try {
                // An element that isn't an object is reported and skipped, so the list can be
                // shorter than the array.
                streams.add(VideoStream.fromJson(jsonStreams.getJSONObject(i), config.getVideoTitle()));
            } catch (JSONException e) {
                TMCoreMediator.reportError(e);
            }
        }
        return streams;
    }
}
