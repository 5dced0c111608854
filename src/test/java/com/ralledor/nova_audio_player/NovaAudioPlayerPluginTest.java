/*
 * Tests the audio plugin on the nova_audio_player channel against local WebSocket servers run by
 * the host, covering listening, intercom, recording and release. source() serves synthesised AAC
 * speech over a plain audio or an intercom socket, and await() idles the host until a condition
 * holds. The host's speaker counters show what was played, the server's closed, received and
 * connection lists show the socket side, and toDartMessages holds what reached Dart. After every
 * test onRelease runs before the host closes.
 */
package com.ralledor.nova_audio_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AudioSource;
import host.Host;
import host.Microphone;
import host.Sounds;
import voice.VoiceIntercomClient;

@RunWith(RobolectricTestRunner.class)
public class NovaAudioPlayerPluginTest {
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        // onRelease runs first so any client a test left open is closed before the host goes.
        host.call("nova_audio_player", "onRelease", null);
        host.close();
    }

    private AudioSource source(boolean intercom) throws Exception {
        // Port 0 lets the OS pick a free port, read back with getPort.
        return (AudioSource) host.serve(intercom ? "ws-intercom" : "ws-audio", 0,
                Sounds.aac("hello there, this is the audio source speaking").getPath());
    }

    private void await(BooleanSupplier condition) {
        // Polls up to 1000 times with 10 ms of idling, about 10 s, then asserts the condition.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            host.idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A 4-byte big-endian length, then one ADTS AAC-LC 16 kHz mono frame of that length. */
    private static void assertLengthPrefixedAdts(byte[] frame) {
        // ByteBuffer reads big-endian by default, so a 204-byte frame must start with the int 200.
        assertEquals(frame.length - 4, ByteBuffer.wrap(frame).getInt());
        // The ADTS header starts right after the 4 length bytes, at index 4.
        assertEquals(0xff, frame[4] & 0xff);
        assertEquals(0xf1, frame[5] & 0xff);
        assertEquals(0x60, frame[6] & 0xff);
    }

    @Test
    public void openAudioPlaysTheSpeechUntilMutedAndAnOpenAgainReplacesTheStream() throws Exception {
        AudioSource source = source(false);
        assertEquals("success null", host.call("nova_audio_player", "openAudio",
                List.of("1", "ws://127.0.0.1:" + source.getPort() + "/a")).toString());
        // More than 32000 bytes with a peak above 3000 shows real speech reached the speaker, not
        // silence.
        await(() -> host.speakerBytes.get() > 32000 && host.speakerPeak > 3000);
        host.call("nova_audio_player", "openAudio", List.of("1", "ws://127.0.0.1:" + source.getPort() + "/a"));
        // Opening id 1 again closes its first connection, leaving one closed and one live.
        await(() -> source.closed.size() == 1 && source.getConnections().size() == 1);
        host.call("nova_audio_player", "muteAudio", "1");
        await(() -> source.closed.size() == 2);
        long played = host.speakerBytes.get();
        host.idle(300);
        // After mute closes the second connection, the speaker byte count stays the same over 300
        // ms.
        assertEquals(played, host.speakerBytes.get());
    }

    @Test
    public void openAudioWhereNothingListensTellsDartTheState() throws InterruptedException {
        host.call("nova_audio_player", "openAudio", List.of("9", "ws://127.0.0.1:1/none"));
        // With nothing listening on port 1, Dart gets state 4 for id 9; a string that is not a url
        // gives state 2 for id 8.
        assertNotNull(host.awaitToDart("nova_audio_player onResult [4, \"9\"]", 5000));
        host.call("nova_audio_player", "openAudio", List.of("8", "not a url"));
        assertNotNull(host.awaitToDart("nova_audio_player onResult [2, \"8\"]", 5000));
    }

    @Test
    public void intercomPlaysTheDownlinkAndSendsTheMicrophoneUp() throws Exception {
        AudioSource source = source(true);
        // Speech is queued into the microphone before the intercom opens, so the uplink carries
        // it.
        Microphone.hear(Sounds.wav("hello there, this is the audio source speaking"));
        host.call("nova_audio_player", "openVoiceIntercom", List.of("2", "ws://127.0.0.1:" + source.getPort() + "/i"));
        await(() -> host.speakerBytes.get() > 32000 && source.received.size() > 10);
        // Every frame sent up must be length-prefixed ADTS.
        for (byte[] frame : source.received) {
            assertLengthPrefixedAdts(frame);
        }
        host.call("nova_audio_player", "closeVoiceIntercom", "2");
        await(() -> source.closed.size() == 1);
        int sent = source.received.size();
        host.idle(300);
        // After closing, no more frames reach the server within 300 ms.
        assertEquals(sent, source.received.size());
    }

    @Test
    public void anIntercomClosedAndOpenedAgainSendsTheMicrophoneAgain() throws Exception {
        AudioSource source = source(true);
        Microphone.hear(Sounds.wav("hello there, this is the audio source speaking"));
        VoiceIntercomClient client = new VoiceIntercomClient();
        String url = "ws://127.0.0.1:" + source.getPort() + "/i";
        // The state callback is a Kotlin function, so the lambda returns Unit.INSTANCE.
        client.openVoiceIntercom("4", url, state -> kotlin.Unit.INSTANCE);
        await(() -> source.received.size() > 3);
        client.closeVoiceIntercom();
        await(() -> source.closed.size() == 1);
        int sent = source.received.size();
        // The same client opened again after a close must send more than 3 new frames.
        client.openVoiceIntercom("4", url, state -> kotlin.Unit.INSTANCE);
        await(() -> source.received.size() > sent + 3);
        client.closeVoiceIntercom();
    }

    private static long threads(String name) {
        // Counts live threads with exactly this name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    @Test
    public void aSecondRecordingSharesTheOneMicrophoneAndItsThread() throws Exception {
        Microphone.hear(Sounds.wav("hello there"));
        // The baseline count covers microphone threads left by other tests.
        long microphones = threads("microphone");
        host.call("nova_audio_player", "startRecording", "3");
        await(() -> host.toDartMessages.size() >= 2);
        host.call("nova_audio_player", "startRecording", "7");
        await(() -> host.toDartMessages.size() >= 6);
        host.call("nova_audio_player", "closeRecorder", "3");
        host.call("nova_audio_player", "closeRecorder", "7");
        // Once both recordings close, the microphone threads fall back to the baseline.
        await(() -> threads("microphone") <= microphones);
        host.call("nova_audio_player", "startRecording", "3");
        host.call("nova_audio_player", "closeRecorder", "3");
        // After another start and close, exactly one recorder-aac thread is alive.
        assertEquals(1, threads("recorder-aac"));
    }

    @Test
    public void recordingSendsLengthPrefixedFramesToDartUntilClosed() throws Exception {
        Microphone.hear(Sounds.wav("hello there, this is the audio source speaking"));
        host.call("nova_audio_player", "startRecording", "3");
        await(() -> host.toDartMessages.size() >= 5);
        host.call("nova_audio_player", "closeRecorder", "3");
        // 200 ms lets frames already in flight reach Dart before counting.
        host.idle(200);
        int count = host.toDartMessages.size();
        for (Object[] message : host.toDartMessages) {
            // Every recording message goes to the intercom message channel as a length-prefixed
            // ADTS frame.
            assertEquals("plugins.nova_audio_player.intercom", message[0]);
            assertLengthPrefixedAdts((byte[]) message[1]);
        }
        host.idle(300);
        assertEquals(count, host.toDartMessages.size());
    }

    @Test
    public void releaseClosesEveryClientAndTheAudioChannelAnswersItsMessage() throws Exception {
        AudioSource source = source(false);
        String url = "ws://127.0.0.1:" + source.getPort() + "/a";
        host.call("nova_audio_player", "openAudio", List.of("5", url));
        host.call("nova_audio_player", "openAudio", List.of("6", url));
        await(() -> host.speakerBytes.get() > 0);
        host.call("nova_audio_player", "onRelease", null);
        // Release must close both clients' connections.
        await(() -> source.closed.size() == 2);

        Object[] reply = new Object[1];
        // The audio message channel must echo ping. The assertion follows send directly, so the
        // reply has to be delivered before send returns.
        new io.flutter.plugin.common.BasicMessageChannel<Object>(host.engine.getDartMessenger(),
                "plugins.nova_audio_player.audio", io.flutter.plugin.common.StandardMessageCodec.INSTANCE)
                .send("ping", r -> reply[0] = r);
        assertEquals("ping", reply[0]);
    }
}
