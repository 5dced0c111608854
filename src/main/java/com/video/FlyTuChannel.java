/*
 * Bridges Flutter method calls to native casting and mirroring work. onMethodCall switches on the
 * method name, checks and unboxes arguments, calls the FlyTuManager singleton or TFFMobileApi, and
 * answers through the MethodChannel.Result. Each case replies at once, later from a worker thread
 * (getMediaFiles), or hands the Result to FlyTuManager (connectDevice). Messages to Dart go out
 * through sendMessageToFlutter on methodChannel. The public fields and the static activity are
 * assigned from outside and must be set before the calls that use them: methodChannel for
 * messages, applicationContext for the storage permission, and activity for starting mirroring.
 */
package com.video;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.torsavel.mobile.sdk.TFFMobileApi;
import com.video.view.EmptyActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class FlyTuChannel implements MethodChannel.MethodCallHandler {
    public FlutterEngine flutterEngine;
    /**
     * Must be assigned before sendMessageToFlutter is called; nothing in this class creates it.
     */
    public MethodChannel methodChannel;

    /**
     * Static, so it is shared by every instance; startMirror uses it to open EmptyActivity when
     * media projection is not usable, so it must be set before that call.
     */
    public static Activity activity;
    /**
     * Used by canManagerAllFiles for the package name and to start the settings screen.
     */
    public Context applicationContext;
    private static final String TAG = "FlyTuChannel";

    /**
     * The request code that onActivityResult2 matches; results with any other code are ignored
     * there.
     */
    public static int SCREEN_CODE = 1000;

    //发送消息到Flutter
    public void sendMessageToFlutter(String message){
        io.flutter.Log.i(TAG, "sendMessageToFlutter: message = " + message);
        methodChannel.invokeMethod("receiveMessage",message);
    }


    /**
     * Static, so an activity can forward its onActivityResult here without holding a channel
     * instance. Only a non-null intent with requestCode equal to SCREEN_CODE is used: it is stored
     * in TFFMobileApi and mirroring starts at once. For example, code 1000 with data goes ahead,
     * while code 1001 or null data does nothing.
     */
    public static void onActivityResult2(int requestCode, int resultCode, Intent data){
        io.flutter.Log.i(TAG, "onActivityResult requestCode= " + requestCode);

        if(data != null && requestCode == SCREEN_CODE){
            //获取投屏
            TFFMobileApi.getInstance().setProjectionResultData(data);
            TFFMobileApi.getInstance().startMirror();
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Created on the thread running onMethodCall, which for a Flutter channel is the main
        // thread, so work posted from a worker thread comes back there; only getMediaFiles uses
        // it.
        final Handler handler = new Handler();

        Log.i(TAG, "ssss onMethodCall: " + methodCall.method);
        switch (methodCall.method) {
            case "scanDevices":
                // This only starts the scan; the reply is an empty map at once, not the devices
                // found.
                FlyTuManager.getInstance().scanDevices();
                result.success(new HashMap<>());
                break;
            case "connectDevice":
                String devIp = methodCall.argument("devIp");
                // The Result is passed along, so FlyTuManager has to reply for this case; nothing
                // here answers Dart.
                FlyTuManager.getInstance().connectDevice(devIp, result);
                break;
            case "disconnectDevice":
                String disconnectIp = methodCall.argument("devIp");
                FlyTuManager.getInstance().disconnect(disconnectIp);
                result.success(new HashMap<>());
                break;
            case "getMediaFiles":
                // A missing argument gets an error reply, and the method returns, so the unboxing
                // below never meets null.
                if (methodCall.argument("mediaType") == null || methodCall.argument("index") == null || methodCall.argument("size") == null) {
                    io.flutter.Log.e(TAG, "getMediaFiles: exit null arguments");
                    // result.error takes the code first, so the text becomes the error code, and
                    // the message and details are null.
                    result.error("getMediaFiles exit null arguments", null, null);
                    return;
                }
                // load the media files off the main thread and reply on it
                int mediaType = (int) methodCall.argument("mediaType");
                // These casts unbox Integer values; an argument that arrives as a Long throws
                // ClassCastException.
                int index = (int) methodCall.argument("index");
                int size = (int) methodCall.argument("size");
                io.flutter.Log.i(TAG, "getMediaFiles: mediaType=" + mediaType + ", index=" + index + ", size=" + size);
                // The three ints are effectively final, which lets the inner Runnables capture
                // them; the reply goes through handler because result must be answered on the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String mediaFiles = FlyTuManager.getInstance().getMediaFiles(mediaType, index, size);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(mediaFiles);
                            }
                        });
                    }
                }).start();
                break;
            case "canManagerAllFiles":
                io.flutter.Log.e(TAG, "getMediaFiles: exit null arguments" + Build.VERSION.SDK_INT + "  30");
                io.flutter.Log.e(TAG, "getMediaFiles: exit null arguments" + applicationContext.getPackageName());
                // Environment.isExternalStorageManager exists only from API 30, so older versions
                // skip it and report true.
                if (Build.VERSION.SDK_INT >= 30) {
                    boolean canManager = Environment.isExternalStorageManager();
                    if(!canManager) {
                        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. The
                        // reply is false while the settings screen asks for it.
                        Intent intent = new Intent();
                        // Opens the settings app's all-files access page directly; the package URI
                        // tells it which app to show.
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AppManageExternalStorageActivity"));
                        intent.setData(Uri.parse("package:" + applicationContext.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        applicationContext.startActivity(intent);
                    }
                    result.success(canManager);
                } else {
                    result.success(true);
                }
                break;
            case "getMirrorStatus":
                result.success(FlyTuManager.getInstance().getMirrorStatus());
                break;
            case "startMirror":
              // Either branch replies 0 at once, so Dart learns nothing about whether mirroring
              // began; the EmptyActivity path needs activity to be set.
              boolean isUsable = TFFMobileApi.getInstance().isMediaprojectionUsable();
              Log.d(TAG, "startMirror() isUsable = " + isUsable);
              if (isUsable) {
                  TFFMobileApi.getInstance().startMirror();
              } else {
                Intent in = new Intent(activity, EmptyActivity.class);
                activity.startActivity(in);
              }
                result.success(0);
                break;
            case "stopMirror":
                FlyTuManager.getInstance().stopMirror();
                result.success(0);
                break;
            case "startDocument":
                String path = methodCall.argument("path");
                // Only size and modifiedDate are checked because they are unboxed. Path may be null.
                // Dart integers that do not fit in 32 bits arrive as Long, so both are read as any
                // Number.
                if (methodCall.argument("size") == null || methodCall.argument("modifiedDate") == null) {
                    io.flutter.Log.e(TAG, "startDocument exit null arguments");
                    result.error("startDocument exit null arguments", null, null);
                    return;
                }
                long documentSize = ((Number) methodCall.argument("size")).longValue();
                long modifiedDate = ((Number) methodCall.argument("modifiedDate")).longValue();
                io.flutter.Log.i(TAG, "startDocument: path=" + path + ", size=" + documentSize + ", modifiedDate=" + modifiedDate);
                // Whatever int FlyTuManager returns goes to Dart unchanged.
                int ret = FlyTuManager.getInstance().startDocument(path, documentSize, modifiedDate);
                result.success(ret);
                break;
            case "getDocFiles":
                if (methodCall.argument("index") == null || methodCall.argument("size") == null) {
                    io.flutter.Log.e(TAG, "getDocFiles exit null arguments");
                    result.error("getDocFiles exit null arguments", null, null);
                    return;
                }
                // Assigning to an int unboxes an Integer: the null check above avoids a
                // NullPointerException, but a Long value would throw ClassCastException.
                int docIndex = methodCall.argument("index");
                int docSize = methodCall.argument("size");
                io.flutter.Log.i(TAG, "getDocFiles: index= " + docIndex + " size=" + docSize);
                result.success(FlyTuManager.getInstance().getDocFiles(docIndex, docSize));
                break;
            case "scalePhoto":
                if (methodCall.argument("center_x") == null || methodCall.argument("center_y") == null
                        || methodCall.argument("photo_percent") == null) {
                    io.flutter.Log.e(TAG, "scalePhoto exit null arguments");
                    result.error("scalePhoto exit null arguments", null, null);
                    return;
                }
                // the codec delivers Dart doubles as Double, so read them as any Number
                float center_x = ((Number) methodCall.argument("center_x")).floatValue();
                float center_y = ((Number) methodCall.argument("center_y")).floatValue();
                float photo_percent = ((Number) methodCall.argument("photo_percent")).floatValue();
                // FlyTuManager takes the percent first and then centre x and y, which is not the
                // order the arguments are read above.
                FlyTuManager.getInstance().scalePhoto(photo_percent, center_x, center_y);
                result.success(0);
                break;
            case "setMediaVol":
                if (methodCall.argument("type") == null) {
                    io.flutter.Log.e(TAG, "setMediaVol exit null arguments");
                    result.error("setMediaVol exit null arguments", null, null);
                    return;
                }
                // Same check-then-unbox pattern as in the cases above.
                int type = methodCall.argument("type");
                io.flutter.Log.i(TAG, "setMediaVol: type=" + type);
                FlyTuManager.getInstance().setMediaVol(type);
                result.success(0);
                break;
            case "seekMediaVol":
                if (methodCall.argument("seekPos") == null) {
                    io.flutter.Log.e(TAG, "seekPos is null");
                    result.error("seekPos is null", null, null);
                    return;
                }
                int seekPos = methodCall.argument("seekPos");
                FlyTuManager.getInstance().seekMediaVol(seekPos);
                result.success(0);
                break;
            case  "startServerScreenPlay":
                // 开始服务器屏幕播放
                FlyTuManager.getInstance().startServerScreenPlay();
                // 这里可以根据需要设置不同的播放模式
                FlyTuManager.getInstance().setServerScreenPlayMode(0);
                // Playback starts before mode 0 is set; the OnlyVideo case below starts without
                // setting any mode.
                result.success(new HashMap<>());
                break;
            case  "startServerScreenPlayOnlyVideo":
                // 开始服务器屏幕播放
                FlyTuManager.getInstance().startServerScreenPlayOnlyVideo();
                result.success(new HashMap<>());
                break;
            case  "stopServerScreenPlay":
                // 停止服务器屏幕播放
                FlyTuManager.getInstance().stopServerScreenPlay();
                result.success(new HashMap<>());
                break;
            case "sendVideoData":
                Log.w(TAG, "sendVideoData method called from Flutter - this should not happen");
                // Only logs a warning and replies the string ok, without calling FlyTuManager.
                result.success("ok");
                break;

            case "startMedia":
                if (methodCall.argument("mediaType") == null) {
                    io.flutter.Log.e(TAG, "mediaType is null");
                    result.error("mediaType is null", null, null);
                    return;
                }
                // Only mediaType is checked, so path may be null; it is passed to startMedia as it
                // is, and the int result goes back to Dart.
                int playMediaType = methodCall.argument("mediaType");
                String mediaPath = methodCall.argument("path");
                int mediaRet = FlyTuManager.getInstance().startMedia(playMediaType, mediaPath);
                result.success(mediaRet);
                break;
            case "stopMedia":
                FlyTuManager.getInstance().stopMedia();
                result.success(0);
                break;
            case "getCurrentIp":
                result.success(FlyTuManager.getInstance().getCurrentIp());
                break;
            case "sendRemoteCmd":
                // Unlike the other checks, a missing cmdValue only logs and still replies 0, so
                // Dart gets the same reply whether or not a command was sent.
                if (methodCall.argument("cmdValue") == null) {
                    io.flutter.Log.e(TAG, "sendRemoteCmd exit null arguments");
                } else {
                    int cmd = methodCall.argument("cmdValue");
                    io.flutter.Log.i(TAG, "sendRemoteCmd: cmdValue= " + cmd);
                    FlyTuManager.getInstance().sendRemoteCmd(cmd);
                }
                result.success(0);
                break;
            case "resume":
                FlyTuManager.getInstance().resume();
                result.success(0);
                break;
            case "pause":
                FlyTuManager.getInstance().pause();
                result.success(0);
                break;
            case "seek":
                if (methodCall.argument("progress") == null) {
                    io.flutter.Log.e(TAG, "progress is null");
                    result.error("progress is null", null, null);
                    return;
                }
                // The null check above keeps this unboxing from throwing a NullPointerException.
                int progress = methodCall.argument("progress");
                FlyTuManager.getInstance().seek(progress);
                result.success(0);
                break;
            case "startRemoteControl":
                FlyTuManager.getInstance().startRemoteControl();
                result.success(0);
                break;
            default:
                // Unknown method names get notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();

        }

    }
}
