/*
 * Connects the FlyTu SDK to a Flutter engine. On engine attach it creates a FlyTuChannel to handle
 * calls on "plugins.video/FlyTuSDK", gives that channel and a separate video-data channel to the
 * FlyTuManager singleton, and registers the "plugins/FlyTuView" platform view factory. The
 * activity-aware callbacks keep the current activity in the static FlyTuChannel.activity and set
 * it to null on each kind of detach. A LifeCallBack registered with ShareMainLife, from engine
 * attach to engine detach, forwards main-activity create, resume and pause to FlyTuManager, with
 * create also initialising the SDK.
 */
package com.example.nova_flytuav;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.video.FlyTuChannel;
import com.video.FlyTuManager;
import com.video.PlatformFlyTuViewFactory;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewRegistry;

import tech.cydatra.LifeCallBack;
import tech.cydatra.ShareMainLife;

/**
 * 飞图 plugin.
 */
public class NovaFlytuavPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Static, so each onAttachedToEngine replaces it and it holds the handler of the most recently
     * attached engine.
     */
    public static FlyTuChannel flyTuChannel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {

        Log.d("NovaFlytuavPlugin", "onAttachedToEngine begin");
        flyTuChannel = new FlyTuChannel();
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.video/FlyTuSDK");
        methodChannel.setMethodCallHandler(flyTuChannel);

        // The handler is given the channel it serves, plus the application context and engine,
        // after being set as that channel's handler.
        flyTuChannel.methodChannel = methodChannel;
        flyTuChannel.applicationContext = flutterPluginBinding.getApplicationContext();
        flyTuChannel.flutterEngine = flutterPluginBinding.getFlutterEngine();

        // The manager singleton gets the same channel object as FlyTuChannel, so both talk to Dart
        // under one channel name.
        FlyTuManager.getInstance().setMethodChannel(methodChannel);

        // Video data goes over its own channel name, keeping it apart from command calls on
        // "plugins.video/FlyTuSDK".
        MethodChannel videoDataChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.video/FlyTuSDK/video");
        FlyTuManager.getInstance().setVideoDataChannel(videoDataChannel);

        PlatformViewRegistry registry = flutterPluginBinding.getPlatformViewRegistry();
        // This view type string must match the one the Dart side uses to create the platform view.
        registry.registerViewFactory("plugins/FlyTuView", new PlatformFlyTuViewFactory(new StandardMessageCodec()));

        // Added here and removed in onDetachedFromEngine; without the removal ShareMainLife would
        // keep calling into this plugin after its engine is gone.
        ShareMainLife.addListener(lifeCallBack);

        Log.d("NovaFlytuavPlugin", "onAttachedToEngine end");
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        ShareMainLife.removeListener(lifeCallBack);
        Log.d("NovaFlytuavPlugin", "onDetachedFromEngine");
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Answers only getPlatformVersion, e.g. "Android 13"; every other method gets
        // notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Stored in a static field, and cleared when the activity goes, so a gone activity is not
        // kept.
        FlyTuChannel.activity = binding.getActivity();
    }

    /**
     * A configuration change drops the activity here and onReattachedToActivityForConfigChanges
     * stores the new one.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        FlyTuChannel.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        FlyTuChannel.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        FlyTuChannel.activity = null;
    }

    /**
     * Forwards main-activity lifecycle events from ShareMainLife to the FlyTuManager singleton.
     */
    private LifeCallBack lifeCallBack = new LifeCallBack() {
        @Override
        public void onMainActivityCreate(Activity activity) {
            Log.d("NovaFlytuavPlugin", "onMainActivityCreate");
            // The SDK is initialised with the application context before doActivityCreate gets the
            // activity and its WindowManager.
            FlyTuManager.getInstance().initTffSdk(activity.getApplicationContext());
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            FlyTuManager.getInstance().doActivityCreate(activity, wm);
        }

        @Override
        public void onMainActivityResume(Activity activity) {
            Log.d("NovaFlytuavPlugin", "onMainActivityResume");
            FlyTuManager.getInstance().doActivityResume();
        }

        @Override
        public void onMainActivityPause(Activity activity) {
            Log.d("NovaFlytuavPlugin", "onMainActivityPause");
            FlyTuManager.getInstance().doActivityPause();
        }

        // Destroy is only logged; nothing is forwarded to FlyTuManager.
        @Override
        public void onMainActivityDestroy(Activity activity) {
            Log.d("NovaFlytuavPlugin", "onMainActivityDestroy");
        }
    };
}
