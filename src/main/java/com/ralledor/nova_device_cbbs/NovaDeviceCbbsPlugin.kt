/*
 * Bridges a Flutter method channel to Drarolor and Ptz camera control and to Android device
 * statistics. onMethodCall answers the version, device-id and device-info calls on the calling
 * thread and returns. Every other name goes to a new thread, which replies through
 * resultOnMainThread. Ptz objects are created by createOnvifInterface and kept in ptzMap under an
 * ip|user|pwd key, guarded by ptzLock. Later PTZ, preset and video-url calls look them up with the
 * same three leading list arguments, so a call must come after createOnvifInterface with identical
 * credentials. The CPU, memory, storage and wifi helpers read /proc, /sys and system services and
 * turn each figure into a string.
 */
package com.ralledor.nova_device_cbbs

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import drarolor.Drarolor
import drarolor.Ptz

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.logging.Level
import java.util.logging.Logger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Flutter bridge for ONVIF device control via Drarolor and Ptz, plus device statistics, on channel
 * "nova_device_cbbs".
 */
class NovaDeviceCbbsPlugin: FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    /**
     * Application context saved in onAttachedToEngine. It must be set before any call that reads
     * packages, settings, memory, storage or wifi, or the lateinit access throws.
     */
    private lateinit var context: Context

    /** Key: IP|user|pwd; do not reuse a single Ptz instance for all Onvif devices. */
    private val ptzMap = HashMap<String, Ptz>()
    /**
     * Calls run on separate threads, so every read and write of ptzMap, including the clear on
     * detach, takes this lock.
     */
    private val ptzLock = Any()

    /**
     * The target of the most recent OnvifcontrolPing. An older ping that finishes after a newer
     * one started sees a different value here and replies false.
     */
    private var lastPingIp: String? = null

    /**
     * Holds only the log tag used by the statistics and version logging.
     */
    companion object {
        private const val TAG = "NovaDeviceCbbsPlugin"
    }

    /**
     * Returns null when ip is null or blank or when user or pwd is null, so callers skip the map
     * operation entirely. Empty user or password strings are still accepted: ip "cam", user "u",
     * pwd "" gives "cam|u|". Because the password is part of the key, the same camera with a
     * different password gets a separate entry.
     */
    private fun ptzDeviceKey(ip: String?, user: String?, pwd: String?): String? {
        if (ip.isNullOrBlank() || user == null || pwd == null) return null
        return "$ip|$user|$pwd"
    }

    /**
     * Replaces any existing Ptz under the same key. Nothing is stored when no key can be formed.
     */
    private fun putPtz(ip: String?, user: String?, pwd: String?, ptz: Ptz) {
        val key = ptzDeviceKey(ip, user, pwd) ?: return
        synchronized(ptzLock) {
            ptzMap[key] = ptz
        }
    }

    /**
     * Used both for explicit release and after a failed create, so a stale object never stays
     * under that key.
     */
    private fun removePtz(ip: String?, user: String?, pwd: String?) {
        val key = ptzDeviceKey(ip, user, pwd) ?: return
        synchronized(ptzLock) {
            ptzMap.remove(key)
        }
    }

    /**
     * Returns null both for an unusable key and for a key that was never stored or has been
     * removed.
     */
    private fun getPtz(ip: String?, user: String?, pwd: String?): Ptz? {
        val key = ptzDeviceKey(ip, user, pwd) ?: return null
        synchronized(ptzLock) {
            return ptzMap[key]
        }
    }

    /** args: [ip, user, pwd, ...optional] (plugin uses method-specific optional fields separately). */
    private fun parsePtzAuth(arguments: Any?): Triple<String, String, String>? {
        // Requires a list of at least three non-null items with a non-blank first item, otherwise
        // null. Items are turned to strings, so a numeric user or password such as 1234 becomes
        // "1234".
        val arr = arguments as? List<*> ?: return null
        if (arr.size < 3) return null
        val ip = arr[0]?.toString() ?: return null
        val user = arr[1]?.toString() ?: return null
        val pwd = arr[2]?.toString() ?: return null
        if (ip.isBlank()) return null
        return Triple(ip, user, pwd)
    }

    /**
     * Combines parsing and lookup. A null result means either bad arguments or no prior
     * createOnvifInterface with exactly these credentials.
     */
    private fun parsePtzFromArgs(arguments: Any?): Ptz? {
        val t = parsePtzAuth(arguments) ?: return null
        return getPtz(t.first, t.second, t.third)
    }

    /**
     * Index past the end, or a non-list argument, gives null rather than throwing.
     */
    private fun parsePayloadAt(arguments: Any?, index: Int): Any? {
        val arr = arguments as? List<*> ?: return null
        return if (arr.size > index) arr[index] else null
    }

    /**
     * The fourth list item is the speed. [ip, user, pwd, 0.5] gives 0.5, an integer 1 gives 1.0,
     * and a missing or non-numeric item gives 0.0.
     */
    private fun parseSpeed(arguments: Any?): Double {
        val obj = parsePayloadAt(arguments, 3) ?: return 0.0
        return when (obj) {
            is Number -> obj.toDouble()
            else -> 0.0
        }
    }

    /**
     * Reads the same fourth slot as parseSpeed, but as a stream choice: true, or any number that
     * is nonzero after toInt, selects the sub stream. [ip, user, pwd, 1] gives true; 0.4 truncates
     * to 0 and gives false.
     */
    private fun parseIsSub(arguments: Any?): Boolean {
        val obj = parsePayloadAt(arguments, 3) ?: return false
        return when (obj) {
            is Boolean -> obj
            is Number -> obj.toInt() != 0
            else -> false
        }
    }

    /**
     * Reply used when no Ptz is found: an empty string for calls that normally return text (video
     * url, presetSet), false for action calls.
     */
    private fun ptzMissingResult(result: Result, emptyString: Boolean = false) {
        if (emptyString) resultOnMainThread(result, "") else resultOnMainThread(result, false)
    }

    /**
     * The channel name here must match the Dart side exactly. The context is saved before the
     * handler is set, so a call cannot arrive before the context exists.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nova_device_cbbs")
        context=flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
    }
    /**
     * Flutter replies must be sent on the platform thread, so worker threads post the success call
     * to the main looper instead of calling it directly.
     */
    private fun resultOnMainThread(
        result: Result,
        obj: Any?
    ) {
        Handler(Looper.getMainLooper()).post {
            result.success(obj)
        }
    }
    /**
     * Calls in the first when are answered on the thread that delivered them and must return.
     * Without a return, the name would fall through to the worker thread, hit its else branch and
     * send a second reply.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
                return
            }
            "getPtzIpString" -> {
                // Each list item is passed as a string to Drarolor.getDevices, and the answers are
                // joined with a trailing comma. Two items answering "a" and "b" give "a,b,". No
                // arguments, or a non-list argument, give "". Any exception also replies "".
                try {
                    var result_Str = StringBuilder()
                    val arr = call.arguments as? List<*>
                    if (arr != null && arr.isNotEmpty()) {
                        for ( i in arr ) {
                            val ret = Drarolor.getDevices(i.toString())
                            Log.d("onMethodCall", "devices:$ret")
                            result_Str.append(ret)
                            result_Str.append(",")
                        }
                    }
                    Log.d("onMethodCall", "getPtzIpString:$result_Str")
                    result.success(result_Str.toString())
                }catch (e: Exception) {
                    result.success("")
                }
                return
            }
            "getAppVersion" -> {
                // Falls back to "0.0.0" both when the package is not found and when versionName is
                // null.
                var version = "0.0.0"
                try {
                    val packageInfo =context.packageManager.getPackageInfo(context.getPackageName(), 0)
                    version = packageInfo!!.versionName ?: version
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                Log.e(TAG, "getAppVersion: $version")
                result.success(version)
                return
            }
            "getDeviceId" -> {
                // Returns the Settings.Secure.ANDROID_ID value as a plain string.
                val ANDROID_ID: String = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
                Log.e(TAG, "getDeviceId: $ANDROID_ID")
                result.success(ANDROID_ID)
                return
            }
            "getDeviceInfo" -> {
                // Every value is stored as a string, so the Dart side receives one JSON text and
                // must parse numbers itself. getCpuUsage sleeps about 100 ms, and this branch runs
                // on the thread that delivered the call, so that thread is held for at least that
                // long.
                val deviceInfo = JSONObject()
                val numCores = getNumberOfCores()
                val cpuUsage = getCpuUsage()
                val cpuTemperature = getCpuTemperature()
                // Only core 0 is sampled. A missing frequency file leaves the min at -1 and the
                // max at 0.
                val minCPUFreq = getMinCPUFreq(0)
                val maxCPUFreq = getMaxCPUFreq(0)
                deviceInfo.put("cpuBoard", android.os.Build.BOARD)
                deviceInfo.put("cpuCores", numCores.toString())
                deviceInfo.put("cpuUsage", cpuUsage.toString())
                deviceInfo.put("cpuTemperature", cpuTemperature.toString())
                deviceInfo.put("minCPUFreq", minCPUFreq.toString())
                deviceInfo.put("maxCPUFreq", maxCPUFreq.toString())
                //运行内存 存储缓存
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val outInfo = ActivityManager.MemoryInfo()
                manager.getMemoryInfo(outInfo)

                // Used RAM is derived as total minus available. With totalMem 4000000000 and
                // availMem 1500000000, the reply holds "2500000000".
                deviceInfo.put("ramUsedMemory", (outInfo.totalMem - outInfo.availMem).toString())
                deviceInfo.put("ramAvailMemory", outInfo.availMem.toString())
                deviceInfo.put("ramTotalMemory", outInfo.totalMem.toString())

                //内置存储
                val internalTotalMemory= File(context.filesDir?.absoluteFile.toString()).totalSpace
                val internalAvailMemory=File(context.filesDir?.absoluteFile.toString()).freeSpace
                val internalUsedMemory=internalTotalMemory - internalAvailMemory
                deviceInfo.put("internalUsedMemory",  internalUsedMemory.toString())
                deviceInfo.put("internalAvailMemory", internalAvailMemory.toString())
                deviceInfo.put("internalTotalMemory", internalTotalMemory.toString())
                // wifi stats
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // linkSpeed comes from the current WifiInfo, in Mbps.
                deviceInfo.put("wifiSpeed", wifiManager.connectionInfo.linkSpeed.toString())
                Log.e(TAG, "onMethodCall readLine getDeviceInfo: $deviceInfo")
                result.success(deviceInfo.toString())
                return
            }
        }



        // Every method not answered above runs on its own new thread, so blocking Drarolor and Ptz
        // calls stay off the platform thread. The first `when` has no `else`, so unmatched names
        // fall through to here; each branch must reply exactly once, always through the main
        // looper.
        Thread {
            // A failure anywhere inside this when, including a short argument list in the branches
            // that index it directly, reaches the outer catch and is reported through result.error
            // on the main looper.
            try {
                when (call.method) {
                    "createOnvifInterface" -> {
                        // Unlike parsePtzAuth, the arguments are indexed directly. A non-list
                        // argument gives three nulls; a list shorter than three throws before the
                        // inner try and ends in the outer error reply.
                        val argArr = call.arguments as? List<*>
                        val argIp = argArr?.get(0)?.toString()
                        val argUser = argArr?.get(1)?.toString()
                        val argPwd = argArr?.get(2)?.toString()
                        Log.d("onMethodCall", "createOnvifInterface:ip=$argIp")
                        Log.d("onMethodCall", "createOnvifInterface:user=$argUser")
                        Log.d("onMethodCall", "createOnvifInterface:pwd=***")
                        try {
                            // The Ptz is built even when the key cannot be formed. putPtz then
                            // stores nothing, yet the reply below still reports [ip, true].
                            val ptz = Ptz(argIp, argUser, argPwd)
                            putPtz(argIp, argUser, argPwd, ptz)
                            // The logged key has the password replaced by *** when one is given.
                            // ptzDeviceKey is used here only for formatting.
                            Log.d("onMethodCall", "createOnvifInterface:success key=${ptzDeviceKey(argIp, argUser, argPwd?.let { "***" })}")
                            // The reply is a two-item list of the ip and a success flag, so the
                            // Dart side can tell which device the answer belongs to.
                            val ret = mutableListOf<Any?>()
                            ret.add(argIp)
                            ret.add(true)
                            resultOnMainThread(result, ret)
                        } catch (e: Exception) {
                            Log.d("onMethodCall", "createOnvifInterface:err=${e.message}")
                            // A failed create removes any earlier Ptz under the same credentials,
                            // so later PTZ calls for that key get the missing-device reply instead
                            // of reusing the old object.
                            removePtz(argIp, argUser, argPwd)
                            val ret = mutableListOf<Any?>()
                            ret.add(argIp)
                            ret.add(false)
                            resultOnMainThread(result, ret)
                        } finally {
                            // Runs after both outcomes, turning off the global logger and the
                            // GoLog and GoSeq loggers each time an interface is created.
                            Logger.getGlobal().setLevel(Level.OFF) //关闭Logger
                            Logger.getLogger("GoLog").setLevel(Level.OFF)
                            Logger.getLogger("GoSeq").setLevel(Level.OFF)
                        }
                    }
                    "releaseOnvifInterface" -> {
                        // Missing or bad arguments still reply true; releasing a key that was
                        // never stored has no effect.
                        val t = parsePtzAuth(call.arguments)
                        if (t != null) removePtz(t.first, t.second, t.third)
                        resultOnMainThread(result, true)
                    }
                    "OnvifcontrolPing" -> {
                        // The whole argument is turned into a string, so the Dart side must send
                        // the target as a single value, not a list.
                        val ip = call.arguments.toString()
                        lastPingIp = ip
                        try {
                            val ret = Drarolor.ping(ip)
                            // Discards a result that has been superseded. If ping A is started and
                            // then ping B, lastPingIp is B when A finishes, so A replies false and
                            // only B's result is passed through.
                            if (ip != lastPingIp) {
                                resultOnMainThread(result, false)
                            } else {
                                resultOnMainThread(result, ret)
                            }
                        } catch (e: Exception) {
                            Log.d("onMethodCall", "OnvifcontrolPing:err=${e.message}")
                            resultOnMainThread(result, false)
                        }
                    }
                    "getVideoUrl" -> {
                        // Needs [ip, user, pwd] to match a created interface. The optional fourth
                        // item selects the sub stream through parseIsSub.
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) {
                            ptzMissingResult(result, emptyString = true)
                            return@Thread
                        }
                        val subStream = parseIsSub(call.arguments)
                        val videourl = ptz.getVideoUrl(subStream)
                        resultOnMainThread(result, videourl)
                    }
                    "upAction" -> {
                        // Each movement call below follows one pattern: look up the Ptz, reply
                        // false if it is absent, pass the fourth-item speed (0.0 when absent),
                        // then reply true. A failure inside the Ptz call goes to the outer error
                        // reply instead.
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.up(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "leftAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.left(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "rightAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.right(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "downAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.down(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }

                    "leftUpAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.leftUp(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "rightUpAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.rightUp(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "leftDownAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.leftDown(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "rightDownAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.rightDown(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "ptStopAction" -> {
                        // Stops pan and tilt without a speed argument. The movement calls above
                        // keep the camera moving until a stop like this one is sent.
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.panTiltStop()
                        resultOnMainThread(result, true)

                    }
                    "bigIrisAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.bigIris(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "smallIrisAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.smallIris(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "bigZoomAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.bigZoom(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "smallZoomAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.smallZoom(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "zoomStopAction" -> {
                        // Ends a zoom started by bigZoomAction or smallZoomAction and takes no
                        // speed.
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.zoomStop()
                        resultOnMainThread(result, true)
                    }
                    "bigFocusAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.bigFocus(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "smallFocusAction" -> {
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        ptz.smallFocus(parseSpeed(call.arguments))
                        resultOnMainThread(result, true)
                    }
                    "OnvifcontrolCheckAuth" -> {
                        // Unlike the PTZ calls, these capability checks need no stored Ptz. They
                        // call Drarolor directly with the credentials each time and catch their
                        // own failures, so they reply false instead of an error.
                        try {
                            val argArr = call.arguments as? List<*>
                            val argIp = argArr?.get(0)?.toString()
                            val argUser = argArr?.get(1)?.toString()
                            val argPwd = argArr?.get(2)?.toString()
                            // Drarolor takes the arguments as user, password, ip, while the
                            // channel list is ip, user, password. The same reordering applies to
                            // the other capability checks below.
                            val ret = Drarolor.checkAuth(argUser, argPwd, argIp)
                            Log.d("onMethodCall", "OnvifcontrolCheckAuth:argIp=$argIp,argUser=$argUser,argPwd=***")
                            Log.d("onMethodCall", "OnvifcontrolCheckAuth:ret=$ret")
                            resultOnMainThread(result, ret)
                        } catch (e: Exception) {
                            Log.d("onMethodCall", "OnvifcontrolCheckAuth:err=${e.message}")
                            resultOnMainThread(result, false)
                        }
                    }
                    "OnvifcontrolHasPtz" -> {
                        try {
                            val argArr = call.arguments as? List<*>
                            val argIp = argArr?.get(0)?.toString()
                            val argUser = argArr?.get(1)?.toString()
                            val argPwd = argArr?.get(2)?.toString()
                            val ret = Drarolor.hasPtz(argUser, argPwd, argIp)
                            Log.d("onMethodCall", "OnvifcontrolHasPtz:argIp=$argIp,argUser=$argUser,argPwd=***")
                            Log.d("onMethodCall", "OnvifcontrolHasPtz:ret=$ret")
                            resultOnMainThread(result, ret)
                        } catch (e: Exception) {
                            Log.d("onMethodCall", "OnvifcontrolHasPtz:err=${e.message}")
                            resultOnMainThread(result, false)
                        }
                    }
                    "OnvifcontrolCheckOnvif" -> {
                        try {
                            // Takes the whole argument as one string, like OnvifcontrolPing. Any
                            // exception replies false.
                            val ret = Drarolor.checkOnvif(call.arguments.toString())
                            resultOnMainThread(result, ret)
                        } catch (e: Exception) {
                            resultOnMainThread(result, false)
                        }
                    }
                    "OnvifcontrolCheckIris" -> {
                        try {
                            val argArr = call.arguments as? List<*>
                            val argIp = argArr?.get(0)?.toString()
                            val argUser = argArr?.get(1)?.toString()
                            val argPwd = argArr?.get(2)?.toString()
                            val ret = Drarolor.checkIris(argUser, argPwd, argIp)
                            Log.d("onMethodCall", "OnvifcontrolCheckIris:argIp=$argIp,argUser=$argUser,argPwd=***")
                            Log.d("onMethodCall", "OnvifcontrolCheckIris:ret=$ret")
                            resultOnMainThread(result, ret)
                        } catch (e: Exception) {
                            Log.d("onMethodCall", "OnvifcontrolCheckIris:err=${e.message}")
                            resultOnMainThread(result, false)
                        }
                    }
                    "OnvifcontrolCheckZoom" -> {
                        try {
                            val argArr = call.arguments as? List<*>
                            val argIp = argArr?.get(0)?.toString()
                            val argUser = argArr?.get(1)?.toString()
                            val argPwd = argArr?.get(2)?.toString()
                            val ret = Drarolor.checkZoom(argUser, argPwd, argIp)
                            Log.d("onMethodCall", "OnvifcontrolCheckZoom:argIp=$argIp,argUser=$argUser,argPwd=***")
                            Log.d("onMethodCall", "OnvifcontrolCheckZoom:ret=$ret")
                            resultOnMainThread(result, ret)
                        } catch (e: Exception) {
                            Log.d("onMethodCall", "OnvifcontrolCheckZoom:err=${e.message}")
                            resultOnMainThread(result, false)
                        }
                    }
                    "OnvifcontrolCheckFocus" -> {

                        try {
                            val argArr = call.arguments as? List<*>
                            val argIp = argArr?.get(0)?.toString()
                            val argUser = argArr?.get(1)?.toString()
                            val argPwd = argArr?.get(2)?.toString()
                            val ret = Drarolor.checkFocus(argUser, argPwd, argIp)
                            Log.d("onMethodCall", "OnvifcontrolCheckFocus:argIp=$argIp,argUser=$argUser,argPwd=***")
                            Log.d("onMethodCall", "OnvifcontrolCheckFocus:ret=$ret")
                            resultOnMainThread(result, ret)
                        } catch (e: Exception) {
                            Log.d("onMethodCall", "OnvifcontrolCheckFocus:err=${e.message}")
                            resultOnMainThread(result, false)
                        }
                    }

                    "presetSet" -> {
                        // A missing Ptz replies an empty string here, matching the text-like
                        // answer of presetSet. The token and name are the fourth and fifth items
                        // and stay null when absent.
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result, emptyString = true); return@Thread }
                        val presetToken = parsePayloadAt(call.arguments, 3)?.toString()
                        val presetName = parsePayloadAt(call.arguments, 4)?.toString()
                        Log.d("onMethodCall", "presetSet:token=$presetToken")
                        Log.d("onMethodCall", "presetSet:name=$presetName")
                        val presetSetRet = ptz.presetSet(presetToken, presetName)
                        Log.d("onMethodCall", "presetSet result=$presetSetRet")
                        resultOnMainThread(result, presetSetRet)
                    }
                    "presetCall" -> {
                        // The token defaults to an empty string when the fourth item is absent.
                        // The reply is true once presetCall returns.
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) { ptzMissingResult(result); return@Thread }
                        val presetToken = parsePayloadAt(call.arguments, 3)?.toString().orEmpty()
                        Log.d("onMethodCall", "presetCall:token=$presetToken")
                        ptz.presetCall(presetToken)
                        resultOnMainThread(result, true)
                    }
                    "getPresetList" -> {
                        // A missing Ptz, or a null or blank list text, replies with an empty list
                        // rather than false, so the Dart side always receives a list.
                        val ptz = parsePtzFromArgs(call.arguments)
                        if (ptz == null) {
                            resultOnMainThread(result, ArrayList<String>())
                            return@Thread
                        }
                        val prints = ArrayList<String>()
                        val printstr = ptz.presetList()
                        if (printstr == null || printstr.trim().isEmpty()) {
                            resultOnMainThread(result, prints)
                            return@Thread
                        }
                        // Malformed JSON throws here and becomes an error reply through the outer
                        // catch. A "Preset" value that is not an array, or no "Preset" key at all,
                        // yields an empty list.
                        val jsonObj = JSONObject(printstr)
                        if (jsonObj.has("Preset")) {
                            val presetNode = jsonObj.get("Preset")
                            if (presetNode is JSONArray) {
                                // At most the first four presets are returned. Seven presets give
                                // four entries, and three give three. Each entry is sent as its
                                // own JSON text.
                                val maxlen = if (presetNode.length() > 4) 4 else presetNode.length()
                                for (i in 0 until maxlen) {
                                    val entry = presetNode.getJSONObject(i)
                                    if (entry != null) {
                                        prints.add(entry.toString())
                                    }
                                }
                            }
                        }
                        resultOnMainThread(result, prints)
                    }
                    else ->
                        Handler(Looper.getMainLooper()).post {
                            result.notImplemented()
                        }

                }
            } catch (e: Exception) {
                // The exception message becomes the error code, with "Unknown error" when it is
                // null. Message and details are sent as empty strings.
                Handler(Looper.getMainLooper()).post {
                    result.error(e.message ?: "Unknown error","","")
                }
            }
        }.start()
    }
    /**
     * Finds this app's pid by matching the process name to the package name. It then estimates CPU
     * use since the process started as (utime + stime) / elapsed ticks × 100. If no process
     * matches, the pid stays -1, opening /proc/-1/stat fails with an IOException and 0 is
     * returned.
     */
    fun getAppCpuUsage(): Float {
        var result = 0f
        try {
            val activityManager =
                context.getSystemService(
                    Context.ACTIVITY_SERVICE
                ) as ActivityManager
            val procInfos = activityManager.runningAppProcesses
            var pid = -1
            for (procInfo in procInfos) {
                if (procInfo.processName ==context.getPackageName()) {
                    pid = procInfo.pid
                    break
                }
            }
            val statFilePath = "/proc/$pid/stat"
            val procStatFile = RandomAccessFile(statFilePath, "r")
            val procStatString = procStatFile.readLine()
            procStatFile.close()
            Log.e(TAG, "onMethodCall readLine line: $procStatString")
            // 使用空格分割字符串
            val procStatInfoStrings = procStatString.split(" ")

            // 提取第十四和第十五项
            val android_utime_s = procStatInfoStrings[13].toLong() + procStatInfoStrings[14].toLong()
            var android_starttime = procStatInfoStrings[21].toLong()
            // utime, stime and starttime are in clock ticks, 100 a second: the uptime in ms is
            // brought to ticks too.
            var android_now = SystemClock.elapsedRealtime() / 10;
            // Worked example: utime+stime = 500 ticks, elapsedRealtime = 200000 ms → now = 20000
            // ticks. With starttime = 10000, elapsed = 10000 ticks, so 500 / 10000 = 0.05 and the
            // result is 5.0.
            var android_now_s = android_now - android_starttime;
            var android_prog_total = (android_utime_s / android_now_s.toDouble());
            result = (android_prog_total * 100).toFloat();
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Reads the aggregate cpu line of /proc/stat twice, 100 ms apart. It returns the busy share of
     * the ticks that passed in between as a whole percent, or 0 after an IOException.
     */
    private fun getCpuUsage(): Int {
        var load = 0
        try {
            val cpuInfoFile = RandomAccessFile("/proc/stat", "r")
            var load1 = cpuInfoFile.readLine()
            Log.e(TAG, "onMethodCall readLine load1: $load1")
            // The double space after "cpu" gives an empty second token, so index 2 is user, 3
            // nice, 4 system, 5 idle, 6 iowait, 7 irq and 8 softirq. The total sums these seven.
            var toks =
                load1.split(" ".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray() // cpu  376607 0 142109 6831933 25636 2715 4078 29477 0 0
            val idle1 = toks[5].toLong()
            val cpu1 =
                toks[2].toLong() + toks[3].toLong() + toks[4].toLong() + idle1 + toks[6]
                    .toLong() + toks[7]
                    .toLong() + toks[8].toLong()
            try {
                Thread.sleep(100)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Rewinds the same handle to read the first line again after the pause, giving a
            // second snapshot of the counters.
            cpuInfoFile.seek(0)
            val load2 = cpuInfoFile.readLine()
            Log.e(TAG, "onMethodCall readLine load2: $load2")
            cpuInfoFile.close()
            toks = load2.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val idle2 = toks[5].toLong()
            val cpu2 =
                toks[2].toLong() + toks[3].toLong() + toks[4].toLong() + idle2 + toks[6]
                    .toLong() + toks[7]
                    .toLong() + toks[8].toLong()

            // Busy ticks are the total delta minus the idle delta. With cpu1 = 1000, idle1 = 800,
            // cpu2 = 1100 and idle2 = 870: 100 × (100 − 70) / 100 = 30. Integer division truncates
            // toward zero.
            load = (100 * (cpu2 - cpu1 - (idle2 - idle1)) / (cpu2 - cpu1)).toInt()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return load
    }
    /**
     * Reads thermal zone 0 in millidegrees and divides by 1000, so "45000" gives 45. Any failure
     * returns 0.
     */
    private fun getCpuTemperature(): Int {
        var maxValue = 0
        try {
            val cpuInfoFile = RandomAccessFile("/sys/class/thermal/thermal_zone0/temp", "r")
            var string = cpuInfoFile.readLine()
            var value: Int = (string.toDouble() / 1000).toInt()
            cpuInfoFile.close()
            maxValue = value;
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return maxValue
    }

    /**
     * Counts the processors available to the runtime, which can differ from the physical core
     * count.
     */
    private fun getNumberOfCores(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /**
     * Reads the minimum frequency of the given core in kHz and returns it in MHz. "300000" gives
     * 300. Returns -1 when the file does not exist.
     */
    private fun getMinCPUFreq(core: Int): Int {
        var result = -1

        try {
            val fileLocation = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_min_freq"
            val minCPUSpeed = File(fileLocation).exists()
            if (minCPUSpeed) {
                val cpuInfoFile = RandomAccessFile(fileLocation, "r")

                var string = ""
                // Every line of the file is parsed. The largest positive value after dividing by
                // 1000 is kept, so a one-line file simply yields its value in MHz.
                while ((cpuInfoFile.readLine().also { if (it != null) string = it }) != null) {
                    val value = string.toInt()
                    if (value > 0) {
                        val freq = (value / 1000)
                        if (freq > result) {
                            result = freq
                        }
                    }
                }
                cpuInfoFile.close()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return result
    }

    /**
     * Reads the first line of the given core's maximum frequency in kHz and converts it to MHz.
     * "2016000" gives 2016. Returns 0 when the file does not exist or anything fails.
     */
    private fun getMaxCPUFreq(core: Int): Int {
        var result = 0
        try {
            val fileLocation = "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq"
            val maxCPUSpeed = File(fileLocation).exists()
            if (maxCPUSpeed) {
                var cpuInfoFile = RandomAccessFile(fileLocation, "r")
                var string = cpuInfoFile.readLine()
                val value: Int = (string.toDouble() / 1000).toInt()
                cpuInfoFile.close()
                result = value;
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return result;
    }



    /**
     * Builds the same three RAM figures as getDeviceInfo, but under the generic keys usedMemory,
     * availMemory and totalMemory, as a JSON string.
     */
    @Throws(JSONException::class)
    private fun getRamInfo(): String {
        val json = JSONObject()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val outInfo = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(outInfo)
        val totalMemorySize = outInfo.totalMem
        val availSize = outInfo.availMem
        val usedMemory = totalMemorySize - availSize
        json.put("usedMemory", usedMemory.toString())
        json.put("availMemory", availSize.toString())
        json.put("totalMemory", totalMemorySize.toString())
        return json.toString()
    }

    /**
     * Storage counterpart of getRamInfo, with the same three key names, measured on the volume of
     * the app's files directory.
     */
    @Throws(JSONException::class)
    private fun getInternalStrorageInfo(): String {
        val json = JSONObject()
        val spaceTotal = File(context.filesDir?.absoluteFile.toString()).totalSpace
        val spaceFree = File(context.filesDir?.absoluteFile.toString()).freeSpace
        val spaceUsed = spaceTotal - spaceFree
        json.put("usedMemory", spaceUsed.toString())
        json.put("availMemory", spaceFree.toString())
        json.put("totalMemory", spaceTotal.toString())
        return json.toString()
    }

    /**
     * Reports the SSID and link speed of the current wifi connection as strings in a JSON object.
     */
    @Throws(JSONException::class)
    private fun getWifiInfo(): String {
        val json = JSONObject()
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wm.getConnectionInfo()
        json.put("wifiName", info.getSSID().toString())
        json.put("wifiSpeed", info.getLinkSpeed().toString())
        return json.toString()
    }
    /**
     * Clears every stored Ptz under the lock, so a later attach starts with no interfaces, then
     * detaches the handler from the channel.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        synchronized(ptzLock) { ptzMap.clear() }
        channel.setMethodCallHandler(null)
    }



}
