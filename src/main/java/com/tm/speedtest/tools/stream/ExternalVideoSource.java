package com.tm.speedtest.tools.stream;

import com.tm.video.stream.VideoSource;

/**
 * A video that the host plays itself; the video test reads its size from the player like that of
 * a loaded stream.
 */
public class ExternalVideoSource extends VideoSource {
}
