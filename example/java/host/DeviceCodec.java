/*
 * Binds native decoders and an AAC encoder, each reached through an opaque long handle, and plugs
 * the decoders into Robolectric's ShadowMediaCodec. install registers one shared Decoder per MIME
 * type and lists the two video types in ShadowMediaCodecList. MediaCodec then calls onConfigured,
 * which opens a fresh native stream, and process once per buffer. process copies the input into a
 * direct buffer, decodes into another and copies the result out, reordering the video planes on
 * the way.
 */
package host;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The host device's media codecs (stubs/native/devicecodec.c, on FFmpeg's libraries), given to
 * Robolectric's MediaCodec: an AAC decoder to 16-bit PCM, H.264 and H.265 decoders to YUV 4:2:0
 * planar as this device lays it out (the Y plane, then V, then U: YV12), and an AAC encoder for the
 * microphone.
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
        // Room for one 4:2:0 picture of 1920 by 1088: 2,088,960 luma bytes plus half as many again
        // for chroma, 3,133,440 bytes in all, used as both the input and the output buffer size.
        int picture = 1920 * 1088 * 3 / 2;
        for (String type : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            ShadowMediaCodec.addDecoder(type, new ShadowMediaCodec.CodecConfig(picture, picture,
                    new Decoder(type.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? "h264" : "hevc")));
            // A codec named by the MIME type and offering planar colour is listed, so code that
            // searches MediaCodecList for a decoder finds one.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(type).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(type, 1920, 1080))
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                            .build()).build());
        }
    }

    /** One decoder of a kind; configuring the codec starts a new stream. */
    static class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final String name;
        private long handle;
        private MediaFormat outputFormat;
        /**
         * Direct buffers, so native code can reach their memory; they start empty and only ever
         * grow, to the largest buffer seen so far.
         */
        private ByteBuffer in = ByteBuffer.allocateDirect(0);
        private ByteBuffer out = ByteBuffer.allocateDirect(0);

        Decoder(String name) {
            this.name = name;
        }

        @Override
        public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // Closes the previous native stream first (the handle is still 0 on the first
            // configure), so a reconfigured codec never carries decoder state over.
            close(handle);
            handle = openDecoder(name);
            outputFormat = format;
            if (!name.equals("aac")) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            }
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
            if (written > 0 && !name.equals("aac")) {
                int[] size = size(handle);
                outputFormat.setInteger(MediaFormat.KEY_WIDTH, size[0]);
                outputFormat.setInteger(MediaFormat.KEY_HEIGHT, size[1]);
                int luma = size[0] * size[1];
                // For 1920 by 1080, luma is 2,073,600 bytes, and 3,110,400 written bytes leave two
                // chroma planes of 518,400 each.
                int chroma = (written - luma) / 2;
                out.clear().limit(luma);
                // Copies Y, then the second chroma plane, then the first, which swaps the two
                // chroma planes the decoder returned.
                output.put(out);
                // The limit is set before the position because a position may not pass the current
                // limit, which the previous put left at luma.
                out.limit(luma + 2 * chroma).position(luma + chroma);
                output.put(out);
                out.limit(luma + chroma).position(luma);
                output.put(out);
            } else if (written > 0) {
                out.clear().limit(written);
                output.put(out);
            }
        }
    }
}
