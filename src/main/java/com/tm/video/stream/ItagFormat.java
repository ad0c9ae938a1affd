/*
 * Keeps a fixed table, filled once when the class loads, that maps integer itag numbers to width,
 * height, container, audio codec, video codec and VideoQuality, and hands out copies of those
 * entries through forItag. VideoStream calls forItag when a parsed stream carries an itag of zero
 * or more and stores the result as its format. Numbers absent from the table produce an entry with
 * the FormatInfo defaults and UNKNOWN quality. writeTo extends the inherited JSON fields with the
 * quality's numeric value, and that same quality is what VideoInfoFetcher compares against the
 * configured target when it picks a stream.
 */
package com.tm.video.stream;

import android.annotation.SuppressLint;

import com.tm.json.JsonObject;
import com.tm.speedtest2.SpeedTestController.VideoQuality;

import java.util.HashMap;

/**
 * Holds metadata about different youtube video/audio formats.
 */
@SuppressLint("UseSparseArrays")
final class ItagFormat extends FormatInfo {
    /**
     * Filled only by the static block below and read only by forItag, which copies each entry
     * before returning it, so callers never hold a table object and can't alter the table.
     */
    private static HashMap<Integer, ItagFormat> formatsByItag = new HashMap<>();
    /**
     * Stays UNKNOWN for instances built by the no-argument constructor, which is what forItag
     * returns for numbers absent from the table.
     */
    private VideoQuality quality = VideoQuality.UNKNOWN;

    static {
        // Quality is listed per entry rather than derived from width and height, so a stream's
        // rank in the fetcher follows this column; for example 22 and 45 both record 1280x720 with
        // HD.
        formatsByItag.put(5, new ItagFormat(320, 240, "FLV", "MP3", "H.263", VideoQuality.LD));
        formatsByItag.put(13, new ItagFormat(176, 144, "3GPP", "AAC", "MPEG", VideoQuality.LD));
        formatsByItag.put(17, new ItagFormat(176, 144, "3GPP", "AAC", "MPEG", VideoQuality.LD));
        formatsByItag.put(18, new ItagFormat(480, 320, "MP4", "AAC", "H.264", VideoQuality.LD));
        formatsByItag.put(22, new ItagFormat(1280, 720, "MP4", "AAC", "H.264", VideoQuality.HD));
        formatsByItag.put(34, new ItagFormat(480, 360, "FLV", "AAC", "H.264", VideoQuality.LD));
        formatsByItag.put(35, new ItagFormat(640, 480, "FLV", "AAC", "H.264", VideoQuality.SD));
        formatsByItag.put(36, new ItagFormat(320, 240, "3GPP", "AAC", "MPEG-4",
                VideoQuality.LD));
        formatsByItag.put(37, new ItagFormat(1920, 1080, "MP4", "AAC", "H.264", VideoQuality.HD));
        formatsByItag.put(38, new ItagFormat(2048, 1080, "MP4", "AAC", "H.264",
                VideoQuality.HD_2K));
        formatsByItag.put(43, new ItagFormat(480, 360, "WebM", "Vorbis", "VP8", VideoQuality.LD));
        formatsByItag.put(44, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8", VideoQuality.SD));
        formatsByItag.put(45, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", VideoQuality.HD));
        formatsByItag.put(46, new ItagFormat(1920, 1080, "WebM", "Vorbis", "VP8", VideoQuality.HD));
        formatsByItag.put(59, new ItagFormat(640, 480, "MP4", "AAC", "H.264", VideoQuality.SD));
        formatsByItag.put(78, new ItagFormat(640, 480, "MP4", "AAC", "H.264", VideoQuality.SD));
        formatsByItag.put(82, new ItagFormat(480, 360, "MP4", "AAC", "H.264", VideoQuality.LD));
        formatsByItag.put(83, new ItagFormat(640, 480, "MP4", "AAC", "H.264", VideoQuality.SD));
        formatsByItag.put(84, new ItagFormat(1280, 720, "MP4", "AAC", "H.264", VideoQuality.HD));
        formatsByItag.put(85, new ItagFormat(1920, 1080, "MP4", "AAC", "H.264", VideoQuality.HD));
        formatsByItag.put(100, new ItagFormat(480, 360, "WebM", "Vorbis", "VP8", VideoQuality.LD));
        formatsByItag.put(101, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8", VideoQuality.SD));
        formatsByItag.put(102, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", VideoQuality.HD));

        // Entries such as this one record the audio codec as the literal "No" and the video codec
        // as "-", and these strings reach the JSON output unchanged.
        formatsByItag.put(133, new ItagFormat(320, 240, "MP4", "No", "-", VideoQuality.LD));
        formatsByItag.put(134, new ItagFormat(480, 360, "MP4", "No", "-", VideoQuality.LD));
        formatsByItag.put(135, new ItagFormat(640, 480, "MP4", "No", "-", VideoQuality.SD));
        formatsByItag.put(136, new ItagFormat(1280, 720, "MP4", "No", "-", VideoQuality.HD));
        formatsByItag.put(137, new ItagFormat(1920, 1080, "MP4", "No", "-", VideoQuality.HD));
        formatsByItag.put(160, new ItagFormat(256, 144, "MP4", "No", "-", VideoQuality.LD));
        formatsByItag.put(242, new ItagFormat(320, 240, "WebM", "Vorbis", "VP8", VideoQuality.LD));
        formatsByItag.put(243, new ItagFormat(480, 360, "WebM", "Vorbis", "VP8", VideoQuality.LD));
        formatsByItag.put(244, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8",
                VideoQuality.SD));
        formatsByItag.put(245, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8",
                VideoQuality.SD));
        formatsByItag.put(246, new ItagFormat(640, 480, "WebM", "Vorbis", "VP8",
                VideoQuality.SD));
        formatsByItag.put(247, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", VideoQuality.HD));
        formatsByItag.put(248, new ItagFormat(1920, 1080, "WebM", "Vorbis", "VP8",
                VideoQuality.HD));
        formatsByItag.put(264, new ItagFormat(2560, 1440, "MP4", "No", "-", VideoQuality.QHD));
        formatsByItag.put(266, new ItagFormat(3840, 2160, "MP4", "No", "-", VideoQuality.UHD_4K));
        formatsByItag.put(271, new ItagFormat(2560, 1440, "WebM", "Vorbis", "VP8",
                VideoQuality.QHD));
        formatsByItag.put(272, new ItagFormat(3840, 2160, "WebM", "Vorbis", "VP8", VideoQuality.UHD_4K));
        formatsByItag.put(278, new ItagFormat(256, 144, "WebM", "Vorbis", "VP8", VideoQuality.LD));
        formatsByItag.put(298, new ItagFormat(1280, 720, "MP4", "No", "-", VideoQuality.HD));
        formatsByItag.put(299, new ItagFormat(1920, 1080, "MP4", "No", "-", VideoQuality.HD));
        formatsByItag.put(302, new ItagFormat(1280, 720, "WebM", "Vorbis", "VP8", VideoQuality.HD));
        formatsByItag.put(303, new ItagFormat(1920, 1080, "WebM", "Vorbis", "VP8",
                VideoQuality.HD));
        formatsByItag.put(313, new ItagFormat(3840, 2160, "WebM", "Vorbis", "VP8", VideoQuality.UHD_4K));
    }

    /**
     * Leaves every field at its default: width and height -1, empty strings for the three names,
     * and UNKNOWN quality.
     */
    private ItagFormat() {
        super();
    }

    private ItagFormat(int width, int height, String container, String audioCodec,
                       String videoCodec,
                       VideoQuality quality) {
        super(width, height, container, audioCodec, videoCodec);
        this.quality = quality;
    }

    /**
     * Copies an existing entry field by field, so the returned object is separate from the table
     * and a later setDimensions on it leaves the table entry unchanged.
     */
    private ItagFormat(ItagFormat other) {
        this(other.getWidth(), other.getHeight(), other.getContainer(), other.getAudioCodec(),
                other.getVideoCodec(), other.getQuality());
    }

    /**
     * @return the video quality.
     */
    public VideoQuality getQuality() {
        return quality;
    }

    @Override
    public void writeTo(JsonObject json) {
        super.writeTo(json);
        // Adds the quality's numeric value under "rc" after the inherited w, h, con, vc and ac
        // keys.
        json.put("rc", getQuality().getValue());
    }

    /**
     * Returns a fresh copy for a known itag, for example forItag(22) gives 1280x720, MP4, AAC,
     * H.264, HD; any other number, negatives included, gives a new default instance, so the result
     * is never null.
     */
    static ItagFormat forItag(int itag) {
        if (formatsByItag.containsKey(itag))
            return new ItagFormat(formatsByItag.get(itag));
        else
            return new ItagFormat();
    }
}
