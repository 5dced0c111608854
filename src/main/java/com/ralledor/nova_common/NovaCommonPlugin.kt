/*
 * Serves the nova_common method channel with four calls: the platform version, DES encryption of
 * two arguments through DESUtil, the external storage root path, and a delayed toggle of the soft
 * keyboard. The application context saved at attach time is what the keyboard task later uses to
 * reach the input method service. Any other method name is answered with notImplemented.
 */
package com.ralledor.nova_common

import android.content.Context
import android.os.Environment
import android.view.inputmethod.InputMethodManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Timer
import java.util.TimerTask
import util.DESUtil

class NovaCommonPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nova_common")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android " + android.os.Build.VERSION.RELEASE)
            }
            "desCrypt" -> {
                // Expects a list with at least two items: a non-list argument throws
                // ClassCastException and a shorter list throws an index error. The first and
                // second items go to DESUtil.encrypt in that order, and null items are passed on
                // as null.
                val argumentsList = call.arguments as List<*>
                result.success(DESUtil.encrypt(argumentsList[0]?.toString(), argumentsList[1]?.toString()))
            }
            "getExternalStoragePath" -> {
                // When storage is not mounted the path is null, and toString turns it into the
                // text "null" rather than a null value.
                result.success(getExternalStoragePath().toString())
            }
            "showKeyboard" -> {
                val task = object : TimerTask() {
                    override fun run() {
                        val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                }

                val timer = Timer()
                // The toggle runs 300 ms later on the Timer's own thread, while success is
                // returned at once, before the keyboard changes.
                timer.schedule(task, 300)
                result.success(true)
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

}
