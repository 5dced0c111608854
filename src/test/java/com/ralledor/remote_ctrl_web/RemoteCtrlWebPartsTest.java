/*
 * Tests the remote-control web parts directly on the Robolectric application, without Host. It
 * covers the screen tab adapter's widths, labels and selection colours, and pinch scaling of a
 * WebView. It also covers the HTTP helper's GET, POST and PUT, and the floating button's drag and
 * click.
 */
package com.ralledor.remote_ctrl_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralledor.nova_remote_ctrl.R;
import com.ralledor.remote_ctrl_web.adapter.ScreenPageAdapter;
import com.ralledor.remote_ctrl_web.util.HttpUtil;
import com.ralledor.remote_ctrl_web.view.DragImageView;
import com.ralledor.remote_ctrl_web.view.ScaleGestureListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.PageServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteCtrlWebPartsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tabsAreNarrowerInChineseAndTheClickedOneIsSelected() {
        FrameLayout parent = new FrameLayout(context);
        // Tab widths are given in dp, multiplied by the density and truncated: 60 dp for zh and 80
        // dp otherwise. At density 1.5, for example, 80 dp gives 120 px.
        float density = context.getResources().getDisplayMetrics().density;
        ScreenPageAdapter zh = new ScreenPageAdapter(context, 3, "default", "屏", "zh");
        assertEquals((int) (60 * density), zh.onCreateViewHolder(parent, 0).itemView.getLayoutParams().width);

        ScreenPageAdapter en = new ScreenPageAdapter(context, 3, "default", "Screen", "en");
        List<Integer> clicked = new ArrayList<>();
        // The listener is a Kotlin function type, so the lambda must return Unit.INSTANCE.
        en.setOnItemClickListener((view, position) -> {
            clicked.add(position);
            return kotlin.Unit.INSTANCE;
        });
        ScreenPageAdapter.ScreenViewHolder first = en.onCreateViewHolder(parent, 0);
        ScreenPageAdapter.ScreenViewHolder third = en.onCreateViewHolder(parent, 0);
        assertEquals((int) (80 * density), first.itemView.getLayoutParams().width);
        en.onBindViewHolder(first, 0);
        en.onBindViewHolder(third, 2);
        assertEquals("Screen3", third.getMText().getText().toString());
        // Before any click, position 0 is selected; its background is not a plain colour, while
        // unselected tabs get the solid colour 0xff09132E.
        assertFalse(first.itemView.getBackground() instanceof ColorDrawable);
        assertEquals(0xff09132E, ((ColorDrawable) third.itemView.getBackground()).getColor());

        // Clicking the third tab reports position 2 and moves the selection. This shows only after
        // both holders are bound again.
        third.getMText().performClick();
        en.onBindViewHolder(first, 0);
        en.onBindViewHolder(third, 2);
        assertEquals(List.of(2), clicked);
        assertTrue(first.itemView.getBackground() instanceof ColorDrawable);
        assertFalse(third.itemView.getBackground() instanceof ColorDrawable);
    }

    /**
     * The spans are overridden so that onScale sees a fixed previous and current span without real
     * touch events.
     */
    private static ScaleGestureDetector pinch(Context context, float from, float to) {
        return new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()) {
            @Override
            public float getPreviousSpan() {
                return from;
            }

            @Override
            public float getCurrentSpan() {
                return to;
            }
        };
    }

    @Test
    public void pinchScalesFromThePreviousGestureAndNeverBelowOne() {
        WebView view = new WebView(context);
        ScaleGestureListener listener = new ScaleGestureListener(view);
        // Going from 100 to 600 gives 2. onScaleEnd keeps that, so 600 to 350 continues from 2 to
        // 1.5 rather than restarting at 1. 900 to 100 would go under 1 and is held at 1. X and Y
        // move together, as the checks switch between them.
        listener.onScale(pinch(context, 100, 600));
        assertEquals(2f, view.getScaleX(), 1e-6);
        listener.onScaleEnd(pinch(context, 100, 600));
        listener.onScale(pinch(context, 600, 350));
        assertEquals(1.5f, view.getScaleY(), 1e-6);
        listener.onScale(pinch(context, 900, 100));
        assertEquals(1f, view.getScaleX(), 1e-6);
    }

    @Test
    public void requestsSendTheirBodyAndMethodAndAnswerTheFirstLine() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("lines"), "first\nsecond\n");
        // try-with-resources closes the server, so its port is freed even when an assertion fails.
        try (PageServer server = new PageServer(0, folder.getRoot().toPath(), System.out)) {
            String base = "http://127.0.0.1:" + server.port() + "/";
            // GET answers only the first line of the body, and a 404 throws with the code in the
            // message.
            assertEquals("first", HttpUtil.INSTANCE.sendGetRequest(base + "lines", "utf-8"));
            Exception notFound = assertThrows(Exception.class, () -> HttpUtil.INSTANCE.sendGetRequest(base + "none", "utf-8"));
            assertEquals("HTTP Request is not success, Response code is 404", notFound.getMessage());
            // The non-ASCII characters reach the server unchanged, so the bodies are sent as
            // UTF-8; both calls answer the server's "ok".
            assertEquals("ok", HttpUtil.INSTANCE.sendPostRequest("{\"a\":\"你好\"}", base + "post", "utf-8"));
            assertEquals("ok", HttpUtil.INSTANCE.sendPutRequest("{\"b\":\"é\"}", base + "put", "utf-8"));
            assertEquals(List.of("POST /post {\"a\":\"你好\"}", "PUT /put {\"b\":\"é\"}"), server.requests);
        }
    }

    /**
     * Every event gets the same current time, so nothing below depends on timing.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void theButtonIsDraggedWithinTheScreenAndClickedOnlyWhenNotMoved() {
        DragImageView button = new DragImageView(context, null);
        button.layout(0, 0, 100, 100);
        int[] clicks = {0};
        button.setOnClickListener(() -> {
            clicks[0]++;
            return kotlin.Unit.INSTANCE;
        });
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // The button moves by the finger's offset. Going from y 50 to 80 takes the top from 0 to
        // 30, while the huge x offset is held back so that the right edge stops at the screen
        // width, with the 100 px width kept. A drag is not a click.
        button.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        button.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50 + 10 * screenWidth, 80));
        button.onTouchEvent(touch(MotionEvent.ACTION_UP, 60 + 10 * screenWidth, 80));
        assertEquals(screenWidth, button.getRight());
        assertEquals(screenWidth - 100, button.getLeft());
        assertEquals(30, button.getTop());
        assertEquals(0, clicks[0]);

        // A down and an up at the same point count as one click.
        button.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 60));
        button.onTouchEvent(touch(MotionEvent.ACTION_UP, 60, 60));
        assertEquals(1, clicks[0]);
    }
}
