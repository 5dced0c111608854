/*
 * Exercises the voice-control plugin through its speech method channel and the esr_events event
 * stream. Before each test, the wakeup keywords and config are copied into a fresh folder, so a
 * test can delete or rewrite them without touching the shared models; the semantic models are used
 * in place. Tests call methods through call(), which allows a 20 s reply. They feed audio through
 * the Microphone, or reach the recogniser held by ASRManager via reflection to inject a recognised
 * text or an error. Each test then waits for the matching event with event(). After every test the
 * plugin is deinitialised before the host closes.
 */
package com.example.nova_voice_ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralledor.asr.ASRRecognizer;
import com.ralledor.vwr.ASRManager;
import com.ralledor.vwr.InitListener;
import com.ralledor.vwr.RecognizeListener;
import com.ralledor.vwr.Recognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import host.Microphone;
import host.Sounds;
import host.VoiceModels;

@RunWith(RobolectricTestRunner.class)
public class NovaVoiceCtrlPluginTest {
    private static final String SPEECH = "com.ralledor.voice_ctrl/speech";
    private static final String EVENTS = "com.ralledor.voice_ctrl/esr_events";
    private final Host host = Host.start(System.out);
    private File wakeup;
    private File semantic;

    @Before
    public void models() throws Exception {
        File folder = VoiceModels.folder();
        semantic = new File(folder, "semantic");
        // The nanoTime suffix gives each test its own folder. Deleted keywords, rewritten keywords
        // and thresholds written into config.ini therefore never carry over to another test.
        wakeup = new File(folder, "wakeup-" + System.nanoTime());
        wakeup.mkdirs();
        Files.copy(new File(folder, "wakeup/keywords.txt").toPath(), new File(wakeup, "keywords.txt").toPath());
        Files.copy(new File(folder, "wakeup/config.ini").toPath(), new File(wakeup, "config.ini").toPath());
        // The event stream is listened to before any init, so events emitted during init are
        // already captured.
        host.listen(EVENTS);
    }

    @After
    public void close() {
        // deinitVWR runs even after tests that never initialised, and always before host.close().
        host.call(SPEECH, "deinitVWR", null);
        host.close();
    }

    private Host.Reply call(String method, Object arguments) {
        // Waits up to 20000 ms for the reply.
        return host.call(SPEECH, method, arguments, 20000);
    }

    private void init() {
        // Inits with this test's wakeup copy and the shared semantic models, and requires a
        // success reply.
        assertEquals("success", call("initVWR", Map.of("wakeupModelPath", wakeup.getPath(), "semanticModelPath", semantic.getPath())).kind);
    }

    /** The next event whose text after `{type: "` starts with start. */
    private String event(String start, long timeoutMs) throws InterruptedException {
        // Returns the matching event text, or null once timeoutMs passes without one; several
        // tests rely on that null to prove an event did not happen.
        return host.awaitToDart(EVENTS + " {type: \"" + start, timeoutMs);
    }

    private void say(String words) throws Exception {
        // Synthesises the words to a wav and plays them into the microphone.
        Microphone.hear(Sounds.wav(words));
    }

    @Test
    public void initAnswersItsErrorForMissingModelsAndTheStateWhenUp() throws Exception {
        // Empty model paths answer INIT_FAILED and also emit an init_error event with code -1.
        Host.Reply failed = call("initVWR", Map.of("wakeupModelPath", "", "semanticModelPath", ""));
        assertEquals("INIT_FAILED", failed.code);
        assertNotNull(event("init_error\", code: -1", 5000));
        new File(wakeup, "keywords.txt").delete();
        // With keywords.txt deleted, the reply message names the missing file.
        assertEquals("KWS初始化失败：keywords.txt 不存在",
                call("initVWR", Map.of("wakeupModelPath", wakeup.getPath(), "semanticModelPath", semantic.getPath())).message);

        Files.writeString(new File(wakeup, "keywords.txt").toPath(), "hello computer\n");
        init();
        assertNotNull(event("init_success\"", 5000));
        // After init the plugin waits for the wake word; after deinit it reports not initialised
        // and UNINITIALIZED.
        assertEquals(Map.of("isInitialized", true, "currentState", "WAITING_WAKEUP"), call("checkVWRInitStatus", null).value);
        assertEquals("success", call("deinitVWR", null).kind);
        assertEquals(Map.of("isInitialized", false, "currentState", "UNINITIALIZED"), call("checkVWRInitStatus", null).value);
    }

    private Object asrRecognizer() throws Exception {
        // asrRecognizer is a private field, read from the ASRManager instance for the host
        // application.
        Field field = ASRManager.class.getDeclaredField("asrRecognizer");
        field.setAccessible(true);
        return field.get(ASRManager.Companion.getInstance(host.app));
    }

    /** The text reaches the classifier the way recognised speech does: through the ASR's native callback. */
    private void recognised(String text) throws Exception {
        Object recognizer = asrRecognizer();
        // onASRResultNative is private, so it is looked up by its String and long parameters and
        // called with the text and the long 5.
        Method callback = recognizer.getClass().getDeclaredMethod("onASRResultNative", String.class, long.class);
        callback.setAccessible(true);
        callback.invoke(recognizer, text, 5L);
    }

    @Test
    public void promptsAreClassifiedAfterRecognitionAndOtherTextIsUnknown() throws Exception {
        init();
        // Prompts map a spoken text to an intent name, and an empty argument map is answered with
        // PARAM_ERROR.
        assertEquals("success", call("setVWRPrompt", Map.of("prompts", Map.of("turn on the light", "light_on", "open the door", "door_open"))).kind);
        assertEquals("PARAM_ERROR", call("setVWRPrompt", Map.of()).code);
        assertEquals("success", call("startOfflineRecognition", null).kind);
        recognised("turn on the light");
        String command = event("command_result\"", 5000);
        // A recognised text equal to a prompt gives its intent name with confidence 1.0.
        assertTrue(command, command.contains("text: \"light_on\", confidence: 1.0"));
        // the next recognition may start once the recogniser is READY again
        assertNotNull(event("recognition_status\", status: 2}", 5000));

        call("startOfflineRecognition", null);
        recognised("what time is it");
        // A text matching no prompt is sent back unchanged as an unknown intent.
        assertNotNull(event("unknown_intent_result\", text: \"what time is it\"", 5000));

        // currentCallback is private; calling its onError with "no speech" must surface as a
        // recognition_error with code -3.
        Field callback = asrRecognizer().getClass().getDeclaredField("currentCallback");
        callback.setAccessible(true);
        ((ASRRecognizer.RecognitionCallback) callback.get(asrRecognizer())).onError("no speech");
        assertNotNull(event("recognition_error\", code: -3", 3000));
    }

    @Test
    public void theWakeWordSetBeforeInitWakesAndRecognitionGivesTheCommand() throws Exception {
        // keywords.txt is rewritten to another phrase, so waking on "hello computer" proves the
        // word set before init is the one used.
        Files.writeString(new File(wakeup, "keywords.txt").toPath(), "good morning\n");
        assertEquals("success", call("setWakeupWords", Map.of("words", List.of("hello computer"))).kind);
        init();
        call("setVWRPrompt", Map.of("prompts", Map.of("turn on the light", "light_on")));
        say("hello computer");
        assertNotNull(event("wakeup_detected\", timestamp:", 10000));
        // After a wakeup, a status 5 event follows within 2 s.
        assertNotNull(event("recognition_status\", status: 5}", 2000));

        call("startOfflineRecognition", null);
        say("turn on the light");
        assertNotNull(event("recognition_result\", text: \"turn on the light\"", 10000));
        assertTrue(event("command_result\"", 5000).contains("light_on"));
        assertNotNull(event("recognition_status\", status: 2}", 5000));

        call("stopWakeup", null);
        // Wakeup stopped and started again must still detect the wake word.
        assertEquals("success", call("startWakeup", null).kind);
        say("hello computer");
        assertNotNull(event("wakeup_detected\"", 10000));
    }

    @Test
    public void silenceRunsOutTheRecognitionTimeoutAndPauseStopsIt() throws Exception {
        init();
        // Pausing before any recognition has started answers PAUSE_FAILED.
        assertEquals("PAUSE_FAILED", call("pauseAsr", null).code);
        call("setRecognitionTimeout", Map.of("seconds", 1));
        call("startOfflineRecognition", null);
        assertEquals("success", call("pauseAsr", null).kind);
        // Paused for 1.5 s of host idling, longer than the 1 s timeout, no status 6 event may
        // appear; the check waits only 10 ms.
        host.idle(1500);
        assertNull(event("recognition_status\", status: 6}", 10));
        assertEquals("success", call("resumeAsr", Map.of("clearBuffer", true)).kind);
        // Only after resuming with clearBuffer does the 1 s timeout run out and emit status 6.
        assertNotNull(event("recognition_status\", status: 6}", 4000));
        // A resume with an empty argument map answers RESUME_FAILED.
        assertEquals("RESUME_FAILED", call("resumeAsr", Map.of()).code);
    }

    @Test
    public void withoutAWakeupModelInitCarriesOnAndRecognitionStillTimesOut() throws Exception {
        // An empty wakeup path with a valid semantic path still initialises successfully.
        assertEquals("success", call("initVWR", Map.of("wakeupModelPath", "", "semanticModelPath", semantic.getPath())).kind);
        call("setRecognitionTimeout", Map.of("seconds", 1));
        call("startOfflineRecognition", null);
        assertNotNull(event("recognition_status\", status: 6}", 4000));
    }

    @Test
    public void aRecognizerInitialisedAgainAfterDeinitStillTimesOut() throws Exception {
        // A Recognizer is used directly: round 0 initialises and deinitialises it, and round 1
        // initialises the same object again.
        Recognizer recognizer = new Recognizer(host.app);
        for (int round = 0; round < 2; round++) {
            // A one-element array lets the anonymous listener set a flag the loop can read.
            boolean[] up = {false};
            recognizer.init(wakeup.getPath(), semantic.getPath(), new InitListener() {
                @Override
                public void onResult() {
                    up[0] = true;
                }

                @Override
                public void onError(int code, String msg) {
                }
            }, null, null);
            // Waits up to 2000 rounds of 10 ms for onResult.
            for (int i = 0; i < 2000 && !up[0]; i++) {
                host.idle(10);
            }
            assertTrue(up[0]);
            if (round == 0) {
                recognizer.deinit();
            }
        }
        List<String> events = new CopyOnWriteArrayList<>();
        // Events are kept as their toString text, and a TIMEOUT shows up as newState=TIMEOUT.
        recognizer.addStateListener(event -> events.add(event.toString()));
        recognizer.setRecognitionTimeout(1);
        recognizer.startRecognize(new RecognizeListener() {
            @Override
            public void onStatusChange(int status) {
            }

            @Override
            public void onResult(String text, long asrTime) {
            }

            @Override
            public void onCommandResult(String text, double confidence, long intentTime, List<kotlin.Pair<String, Double>> topIntents) {
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        for (int i = 0; i < 400 && events.stream().noneMatch(e -> e.contains("newState=TIMEOUT")); i++) {
            host.idle(10);
        }
        // deinit comes before the assertion so the recogniser is released even when the timeout
        // never came.
        recognizer.deinit();
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("newState=TIMEOUT")));
    }

    @Test
    public void aThresholdSetBeforeKwsWithoutAConfigPathIsWrittenToTheModelsConfig() throws Exception {
        Recognizer recognizer = new Recognizer(host.app);
        // A threshold of 40 set before initKws with a null config path ends up in the models'
        // config.ini as 0.4f, that is 40 / 100.
        recognizer.setWakeupThreshold(40);
        assertTrue(recognizer.initKws(wakeup.getPath(), new File(wakeup, "keywords.txt").getPath(), null, null));
        assertTrue(Files.readString(new File(wakeup, "config.ini").toPath()).contains("0.4f"));
        recognizer.deinit();
    }

    @Test
    public void theMicrophoneIsDeafInTheBackgroundAndWhileThresholdIsStrictest() throws Exception {
        init();
        // In the background, the wake word must not be detected within 4 s.
        assertEquals("success", call("onAppBackground", null).kind);
        say("hello computer");
        assertNull(event("wakeup_detected\"", 4000));
        call("onAppForeground", null);
        // At threshold 100 the wake word is still not detected, while 25 detects it.
        call("setWakeupThreshold", Map.of("threshold", 100));
        say("hello computer");
        assertNull(event("wakeup_detected\"", 4000));
        call("setWakeupThreshold", Map.of("threshold", 25));
        say("hello computer");
        assertNotNull(event("wakeup_detected\"", 6000));
    }

    @Test
    public void playbackProtectionStopsStartingWakeup() throws Exception {
        init();
        assertEquals(Map.of("message", "播放保护状态设置成功", "protected", true),
                call("setPlaybackProtected", Map.of("protected", true)).value);
        call("startWakeup", null);
        // While protected, startWakeup gives a wakeup_error event with code -7.
        assertNotNull(event("wakeup_error\", code: -7", 3000));
        // A call without the protected key answers PARAM_ERROR.
        assertEquals("PARAM_ERROR", call("setPlaybackProtected", Map.of()).code);
    }
}
