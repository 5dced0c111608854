/*
 * Serves the nova_core method channel with the platform version, the external storage root path
 * and the device's total memory in megabytes. The application context stored on attach is what
 * getTotalMemoryMB later uses to reach the activity manager. Any other method name is answered
 * with notImplemented.
 */
package com.ralledor.nova_core

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NovaCorePlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel


    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

        applicationContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nova_core")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android " + android.os.Build.VERSION.RELEASE)
            }
            "getExternalStoragePath" -> {
                // An unmounted storage gives a null path, which toString sends as the text "null".
                result.success(getExternalStoragePath().toString())
            }
            "getTotalMemoryMB" -> {
                result.success(getTotalMemoryMB())

            }

            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun getExternalStoragePath(): String? {
        var path: String? = null
        val isExternalStorageAvailable = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        if (isExternalStorageAvailable) {
            path = Environment.getExternalStorageDirectory()?.absolutePath
        }
        return path
    }

    private fun getTotalMemoryMB(): Int {
        val activityManager=applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info= ActivityManager.MemoryInfo()
        // getMemoryInfo fills the passed object in place.
        activityManager.getMemoryInfo(info)
        // The Int 1024*1024 is widened to Long, and the division truncates: a totalMem of
        // 3,987,000,000 bytes gives 3802 MB.
        return (info.totalMem/(1024*1024)).toInt()
    }

}
