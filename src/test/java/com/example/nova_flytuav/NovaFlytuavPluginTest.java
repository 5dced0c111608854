package com.example.nova_flytuav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsavel.mobile.component.view.MousePadView;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.component.view.TouchPadView;
import com.torsavel.mobile.sdk.TFFMobileApi;
import com.video.FlyTuChannel;
import com.video.FlyTuManager;
import com.video.view.EmptyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Receiver;
import host.Videos;

@RunWith(RobolectricTestRunner.class)
public class NovaFlytuavPluginTest {
    private static final String SDK = "plugins.video/FlyTuSDK";
    /** The receiver is up before the host, so the scan on MainActivity's resume finds it. */
    private final Receiver receiver = receiver();
    /**
     * Java runs field initializers in declaration order, so the host starts only once the receiver
     * already exists.
     */
    private final Host host = Host.start(System.out);

    /**
     * Receiver's constructor throws checked exceptions, which a field initializer of a class with
     * only the default constructor cannot throw, so they are rethrown unchecked.
     */
    private static Receiver receiver() {
        try {
            return new Receiver(47800, Videos.testsrc("h264").toPath(), System.out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs after each test, failed ones too. The disconnect goes first because host.call needs the
     * host still running, and the receiver closes last so it can still take the disconnect.
     */
    @After
    public void close() {
        host.call(SDK, "disconnectDevice", Map.of("devIp", "127.0.0.1"));
        host.close();
        receiver.close();
    }

    /**
     * Fails the test on any reply other than "success" and puts the whole reply in the message.
     * Otherwise it returns the reply's value.
     */
    private Object call(String method, Object arguments) {
        Host.Reply reply = host.call(SDK, method, arguments);
        assertEquals(method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    /** Connects to the receiver; the SDK drops a connect within 1.5 s of the last, so it may take two. */
    private void connect() {
        // At most two attempts, stopping as soon as the SDK reports 127.0.0.1. The first attempt
        // waits 0 ms and the second waits 1600 ms, which is just past the 1.5 s window.
        for (int i = 0; i < 2 && !"127.0.0.1".equals(call("getCurrentIp", null)); i++) {
            host.idle(i * 1600);
            // connectDevice answers with a JSON string, and code 0 is the only accepted result.
            assertEquals(0, JSON.parseObject((String) call("connectDevice", Map.of("devIp", "127.0.0.1"))).getIntValue("code"));
        }
        // Fails here if neither attempt connected.
        assertEquals("127.0.0.1", call("getCurrentIp", null));
    }

    /**
     * Polls up to 300 times, idling 10 ms each, about 3 s in all. It returns null when the command
     * never arrived, which the callers' assertions then catch.
     */
    private List<String> awaitReceiver(String command) {
        for (int i = 0; i < 300 && !receiver.last.containsKey(command); i++) {
            host.idle(10);
        }
        return receiver.last.get(command);
    }

    private JSONObject awaitMessage() throws InterruptedException {
        // Waits up to 3000 ms for a receiveMessage line on the SDK channel. Its argument, after
        // the prefix is cut off, is a JSON string parsed with fastjson.
        String line = host.awaitToDart(SDK + " receiveMessage ", 3000);
        assertNotNull("no message to Dart", line);
        return JSON.parseObject((String) Host.parse(line.substring((SDK + " receiveMessage ").length())));
    }

    @Test
    public void mainActivityLifecycleStartsTheSdkAndRegistersTheHandlerWhileResumed() throws Exception {
        // Lets the activity's startup run before the SDK's service is checked.
        host.idle(50);
        assertNotNull("the SDK's service did not start", ClientApplication.getInstance().getUdpService());
        // A message sent through HandlerManager while the activity is resumed must reach Dart with
        // its code unchanged.
        com.torsavel.mobile.base.HandlerManager.getInstance().sendEmptyMessage(4205);
        assertEquals(4205, awaitMessage().getIntValue("code"));
        host.main.pause();
        com.torsavel.mobile.base.HandlerManager.getInstance().sendEmptyMessage(4205);
        // After pause the same message must not reach Dart within 300 ms, which shows the handler
        // is removed while paused.
        assertNull(host.awaitToDart(SDK + " receiveMessage ", 300));
        host.main.resume();
        // Detaching from the activity clears FlyTuChannel.activity. The test then attaches again
        // so the host is back in its usual state for close().
        host.engine.detachFromActivity(host.main.get());
        assertNull(FlyTuChannel.activity);
        host.engine.attachToActivity(host.main.get());
    }

    @Test
    public void connectsToAScannedReceiverOnlyAndDisconnects() {
        connect();
        // CONNECT is recorded once connect() returns; these are its two arguments.
        assertEquals(Arrays.asList("robolectric", ""), awaitReceiver("CONNECT"));
        // An address the scan did not find gets code 2, and an empty address gets code 1.
        assertEquals(2, JSON.parseObject((String) call("connectDevice", Map.of("devIp", "127.0.0.2"))).getIntValue("code"));
        assertEquals(1, JSON.parseObject((String) call("connectDevice", Map.of("devIp", ""))).getIntValue("code"));
        // send does not wait for a reply. The blocking call that follows is a second connect, and
        // the first one's reply code must then be "-1".
        Host.Reply[] superseded = host.send(SDK, "connectDevice", Map.of("devIp", "127.0.0.2"));
        assertEquals(2, JSON.parseObject((String) call("connectDevice", Map.of("devIp", "127.0.0.2"))).getIntValue("code"));
        assertEquals("-1", superseded[0].code);
        // A successful disconnect answers with an empty map, the receiver records DISCONNECT, and
        // the current IP goes back to "".
        assertEquals(new HashMap<>(), call("disconnectDevice", Map.of("devIp", "127.0.0.1")));
        assertNotNull(awaitReceiver("DISCONNECT"));
        assertEquals("", call("getCurrentIp", null));
    }

    @Test
    public void mirrorAsksForScreenCaptureThroughEmptyActivityThenStreamsUntilStopped() throws Exception {
        connect();
        assertEquals(0, call("getMirrorStatus", null));
        // startMirror answers 0 right away, and the capture request runs through EmptyActivity as
        // the first launched activity.
        assertEquals(0, call("startMirror", null));
        assertEquals(EmptyActivity.class, host.launchStarted().get(0).getClass());
        assertEquals(4205, awaitMessage().getIntValue("code"));
        // Waits up to about 3 s for the receiver to count at least one frame of the mirrored
        // screen.
        for (int i = 0; i < 300 && receiver.frames.get() == 0; i++) {
            host.idle(10);
        }
        assertTrue("no frame of the screen reached the receiver", receiver.frames.get() > 0);
        // The status is 0 before mirroring, 1 while streaming and 0 again after stopMirror.
        assertEquals(1, call("getMirrorStatus", null));
        assertEquals(0, call("stopMirror", null));
        assertEquals(4206, awaitMessage().getIntValue("code"));
        assertEquals(0, call("getMirrorStatus", null));
    }

    @Test
    public void theManagersOwnMirrorStartAsksForScreenCaptureFirst() {
        // With overlays allowed and no media projection usable, the next activity the manager's
        // startMirror launches must be EmptyActivity.
        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(TFFMobileApi.getInstance().isMediaprojectionUsable());
        FlyTuManager.getInstance().startMirror();
        assertEquals(EmptyActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverScreenPlayGoesToTheMirrorViewOrItsVideoToDart() throws Exception {
        connect();
        // Creates a 320 × 240 view of type 1 before screen play starts.
        host.view("plugins/FlyTuView", 1, Map.of("viewType", 1, "x", 0.0, "y", 0.0, "w", 320.0, "h", 240.0));
        call("startServerScreenPlay", null);
        // SCREEN_PLAY carries the single argument "0".
        assertEquals(Arrays.asList("0"), awaitReceiver("SCREEN_PLAY"));
        call("stopServerScreenPlay", null);
        assertNotNull(awaitReceiver("STOP_SCREEN_PLAY"));

        // In video-only mode the stream goes to Dart on the video channel as Base64 text in
        // sendVideoData calls, rather than to the view.
        call("startServerScreenPlayOnlyVideo", null);
        String line = host.awaitToDart("plugins.video/FlyTuSDK/video sendVideoData", 3000);
        assertNotNull(line);
        // Takes the first message on the video channel and decodes its argument back to bytes.
        Object[] sent = host.toDartMessages.stream().filter(m -> m[0].equals("plugins.video/FlyTuSDK/video")).findFirst().get();
        byte[] data = Base64.decode((String) ((io.flutter.plugin.common.MethodCall) sent[1]).arguments, Base64.DEFAULT);
        byte[] screen = Files.readAllBytes(Videos.testsrc("h264").toPath());
        // The first 16 bytes must equal the start of the receiver's h264 test source. Comparing
        // with Arrays.toString makes a failure show the bytes.
        assertEquals(Arrays.toString(Arrays.copyOf(screen, 16)), Arrays.toString(Arrays.copyOf(data, 16)));
        call("stopServerScreenPlay", null);
    }

    @Test
    public void remoteControlAndItsKeysReachTheReceiver() throws Exception {
        connect();
        assertEquals(0, call("startRemoteControl", null));
        JSONObject ready = awaitMessage();
        assertEquals(4219, ready.getIntValue("code"));
        assertEquals("REMOTE_CONTROL_READY", ready.getString("message"));
        // The key value comes back from the receiver as the first of three arguments, followed by
        // "0" and "0".
        assertEquals(0, call("sendRemoteCmd", Map.of("cmdValue", 24)));
        assertEquals(Arrays.asList("24", "0", "0"), awaitReceiver("KEY"));
    }

    @Test
    public void allFilesAccessIsAnsweredOrAskedForAndFlyTuViewsAreMade() throws Exception {
        // Access is granted by default. Once the app-op is MODE_ERRORED the answer is false, and
        // the storage-access settings screen is launched.
        assertEquals(true, call("canManagerAllFiles", null));
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(false, call("canManagerAllFiles", null));
        Intent asked = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$AppManageExternalStorageActivity", asked.getComponent().getClassName());

        // viewType selects the view: 1 is a RelativeLayout, 2 a MousePadView and 3 a TouchPadView.
        assertEquals("android.widget.RelativeLayout", host.view("plugins/FlyTuView", 1,
                Map.of("viewType", 1, "x", 0.0, "y", 0.0, "w", 320.0, "h", 240.0)).getView().getClass().getName());
        assertEquals(MousePadView.class, host.view("plugins/FlyTuView", 2, Map.of("viewType", 2)).getView().getClass());
        assertEquals(TouchPadView.class, host.view("plugins/FlyTuView", 3, Map.of("viewType", 3)).getView().getClass());
    }

    @Test
    public void mediaIsListedByTypeAndCastWithItsControls() throws Exception {
        // No videos are listed before any media is added.
        assertEquals(0, JSON.parseObject((String) call("getMediaFiles", Map.of("mediaType", 1, "index", 0, "size", 10))).getIntValue("total"));
        File video = Videos.testsrc("mp4");
        File photo = new File(video.getParentFile(), "testsrc.png");
        // A 4 × 4 PNG is written next to the mp4 so that there is one image to list.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
        host.addMedia(video);
        host.addMedia(photo);
        JSONObject videos = JSON.parseObject((String) call("getMediaFiles", Map.of("mediaType", 1, "index", 0, "size", 10)));
        // mediaType 1 lists only the video. Its url is the absolute path and its duration is 4000
        // ms.
        assertEquals(1, videos.getIntValue("total"));
        assertEquals(video.getAbsolutePath(), videos.getJSONArray("data").getJSONObject(0).getString("url"));
        assertEquals(4000, videos.getJSONArray("data").getJSONObject(0).getIntValue("videoDuration"));
        // mediaType 3 lists the photo under its file name.
        JSONObject photos = JSON.parseObject((String) call("getMediaFiles", Map.of("mediaType", 3, "index", 0, "size", 10)));
        assertEquals("testsrc.png", photos.getJSONArray("data").getJSONObject(0).getString("fileName"));

        connect();
        assertEquals(0, call("startMedia", Map.of("mediaType", 1, "path", video.getAbsolutePath())));
        assertEquals(4297, awaitMessage().getIntValue("code"));
        // The receiver must have fetched exactly the file's length in bytes.
        assertEquals(video.length(), receiver.fetched);
        assertEquals(0, awaitMessage().getJSONObject("obj").getIntValue("progress"));
        // The status is 2 while media plays and 0 after stopMedia.
        assertEquals(2, call("getMirrorStatus", null));
        call("pause", null);
        assertEquals(4300, awaitMessage().getIntValue("code"));
        call("resume", null);
        assertEquals(4299, awaitMessage().getIntValue("code"));
        // A seek to 42 is reported back to Dart as progress 42.
        call("seek", Map.of("progress", 42));
        assertEquals(42, awaitMessage().getJSONObject("obj").getIntValue("progress"));
        call("setMediaVol", Map.of("type", 0));
        assertNotNull(awaitReceiver("MUTE"));
        // seekMediaVol 60 reaches the receiver as VOLUME with "1" and "60".
        call("seekMediaVol", Map.of("seekPos", 60));
        assertEquals(Arrays.asList("1", "60"), awaitReceiver("VOLUME"));
        // SCALE lists the percent first and then the center x and y, each as a decimal string.
        call("scalePhoto", Map.of("center_x", 0.5, "center_y", 0.25, "photo_percent", 2.0));
        assertEquals(Arrays.asList("2.0", "0.5", "0.25"), awaitReceiver("SCALE"));
        call("stopMedia", null);
        assertNotNull(awaitReceiver("STOP_MEDIA"));
        assertEquals(0, call("getMirrorStatus", null));
    }

    @Test
    public void documentsAreListedAndCast() throws Exception {
        File pdf = new File(Videos.testsrc("mp4").getParentFile(), "slides.pdf");
        // The written text is 15 bytes: "%PDF-1.4\n" is 9 and "%%EOF\n" is 6. This is the size
        // that DOCUMENT must report.
        Files.writeString(pdf.toPath(), "%PDF-1.4\n%%EOF\n");
        host.addMedia(pdf);
        JSONObject docs = JSON.parseObject((String) call("getDocFiles", Map.of("index", 0, "size", 10)));
        assertEquals(1, docs.getIntValue("total"));
        // A PDF is listed with docType 4.
        assertEquals(4, docs.getJSONArray("data").getJSONObject(0).getIntValue("docType"));
        connect();
        // Dart sends a modification time in milliseconds as a 64-bit integer
        assertEquals(0, call("startDocument", Map.of("path", pdf.getAbsolutePath(), "size", pdf.length(), "modifiedDate", 1797314409000L)));
        assertEquals(4215, awaitMessage().getIntValue("code"));
        // DOCUMENT carries the name, then a value copied from the receiver's own record and so
        // left unchecked, then the size and the full 13-digit modification time.
        assertEquals(Arrays.asList("slides.pdf", receiver.last.get("DOCUMENT").get(1), "15", "1797314409000"), awaitReceiver("DOCUMENT"));
        // An empty path is refused with 1.
        assertEquals(1, call("startDocument", Map.of("path", "", "size", 0, "modifiedDate", 0)));
    }
}
