/*
 * Drives the video plugin through its method channels on a Robolectric host and checks what the
 * players it creates actually deliver. Each test first calls init on the SDK channel to create a
 * player keyed by videoId. It then uses the view and SDK channels to attach views, start, pause
 * and stop that player. A Frames callback registered on the player, looked up in
 * NovaVideoPlugin.playerEntry, records every frame the player hands its views, and awaitFrames
 * idles the host until enough have arrived. Every test builds its own Host, and close() shuts it
 * down.
 */
package com.example.nova_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.video.PlayerCallBack;
import com.video.decoder.PlayerInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import io.flutter.plugin.platform.PlatformView;
import host.VideoSource;
import host.Videos;

@RunWith(RobolectricTestRunner.class)
public class NovaVideoPluginTest {
    private static final String SDK = "plugins.video/playerSDK";
    private static final String VIEW = "plugins.video/playerView";
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host, closed
     * again in close().
     */
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        host.close();
    }

    /**
     * Builds a map from alternating keys and values, for example args("videoId", "v1", "paused",
     * true) gives {videoId=v1, paused=true}. A repeated key keeps its last value. An odd number of
     * arguments throws at keysAndValues[i + 1], and a non-String key fails the cast.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * These are the arguments getTextureId and the platform view factory receive here: a video and
     * view id, index 0 and an all-zero sub rectangle.
     */
    private static Map<String, Object> view(String videoId, String viewId) {
        return args("videoId", videoId, "videoViewId", viewId, "index", 0,
                "sub_left", 0.0, "sub_top", 0.0, "sub_width", 0.0, "sub_height", 0.0);
    }

    /** What a player hands its views, kept as it comes. */
    private static final class Frames implements PlayerCallBack {
        /**
         * The list is copy-on-write so the test thread can read its size and elements while frames
         * are added from whichever thread calls onData.
         */
        final List<Object> frames = new CopyOnWriteArrayList<>();

        @Override
        public void onStop(boolean playVideo) {
        }

        @Override
        public void onData(Object frame) {
            // A ByteBuffer frame is copied so a kept frame does not depend on that buffer's later
            // contents. Other frames, such as the Bitmaps, are kept by reference.
            frames.add(frame instanceof ByteBuffer ? copy((ByteBuffer) frame) : frame);
        }

        private static ByteBuffer copy(ByteBuffer frame) {
            ByteBuffer copy = ByteBuffer.allocate(frame.limit());
            // duplicate() leaves the source's position and limit untouched, and position(0) copies
            // from the start up to its limit. flip() then leaves the copy at position 0 with the
            // same limit, for example 115200 for a 320x240 I420 frame.
            copy.put(frame.duplicate().position(0)).flip();
            return copy;
        }
    }

    private Frames watch(String videoId) {
        Frames frames = new Frames();
        // Requires init for this videoId first; otherwise get returns no player and addCallBack
        // throws.
        NovaVideoPlugin.playerEntry.getPlayers().get(videoId).addCallBack(frames);
        return frames;
    }

    private void awaitFrames(Frames frames, int count) {
        // Polls at most 500 times with 10 ms of host idling, about 5 s, and stops as soon as count
        // frames are in. The assertion message reports how many arrived.
        for (int i = 0; i < 500 && frames.frames.size() < count; i++) {
            host.idle(10);
        }
        assertTrue("frames: " + frames.frames.size(), frames.frames.size() >= count);
    }

    @Test
    public void theNativePlayerDecodesTheStreamForItsViewsUntilStopped() throws Exception {
        assertEquals(0, host.call(SDK, "init", args("videoId", "v1", "playerViewType", 1, "playerType", 0)).value);
        // The first view of the first player gets texture id 0.
        assertEquals(0L, host.call(VIEW, "getTextureId", view("v1", "view1")).value);
        Frames frames = watch("v1");
        assertEquals(0, host.call(SDK, "startTask", args("videoId", "v1", "url", Videos.testsrc("mp4").getPath(),
                "w", 320, "h", 240, "row", 1, "column", 1)).value);
        awaitFrames(frames, 5);
        // The fifth frame is checked, by which point decoding is running steadily. It must be a
        // Bitmap of the requested 320x240.
        Bitmap frame = (Bitmap) frames.frames.get(4);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // Two pixels on row 60, at x 20 and x 300, must differ, so the decoded picture is not a
        // single flat colour.
        assertTrue(frame.getPixel(20, 60) != frame.getPixel(300, 60));
        PlayerInstance player = NovaVideoPlugin.playerEntry.getPlayers().get("v1");
        assertEquals(PlayerInstance.Status.Connected, player.getStatus());

        assertEquals(0, host.call(SDK, "pauseTask", args("videoId", "v1", "paused", true)).value);
        // The first 200 ms lets frames already in flight land before counting. No new frame may
        // then arrive in the following 300 ms.
        host.idle(200);
        int seen = frames.frames.size();
        host.idle(300);
        assertEquals(seen, frames.frames.size());
        // Stopping returns this player to the Created status.
        assertEquals(1, host.call(SDK, "stopTask", args("videoId", "v1")).value);
        assertEquals(PlayerInstance.Status.Created, player.getStatus());
    }

    @Test
    public void aUrlThatDoesNotOpenTellsDartOnce() throws InterruptedException {
        host.call(SDK, "init", args("videoId", "v4", "playerViewType", 1, "playerType", 0));
        // The url names a file that does not exist, so opening fails.
        host.call(SDK, "startTask", args("videoId", "v4", "url", "target/no-such.mp4", "w", 320, "h", 240, "row", 1, "column", 1));
        assertNotNull(host.awaitToDart(SDK + " onVideoStreamConnectFailed", 5000));
        // A second startTask on the player whose stream failed is answered with -1.
        assertEquals(-1, host.call(SDK, "startTask", args("videoId", "v4", "url", "x", "w", 1, "h", 1, "row", 1, "column", 1)).value);
        host.call(SDK, "stopTask", args("videoId", "v4"));
    }

    @Test
    public void mediaCodecDecodesTheWebSocketStreamToI420() throws Exception {
        // Serving on port 0 lets the OS pick a free port, read back with getPort.
        VideoSource source = (VideoSource) host.serve("ws-video", 0, Videos.testsrc("h264").getPath());
        assertEquals(0, host.call(SDK, "init", args("videoId", "v2", "playerViewType", 0, "playerType", 1, "muxId", "m1")).value);
        Frames frames = watch("v2");
        host.call(SDK, "startTask", args("videoId", "v2", "url", "ws://127.0.0.1:" + source.getPort() + "/v",
                "w", 320, "h", 240, "row", 1, "column", 1, "frameRate", 25));
        awaitFrames(frames, 5);
        ByteBuffer i420 = (ByteBuffer) frames.frames.get(4);
        // An I420 frame holds a full Y plane plus two quarter-size chroma planes: 76800 + 19200 +
        // 19200 = 115200 bytes, which is w*h*3/2.
        assertEquals(320 * 240 * 3 / 2, i420.limit());
        // Index 20*320+20 = 6420 is the luma byte at row 20, column 20, and 6700 is row 20, column
        // 300. The & 0xff reads both bytes unsigned before comparing.
        assertTrue((i420.get(20 * 320 + 20) & 0xff) != (i420.get(20 * 320 + 300) & 0xff));
        assertEquals(0, host.call(SDK, "stopTask", args("videoId", "v2")).value);
    }

    @Test
    public void aRepeatedInitIsAnswered() {
        assertEquals(0, host.call(SDK, "init", args("videoId", "v7", "playerViewType", 1, "playerType", 0)).value);
        // An init for a videoId that already has a player is answered with -1.
        assertEquals(-1, host.call(SDK, "init", args("videoId", "v7", "playerViewType", 1, "playerType", 0)).value);
        host.call(SDK, "stopTask", args("videoId", "v7"));
    }

    @Test
    public void texturesAreMadePausedAndRemovedPerView() {
        host.call(SDK, "init", args("videoId", "v6", "playerViewType", 0, "playerType", 0));
        // Texture ids belong to a video and view pair. Asking again for view a returns the same
        // id, a new view b gets the next id, and an unknown videoId is answered with -2.
        long first = (Long) host.call(VIEW, "getTextureId", view("v6", "a")).value;
        assertEquals(first, host.call(VIEW, "getTextureId", view("v6", "a")).value);
        assertEquals(first + 1, host.call(VIEW, "getTextureId", view("v6", "b")).value);
        assertEquals(-2, host.call(VIEW, "getTextureId", view("nobody", "c")).value);
        assertEquals(true, host.call(VIEW, "paused", args("videoId", "v6", "videoViewId", "a", "paused", true)).value);
        assertEquals(true, host.call(VIEW, "removeTextureId", args("videoId", "v6", "videoViewId", "a")).value);
        // Removing a view's texture returns true only once; a second removal finds nothing and
        // returns false.
        assertEquals(false, host.call(VIEW, "removeTextureId", args("videoId", "v6", "videoViewId", "a")).value);
    }

    @Test
    public void theSnapshotPlayerAnswersAndSendsItsFrame() throws InterruptedException {
        String channel = "plugins.video/webFlvSnapshotPlayer";
        assertEquals(0, host.call(channel, "startTask", args("videoId", "s1")).value);
        assertEquals(0, host.call(channel, "getImageFrame", args("videoId", "s1")).value);
        assertNotNull(host.awaitToDart(channel + ".data {", 1000));
        assertEquals(0, host.call(channel, "stopTask", args("videoId", "s1")).value);
        // A startTask with no videoId gets an error reply rather than a value.
        assertEquals("error", host.call(channel, "startTask", args()).kind);
    }

    @Test
    public void platformViewsJoinTheirPlayerAndTheWebViewLoadsItsPage() throws Exception {
        host.call(SDK, "init", args("videoId", "v5", "playerViewType", 2, "playerType", 0));
        // Before any platform view exists, the player has no active render callbacks; creating one
        // for view pv adds one.
        assertFalse(NovaVideoPlugin.playerEntry.getPlayers().get("v5").hasActiveRenderCallbacks());
        PlatformView platform = host.view("plugins.video/platformPlayerView", 7, view("v5", "pv"));
        // getView returns the same RelativeLayout instance on every call.
        assertSame(platform.getView(), platform.getView());
        assertTrue(platform.getView() instanceof RelativeLayout);
        assertTrue(NovaVideoPlugin.playerEntry.getPlayers().get("v5").hasActiveRenderCallbacks());
        WebView web = (WebView) host.view("plugins/FlvWebView", 8, args("url", "http://127.0.0.1:1/")).getView();
        // Robolectric's WebView shadow records the loaded url without fetching it, so nothing
        // needs to listen on that port.
        assertEquals("http://127.0.0.1:1/", shadowOf(web).getLastLoadedUrl());
    }
}
