package host;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host device's MediaCodec: an output buffer's format is the codec's output format, and input
 * that gives no output (a video decoder's parameter sets, say) gives no output buffer.
 */
@Implements(MediaCodec.class)
public class MediaCodecShadow extends ShadowMediaCodec {
    @Implementation
    protected MediaFormat getOutputFormat(int index) {
        return getOutputFormat();
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        while (index >= 0 && info.size == 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            releaseOutputBuffer(index, false);
            index = super.native_dequeueOutputBuffer(info, 0);
        }
        return index;
    }
}
