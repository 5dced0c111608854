package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host device's MediaRecorder: once started, writes what the Microphone hears, encoded as ADTS
 * AAC at the sampling and bit rates set, into the descriptor given, one frame a write as it comes.
 */
@Implements(MediaRecorder.class)
public class MicRecorderShadow extends ShadowMediaRecorder {
    private volatile boolean recording;

    @Implementation
    @Override
    protected void start() {
        super.start();
        FileDescriptor fd = getOutputFileDescriptor();
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : Microphone.RATE;
        int bitRate = getAudioEncodingBitRate() > 0 ? getAudioEncodingBitRate() : 32000;
        recording = true;
        Thread thread = new Thread(() -> record(fd, rate, bitRate), "microphone");
        thread.setDaemon(true);
        thread.start();
    }

    private void record(FileDescriptor fd, int rate, int bitRate) {
        long encoder = DeviceCodec.openAacEncoder(rate, bitRate);
        Microphone.Reader mic = new Microphone.Reader();
        // Not closed: the descriptor is the app's.
        FileOutputStream out = new FileOutputStream(fd);
        short[] pcm = new short[1024];
        try {
            while (recording) {
                mic.read(pcm, 0, pcm.length);
                byte[] frames = DeviceCodec.encode(encoder, pcm);
                for (int at = 0; at + 7 <= frames.length; ) {
                    int length = ((frames[at + 3] & 3) << 11) | ((frames[at + 4] & 0xff) << 3) | ((frames[at + 5] & 0xff) >> 5);
                    out.write(frames, at, length);
                    at += length;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed its end
        } finally {
            recording = false;
            DeviceCodec.close(encoder);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        recording = false;
        super.stop();
    }

    @Implementation
    @Override
    protected void reset() {
        recording = false;
        super.reset();
    }

    @Implementation
    @Override
    protected void release() {
        recording = false;
        super.release();
    }
}
