package com.tm.video.stream;

import com.tm.json.JsonObject;
import com.tm.json.JsonWritable;

/**
 * Contains a set of metadata describing the format of a video.
 */
public class FormatInfo implements JsonWritable {
    /**
     * Width and height of -1 and empty names mark an unknown format; the no-argument constructor
     * keeps these defaults.
     */
    private int width = -1;
    private int height = -1;
    private String container = "";
    private String audioCodec = "";
    private String videoCodec = "";

    FormatInfo() {
    }

    /**
     * Creates a new instance using provided parameters.
     *
     * @param width      - width in pixel.
     * @param height     - height in pixel.
     * @param container  - name of used container.
     * @param audioCodec - name of used audio codec.
     * @param videoCodec - name of used video codec.
     */
    FormatInfo(int width, int height, String container, String audioCodec, String videoCodec) {
        this.width = width;
        this.height = height;
        this.container = container;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
    }

    /**
     * Set dimensions of this video source.
     *
     * @param width  the width of the source.
     * @param height the height of the source.
     */
    public void setDimensions(int width, int height) {
        // Both values are stored as given, with no range check, so -1 can be set again.
        this.width = width;
        this.height = height;
    }

    /**
     * @return the width of this video source.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of this video source.
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the container of this video source.
     */
    public String getContainer() {
        return container;
    }

    /**
     * @return the audio codec of this video source.
     */
    public String getAudioCodec() {
        return audioCodec;
    }

    /**
     * @return the video codec of this video source.
     */
    public String getVideoCodec() {
        return videoCodec;
    }

    /**
     * Key names are short and fixed; renaming one changes the emitted JSON. Subclasses append
     * their own keys after these.
     */
    @Override
    public void writeTo(JsonObject json) {
        json.put("w", width).put("h", height).put("con", container).put("vc", videoCodec).put("ac",
                audioCodec);
    }
}
