/*
 * Wraps a speech recognizer and an optional intent classifier in one shared instance per process,
 * and turns each recognized utterance into a set of callbacks. initialize must succeed first.
 * Until then, startRecognition, processAudio, flushStreamingState and the knowledge-base methods
 * only log and return early. Audio passed to processAudio goes to the recognizer. Its result
 * handler first reports the raw text, then, if intent recognition is on, classifies the text on an
 * IO coroutine. Every result branch ends in onCompleteResult. release tears down both engines,
 * cancels the coroutine scope and clears the singleton, so the next getInstance builds a new
 * manager.
 */
package com.ralledor.vwr

import android.content.Context
import com.ralledor.asr.ASRRecognizer
import com.ralledor.asr.IntentClassifier
import com.ralledor.asr.IntentScore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance. That method passes
 * applicationContext, so the stored context is the application context rather than the one the
 * caller passed.
 */
class ASRManager private constructor(private val context: Context) {
    /**
     * Created in initialize and set back to null by release. If its initialize returns false, the
     * failed instance stays assigned.
     */
    private var asrRecognizer: ASRRecognizer? = null
    /**
     * Stays null when intent recognition is disabled or when classifier setup fails or throws.
     * Every classification and knowledge-base path checks for null before use.
     */
    private var intentClassifier: IntentClassifier? = null
    
    /**
     * For each recognized utterance, onASRResult comes first. onIntentResult follows only for a
     * confident match, and onCompleteResult ends the sequence. onSimilarIntentResult has an empty
     * default body and is not invoked by this class.
     */
    interface RecognitionCallback {
        fun onASRResult(text: String, asrTime: Long)
        fun onIntentResult(text: String, intent: String, confidence: Double, intentTime: Long, topIntents: List<IntentScore> = emptyList())
        fun onSimilarIntentResult(text: String, similarIntents: List<IntentScore>, intentTime: Long) {}
        fun onCompleteResult(text: String, intent: String, confidence: Double, asrTime: Long, intentTime: Long, totalTime: Long, topIntents: List<IntentScore> = emptyList())
        fun onError(error: String)
    }
    
    /**
     * Set by startRecognition and cleared by stopRecognition and release. Results are delivered to
     * the callback captured by the recognizer closure, not through this field.
     */
    private var currentCallback: RecognitionCallback? = null
    private var isInitialized = false
    /**
     * Set by initialize, forced to false if classifier setup fails, and overwritten by every
     * startRecognition call. The knowledge-base methods read this field. The result handler reads
     * startRecognition's parameter of the same name instead.
     */
    private var enableIntentRecognition: Boolean = false
    /**
     * Overwritten on each startRecognition call. Because that method's default is a literal 0.7
     * rather than this field, a call that omits the threshold resets it to 0.7.
     */
    private var intentThreshold: Double = 0.7
    
    /**
     * SupervisorJob keeps one failed classification coroutine from cancelling the others. release
     * cancels this scope, and a launch on a cancelled scope never runs its body.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * 初始化ASR引擎（单例模式）
     * @param enableIntentRecognition 是否启用意图识别
     * @param modelDirPath 模型路径（可选），如果为空则使用 context.filesDir.absolutePath
     * @return 是否初始化成功
     */
    fun initialize(enableIntentRecognition: Boolean, modelDirPath: String? = null): Boolean {
        // A repeat call returns true without reading its arguments, so a second call with a
        // different flag or model path has no effect.
        if (isInitialized) {
            FileLogger.d(TAG, "ASRManager already initialized")
            return true
        }
        
        // Stored before classifier setup so the failure branches below can switch it back to
        // false.
        this.enableIntentRecognition = enableIntentRecognition
        
        return try {
            FileLogger.i(TAG, "Starting ASRManager initialization...")
            // A null, empty or whitespace-only path falls back to filesDir. For example, "  "
            // resolves to context.filesDir.absolutePath.
            val modelDir = modelDirPath?.takeIf { it.isNotBlank() } ?: context.filesDir.absolutePath
            FileLogger.d(TAG, "Using ASR model directory: $modelDir")
            
            // 初始化ASR引擎
            FileLogger.d(TAG, "Initializing ASRRecognizer...")
            asrRecognizer = ASRRecognizer(context)
            val asrResult = asrRecognizer?.initialize(modelDir, context.assets)
            // The check against true also catches a null result. Returning here leaves
            // isInitialized false, so a later initialize call tries again.
            if (asrResult != true) {
                FileLogger.e(TAG, "Failed to initialize ASRRecognizer")
                return false
            }
            FileLogger.i(TAG, "ASRRecognizer initialized successfully")
            
            // 仅在启用意图识别时初始化 IntentClassifier
            if (enableIntentRecognition) {
                FileLogger.d(TAG, "Initializing IntentClassifier...")
                FileLogger.d(TAG, "  modelDir: $modelDir")
                FileLogger.d(TAG, "  Expected intent_models path: ${File(modelDir, "asr_models/intent_models").absolutePath}")
                
                try {
                    // The classifier is obtained through its own getInstance, and release() in
                    // this class calls release on that same object.
                    intentClassifier = IntentClassifier.getInstance()
                    val intentResult = intentClassifier?.initialize(modelDir, context)
                    // A failed classifier does not fail the manager. Intent recognition is turned
                    // off and initialization continues with speech recognition alone.
                    if (intentResult != true) {
                        FileLogger.e(TAG, "Failed to initialize IntentClassifier")
                        FileLogger.e(TAG, "  Check if intent_models directory exists: ${File(modelDir, "asr_models/intent_models").exists()}")
                        FileLogger.w(TAG, "Intent recognition disabled due to initialization failure")
                        // 如果初始化失败，禁用意图识别但继续初始化 ASR
                        this.enableIntentRecognition = false
                        intentClassifier = null
                        // 不返回 false，让 ASR 继续初始化
                    } else {
                        val ready = intentClassifier?.isReady() ?: false
                        FileLogger.i(TAG, "IntentClassifier initialized successfully, isReady: $ready")
                        // This only logs a warning. At recognition time the not-ready classifier
                        // takes the not-ready branch and every utterance is reported as 未知意图.
                        if (!ready) {
                            FileLogger.w(TAG, "Warning: IntentClassifier initialized but isReady() returns false")
                        }
                    }
                } catch (e: Exception) {
                    FileLogger.e(TAG, "Exception during IntentClassifier initialization", e)
                    e.printStackTrace()
                    FileLogger.w(TAG, "Intent recognition disabled due to initialization exception: ${e.message}")
                    // 如果初始化异常，禁用意图识别但继续初始化 ASR
                    this.enableIntentRecognition = false
                    intentClassifier = null
                    // 不返回 false，让 ASR 继续初始化
                }
            } else {
                FileLogger.d(TAG, "Intent recognition is disabled, skipping IntentClassifier initialization")
            }
            
            // Set only after the recognizer succeeded. Classifier problems above never block it.
            isInitialized = true
            FileLogger.i(TAG, "ASRManager initialized successfully (IntentRecognition: $enableIntentRecognition)")
            true
        } catch (e: Exception) {
            // Any exception, including one from the ASRRecognizer constructor, returns false and
            // leaves isInitialized false.
            FileLogger.e(TAG, "Exception during ASRManager initialization", e)
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 开始ASR识别（复用模式）
     * @param callback 识别回调
     * @param enableIntentRecognition 是否启用意图识别
     * @param intentThreshold 意图识别阈值
     */
    fun startRecognition(
        callback: RecognitionCallback,
        enableIntentRecognition: Boolean = this.enableIntentRecognition,
        intentThreshold: Double = 0.7
    ) {
        FileLogger.d(TAG, "ASRManager.startRecognition: called, isInitialized=$isInitialized, asrRecognizer=${asrRecognizer != null}")
        if (!isInitialized) {
            FileLogger.e(TAG, "ASRManager.startRecognition: not initialized")
            callback.onError("ASRManager not initialized")
            return
        }
        
        currentCallback = callback
        // A caller may pass true even after classifier setup failed. Results then take the
        // not-ready branch, and the knowledge-base methods fail on the null classifier check.
        this.enableIntentRecognition = enableIntentRecognition
        this.intentThreshold = intentThreshold
        
        // 开始ASR识别
        if (asrRecognizer == null) {
            FileLogger.e(TAG, "ASRManager.startRecognition: asrRecognizer is null")
            callback.onError("ASRRecognizer not initialized")
            return
        }
        FileLogger.d(TAG, "ASRManager.startRecognition: Calling asrRecognizer.startRecognition()")
        // The anonymous callback captures this call's callback, flag and threshold, so a later
        // startRecognition does not change how results from this registration are handled.
        asrRecognizer?.startRecognition(object : ASRRecognizer.RecognitionCallback {
            override fun onResult(text: String, transcriptionTime: Long) {
                // totalTime is measured from this moment, so it covers classification and callback
                // work but not transcriptionTime.
                val asrResultTime = System.currentTimeMillis()
                
                // 立即调用ASR结果回调，先显示语音文本
                callback.onASRResult(text, transcriptionTime)
                
                // 如果启用意图识别，则进行意图识别
                if (enableIntentRecognition && text.isNotEmpty()) {
                    // Classification runs on Dispatchers.IO, so onIntentResult and
                    // onCompleteResult arrive on an IO thread, while onASRResult ran on the
                    // recognizer's callback thread.
                    scope.launch {
                        try {
                            // 确保意图识别只在 IO 线程执行
                            val intentStartTime = System.currentTimeMillis()
                            // Reading the field once into a local gives one consistent reference
                            // for the null check and every later use.
                            val classifier = intentClassifier
                            FileLogger.d(TAG, "Attempting intent recognition for text: \"$text\"")
                            FileLogger.d(TAG, "  classifier is null: ${classifier == null}")
                            FileLogger.d(TAG, "  classifier.isReady(): ${classifier?.isReady() ?: false}")
                            FileLogger.d(TAG, "  intentThreshold: $intentThreshold")
                            
                            // A missing or not-ready classifier still completes the utterance as
                            // 未知意图, with intentTime 0 and no top intents.
                            if (classifier == null || !classifier.isReady()) {
                                FileLogger.w(TAG, "IntentClassifier not ready: classifier=${classifier != null}, isReady=${classifier?.isReady() ?: false}")
                                val totalTime = System.currentTimeMillis() - asrResultTime
                                callback.onCompleteResult(
                                    text = text,
                                    intent = "未知意图",
                                    confidence = 0.0,
                                    asrTime = transcriptionTime,
                                    intentTime = 0,
                                    totalTime = totalTime,
                                    topIntents = emptyList()
                                )
                                return@launch
                            }
                            
                            // Asks for the three best candidates. The destructured triple supplies
                            // the best label, its confidence and the ranked top-three list.
                            val (bestIntent, confidence, top3) = classifier.predict(
                                text = text,
                                threshold = intentThreshold,
                                topK = 3
                            )
                            
                            val intentResultTime = System.currentTimeMillis()
                            val intentTime = intentResultTime - intentStartTime
                            
                            FileLogger.i(TAG, "Intent recognition result: intent=\"$bestIntent\", confidence=$confidence, top3=$top3, time=${intentTime}ms")
                            
                            // 检查是否为"未知意图"
                            if (bestIntent == "未知意图") {
                                // 未知意图也应该重置超时计时器，便于持续对话
                                // 调用 onCompleteResult 而不是 onIntentResult，避免与结束对话的回调混淆
                                FileLogger.d(TAG, "Unknown intent detected, calling onCompleteResult to reset timeout")
                                // An explicit unknown label from the classifier is reported with
                                // confidence 0.0, whatever score it returned, but top3 is still
                                // passed on.
                                val totalTime = System.currentTimeMillis() - asrResultTime
                                callback.onCompleteResult(
                                    text = text,
                                    intent = "未知意图",
                                    confidence = 0.0,
                                    asrTime = transcriptionTime,
                                    intentTime = intentTime,
                                    totalTime = totalTime,
                                    topIntents = top3  // 传递 topIntents，用于最终精排
                                )
                            } else if (confidence >= intentThreshold) {
                                // With the default threshold of 0.7, a confidence of 0.82 reaches
                                // this branch and fires onIntentResult, then onCompleteResult with
                                // the same label. A confidence of 0.65 falls to the else branch
                                // below.
                                FileLogger.i(TAG, "Intent recognized: \"$bestIntent\" (confidence: $confidence)")
                                callback.onIntentResult(
                                    text = text,
                                    intent = bestIntent,
                                    confidence = confidence,
                                    intentTime = intentTime,
                                    topIntents = top3
                                )
                                
                                // 直接返回意图识别完成结果
                                val totalTime = System.currentTimeMillis() - asrResultTime
                                callback.onCompleteResult(
                                    text = text,
                                    intent = bestIntent,
                                    confidence = confidence,
                                    asrTime = transcriptionTime,
                                    intentTime = intentTime,
                                    totalTime = totalTime,
                                    topIntents = top3
                                )
                            } else {
                                // Below threshold, the label is replaced by 未知意图 and confidence by
                                // 0.0, while the real intentTime and top3 are kept.
                                FileLogger.d(TAG, "Intent confidence ($confidence) below threshold ($intentThreshold), treating as unknown intent")
                                
                                // 直接返回意图识别完成结果（使用"未知意图"）
                                val totalTime = System.currentTimeMillis() - asrResultTime
                                callback.onCompleteResult(
                                    text = text,
                                    intent = "未知意图",
                                    confidence = 0.0,
                                    asrTime = transcriptionTime,
                                    intentTime = intentTime,
                                    totalTime = totalTime,
                                    topIntents = top3
                                )
                            }
                        } catch (e: Exception) {
                            // Any exception from the classifier or from the callbacks above still
                            // ends the utterance with 未知意图, intentTime 0 and an empty list.
                            FileLogger.e(TAG, "Error during intent recognition", e)
                            e.printStackTrace()
                            val totalTime = System.currentTimeMillis() - asrResultTime
                            callback.onCompleteResult(
                                text = text,
                                intent = "未知意图",
                                confidence = 0.0,
                                asrTime = transcriptionTime,
                                intentTime = 0,
                                totalTime = totalTime,
                                topIntents = emptyList()
                            )
                        }
                    }
                } else {
                    // 如果未启用意图识别，直接返回完成结果
                    val totalTime = System.currentTimeMillis() - asrResultTime
                    // Reached when intent recognition is off or the text is empty. The intent here
                    // is "", unlike the 未知意图 label used in the branches above.
                    callback.onCompleteResult(
                        text = text,
                        intent = "",
                        confidence = 0.0,
                        asrTime = transcriptionTime,
                        intentTime = 0,
                        totalTime = totalTime,
                        topIntents = emptyList()
                    )
                }
            }
            
            override fun onError(error: String) {
                // Recognizer errors are forwarded unchanged, and no onCompleteResult follows them.
                callback.onError(error)
            }
        })
    }
    
    /**
     * 停止ASR识别（不释放资源）
     */
    fun stopRecognition() {
        // The recognizer and scope survive, so a classification coroutine already launched can
        // still deliver results to the old callback after this returns.
        asrRecognizer?.stopRecognition()
        currentCallback = null
    }

    /**
     * Flushes the recognizer's streaming state without releasing resources.
     */
    fun flushStreamingState() {
        // Skipped before initialize. Errors thrown by the recognizer are logged to both logs and
        // are not rethrown.
        if (!isInitialized) {
            VoiceChainLog.w("FLUSH", "ASRManager flush skipped: not initialized")
            return
        }

        VoiceChainLog.i("FLUSH", "ASRManager flushStreamingState begin")
        try {
            asrRecognizer?.flushStreamingState()
            VoiceChainLog.i("FLUSH", "ASRManager flushStreamingState done")
        } catch (e: Exception) {
            VoiceChainLog.e("FLUSH", "ASRManager flushStreamingState failed", e)
            FileLogger.e(TAG, "flushStreamingState failed", e)
        }
    }
    
    /**
     * Add items to knowledge base dynamically (without restarting).
     *
     * @param items Map of text to intent pairs, e.g., {"打开空调": "ac_on", "关闭电视": "tv_off"}
     * @return true if all items were added successfully, false otherwise
     */
    fun addKnowledgeBaseItem(items: Map<String, String>): Boolean {
        if (!isInitialized) {
            FileLogger.e(TAG, "ASRManager not initialized")
            return false
        }
        
        // The classifier must exist and intent recognition must be enabled.
        if (!enableIntentRecognition) {
            FileLogger.w(TAG, "Intent recognition is disabled, cannot add knowledge base item")
            return false
        }
        
        val classifier = intentClassifier
        if (classifier == null) {
            FileLogger.e(TAG, "IntentClassifier not initialized")
            return false
        }
        
        if (items.isEmpty()) {
            FileLogger.w(TAG, "Items map is empty")
            return false
        }
        
        return try {
            var successCount = 0
            var failCount = 0
            
            // Blank text or blank intent counts as a failure without calling the classifier. For
            // {"打开空调": "ac_on", " ": "tv_off"}, successCount is 1 and failCount is 1, so the
            // method returns false even though the first item was passed to the classifier.
            items.forEach { (text, intent) ->
                if (text.isNotBlank() && intent.isNotBlank()) {
                    val success = classifier.addKnowledgeBaseItem(context, text, intent)
                    if (success) {
                        successCount++
                        FileLogger.d(TAG, "Added knowledge base item: \"$text\" -> $intent")
                    } else {
                        failCount++
                        FileLogger.e(TAG, "Failed to add knowledge base item: \"$text\" -> $intent")
                    }
                } else {
                    FileLogger.w(TAG, "Skipping invalid item: text=\"$text\", intent=\"$intent\"")
                    failCount++
                }
            }
            
            if (successCount > 0) {
                FileLogger.i(TAG, "Added $successCount knowledge base items (failed: $failCount)")
            }
            
            // Returns true only if every entry was valid and accepted. If an exception stops the
            // loop, entries already handed to the classifier are not rolled back.
            failCount == 0
        } catch (e: Exception) {
            FileLogger.e(TAG, "Exception while adding knowledge base items", e)
            false
        }
    }

    /**
     * 根据文本获取意图
     * @param text 输入文本
     * @return 如果找到匹配项返回意图，如果未找到或未初始化返回 null
     */
    fun getKnowledgeBaseItemByKey(text: String): String? {
        // Returns null both when the text is not found and when the manager or intent recognition
        // is not active, so callers cannot tell these cases apart.
        if (!isInitialized || !enableIntentRecognition) {
            return null
        }
        val classifier = intentClassifier
        if (classifier == null) {
            FileLogger.e(TAG, "IntentClassifier not initialized")
            return null
        }
        return classifier.getKnowledgeBaseItemByKey(text)
    }

    /**
     * 判断知识库是否包含指定文本
     */
    fun containsKnowledgeBaseItemByKey(text: String): Boolean {
        // Returns false when the manager or intent recognition is not active, exactly as for a
        // missing key.
        if (!isInitialized || !enableIntentRecognition) {
            return false
        }
        val classifier = intentClassifier
        if (classifier == null) {
            FileLogger.e(TAG, "IntentClassifier not initialized")
            return false
        }
        return classifier.containsKnowledgeBaseItemByKey(text)
    }
    
    /**
     * 释放所有资源
     */
    fun release() {
        // Stops recognition first, then releases both engines, cancels the scope and clears
        // INSTANCE. A caller still holding this object finds isInitialized false and a scope on
        // which classification coroutines can no longer start.
        stopRecognition()
        
        asrRecognizer?.release()
        asrRecognizer = null
        
        intentClassifier?.release()
        intentClassifier = null
        
        isInitialized = false
        currentCallback = null
        
        scope.cancel()
        INSTANCE = null
    }
    
    /**
     * 清空ASR识别缓冲区
     */
    fun clearBuffer() {
        // Not gated on isInitialized. It does nothing when the recognizer is null.
        asrRecognizer?.clearBuffer()
    }
    
    /**
     * Processes audio data for ASR by passing it to the ASRRecognizer.
     * @param audioData The audio data as ShortArray.
     * @param size The number of shorts to process from the array.
     */
    fun processAudio(audioData: ShortArray, size: Int) {
        // Only the first size shorts of audioData are processed. Audio arriving before initialize
        // or after release is dropped with a debug log.
        if (!isInitialized) {
            FileLogger.d(TAG, "processAudio: ASRManager not initialized, skipping audio data.")
            return
        }
        
        if (asrRecognizer == null) {
            FileLogger.w(TAG, "processAudio: asrRecognizer is null, skipping audio data.")
            return
        }
        
        asrRecognizer?.processAudio(audioData, size)
    }
    
    companion object {
        private const val TAG = "ASRManager"
        
        @Volatile
        private var INSTANCE: ASRManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): ASRManager {
            // Double-checked locking: the fast path reads without locking, and the second check
            // inside synchronized stops two threads from both constructing a manager.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ASRManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
