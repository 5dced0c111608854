/*
 * Makes an ffmpeg test-pattern video once per format and returns the cached file under
 * target/videos.
 */
package host;

import java.io.File;
import java.io.IOException;

/** Test pictures made with ffmpeg's testsrc, 320x240 at 25 a second, 4 seconds. */
public final class Videos {
    private Videos() {}

    /** "mp4" (H.264 in MP4) or "h264" (Annex-B H.264). */
    public static synchronized File testsrc(String format) throws IOException, InterruptedException {
        File file = new File("target/videos/testsrc." + format);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Host.exec("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=size=320x240:rate=25", "-t", "4", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-f", format, file.getPath());
        }
        return file;
    }
}
