/*
 * Bridges Flutter to a VWRVoiceEngine. On engine attach it builds an engine from the application
 * context, handles the method channel itself and registers the engine as event stream handler.
 * Each Dart call is then routed by name, usually passing result so the engine replies. When an
 * activity attaches, the engine is destroyed and rebuilt with that activity. Detaching from the
 * Flutter engine unregisters both channels, destroys the engine and drops the context and activity
 * references.
 */
package com.example.nova_voice_ctrl

import android.app.Activity
import android.content.Context
import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** NovaVoiceCtrlPlugin */
class NovaVoiceCtrlPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine; being lateinit, any access before then throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * Its stream handler is the current engine and is reassigned whenever the engine is rebuilt.
     */
    private lateinit var vwrEventChannel: EventChannel

    // VWR相关组件
    private var vwrEngine: VWRVoiceEngine? = null

    /**
     * Kept so onAttachedToActivity can build a replacement engine; null after engine detach.
     */
    private var context: Context? = null
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {

        context = flutterPluginBinding.applicationContext

        // This first engine has no activity; onAttachedToActivity replaces it with one that has
        // it.
        vwrEngine = VWRVoiceEngine(flutterPluginBinding.applicationContext, null)

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ralledor.voice_ctrl/speech")
        channel.setMethodCallHandler(this)

        vwrEventChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "com.ralledor.voice_ctrl/esr_events")
        vwrEventChannel.setStreamHandler(vwrEngine)

    }

    /**
     * Branches that pass result to the engine leave the reply to it; the rest reply here.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            // 基础功能
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")

            // VWR相关功能
            "initVWR" -> {
                // Missing paths are passed on as empty strings rather than rejected.
                val wakeupModelPath = call.argument<String>("wakeupModelPath") ?: ""
                val semanticModelPath = call.argument<String>("semanticModelPath") ?: ""
                vwrEngine?.initVWR(wakeupModelPath, semanticModelPath, result)
            }


            "checkVWRInitStatus" -> {
                // The error reply is sent only when the safe call yields null, as it does when no
                // engine exists.
                vwrEngine?.checkInitStatus(result) ?: result.error(
                    "ENGINE_NULL",
                    "VWR引擎未初始化",
                    null
                )
            }

            // 启动VWR后台模式
            "onAppBackground" -> {
                // With no engine, background handling is skipped but reported as success with a
                // message, not an error.
                vwrEngine?.onAppBackground(result) ?: result.success(
                    mapOf(
                        "message" to "VWR引擎未初始化，跳过后台处理"
                    )
                )
            }

            // 恢复VWR前台模式
            "onAppForeground" -> {
                vwrEngine?.onAppForeground(result) ?: result.success(
                    mapOf(
                        "message" to "VWR引擎未初始化，跳过前台处理"
                    )
                )
            }

            // 语音识别相关
            "startOfflineRecognition" -> {
                vwrEngine?.startRecognition(result) ?: result.error(
                    "ENGINE_NULL",
                    "VWR引擎未初始化",
                    null
                )
            }

            "stopOfflineRecognition" -> {
                vwrEngine?.stopRecognition(result) ?: result.error(
                    "ENGINE_NULL",
                    "VWR引擎未初始化",
                    null
                )
            }

            "setPlaybackProtected" -> {
                val protected = call.argument<Boolean>("protected")
                // A missing flag is rejected with PARAM_ERROR before the engine is consulted.
                if (protected != null) {
                    vwrEngine?.setPlaybackProtected(protected, result) ?: result.error(
                        "ENGINE_NULL",
                        "VWR引擎未初始化",
                        null
                    )
                } else {
                    result.error("PARAM_ERROR", "protected 参数不能为空", null)
                }
            }

            // 暂停ASR识别
            "pauseAsr" -> {
                vwrEngine?.pauseAsr(result) ?: result.error("ENGINE_NULL", "VWR引擎未初始化", null)
            }

            // 继续ASR识别
            "resumeAsr" -> {
                // clearBuffer defaults to true when Dart omits it.
                val clearBuffer = call.argument<Boolean>("clearBuffer") ?: true
                vwrEngine?.resumeAsr(clearBuffer, result) ?: result.error(
                    "ENGINE_NULL", "VWR引擎未初始化", null
                )
            }

            // 注销VWR
            "deinitVWR" -> {
                vwrEngine?.deinit(result) ?: result.error("ENGINE_NULL", "VWR引擎未初始化", null)
            }

            // 唤醒相关功能
            "startWakeup" -> {
                vwrEngine?.startWakeup(result) ?: result.error("ENGINE_NULL", "VWR引擎未初始化", null)
            }

            "stopWakeup" -> {
                vwrEngine?.stopWakeup(result) ?: result.error("ENGINE_NULL", "VWR引擎未初始化", null)
            }

            "setWakeupWords" -> {
                // This and the next two setter branches reply success themselves after the call,
                // so success is returned even when the engine is null and the setter is skipped;
                // the echoed value shows Dart what was sent.
                val words = call.argument<List<String>>("words")
                if (words != null) {
                    vwrEngine?.setWakeupWords(words)
                    result.success(
                        mapOf(
                            "message" to "设置唤醒词成功", "words" to words
                        )
                    )
                } else {
                    result.error("PARAM_ERROR", "唤醒词参数不能为空", null)
                }
            }

            "setWakeupThreshold" -> {
                val threshold = call.argument<Int>("threshold")
                if (threshold != null) {
                    vwrEngine?.setWakeupThreshold(threshold)
                    result.success(
                        mapOf(
                            "message" to "设置唤醒阈值成功", "threshold" to threshold
                        )
                    )
                } else {
                    result.error("PARAM_ERROR", "阈值参数不能为空", null)
                }
            }

            "setRecognitionTimeout" -> {
                val seconds = call.argument<Int>("seconds")
                if (seconds != null) {
                    vwrEngine?.setRecognitionTimeout(seconds)
                    result.success(
                        mapOf(
                            "message" to "设置识别超时时间成功", "seconds" to seconds
                        )
                    )
                } else {
                    result.error("PARAM_ERROR", "超时时间参数不能为空", null)
                }
            }

            "setVWRPrompt" -> {
                // The engine receives result along with the prompts, so it sends the reply.
                val prompts = call.argument<Map<String, String>>("prompts")
                if (prompts != null) {
                    vwrEngine?.setPrompt(prompts, result)
                } else {
                    result.error("PARAM_ERROR", "提示词参数不能为空", null)
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Handlers are cleared first so no further Dart calls or stream events reach the engine while
     * it is destroyed.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        vwrEventChannel.setStreamHandler(null)

        vwrEngine?.destroy()
        vwrEngine = null

        context = null
        activity = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The swap runs only if engine attach already stored a context; otherwise only the
        // activity is recorded.
        context?.let { ctx ->
            // The engine it replaces is destroyed, so its recognizer and microphone are let go.
            vwrEngine?.destroy()
            vwrEngine = VWRVoiceEngine(ctx, activity)
            // The event channel is pointed at the new engine, since the registered handler was the
            // destroyed one.
            vwrEventChannel.setStreamHandler(vwrEngine)
        }
    }

    /**
     * Only the activity field is cleared; the engine, built with the previous activity, is kept
     * across the configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * The new activity is stored here but not handed to the existing engine.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * The engine stays alive until engine detach destroys it or the next activity attach replaces
     * it.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }
}
