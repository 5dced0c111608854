package host;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * The host device's media codecs (stubs/native/devicecodec.c, on FFmpeg's libraries), given to
 * Robolectric's MediaCodec: an AAC decoder to 16-bit PCM, and an AAC encoder for the microphone.
 */
public final class DeviceCodec {
    static {
        System.loadLibrary("devicecodec");
    }

    private DeviceCodec() {}

    static native long openDecoder(String name);

    static native long openAacEncoder(int sampleRate, int bitRate);

    static native int decode(long handle, ByteBuffer in, int length, ByteBuffer out, int room);

    static native int[] size(long handle);

    static native byte[] encode(long handle, short[] pcm);

    static native void close(long handle);

    /** Makes MediaCodec decode what the host device decodes. */
    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 16384, new Decoder("aac")));
    }

    /** One decoder of a kind; configuring the codec starts a new stream. */
    static class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final String name;
        private long handle;
        private ByteBuffer in = ByteBuffer.allocateDirect(0);
        private ByteBuffer out = ByteBuffer.allocateDirect(0);

        Decoder(String name) {
            this.name = name;
        }

        @Override
        public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            close(handle);
            handle = openDecoder(name);
        }

        @Override
        public synchronized void process(ByteBuffer input, ByteBuffer output) {
            if (in.capacity() < input.remaining()) {
                in = ByteBuffer.allocateDirect(input.remaining());
            }
            if (out.capacity() < output.remaining()) {
                out = ByteBuffer.allocateDirect(output.remaining());
            }
            int length = input.remaining();
            in.clear();
            in.put(input);
            int written = decode(handle, in, length, out, output.remaining());
            if (written > 0) {
                out.clear().limit(written);
                output.put(out);
            }
        }
    }
}
