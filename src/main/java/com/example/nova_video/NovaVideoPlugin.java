/*
 * Sets up the video plugin on a Flutter engine. Three method channels are each bound to their own
 * handler object (player, player view, web FLV snapshot player), and two platform view factories
 * are registered. Those handlers, the application context and an external storage path are kept in
 * public static fields that each engine attach overwrites. The storage path is worked out once per
 * attach, after applicationContext is set, because getExternalStoragePath reads that field.
 * getExternalStoragePath tries the app-specific external files directory first, then the first
 * entry of getExternalFilesDirs, then the legacy public root, and returns an empty string if all
 * fail.
 */
package com.example.nova_video;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import com.video.entry.PlayerEntry;
import com.video.entry.VideoViewEntry;
import com.video.entry.WebSnapShotPlayerEntry;
import com.video.view.PlatformGLSurfaceViewFactory;
import com.video.view.PlatformWebViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.File;

/**
 * 视频
 */
public class NovaVideoPlugin implements FlutterPlugin, MethodCallHandler {

    /**
     * Static handler references, replaced on every onAttachedToEngine.
     */
    public static PlayerEntry playerEntry;

    public static VideoViewEntry videoViewEntry;

    public static WebSnapShotPlayerEntry webSnapShotPlayerEntry;

    public static Context applicationContext;

    /**
     * Set once per engine attach; holds an empty string when no external storage location could be
     * found.
     */
    public static String EXTERNAL_STORAGE_PATH;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Must come before the next line: getExternalStoragePath checks applicationContext, and
        // with it still null it would skip the app-specific directories and go to the legacy root.
        applicationContext = flutterPluginBinding.getApplicationContext();
        EXTERNAL_STORAGE_PATH = getExternalStoragePath();

        playerEntry = new PlayerEntry();
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.video/playerSDK");
        methodChannel.setMethodCallHandler(playerEntry);
        playerEntry.methodChannel = methodChannel;
        // The texture registry lets the player register textures that Dart shows through a Texture
        // widget.
        playerEntry.textureRegistry = flutterPluginBinding.getTextureRegistry();


        // Unlike playerEntry, this handler is given only the texture registry and no reference to
        // its channel.
        videoViewEntry = new VideoViewEntry();
        MethodChannel playerViewChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.video/playerView");
        playerViewChannel.setMethodCallHandler(videoViewEntry);
        videoViewEntry.textureRegistry = flutterPluginBinding.getTextureRegistry();

        webSnapShotPlayerEntry = new WebSnapShotPlayerEntry();
        MethodChannel webFlvSnapshotPlayerChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.video/webFlvSnapshotPlayer");
        webFlvSnapshotPlayerChannel.setMethodCallHandler(webSnapShotPlayerEntry);
        // A message channel beside the method channel, named with a ".data" suffix; the Dart side
        // must use StandardMessageCodec on it as well.
        BasicMessageChannel basicMessageChannel = new BasicMessageChannel<>(flutterPluginBinding.getBinaryMessenger(), "plugins.video/webFlvSnapshotPlayer.data", new StandardMessageCodec());
        webSnapShotPlayerEntry.methodChannel = webFlvSnapshotPlayerChannel;
        webSnapShotPlayerEntry.methodChannelData = basicMessageChannel;

        PlatformViewRegistry registry = flutterPluginBinding.getPlatformViewRegistry();
        // Each view type string must match the one used on the Dart side when the view is created.
        registry.registerViewFactory("plugins.video/platformPlayerView",
                new PlatformGLSurfaceViewFactory(new StandardMessageCodec()));
        registry.registerViewFactory("plugins/FlvWebView", new PlatformWebViewFactory(new StandardMessageCodec()));
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    /**
     * Answers only getPlatformVersion, e.g. "Android 14"; everything else gets notImplemented.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    /**
     * 获取外部存储根路径（兼容 Android 10+ 分区存储）
     * 
     * @return 外部存储路径，如果无法获取则返回空字符串
     */
    private static String getExternalStoragePath() {
        // Reached only when applicationContext is unset; it then goes straight to the legacy
        // public root.
        if (applicationContext == null) {
            Log.w("NovaVideoPlugin", "Application context is null, using default external storage");
            File externalStorage = Environment.getExternalStorageDirectory();
            // An empty string, not null, is returned when no directory exists, so callers can
            // concatenate without a null check.
            return externalStorage != null ? externalStorage.getAbsolutePath() : "";
        }

        // 优先使用 getExternalFilesDir，它不需要特殊权限，且在分区存储下也能正常工作
        File externalFilesDir = applicationContext.getExternalFilesDir(null);
        // getExternalFilesDir(null) is the app-specific directory and returns null when shared
        // storage is unavailable.
        if (externalFilesDir != null) {
            String path = externalFilesDir.getAbsolutePath();
            Log.i("NovaVideoPlugin", "Using external files dir: " + path);
            return path;
        }

        // 如果 getExternalFilesDir 返回 null（可能External Storage未挂载），
        // 尝试使用 getExternalFilesDirs（返回所有外部存储路径，第一个通常是主存储）
        File[] externalFilesDirs = applicationContext.getExternalFilesDirs(null);
        // Guards against a null array, an empty array and a null first entry; Android returns null
        // entries for volumes that are not available.
        if (externalFilesDirs != null && externalFilesDirs.length > 0 && externalFilesDirs[0] != null) {
            String path = externalFilesDirs[0].getAbsolutePath();
            Log.i("NovaVideoPlugin", "Using external files dirs[0]: " + path);
            return path;
        }

        // 兜底方案：尝试使用传统的公共存储（需要 WRITE_EXTERNAL_STORAGE 权限，且在 Android 10+ 可能不可用）
        File externalStorage = Environment.getExternalStorageDirectory();
        // Last resort; on Android 10 and later this path may exist yet not be writable without
        // legacy storage access.
        if (externalStorage != null) {
            String path = externalStorage.getAbsolutePath();
            Log.i("NovaVideoPlugin", "Using Environment.getExternalStorageDirectory(): " + path);
            return path;
        }

        Log.w("NovaVideoPlugin", "Failed to get external storage path, returning empty string");
        return "";
    }
}
