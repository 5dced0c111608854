/*
 * Builds PlatformVideoView instances for Flutter platform views from a map of creation parameters.
 * It reads the player ID, view ID, tile index and an optional sub-rectangle. It then registers the
 * new view with the plugin's view registry and attaches it as a callback of the matching player if
 * that player already exists.
 */
package com.video.view;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.example.nova_video.NovaVideoPlugin;
import com.video.decoder.PlayerInstance;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PlatformGLSurfaceViewFactory extends PlatformViewFactory {
    static String TAG = "PlatformGLSurfaceViewFactory";


    public PlatformGLSurfaceViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map creationParams = (Map<String, String>) args;
        for (Object key : creationParams.keySet()) {
            Log.i("PlatformViewFactory", "PlatformViewFactory.create.key=" + key + ",value=" + creationParams.get(key));
        }
        String videoId = (String) creationParams.get("videoId");
        String videoViewId = (String) creationParams.get("videoViewId");
        // index must arrive as an int and the four sub_ values as doubles, because they are cast
        // and unboxed directly.
        int index = (int) creationParams.get("index");
        double subTop = (double) creationParams.get("sub_top");
        double subLeft = (double) creationParams.get("sub_left");
        double subWidth = (double) creationParams.get("sub_width");
        double subHeight = (double) creationParams.get("sub_height");

        if (TextUtils.isEmpty(videoViewId)) {
            throw new RuntimeException("platform video view id is empty!!!");
        }
        RectF showRect = null;
        // The rectangle is built only when width and height are both positive, otherwise it stays
        // null. For example, left 0.25, top 0, width 0.5 and height 1 give RectF(0.25, 0, 0.75,
        // 1).
        if (subWidth > 0 && subHeight > 0) {
            showRect = new RectF((float) subLeft, (float) subTop, (float) (subLeft + subWidth), (float) (subTop + subHeight));
        }
        Log.i("TAG", "showRect====" + showRect);
        PlatformVideoView videoView = new PlatformVideoView(context, videoId, videoViewId, index, showRect);
        NovaVideoPlugin.videoViewEntry.addVideoViewInstance(videoId, videoView);
        PlayerInstance player = NovaVideoPlugin.playerEntry.getPlayers().get(videoId);
        // If no player is registered yet under videoId, no callback is added here.
        if (player != null) {
            player.addCallBack(videoView);
        }
        return videoView;
    }
}
