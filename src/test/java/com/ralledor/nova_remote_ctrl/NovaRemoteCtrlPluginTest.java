/*
 * Runs the nova_remote_ctrl plugin against a local HTTP server that Host serves from a temporary
 * folder; the server records each request as "METHOD /path body". startCtrl must launch a
 * WebViewActivity showing the page, the title and one tab for each entry in the served monitors
 * file. Tab clicks and key presses in that activity must then reach the server as requests. A
 * platform-view factory is also checked to load the same page.
 */
package com.ralledor.nova_remote_ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralledor.remote_ctrl_web.view.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.PageServer;

@RunWith(RobolectricTestRunner.class)
public class NovaRemoteCtrlPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = Host.start(System.out);
    private PageServer page;

    @Before
    public void serve() throws Exception {
        // Served as /monitors under the page URL. The two monitors have ports 5901 and 5902, so
        // clicking the second tab must switch to 5902.
        Files.writeString(folder.getRoot().toPath().resolve("monitors"), "{\"rfbport\":5900,\"monitors\":["
                + "{\"port\":5901,\"x\":0,\"y\":0,\"width\":1920,\"height\":1080,\"screenId\":0},"
                + "{\"port\":5902,\"x\":1920,\"y\":0,\"width\":1920,\"height\":1080,\"screenId\":1}]}");
        // Port 0 lets the system pick a free port, read back later through page.port().
        page = (PageServer) host.serve("http", 0, folder.getRoot().getPath());
    }

    @After
    public void close() {
        host.close();
    }

    private String url() {
        return "http://127.0.0.1:" + page.port() + "/";
    }

    /**
     * Polls up to 500 times with 10 ms of idling each, about five seconds, until count requests
     * have arrived. count is 1-based; if the requests never come, List.get throws
     * IndexOutOfBoundsException.
     */
    private String awaitRequest(int count) {
        for (int i = 0; i < 500 && page.requests.size() < count; i++) {
            host.idle(10);
        }
        return page.requests.get(count - 1);
    }

    @Test
    public void startCtrlShowsThePageWithATabForEachScreenAndSendsTabsAndKeys() throws Exception {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("htmlUrl", url());
        args.put("sourceName", "PC");
        args.put("bigBg", "");
        args.put("markStatus", 0);
        args.put("screen", "Screen");
        args.put("themeName", "default");
        args.put("language", "en");
        args.put("isDisplayTitle", true);
        // startCtrl answers success with a null value, and the activity it started is then taken
        // from host.launchStarted().
        assertEquals("success null", host.call("com.ralledor.nova_remote_ctrl", "startCtrl", args).toString());
        List<Activity> started = host.launchStarted();
        assertEquals(1, started.size());
        WebViewActivity activity = (WebViewActivity) started.get(0);

        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(url(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("PC", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        RecyclerView tabs = activity.findViewById(R.id.rv_screen_page);
        // Tab labels are the screen text plus a 1-based number, so the second tab reads Screen2.
        assertEquals(2, tabs.getAdapter().getItemCount());
        TextView second = tabs.getChildAt(1).findViewById(R.id.tv_page_item);
        assertEquals("Screen2", second.getText().toString());
        second.performClick();
        // The clicked tab sends its monitor's port as a PUT to /switchScreen.
        assertEquals("PUT /switchScreen {\"port\":5902}", awaitRequest(1));

        // Ordinary keys go as typeKey 0 with the character, and Enter as typeKey 1 with the word
        // "enter".
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("POST /text {\"contents\":\"a\",\"typeKey\":0}", awaitRequest(2));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("POST /text {\"contents\":\"enter\",\"typeKey\":1}", awaitRequest(3));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot make a tap on the keyboard button, which must show the
        // soft input.
        activity.findViewById(R.id.iv_keyboard).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.findViewById(R.id.iv_keyboard).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void theWebViewFactoryMakesAWebViewLoadingThePage() throws Exception {
        Map<String, Object> params = Map.of("htmlUrl", url());
        // The factory gets view id 3 and the htmlUrl parameter, and its view must load that URL.
        WebView view = (WebView) host.view("nova_remote_ctrl_web_view", 3, params).getView();
        assertEquals(url(), shadowOf(view).getLastLoadedUrl());
    }
}
