/*
 * Holds one snapshot player's id and data channel; each call logs and replies 0, and getImageFrame
 * also sends a message over the data channel.
 */
package com.video.entry;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

class WebSnapshotPlayer {
    public BasicMessageChannel methodChannelData;
    public String TAG;
    public String id;

    void startTask(MethodCall methodCall, MethodChannel.Result result) {
        Log.i("WebSnapshotPlayer", "startTask");
        result.success(0);
    }

    void getImageFrame(MethodCall methodCall, MethodChannel.Result result) {
        Log.i("WebSnapshotPlayer", "getImageFrame");

        // The message map carries the player id under videoID and a constant data string;
        // methodChannelData must be set before this call.
        Map retMap = new HashMap();
        retMap.put("videoID", id);
        retMap.put("data", "123456");
        methodChannelData.send(retMap);
        result.success(0);
    }

    void stopTask(MethodCall methodCall, MethodChannel.Result result) {
        Log.i("WebSnapshotPlayer", "stopTask");
        result.success(0);
    }
}
