/*
 * Dispatches web snapshot calls to one WebSnapshotPlayer per videoId, creating it on the first
 * call for an id and passing it the data channel used for frame messages. startTask, getImageFrame
 * and stopTask are forwarded, and stopTask also removes the player from the map.
 */
package com.video.entry;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class WebSnapShotPlayerEntry implements MethodChannel.MethodCallHandler {

    public MethodChannel methodChannel;
    public BasicMessageChannel methodChannelData;
    private Map<String, WebSnapshotPlayer> players = new HashMap<>();

    public Map<String, WebSnapshotPlayer> getPlayers() {
        return players;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String videoID = methodCall.argument("videoId");
        // A missing or empty videoId throws instead of replying.
        if (videoID == null || videoID.isEmpty()) {
            throw new RuntimeException("PlayerSDK video_id must not null or empty!");
        }
        // Any method, including stopTask for an unknown id, creates a player first; when the
        // player already existed, the put after this just writes the same mapping again.
        WebSnapshotPlayer player = players.get(videoID);
        if (player == null) {
            player = new WebSnapshotPlayer();
            player.id = videoID;
            player.TAG = getTag(videoID);
            player.methodChannelData = methodChannelData;
        }
        players.put(videoID, player);
        Log.i(getTag(videoID), "onMethodCall.method=" + methodCall.method + ",videoId=" + videoID);

        if ("startTask".equals(methodCall.method)) {
            player.startTask(methodCall, result);
        } else if ("getImageFrame".equals(methodCall.method)) {
            player.getImageFrame(methodCall, result);
        } else if ("stopTask".equals(methodCall.method)) {
            player.stopTask(methodCall, result);
            players.remove(videoID);
        }
    }

    String getTag(String videoId) {
        return "WebSnapshotPlayer(" + videoId + ")";
    }
}
