/*
 * Routes player method-channel calls from Flutter to per-video decoder instances kept in a map
 * keyed by the videoId argument. An init call builds an FFmpeg or MediaCodec instance, hands it
 * this entry's channel and texture registry, and registers it after its own init has run.
 * startTask, pauseTask and stopTask look the instance up and delegate to it, and stopTask also
 * drops it from the map. The map is exposed through getPlayers so the video-view entry can attach
 * views to a player, and a call whose method name equals the log tag dumps the state of players,
 * views and the decoder manager.
 */
package com.video.entry;

import android.util.Log;

import com.example.nova_video.NovaVideoPlugin;
import com.video.decoder.DecoderManager;
import com.video.decoder.PlayerInstance;
import com.video.decoder.ffmpeg.FFMpegPlayerInstance;
import com.video.decoder.media_codec.MediaCodecPlayerInstance;
import com.video.player.PlayerType;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class PlayerEntry implements MethodChannel.MethodCallHandler {

    private static final String TAG = "PlayerEntry";
    public TextureRegistry textureRegistry;
    public MethodChannel methodChannel;
    /**
     * Keyed by videoId; an entry exists from init until stopTask, and getPlayers hands out this
     * same map.
     */
    private final Map<String, PlayerInstance> players = new HashMap<>();

    public Map<String, PlayerInstance> getPlayers() {
        return players;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // The status dump is selected by a method name equal to TAG and runs before the videoId
        // check, so it needs no arguments.
        if (TAG.equals(methodCall.method)) {
            Log.i(TAG, "logStatus ******************************************************");
            Log.i(TAG, "logStatus players size:" + players.size());
            if (players.size() > 0) {
                for (String key : players.keySet()) {
                    Log.i(TAG, "logStatus player id:" + key);
                    Log.i(TAG, "logStatus player muxId:" + players.get(key).muxId);
                }
            }
            NovaVideoPlugin.videoViewEntry.logStatus();
            DecoderManager.Companion.logStatus();
            Log.i(TAG, "logStatus ******************************************************");
            result.success(null);
            return;
        }

        // Every other method needs a non-empty videoId; without one the handler throws instead of
        // replying.
        String videoID = methodCall.argument("videoId");
        if (videoID == null || videoID.isEmpty()) {
            throw new RuntimeException("PlayerSDK video_id must not null or empty!");
        }
        if ("init".equals(methodCall.method)) {
            // Missing playerViewType or playerType arguments count as 0, and playerType 0 selects
            // FFmpeg.
            int playerViewTypeId = methodCall.argument("playerViewType") == null ? 0 : (Integer) methodCall.argument("playerViewType");
            int playerId = methodCall.argument("playerType") == null ? 0 : (Integer) methodCall.argument("playerType");

            String muxId = methodCall.argument("muxId");
            PlayerType playerType = getPlayerType(playerId);
            // A repeated init for an id already present replies -1, as a player's own repeated init
            // does, and the existing instance keeps its settings.
            PlayerInstance playerInstance = players.get(videoID);
            if (playerInstance != null) {
                result.success(-1);
            } else {
                switch (playerType) {
                    case MEDIA_CODEC:
                        playerInstance = new MediaCodecPlayerInstance(playerViewTypeId);
                        playerInstance.TAG = "MediaCodecPlayerInstance(" + videoID + ")";
                        break;
                    case FFMPEG:
                        playerInstance = new FFMpegPlayerInstance(playerViewTypeId);
                        playerInstance.TAG = "FFMpegPlayerInstance(" + videoID + ")";
                        break;
                }

                // Fields are copied in before init runs, so this entry's textureRegistry and
                // methodChannel must already be assigned.
                playerInstance.id = videoID;
                playerInstance.methodChannel = methodChannel;
                playerInstance.textureRegistry = textureRegistry;
                playerInstance.muxId = muxId;
                // The instance's init sends the reply itself; the instance is registered only
                // after init returns, so an exception from init leaves no entry.
                playerInstance.init(methodCall, result);
                players.put(videoID, playerInstance);
            }
        } else if ("startTask".equals(methodCall.method)) {
            // An unknown or already stopped id gets -1 and no player is touched.
            PlayerInstance playerInstance = players.get(videoID);
            if (playerInstance == null) {
                Log.i(TAG, "playerInstance is null");
                result.success(-1);
                return;
            }
            playerInstance.startTask(methodCall, result);
        } else if ("pauseTask".equals(methodCall.method)) {
            PlayerInstance playerInstance = players.get(videoID);
            if (playerInstance == null) {
                Log.i(TAG, "playerInstance is null");
                result.success(-1);
                return;
            }
            playerInstance.pauseTask(methodCall, result);
        } else if ("stopTask".equals(methodCall.method)) {
            PlayerInstance playerInstance = players.get(videoID);
            Log.i(TAG, "stopTask videoId = " + videoID + ", playerInstance = " + playerInstance);
            if (playerInstance == null) {
                Log.i(TAG, "playerInstance is null");
                result.success(-1);
                return;
            }
            playerInstance.stopTask(methodCall, result);
            // Removed after stopTask returns, whatever it replied, so later calls for this id get
            // -1 until a new init.
            players.remove(videoID);
        }
    }

    /**
     * Maps the Flutter playerType code to a decoder: 1 gives MEDIA_CODEC, while 0 and any other
     * value, for example 7, give FFMPEG.
     */
    public PlayerType getPlayerType(int pType) {
        switch (pType) {
            case 0:
            default:
                return PlayerType.FFMPEG;
            case 1:
                return PlayerType.MEDIA_CODEC;
        }
    }
}
