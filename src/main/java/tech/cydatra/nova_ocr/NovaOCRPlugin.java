/*
 * Exposes a Flutter method channel named nova_ocr that answers a platform-version query and starts
 * OCR on an image path. authOcr replies with an empty success at once and runs recognition on a
 * new OcrThread. That thread posts a map holding the text and the path to the Handler built at
 * attach time, which forwards it to Dart as an ocrResult call. The channel, context and handler
 * are all set in onAttachedToEngine, so method calls depend on attach having run first.
 */
package tech.cydatra.nova_ocr;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import tech.cydatra.nova_ocr.ocr.OCRHelper;

/**
 * NovaOcrPlugin
 */
public class NovaOCRPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private String tag = "NovaOCRPlugin";

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    private Context context;
    private Handler handler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "nova_ocr");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        // The no-argument Handler binds to the Looper of the thread that attaches the plugin, so
        // handleMessage and the channel call run there rather than on the worker thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // This cast matches the HashMap that OcrThread.run places in msg.obj.
                HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                channel.invokeMethod("ocrResult", map);
            }
        };
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("authOcr")) {
            String path = call.argument("path");
            // The argument arrives boxed, so a missing ocrPercent makes this unboxing throw.
            int ocrPercent = (int) call.argument("ocrPercent");
            Log.d(tag, " ocrPercent : " + ocrPercent + "imagePath:" + path);
            //启动线程 ocr
            new OcrThread(context, path, ocrPercent, handler).start();
            // The reply only confirms that the thread started, and the recognised text arrives
            // later through ocrResult.
            result.success("");
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    public static class OcrThread extends Thread {
        private String tag = "NovaOCRPlugin";
        private Context context;
        private String path;
        private int ocrPercent;
        private Handler handler;

        public OcrThread(Context context, String path, int ocrPercent, Handler handler) {
            this.context = context;
            this.path = path;
            this.ocrPercent = ocrPercent;
            this.handler = handler;
        }

        @Override
        public void run() {
            //识别
            OCRHelper helper = new OCRHelper();
            // The same ocrPercent value is passed to both numeric parameters of startOCR.
            String ocrResult = helper.startOCR(context, path, ocrPercent, ocrPercent);
            Log.d(tag, "ocrResult :" + ocrResult);
            Map<String, String> map = new HashMap<>();
            map.put("text", ocrResult);
            map.put("path", path);
            Message msg = new Message();
            msg.obj = map;
            // Sending through the handler moves delivery to the handler's thread.
            handler.sendMessage(msg);

        }
    }
}
