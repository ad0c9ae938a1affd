package com.tm.video.stream;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;
import com.tm.monitor.TMCoreMediator;

/**
 * Base class for information about a youtube video.
 */
public class VideoSource implements JsonWritable {
    String url = "";
    String title = "";
    /**
     * Starts as an unknown format with -1 dimensions; subclasses replace it once an itag is known.
     */
    FormatInfo format = new FormatInfo();

    /**
     * Set the url of the this video source.
     *
     * @param url the url of the video source represented by this instance.
     * @return the reference to this instance.
     */
    public VideoSource setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * @return a URI parsed from the url of this instance.
     */
    public Uri getUri() {
        // Returns null when the url is null or empty, and also when parsing throws; the error is
        // reported, not rethrown, so callers must check for null.
        Uri uri = null;
        try {
            if (url != null && url.length() > 0) {
                uri = Uri.parse(url);
            }
        } catch (Exception ex) {
            TMCoreMediator.reportError(ex);
        }

        return uri;
    }

    /**
     * @return the video format of this source.
     */
    public FormatInfo getFormat() {
        return format;
    }

    /**
     * Set the title of the video of this video source.
     *
     * @param title the video title.
     */
    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    /**
     * @return the title of the video of this video source.
     */
    @NonNull
    public String getTitle() {
        return this.title;
    }

    @Override
    public void writeTo(JsonObject json) {
        json.put("url", url);
        json.put("title", title);
        json.put("res", format);
    }
}
