/*
 * Bridges a Flutter method channel to a native Android screen: attaching to the engine registers
 * this object as handler for channel "com.ralledor.nova_remote_ctrl" and registers a platform view
 * factory, and a later "startCtrl" call packs its argument map into a RemoteCtrlData and launches
 * WebViewActivity with it. Both lateinit fields are filled in onAttachedToEngine, which must run
 * before any call arrives.
 */
package com.ralledor.nova_remote_ctrl

import android.content.Context
import android.content.Intent
import android.util.Log

import com.ralledor.remote_ctrl_web.model.RemoteCtrlData
import com.ralledor.remote_ctrl_web.view.WebViewActivity

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter plugin that serves only "startCtrl" on channel "com.ralledor.nova_remote_ctrl" and registers
 * the "nova_remote_ctrl_web_view" platform view factory.
 */
class NovaRemoteCtrlPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Created in onAttachedToEngine; its handler is cleared again in onDetachedFromEngine.
     */
    private lateinit var channel: MethodChannel
    /**
     * The application context, not an activity, starts WebViewActivity, which is why the intent
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ralledor.nova_remote_ctrl")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "nova_remote_ctrl_web_view",
            WebViewFactory(flutterPluginBinding.binaryMessenger)
        )
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "startCtrl") {
            // Each value is cast strictly, so a non-map argument or a missing or mistyped key
            // throws here, before any activity starts or any reply is sent.
            val arguments = call.arguments as Map<*, *>
            Log.d("NovaRemoteCtrlPlugin", "start new activity to add webView. arguments:$arguments")
            val htmlUrl = arguments.get("htmlUrl") as String
            val sourceName = arguments.get("sourceName") as String
            val bigBg = arguments.get("bigBg") as String
            // With the standard codec a Dart int that fits in 32 bits arrives as Int, so this cast
            // holds only for such values.
            val markStatus = arguments.get("markStatus") as Int
            val screenStr = arguments.get("screen") as String
            val themeName = arguments.get("themeName") as String
            val language = arguments.get("language") as String
            val isDisplayTitle = arguments.get("isDisplayTitle") as Boolean
            val remoteCtrlData = RemoteCtrlData(
                htmlUrl,
                sourceName,
                bigBg,
                markStatus,
                screenStr,
                themeName,
                language,
                isDisplayTitle
            )
            val intent = Intent(applicationContext, WebViewActivity::class.java)
            // Required when starting an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // RemoteCtrlData is Serializable, so it travels as an extra under key "remote".
            intent.putExtra("remote", remoteCtrlData)
            applicationContext.startActivity(intent)
            // Replies right after startActivity returns, without waiting for the activity to show.
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops method calls from reaching this plugin once the engine detaches.
        channel.setMethodCallHandler(null)
    }

}
