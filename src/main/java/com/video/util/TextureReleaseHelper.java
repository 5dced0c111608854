/*
 * Schedules release of a Flutter SurfaceTextureEntry on the main looper, once per texture id at a
 * time. A synchronized set records ids with a release pending, and a repeat request for the same
 * id is logged and dropped. The id is removed after the release attempt, so it can be scheduled
 * again.
 */
package com.video.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import io.flutter.view.TextureRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 延迟释放 Flutter SurfaceTextureEntry：不在调用时立刻 release，而是等下一帧后再延迟 RELEASE_DELAY_MS 毫秒释放。
 */
public final class TextureReleaseHelper {
    private static final String TAG = "TextureReleaseHelper";
    private static final int RELEASE_DELAY_MS = 300;

    /**
     * Synchronized because adds come from the caller's thread while removals run on the main
     * looper.
     */
    private static final Set<Long> PENDING_RELEASE_IDS =
            Collections.synchronizedSet(new HashSet<>());

    private TextureReleaseHelper() {}

    /**
     * 延迟释放 SurfaceTextureEntry（调用 io.flutter.view.TextureRegistry.SurfaceTextureEntry#release）。
     */
    public static void releaseSurfaceEntry(
            TextureRegistry.SurfaceTextureEntry entry,
            String logTag) {
        if (entry == null) return;
        final long textureId = entry.id();

        // 避免重复延迟释放
        if (!PENDING_RELEASE_IDS.add(textureId)) {
            Log.w(logTag != null ? logTag : TAG, "surfaceEntry release already scheduled, textureId=" + textureId);
            return;
        }

        // Choreographer.getInstance() is per-thread and needs a Looper on the calling thread. The
        // delayed release itself always runs on the main looper.
        Choreographer.getInstance().postFrameCallback(frameTimeNanos ->
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        // Exceptions from release are logged rather than thrown, since the task
                        // runs on the main looper with no caller to catch them.
                        entry.release();
                        Log.i(logTag != null ? logTag : TAG, "surfaceEntry delayed release ok, textureId=" + textureId);
                    } catch (Exception e) {
                        Log.e(logTag != null ? logTag : TAG, "surfaceEntry release failed, textureId=" + textureId + ": " + e.getMessage(), e);
                    } finally {
                        PENDING_RELEASE_IDS.remove(textureId);
                    }
                }, RELEASE_DELAY_MS)
        );
    }
}
