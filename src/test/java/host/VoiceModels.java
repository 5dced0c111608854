/*
 * Runs a Python script to write voice model folders under target/voice-models and returns that
 * folder.
 */
package host;

import java.io.File;
import java.io.IOException;

/** The voice model folders that example/voice/make_voice_models.py writes, made once a run. */
public final class VoiceModels {
    private static final File DIR = new File("target/voice-models");

    private VoiceModels() {}

    public static synchronized File folder() throws IOException, InterruptedException {
        // Only this one model file is checked. If it exists, the script is not run again, even if
        // other outputs are missing.
        if (!new File(DIR, "semantic/asr_models/intent_models/bge_model_small_int8.onnx").exists()) {
            Host.exec("/usr/bin/python3", "example/voice/make_voice_models.py", DIR.getPath());
        }
        return DIR;
    }
}
