/*
 * Manages the views that show a player's frames, grouped per videoId in a map of lists.
 * getTextureId finds a view by videoViewId, or creates one whose kind follows the player's view
 * type and decoder class, gives it a new Flutter surface texture and an optional sub-rectangle,
 * and registers it as a callback on the player held by the player entry. paused forwards a pause
 * flag to a found view, and removeTextureId stops a view, unregisters it from its player and drops
 * it. removeAllVideoView clears every view of one player, and logStatus prints texture ids per
 * player for the plugin's status dump.
 */
package com.video.entry;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.example.nova_video.NovaVideoPlugin;
import com.video.decoder.PlayerInstance;
import com.video.decoder.ffmpeg.FFMpegPlayerInstance;
import com.video.decoder.media_codec.MediaCodecPlayerInstance;
import com.video.modle.TextureInfo;
import com.video.view.BaseVideoView;
import com.video.view.OpenGLVideoView;
import com.video.view.OpenGLVideoViewYUV;
import com.video.view.PlatformVideoView;
import com.video.view.SurfaceVideoView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoViewEntry implements MethodChannel.MethodCallHandler {
    /**
     * Lists keep insertion order; a player's list is created on first add and removed only by
     * removeAllVideoView, so it can stay in the map empty after single removals.
     */
    private Map<String, List<BaseVideoView>> views = new HashMap<>();
    public String TAG = "VideoViews";
    public TextureRegistry textureRegistry;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // videoId names the player that owns the views; it is not checked here, and a null or
        // unknown id simply finds no views.
        String desVideoId = call.argument("videoId");

        if ("getTextureId".equals(call.method)) {
            String videoViewId = call.argument("videoViewId");
            // index is only stored in the new TextureInfo and logged; lookup matches on
            // videoViewId alone.
            int index = call.argument("index") == null ? 0 : (int) call.argument("index");
            if (TextUtils.isEmpty(videoViewId)) {
                Log.i(TAG, "getTextureId video view id is empty!!!");
                result.success(-1);
                return;
            }
            // A found view with texture info returns its current texture id, so repeated requests
            // for the same videoViewId reuse one texture.
            BaseVideoView videoViewByPlayerIdAndIndex = findVideoViewByPlayerIdAndIndex(desVideoId, videoViewId);
            if (videoViewByPlayerIdAndIndex != null && videoViewByPlayerIdAndIndex.getTextureInfo() != null) {
                long textureId = videoViewByPlayerIdAndIndex.getTextureInfo().textureId;
                Log.i(TAG, "getTextureId exist:videoViewId=" + videoViewId + ",index=" + index + ",textureId=" + textureId);
                result.success(textureId);
            } else {
                // Replies -2 when no player is registered for the id, or when its view type and
                // decoder class give no view kind.
                BaseVideoView baseVideoView = newVideoViewInstance(desVideoId, videoViewId);
                if (baseVideoView == null) {
                    Log.i(TAG, "getTextureId baseVideoView is null!!!");
                    result.success(-2);
                    return;
                }
                // The sub-rectangle arguments are unboxed to double, so all four must be present;
                // a width or height of zero or less leaves showRect null.
                double left = call.argument("sub_left");
                double top = call.argument("sub_top");
                double width = call.argument("sub_width");
                double height = call.argument("sub_height");
                RectF showRect = null;
                if (width > 0 && height > 0) {
                    // RectF takes right and bottom, so left 10, top 20, width 100, height 50 gives
                    // a rect from (10, 20) to (110, 70).
                    showRect = new RectF((float) left, (float) top, (float) (left + width), (float) (top + height));
                }
                // Each new view gets its own surface texture, and the reply carries that texture's
                // id.
                TextureRegistry.SurfaceTextureEntry surfaceTextureEntry = textureRegistry.createSurfaceTexture();
                long textureId = surfaceTextureEntry.id();
                baseVideoView.setTextureInfo(new TextureInfo(index, textureId, surfaceTextureEntry));
                baseVideoView.getTextureInfo().showRect = showRect;

                // 获取当前 videoView 的 playerInstance, 并且添加回调
                PlayerInstance playerInstance = NovaVideoPlugin.playerEntry.getPlayers().get(desVideoId);
                if (playerInstance != null) {
                    playerInstance.addCallBack(baseVideoView);
                }
                Log.i(TAG, "getTextureId new create:videoViewId=" + videoViewId + ",index=" + index + ",textureId=" + baseVideoView.getTextureInfo().textureId + ",playerInstance=" + playerInstance);
                result.success(textureId);
            }
        } else if ("paused".equals(call.method)) {
            String videoViewId = call.argument("videoViewId");
            // The flag is unboxed from the argument, so it must be present.
            boolean paused = (boolean) call.argument("paused");
            if (TextUtils.isEmpty(videoViewId)) {
                Log.i(TAG, "paused: videoViewId is empty!!!");
                result.success(false);
                return;
            }
            BaseVideoView videoView = findVideoViewByPlayerIdAndIndex(desVideoId, videoViewId);
            if (videoView != null) {
                videoView.setPaused(paused);
                Log.i(TAG, "paused:videoViewId=" + videoViewId + ",paused=" + paused);
                result.success(true);
            }
        } else if ("removeTextureId".equals(call.method)) {
            String videoViewId = call.argument("videoViewId");
            if (TextUtils.isEmpty(videoViewId)) {
                Log.i(TAG, "removeTextureId: videoViewId is empty!!!");
                result.success(false);
                return;
            }
            BaseVideoView videoViewByPlayerIdAndIndex = findVideoViewByPlayerIdAndIndex(desVideoId, videoViewId);
            Log.i(TAG, "removeTextureId: videoViewByPlayerIdAndIndex =" + videoViewByPlayerIdAndIndex);
            if (videoViewByPlayerIdAndIndex != null) {
                // The texture id is read before removal so it can still be logged once the view is
                // stopped.
                long textureId = videoViewByPlayerIdAndIndex.getTextureId();
                removeVideoViewInstance(desVideoId, videoViewByPlayerIdAndIndex);
                Log.i(TAG, "removeTextureId success,video id=" + desVideoId + ",videoViewId=" + videoViewId + ",textureId=" + textureId);
                result.success(true);
            } else {
                result.success(false);
            }
        }
    }

    /**
     * Returns null when the player is missing or the combination has no view kind; OpenGL uses
     * OpenGLVideoView for an FFmpeg player and OpenGLVideoViewYUV for a MediaCodec player. The
     * view is added to the map before it has texture info, and lookups skip such views unless they
     * are PlatformVideoView.
     */
    private BaseVideoView newVideoViewInstance(String pPlayerId, String videoViewId) {
        PlayerInstance playerInstance = NovaVideoPlugin.playerEntry.getPlayers().get(pPlayerId);
        if (playerInstance == null) {
            return null;
        }

        BaseVideoView baseVideoView = null;
        switch (playerInstance.getPlayerViewType()) {
            case Surface:
                baseVideoView = new SurfaceVideoView(pPlayerId, videoViewId);
                break;
            case OpenGL:
                if (playerInstance instanceof FFMpegPlayerInstance) {
                    baseVideoView = new OpenGLVideoView(pPlayerId, videoViewId);
                } else if (playerInstance instanceof MediaCodecPlayerInstance) {
                    baseVideoView = new OpenGLVideoViewYUV(pPlayerId, videoViewId);
                }
                break;
            default:
                break;
        }
        if (baseVideoView != null) {
            addVideoViewInstance(pPlayerId, baseVideoView);
        }
        return baseVideoView;
    }

    /**
     * Callers pass a non-empty videoViewId. A match is either a PlatformVideoView whose
     * videoViewId, read through that type, is equal, or any view that has texture info and the
     * same videoViewId; the first match in list order wins.
     */
    private BaseVideoView findVideoViewByPlayerIdAndIndex(String pPlayerId, String videoViewId) {
        List<BaseVideoView> baseVideoViews = views.get(pPlayerId);

        // 添加具体逻辑，来查找需要的对象
        if (baseVideoViews == null || baseVideoViews.size() == 0) {
            return null;
        }
        for (BaseVideoView videoView : baseVideoViews) {
            if (videoView instanceof PlatformVideoView) {
                if (videoViewId.equals(((PlatformVideoView) videoView).videoViewId)) {
                    return videoView;
                }
            }
            if (videoView.getTextureInfo() != null) {
                if (videoView.videoViewId != null && videoView.videoViewId.equals(videoViewId)) {
                    return videoView;
                }
            }
        }
        return null;
    }

    /**
     * Creates the per-player list on first use; adding the same view twice stores it twice.
     */
    public void addVideoViewInstance(String pPlayerId, BaseVideoView baseVideoView) {
        if (views.get(pPlayerId) == null) {
            views.put(pPlayerId, new ArrayList<>());
        }
        views.get(pPlayerId).add(baseVideoView);
    }


    /**
     * Matches by reference, so only the exact instance found earlier is stopped, unregistered from
     * its player if that player is still registered, and removed; the list stays in the map even
     * when it becomes empty.
     */
    public void removeVideoViewInstance(String pPlayerId, BaseVideoView baseVideoView) {
        List<BaseVideoView> baseVideoViews = views.get(pPlayerId);
        if (baseVideoViews == null) {
            return;
        }

        Iterator<BaseVideoView> iterator = baseVideoViews.iterator();
        while (iterator.hasNext()) {
            BaseVideoView videoView = iterator.next();
            if (videoView == baseVideoView) {
                videoView.onStop(true);
                PlayerInstance playerInstance = NovaVideoPlugin.playerEntry.getPlayers().get(pPlayerId);
                if (playerInstance != null) {
                    playerInstance.removeCallBack(baseVideoView);
                }
                iterator.remove();
            }
        }
    }

    /**
     * Each view is taken off the list first; onStop and removeCallBack run only while the player
     * is still in the player entry, so once the player is gone its views are dropped without being
     * stopped. The key is removed at the end.
     */
    public void removeAllVideoView(String pPlayerId) {
        List<BaseVideoView> baseVideoViews = views.get(pPlayerId);
        if (baseVideoViews == null) {
            return;
        }
        Log.i(TAG, "removeAllVideoView:baseVideoViews size=" + baseVideoViews.size());
        Iterator<BaseVideoView> iterator = baseVideoViews.iterator();
        while (iterator.hasNext()) {
            BaseVideoView videoView = iterator.next();
            iterator.remove();

            PlayerInstance playerInstance = NovaVideoPlugin.playerEntry.getPlayers().get(pPlayerId);
            if (playerInstance != null) {
                videoView.onStop(true);
                playerInstance.removeCallBack(videoView);
                Log.i(TAG, "removeAllVideoView:call curr stop,baseVideoViews size=" + baseVideoViews.size());
            }
        }

        views.remove(pPlayerId);
    }

    /**
     * Called from the player entry's status dump; prints one line per player id, or a size of 0
     * when no views exist.
     */
    public void logStatus() {
        if (views.size() == 0) {
            Log.i("logStatus", "video view size=" + views.size());
            return;
        }

        Iterator<String> iteratorPlayer = views.keySet().iterator();

        while (iteratorPlayer.hasNext()) {
            String playerId = iteratorPlayer.next();
            printViewId(playerId);
        }
    }

    /**
     * Appends --- after each texture id, so ids 3 and 5 print as 3---5---.
     */
    public void printViewId(String pPlayerId) {
        List<BaseVideoView> baseVideoViews = views.get(pPlayerId);
        if (baseVideoViews == null) {
            Log.i("logStatus", "player videoViews is empty!");
            return;
        }

        StringBuilder viewIds = new StringBuilder();
        Iterator<BaseVideoView> iteratorView = baseVideoViews.iterator();
        while (iteratorView.hasNext()) {
            BaseVideoView baseVideoView = iteratorView.next();
            viewIds.append(baseVideoView.getTextureId()).append("---");
        }
        Log.i("logStatus", "playerId:" + pPlayerId + ",videoViews:" + viewIds);
    }
}
