/*
 * Exposes OCR to Flutter over the "nova_auth" method channel. An authOcr call is answered at once
 * with an empty string, while an OcrThread runs OCRUtility on the given image path off the main
 * thread. The worker puts the recognised text in a map under "text" and sends it to a Handler,
 * which calls "ocrResult" on the channel. The Handler is created in onAttachedToEngine, so it runs
 * on that thread's looper, and the channel is used from there rather than from the worker.
 */
package com.ralledor.nova_business_auth;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ralledor.nova_business_auth.ocr.OCRUtility;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class NovaBusinessAuthPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * The MethodChannel that will the communication between Flutter and native Android
     * <p>
     * This local reference serves to register the plugin with the Flutter Engine and unregister it
     * when the Flutter Engine is detached from the Activity
     */
    private MethodChannel channel;
    private Context context;
    private Handler handler;
    private String tag = "NovaBusinessAuthPlugin";

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "nova_auth");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        // A Handler built with no Looper binds to the creating thread's looper; onAttachedToEngine
        // runs on the main thread, which is where invokeMethod must be called.
        handler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // The cast matches the HashMap built in OcrThread.run; no other message is sent to
                // this handler.
                channel.invokeMethod("ocrResult", (HashMap<String, String>)msg.obj);
            }
        };
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("authOcr")) {
            // May be null if Dart omits "path"; it is passed to doOcr unchanged.
            String imagePath = call.argument("path");
            Log.d(tag, "imagePath:" + imagePath);
            // Each call starts a new thread, so parallel calls each produce their own "ocrResult",
            // in the order they finish, with nothing tying a result back to its path.
            new OcrThread(context, imagePath).start();
            // The text arrives later through an "ocrResult" call.
            result.success("");
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    /**
     * Non-static inner class so run can reach the outer plugin's handler field.
     */
    public class OcrThread extends Thread{
        private Context context;
        private String path;

        public OcrThread(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        @Override
        public void run() {
            // Blocking OCR runs here on the worker thread, keeping it off the main thread.
            String result = OCRUtility.INSTANCE.doOcr(context, path);

            Map<String, String> ocrResult = new HashMap<String, String>();
            ocrResult.put("text", result);

            Message msg = new Message();
            msg.obj = ocrResult;
            handler.sendMessage(msg);
        }
    }
}
