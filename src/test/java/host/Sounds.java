/*
 * Builds speech audio by running external tools through Host.exec. Each result is cached under
 * target/sounds by a name made from the words, so an existing file is reused instead of rebuilt.
 * wav chains espeak-ng and sox, and aac encodes that WAV with ffmpeg.
 */
package host;

import java.io.File;
import java.io.IOException;

/** Speech made for the tests with espeak-ng, as WAV and as 16 kHz mono ADTS AAC (ffmpeg). */
public final class Sounds {
    private static final File DIR = new File("target/sounds");

    private Sounds() {}

    /** The words spoken, as 16 kHz mono WAV, with a room's faint noise under them as a microphone hears it. */
    public static File wav(String words) throws IOException, InterruptedException {
        // Each run of non-word characters becomes one underscore, so "hello, world" becomes
        // hello_world. Phrases that differ only in punctuation share one file.
        String name = words.replaceAll("\\W+", "_");
        File wav = new File(DIR, name + ".wav");
        if (!wav.exists()) {
            DIR.mkdirs();
            File raw = new File(DIR, name + ".raw.wav");
            File voice = new File(DIR, name + ".voice.wav");
            File noise = new File(DIR, name + ".noise.wav");
            Host.exec("espeak-ng", "-v", "en-us", "-w", raw.getPath(), words);
            // Resamples to 16 kHz mono 16-bit, pads 0.3 s of silence before and 0.5 s after, and
            // scales the voice to 0.3 of its level.
            Host.exec("sox", raw.getPath(), "-r", "16000", "-c", "1", "-b", "16", voice.getPath(), "pad", "0.3", "0.5", "vol", "0.3");
            // soxi -D prints the padded voice's length in seconds. Parsing and reprinting it gives
            // the noise the same length for the mix.
            String seconds = String.valueOf(Double.parseDouble(new String(new ProcessBuilder("soxi", "-D", voice.getPath())
                    .start().getInputStream().readAllBytes()).trim()));
            Host.exec("sox", "-n", "-r", "16000", "-c", "1", "-b", "16", noise.getPath(), "synth", seconds, "pinknoise", "vol", "0.01");
            // Mixes the voice and the noise into the final file. The raw, voice and noise files
            // are left in the folder.
            Host.exec("sox", "-m", voice.getPath(), noise.getPath(), "-b", "16", wav.getPath());
        }
        return wav;
    }

    /** The words spoken, as ADTS AAC-LC, 16 kHz mono, 32 kbit/s. */
    public static File aac(String words) throws IOException, InterruptedException {
        String name = words.replaceAll("\\W+", "_");
        File aac = new File(DIR, name + ".aac");
        if (!aac.exists()) {
            // Builds the WAV first if it is missing; -y lets ffmpeg overwrite an existing output.
            Host.exec("ffmpeg", "-loglevel", "error", "-y", "-i", wav(words).getPath(),
                    "-c:a", "aac", "-b:a", "32k", "-f", "adts", aac.getPath());
        }
        return aac;
    }
}
