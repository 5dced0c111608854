package host;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The host's microphone: 16 kHz mono 16-bit PCM. The sound that hear() gives is heard from that
 * moment on, then silence; readers get it as time passes.
 */
public final class Microphone {
    public static final int RATE = 16000;
    private static short[] sound = new short[0];
    private static long startNanos = System.nanoTime();
    private static int generation;

    private Microphone() {}

    /** Hears the file (any format ffmpeg reads) from now on. */
    public static void hear(File file) throws IOException, InterruptedException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", file.getPath(),
                "-f", "s16le", "-ac", "1", "-ar", String.valueOf(RATE), "-").start();
        byte[] pcm = ffmpeg.getInputStream().readAllBytes();
        if (ffmpeg.waitFor() != 0) {
            throw new IOException("can't read " + file + ": " + new String(ffmpeg.getErrorStream().readAllBytes()));
        }
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        synchronized (Microphone.class) {
            sound = samples;
            startNanos = System.nanoTime();
            generation++;
        }
    }

    private static long now() {
        return (System.nanoTime() - startNanos) * RATE / 1_000_000_000L;
    }

    /** What one recording hears, from the moment it starts. */
    public static final class Reader {
        private long next;
        private int heard;

        public Reader() {
            synchronized (Microphone.class) {
                next = now();
                heard = generation;
            }
        }

        /** Fills count samples of out from offset, waiting until they have been heard. */
        public void read(short[] out, int offset, int count) throws InterruptedException {
            while (true) {
                synchronized (Microphone.class) {
                    if (heard != generation) {
                        heard = generation;
                        next = 0;
                    }
                    long late = next + count - now();
                    if (late <= 0) {
                        for (int i = 0; i < count; i++) {
                            long index = next + i;
                            out[offset + i] = index < sound.length ? sound[(int) index] : 0;
                        }
                        next += count;
                        return;
                    }
                    Microphone.class.wait(Math.max(1, late * 1000 / RATE));
                }
            }
        }
    }

    /** What an AudioRecord reads: the microphone from the moment it was made. */
    public static final class Source implements ShadowAudioRecord.AudioRecordSource {
        private final Reader reader = new Reader();

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            try {
                reader.read(audioData, offsetInShorts, sizeInShorts);
                return sizeInShorts;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            short[] samples = new short[sizeInBytes / 2];
            int read = readInShortArray(samples, 0, samples.length, isBlocking);
            ByteBuffer.wrap(audioData, offsetInBytes, read * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
            return read * 2;
        }
    }
}
