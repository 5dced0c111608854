/*
 * Bridges a voice recognition SDK to Flutter: each method-channel handler answers its
 * MethodChannel.Result, and SDK callbacks become maps with a "type" key that are pushed through an
 * EventChannel sink. A Recognizer with a state listener is created when the object is built.
 * initVWR then registers init, wake-up and recognize listeners, and on init success sets
 * isInitialized and starts wake-up with the stored wake-up listener. startWakeup, startRecognition
 * and setPrompt refuse to run until that flag is set. deinit swaps in a fresh Recognizer, destroy
 * drops it for good, and events reach Dart only between onListen and onCancel.
 */
package com.example.nova_voice_ctrl

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Log
import com.ralledor.vwr.InitListener
import com.ralledor.vwr.PromptListener
import com.ralledor.vwr.RecognizeListener
import com.ralledor.vwr.Recognizer
import com.ralledor.vwr.RecognizerState
import com.ralledor.vwr.StateEvent
import com.ralledor.vwr.StateListener
import com.ralledor.vwr.WakeUpListener
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Plays two roles: the Flutter side calls its public methods, and it also acts as the EventChannel
 * stream handler whose sink receives every event that sendEvent builds.
 */
class VWRVoiceEngine(
    private val context: Context,
    private val activity: Activity?
) : EventChannel.StreamHandler {

    companion object {
        private const val TAG = "VWRVoiceEngine"
    }

    /**
     * Built in the property initializer, so a Recognizer with the state listener already attached
     * exists before any method call; deinit replaces it and destroy sets it to null.
     */
    @Suppress("DEPRECATION")
    private var vwrRecognizer: Recognizer? = createRecognizer()

    @Suppress("DEPRECATION")
    private fun createRecognizer(): Recognizer {
        val rec = Recognizer(context)
        attachStateListener(rec)        // 挂 StateListener（不影响 init 流程）
        return rec
    }


    /**
     * The registration is wrapped in try/catch so that a recognizer that rejects addStateListener
     * is still returned and usable; the failure is only logged as a warning.
     */
    private fun attachStateListener(rec: Recognizer) {
        try {
            rec.addStateListener(object : StateListener {
                override fun onStateChanged(event: StateEvent) {
                    when (event) {
                        is StateEvent.StateChanged -> {
                            val oldState = event.oldState
                            val newState = event.newState

                            Log.d(TAG, "========== StateListener 状态变化 ==========")
                            Log.d(TAG, "状态变化: $oldState -> $newState")

                            // The when has no else branch, so it must name every state. The codes
                            // are not in declaration order: RECOGNIZING is 4 and
                            // WAITING_RECOGNITION is 5. For example, READY sends
                            // {"type":"recognition_status","status":2} and ERROR sends status -1.
                            val status: Int = when (newState) {
                                RecognizerState.UNINITIALIZED -> 0
                                RecognizerState.INITIALIZING -> 1
                                RecognizerState.READY -> 2
                                RecognizerState.WAITING_WAKEUP -> 3
                                RecognizerState.WAITING_RECOGNITION -> 5
                                RecognizerState.RECOGNIZING -> 4
                                RecognizerState.TIMEOUT -> 6
                                RecognizerState.ERROR -> -1
                            }

                            // The same event type is also sent from
                            // RecognizeListener.onStatusChange with the SDK's raw integer, so Dart
                            // can receive recognition_status from both sources.
                            sendEvent(
                                "recognition_status",
                                mapOf("status" to status)
                            )
                            Log.d(TAG, "========== recognition_status 事件已发送（StateListener），status=$status ==========")
                        }

                        is StateEvent.ErrorOccurred -> {
                            Log.e(TAG, "StateListener 错误: ${event.message}")
                            // Reuses the recognition_error type of RecognizeListener.onError, with
                            // the same code and message keys, so Dart handles both the same way.
                            sendEvent(
                                "recognition_error",
                                mapOf("code" to event.code, "message" to event.message)
                            )
                        }

                        else -> {}
                    }
                }
            })
            Log.d(TAG, "StateListener 已在 init 中提前添加")
        } catch (e: Exception) {
            Log.w(TAG, "提前添加 StateListener 失败（可能AAR版本不支持）: ${e.message}")
        }
    }

    // 同时接收唤醒词模型路径和语义模型路径
    fun initVWR(
        wakeupModelPath: String,
        semanticModelPath: String,
        result: MethodChannel.Result
    ) {
        // Any exception thrown synchronously while building listeners or calling init is answered
        // as INIT_EXCEPTION below. Success and SDK errors are answered later from InitListener, so
        // the Dart call stays pending until the SDK calls back.
        try {
            // 空白路径按空字符串处理
            val finalWakeupModelPath = if (wakeupModelPath.isBlank()) "" else wakeupModelPath
            // isBlank also matches whitespace-only text, so a path like "  " is passed to init as
            // "".
            val finalSemanticModelPath = if (semanticModelPath.isBlank()) "" else semanticModelPath

            // 先保存唤醒监听器，再在init成功后手动启动唤醒
            val vwrInstance = vwrRecognizer ?: return 

            // 定义唤醒监听器
            val wakeUp = object : WakeUpListener {
                // When the SDK gives no keyword, the first word saved by setWakeupWords is used,
                // and if none were saved a fixed text is used instead. For example, keyword null
                // with saved words ["a","b"] reports "a".
                override fun onResult(keyword: String?) {
                    val wakeupKeyword = keyword ?: if (wakeupWords.isNotEmpty())
                        wakeupWords[0]
                    else
                        "唤醒成功"

                    Log.d(TAG, "========== VWR WakeUpListener.onResult 被调用 ==========")
                    Log.d(TAG, "时间戳: ${System.currentTimeMillis()}")
                    Log.d(TAG, "唤醒词: $wakeupKeyword")
                    Log.d(TAG, "==================================")
                    sendEvent("wakeup_detected", mapOf(
                        "timestamp" to System.currentTimeMillis(),
                        "keyword" to wakeupKeyword
                    ))
                    Log.d(TAG, "========== wakeup_detected 事件已发送，唤醒词=$wakeupKeyword ==========")
                }

                override fun onError(code: Int, msg: String) {
                    Log.e(TAG, "========== VWR唤醒错误 ==========")
                    Log.e(TAG, "错误代码: $code")
                    Log.e(TAG, "错误信息: $msg")
                    Log.e(TAG, "=================================")
                    sendEvent("wakeup_error", mapOf("code" to code, "message" to msg))
                }
            }
            // Stored so that InitListener.onResult and a later startWakeup reuse this same
            // listener, which keeps wakeup_detected events flowing.
            wakeListener = wakeUp

            // wakeUp is passed here and is also started again through wakeListener once init
            // succeeds, so both the SDK and the manual start use one listener object.
            vwrInstance.init(
                finalWakeupModelPath,
                finalSemanticModelPath,
                object : InitListener {
                    // The flag is set before wake-up starts and before the result is answered, so
                    // Dart calls issued after the reply pass the isInitialized checks.
                    override fun onResult() {
                        Log.d(TAG, "========== VWR SDK初始化成功 ==========")
                        isInitialized = true

                        // 初始化成功后再启动唤醒
                        wakeListener?.let { listener ->
                            try {
                                // Reads the field rather than vwrInstance, so if deinit has
                                // replaced the recognizer meanwhile, the current instance is
                                // started.
                                val rec = vwrRecognizer
                                rec?.startWakeup(listener)
                                Log.d(TAG, "初始化完成后已手动启动唤醒")
                            } catch (e: Exception) {
                                // A failed wake-up start is only logged; init_success is still
                                // sent and the call still succeeds.
                                Log.e(TAG, "初始化完成后启动唤醒失败: ${e.message}", e)
                            }
                        }
                        sendEvent("init_success", mapOf("message" to "VWR SDK初始化成功"))
                        result.success(mapOf("message" to "VWR SDK初始化成功"))
                    }

                    override fun onError(code: Int, msg: String) {
                        Log.e(TAG, "========== VWR SDK初始化失败 ==========")
                        Log.e(TAG, "错误代码: $code")
                        Log.e(TAG, "错误信息: $msg")
                        Log.e(TAG, "========================================")
                        // Clears the flag so that the guarded calls keep returning NOT_INIT after
                        // a failed init.
                        isInitialized = false
                        sendEvent("init_error", mapOf("code" to code, "message" to msg))
                        result.error("INIT_FAILED", msg, null)
                    }
                },
                wakeUp,  // 唤醒监听器
                object : RecognizeListener {
                    // Transcripts are sent with isLast false. The final answer arrives separately
                    // as command_result or unknown_intent_result.
                    override fun onResult(text: String, asrTime: Long) {
                        Log.d(TAG, "========== VWR onResult ==========")
                        Log.d(TAG, "转写文本: $text")
                        Log.d(TAG, "ASR耗时: ${asrTime}ms")
                        Log.d(TAG, "==================================")
                        // recognition_result 事件包含 text、isLast 字段
                        sendEvent("recognition_result", mapOf("text" to text, "isLast" to false, "asrTime" to asrTime))
                    }

                    // topIntents only appears in the log and is not forwarded. Dart gets the
                    // intent text, its confidence, isLast true and the intent timing.
                    override fun onCommandResult(
                        text: String,
                        confidence: Double,
                        intentTime: Long,
                        topIntents: List<Pair<String, Double>>
                    ) {
                        // 通过 onCommandResult 返回最终识别结果及置信度，text 为意图文本
                        Log.d(TAG, "========== VWR onCommandResult ==========")
                        Log.d(TAG, "命令文本（意图文本）: $text")
                        Log.d(TAG, "置信度: $confidence")
                        Log.d(TAG, "意图识别耗时: ${intentTime}ms, topIntents=$topIntents")
                        Log.d(TAG, "==========================================")
                        sendEvent("command_result", mapOf(
                            "text" to text,  // 意图文本（即用户想表达的意思）
                            "confidence" to confidence,
                            "isLast" to true,
                            "intentTime" to intentTime
                        ))
                    }

                    override fun onError(code: Int, msg: String) {
                        Log.e(TAG, "========== VWR识别错误 ==========")
                        Log.e(TAG, "错误代码: $code")
                        Log.e(TAG, "错误信息: $msg")
                        Log.e(TAG, "==================================")
                        sendEvent("recognition_error", mapOf("code" to code, "message" to msg))
                    }

                    // The status integer is forwarded unchanged, unlike the state listener, which
                    // maps enum states to its own codes.
                    override fun onStatusChange(status: Int) {
                        Log.d(TAG, "========== VWR onStatusChange 被调用 ==========")
                        Log.d(TAG, "VWR状态变化: status=$status")
                        Log.d(TAG, "发送 recognition_status 事件: status=$status")
                        sendEvent("recognition_status", mapOf("status" to status))
                        Log.d(TAG, "========== recognition_status 事件已发送 ==========")
                    }

                    // Only the transcript and ASR time are sent; topIntents and intentTime stay in
                    // the log.
                    override fun onUnknownIntent(
                        text: String,
                        asrTime: Long,
                        topIntents: List<Pair<String, Double>>,
                        intentTime: Long
                    ) {
                        Log.d(TAG, "========== VWR onUnknownIntent ==========")
                        Log.d(TAG, "转写文本: $text, ASR耗时: ${asrTime}ms, topIntents=$topIntents, intentTime=${intentTime}ms")
                        // 仅透传转写结果
                        sendEvent("unknown_intent_result", mapOf("text" to text, "asrTime" to asrTime))
                    }

                    // Callback with an empty body: similar-intent results produce no event.
                    override fun onSimilarIntents(
                        similarIntents: List<Pair<String, Double>>,
                        intentTime: Long
                    ) {
                        // 暂不下发事件
                    }
                }
            )
        } catch (e: Exception) {
            // Unlike InitListener.onError, this init_error event carries only a message and no
            // code key.
            Log.e(TAG, "========== 初始化VWR SDK异常 ==========")
            Log.e(TAG, "异常信息: ${e.message}", e)
            Log.e(TAG, "========================================")
            sendEvent("init_error", mapOf("message" to "初始化异常: ${e.message}"))
            result.error("INIT_EXCEPTION", "初始化异常: ${e.message}", null)
        }
    }

    /**
     * Read only by the wake-up fallback in initVWR. It is filled only after the SDK setter returns
     * without throwing.
     */
    private var wakeupWords = emptyList<String>()

    // 设置唤醒词
    fun setWakeupWords(words: List<String>) {
        // These setters take no Result, so failures are visible only in the log. If the recognizer
        // is null, the SDK call is skipped and the words are still saved.
        try {
            vwrRecognizer?.setWakeupWords(words)
            wakeupWords = words  // 保存唤醒词
            Log.d(TAG, "设置唤醒词成功: $words")
        } catch (e: Exception) {
            Log.e(TAG, "设置唤醒词失败", e)
        }
    }

    // 设置唤醒词阈值
    fun setWakeupThreshold(threshold: Int) {
        try {
            vwrRecognizer?.setWakeupThreshold(threshold)
            Log.d(TAG, "设置唤醒阈值成功: $threshold")
        } catch (e: Exception) {
            Log.e(TAG, "设置唤醒阈值失败", e)
        }
    }

    // 设置识别超时时间（秒）
    fun setRecognitionTimeout(seconds: Int) {
        try {
            // Seconds are widened to Long as the SDK setter expects; no range check is made here.
            vwrRecognizer?.setRecognitionTimeout(seconds.toLong())
            Log.d(TAG, "设置识别超时时间成功: $seconds 秒")
        } catch (e: Exception) {
            Log.e(TAG, "设置识别超时时间失败", e)
        }
    }

    // 手动开启唤醒（需要传递唤醒回调）
    fun startWakeup(result: MethodChannel.Result) {
        // This guard uses the local flag, which only InitListener.onResult sets to true.
        if (!isInitialized) {
            result.error("NOT_INIT", "VWR引擎未初始化", null)
            return
        }
        try {
            // startWakeup() 需要传入回调；init 时的监听器会发送 wakeup_detected 事件
            vwrRecognizer?.startWakeup(wakeListener ?: object : WakeUpListener {
                override fun onResult(keyword: String?) {
                    Log.d(TAG, "startWakeup: WakeUpListener.onResult, keyword=$keyword")
                }
                override fun onError(code: Int, msg: String) {
                    Log.e(TAG, "startWakeup: WakeUpListener.onError: $code - $msg")
                }
            })
            Log.d(TAG, "========== VWR唤醒监听已启动 ==========")
            Log.d(TAG, "======================================")
            result.success(mapOf("message" to "唤醒功能启动成功"))
        } catch (e: Exception) {
            Log.e(TAG, "启动唤醒失败: ${e.message}", e)
            result.error("START_FAILED", "启动唤醒失败: ${e.message}", null)
        }
    }

    // 停止唤醒
    fun stopWakeup(result: MethodChannel.Result) {
        // No init check is made; the stop call goes straight to the recognizer if one exists.
        try {
            vwrRecognizer?.stopWakeup()
            result.success(mapOf("message" to "唤醒功能已停止"))
        } catch (e: Exception) {
            Log.e(TAG, "停止唤醒失败", e)
            result.error("STOP_FAILED", "停止唤醒失败: ${e.message}", null)
        }
    }

    // 手动开启识别
    fun startRecognition(result: MethodChannel.Result) {
        if (!isInitialized) {
            result.error("NOT_INIT", "VWR引擎未初始化", null)
            return
        }
        try {
            // startRecognize()方法需要一个回调参数
            vwrRecognizer?.startRecognize(object : RecognizeListener {
                override fun onResult(text: String, asrTime: Long) {
                    Log.d(TAG, "========== startRecognition: RecognizeListener.onResult ==========")
                    Log.d(TAG, "转写文本: $text")
                    Log.d(TAG, "ASR耗时: ${asrTime}ms")
                    Log.d(TAG, "==================================")
                    // Same event shape as the init listener's onResult, so Dart cannot tell which
                    // listener sent it.
                    sendEvent("recognition_result", mapOf("text" to text, "isLast" to false, "asrTime" to asrTime))
                    Log.d(TAG, "========== recognition_result 事件已发送（startRecognition） ==========")
                }

                override fun onCommandResult(
                    text: String,
                    confidence: Double,
                    intentTime: Long,
                    topIntents: List<Pair<String, Double>>
                ) {
                    // 通过 onCommandResult 返回最终识别结果及置信度，text 为意图文本
                    Log.d(TAG, "========== startRecognition: RecognizeListener.onCommandResult ==========")
                    Log.d(TAG, "命令文本（意图文本）: $text")
                    Log.d(TAG, "置信度: $confidence")
                    Log.d(TAG, "意图识别耗时: ${intentTime}ms, topIntents=$topIntents")
                    Log.d(TAG, "==========================================")
                    sendEvent("command_result", mapOf(
                        "text" to text,  // 意图文本（即用户想表达的意思）
                        "confidence" to confidence,
                        "isLast" to true,
                        "intentTime" to intentTime
                    ))
                    Log.d(TAG, "========== command_result 事件已发送（startRecognition） ==========")
                }

                override fun onError(code: Int, msg: String) {
                    Log.e(TAG, "startRecognition: RecognizeListener.onError (autoMode模式下可能不会被调用): $code - $msg")
                }

                override fun onStatusChange(status: Int) {
                    Log.d(TAG, "startRecognition: RecognizeListener.onStatusChange (autoMode模式下可能不会被调用): $status")
                }

                override fun onUnknownIntent(
                    text: String,
                    asrTime: Long,
                    topIntents: List<Pair<String, Double>>,
                    intentTime: Long
                ) {
                    Log.d(TAG, "startRecognition: onUnknownIntent text=$text, asrTime=$asrTime, topIntents=$topIntents, intentTime=$intentTime")
                    // Sends the same unknown_intent_result shape as the init listener.
                    sendEvent("unknown_intent_result", mapOf("text" to text, "asrTime" to asrTime))
                }

                override fun onSimilarIntents(
                    similarIntents: List<Pair<String, Double>>,
                    intentTime: Long
                ) {
                    // 需要覆盖，避免 abstract 未实现报错
                }
            })
            Log.d(TAG, "手动启动ASR识别")
            result.success(mapOf("message" to "语音识别启动成功"))
        } catch (e: Exception) {
            Log.e(TAG, "启动识别失败: ${e.message}", e)
            result.error("START_FAILED", "启动识别失败: ${e.message}", null)
        }
    }

    // 停止识别
    fun stopRecognition(result: MethodChannel.Result) {
        try {
            vwrRecognizer?.stopRecognize()
            result.success(mapOf("message" to "语音识别已停止"))
        } catch (e: Exception) {
            Log.e(TAG, "停止识别失败", e)
            result.error("STOP_FAILED", "停止识别失败: ${e.message}", null)
        }
    }

    // 设置播放保护开关（当前 AAR 版本可能未导出该方法，这里采用反射兜底）
    fun setPlaybackProtected(protected: Boolean, result: MethodChannel.Result) {
        // The method is looked up by reflection at call time, so this code compiles whether or not
        // the SDK class declares it.
        try {
            val engine = vwrRecognizer ?: run {
                result.error("ENGINE_NULL", "VWR引擎未初始化", null)
                return
            }
            // 通过反射查找 vwrRecognizer 上的 setPlaybackProtected(boolean) 方法
            val method = engine.javaClass.getMethod("setPlaybackProtected", Boolean::class.javaPrimitiveType)
            method.invoke(engine, protected)
            Log.d(TAG, "setPlaybackProtected: $protected")
            result.success(mapOf("message" to "播放保护状态设置成功", "protected" to protected))
        } catch (e: NoSuchMethodException) {
            // 当前 VWR 版本没有该方法，静默忽略即可
            Log.w(TAG, "当前 VWR 版本不支持 setPlaybackProtected，已忽略")
            // This catch must come before the general Exception catch, or a missing method would
            // be reported as an error. It answers success with protected false.
            result.success(mapOf("message" to "当前VWR版本不支持播放保护开关，已忽略", "protected" to false))
        } catch (e: Exception) {
            // Exceptions thrown inside the invoked method arrive here wrapped by reflection, so
            // e.message may be the wrapper's and not the SDK's.
            Log.e(TAG, "设置播放保护状态失败: ${e.message}", e)
            result.error("SET_PROTECT_FAILED", "设置播放保护状态失败: ${e.message}", null)
        }
    }

    // 手动暂停ASR识别
    fun pauseAsr(result: MethodChannel.Result) {
        try {
            // Comparing with true turns a null recognizer into false, so a missing engine also
            // yields PAUSE_FAILED.
            val paused = vwrRecognizer?.pauseAsr() == true
            if (paused) {
                result.success(mapOf("message" to "ASR已暂停"))
            } else {
                result.error("PAUSE_FAILED", "当前不在ASR识别状态，无法暂停", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "pauseAsr failed", e)
            result.error("PAUSE_EXCEPTION", e.message, null)
        }
    }

    // 手动恢复ASR识别
    fun resumeAsr(clearBuffer: Boolean, result: MethodChannel.Result) {
        try {
            if (clearBuffer) {
                // The buffer is cleared before resuming so that audio collected while paused is
                // discarded, but only when the caller asks for it.
                vwrRecognizer?.clearAsrBuffer()
            }
            // Same null handling as pauseAsr: no recognizer means RESUME_FAILED.
            val resumed = vwrRecognizer?.resumeAsr() == true
            if (resumed) {
                result.success(mapOf("message" to "ASR已恢复"))
            } else {
                result.error("RESUME_FAILED", "当前不在ASR识别状态，无法恢复", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "resumeAsr failed", e)
            result.error("RESUME_EXCEPTION", e.message, null)
        }
    }

    // 设置提示词
    fun setPrompt(prompts: Map<String, String>, result: MethodChannel.Result) {
        if (!isInitialized) {
            result.error("NOT_INIT", "VWR引擎未初始化", null)
            return
        }
        try {
            // The Result is answered later from PromptListener, once by onCompleted or onError.
            // Only exceptions thrown synchronously by setPrompt reach the catch below.
            vwrRecognizer?.setPrompt(prompts, object : PromptListener {
                override fun onCompleted(text: String) {
                    Log.d(TAG, "提示词设置完成: $text")
                    result.success(mapOf("message" to "提示词设置成功"))
                }
                override fun onError(code: Int, msg: String) {
                    Log.e(TAG, "提示词设置失败: $msg")
                    result.error("PROMPT_FAILED", msg, null)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "设置提示词异常", e)
            result.error("PROMPT_EXCEPTION", "设置异常: ${e.message}", null)
        }
    }

    // 检查初始化状态
    fun checkInitStatus(result: MethodChannel.Result) {
        // 从SDK获取当前状态
        val currentState = vwrRecognizer?.getCurrentState()
        // Reports the SDK state name next to the local flag, and the two are tracked separately.
        // After destroy, currentState is "UNKNOWN".
        val state = currentState?.name ?: "UNKNOWN"
        result.success(mapOf("isInitialized" to isInitialized, "currentState" to state))
    }

    // 应用进入后台时通知 Recognizer
    fun onAppBackground(result: MethodChannel.Result) {
        try {
            Log.d(TAG, "========== 应用进入后台 ==========")
            // Both lifecycle hooks just forward to the recognizer and answer success. If there is
            // no recognizer, nothing is forwarded.
            vwrRecognizer?.onAppBackground()
            Log.d(TAG, "已通知 Recognizer 应用进入后台")
            result.success(mapOf("message" to "应用进入后台处理完成"))
        } catch (e: Exception) {
            Log.e(TAG, "处理应用进入后台失败: ${e.message}", e)
            result.error("BACKGROUND_FAILED", "处理应用进入后台失败: ${e.message}", null)
        }
    }

    // 应用恢复前台时通知 Recognizer
    fun onAppForeground(result: MethodChannel.Result) {
        try {
            Log.d(TAG, "========== 应用恢复前台 ==========")
            vwrRecognizer?.onAppForeground()
            Log.d(TAG, "已通知 Recognizer 应用恢复前台")
            result.success(mapOf("message" to "应用恢复前台处理完成"))
        } catch (e: Exception) {
            Log.e(TAG, "处理应用恢复前台失败: ${e.message}", e)
            result.error("FOREGROUND_FAILED", "处理应用恢复前台失败: ${e.message}", null)
        }
    }

    // 反初始化
    fun deinit(result: MethodChannel.Result) {
        // If deinit throws, the old recognizer and the flag stay as they were. On success a new
        // recognizer with a fresh state listener replaces it, and initVWR must run again.
        // wakeListener is not cleared, so startWakeup would still reuse it.
        try {
            vwrRecognizer?.deinit()
            // deinit 后重新创建实例
            vwrRecognizer = createRecognizer()
            isInitialized = false
            result.success(mapOf("message" to "VWR引擎已重置"))
        } catch (e: Exception) {
            Log.e(TAG, "VWR引擎反初始化失败", e)
            result.error("DEINIT_FAILED", "反初始化失败: ${e.message}", null)
        }
    }

    /**
     * Null until Dart starts listening and again after onCancel; while it is null, sendEvent drops
     * events without error.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Set only in initVWR. It is read by InitListener.onResult and by startWakeup.
     */
    private var wakeListener: WakeUpListener? = null

    /**
     * True only between a successful init callback and the next init error, deinit or destroy.
     */
    private var isInitialized = false

    private fun sendEvent(type: String, data: Map<String, Any?>) {
        // Map plus map lets keys on the right win, so a data key named "type" would replace the
        // event type. For example, sendEvent("wakeup_error", {code:3, message:"m"}) sends
        // {"type":"wakeup_error","code":3,"message":"m"}.
        val event = mapOf("type" to type) + data
        try {
            // Flutter requires EventSink calls on the platform main thread. Calls already on it
            // send directly; others are posted to the activity's UI thread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                eventSink?.success(event)
            } else {
                // With a null activity, events from background threads are dropped. The sink is
                // read when the posted block runs, so a cancel in between also drops the event.
                activity?.runOnUiThread {
                    eventSink?.success(event)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败", e)
        }
    }

    /**
     * Unlike deinit, no replacement is created. Later calls skip the SDK, and the guarded calls
     * report NOT_INIT.
     */
    fun destroy() {
        try {
            vwrRecognizer?.deinit()
            vwrRecognizer = null
            isInitialized = false
            Log.d(TAG, "VWRVoiceEngine已销毁")
        } catch (e: Exception) {
            Log.e(TAG, "销毁VWRVoiceEngine失败", e)
        }
    }

    /**
     * Stores the sink that sendEvent uses. A later onListen replaces the previous sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        Log.d(TAG, "VWR事件通道监听器已设置")
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        Log.d(TAG, "VWR事件通道监听器已取消")
    }
}
