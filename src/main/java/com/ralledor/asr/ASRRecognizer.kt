/*
 * Wraps a native speech recognition engine reached through JNI. The companion loads the native
 * libraries once, and `initialize` checks the model folders before starting the engine with them.
 * The caller then calls `startRecognition`, which stores the result callback and sets `isActive`,
 * and pushes 16-bit PCM through `processAudio`, which turns the samples into little-endian bytes
 * for the engine. The native side reports text by calling `onASRResultNative`, which passes it to
 * the stored callback on the main thread. `isInitialized` and `isActive` guard every native call,
 * so the calls must come in this order: `initialize`, `startRecognition`, `processAudio`, then
 * `stopRecognition` and finally `deinitialize` or `release`.
 */
package com.ralledor.asr

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ASRRecognizer(private val context: Context) {
    
    companion object {
        private const val TAG = "ASRRecognizer"
        private const val VOICE_CHAIN_TAG = "VoiceChain"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = android.media.AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = android.media.AudioFormat.ENCODING_PCM_16BIT
        private const val BUFFER_SIZE_FACTOR = 2
        
        /**
         * The libraries load one after another in the listed order. An `UnsatisfiedLinkError` is
         * logged and then rethrown, so a missing library makes class initialization fail and no
         * `ASRRecognizer` can be used.
         */
        init {
            try {
                Log.d(TAG, "开始加载 native 库...")
                
                // 1. onnxruntime
                Log.d(TAG, "正在加载: onnxruntime")
                System.loadLibrary("onnxruntime")
                Log.d(TAG, "成功加载: onnxruntime")
                
                // 2. sherpa-onnx-cxx-api
                Log.d(TAG, "正在加载: sherpa-onnx-cxx-api")
                System.loadLibrary("sherpa-onnx-cxx-api")
                Log.d(TAG, "成功加载: sherpa-onnx-cxx-api")
                
                // 3. sherpa-onnx-c-api
                Log.d(TAG, "正在加载: sherpa-onnx-c-api")
                System.loadLibrary("sherpa-onnx-c-api")
                Log.d(TAG, "成功加载: sherpa-onnx-c-api")
                
                // 4. tokenizers_cpp
                Log.d(TAG, "正在加载: tokenizers_cpp")
                System.loadLibrary("tokenizers_cpp")
                Log.d(TAG, "成功加载: tokenizers_cpp")
                
                // 5. onnxruntime4j_jni
                Log.d(TAG, "正在加载: onnxruntime4j_jni")
                System.loadLibrary("onnxruntime4j_jni")
                Log.d(TAG, "成功加载: onnxruntime4j_jni")
                
                // 6. asrintention
                Log.d(TAG, "正在加载: asrintention")
                System.loadLibrary("asrintention")
                Log.d(TAG, "成功加载: asrintention")
                
                Log.i(TAG, "所有 native 库加载完成")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load native library", e)
                throw e
            }
        }
    }
    
    // JNI 方法
    private external fun nativeInitASR(filesDir: String, configPath: String): Boolean
    private external fun nativeReleaseASR()
    private external fun nativeDeinitializeASR()
    private external fun nativeProcessAudio(audioData: ByteArray, numBytes: Int)
    private external fun nativeProcessAudioFrame()
    private external fun nativeClearBuffer()
    private external fun nativeFlushVAD()  // 主动刷新VAD
    private external fun nativeGetVersion(assetManager: AssetManager): String
    
    private var isInitialized = false
    private var isActive = false
    /**
     * `SupervisorJob` keeps one failed child from cancelling the others. `release` cancels the
     * scope, and after that any job launched in it is cancelled at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var recognitionJob: Job? = null
    private var skipAudioLogCounter = 0
    
    // 全局回调引用，供 JNI 回调使用
    private var currentCallback: RecognitionCallback? = null
    
    /**
     * `onResult` is always called on the main thread. `onError` is only called from
     * `startRecognition` when the recognizer is not initialized, and it runs on the caller's
     * thread.
     */
    interface RecognitionCallback {
        fun onResult(text: String, transcriptionTime: Long)
        fun onError(error: String)
    }
    
    /**
     * 版本信息
     */
    data class ModelVersionInfo(val name: String, val version: String)
    
    /**
     * 初始化ASR识别器
     * @param modelDir 外部模型根目录路径
     */
    fun initialize(modelDir: String, assetManager: AssetManager): Boolean {
        /**
         * A repeated call returns true without checking the folders again. The flag is set only
         * after the native init succeeds, so a failed call can be retried.
         */
        if (isInitialized) {
            return true
        }
        
        try {
            // The required layout is `modelDir/asr_models/intent_models`. If either folder is
            // missing or is not a directory, the method returns false before any native call.
            val asrModelsDir = File(modelDir, "asr_models")
            val intentModelsDir = File(asrModelsDir, "intent_models")
            Log.d(TAG, "Checking external ASR models directory:")
            Log.d(TAG, "  modelDir: $modelDir")
            Log.d(TAG, "  asr_models exists: ${asrModelsDir.exists()} (${asrModelsDir.absolutePath})")
            Log.d(TAG, "  intent_models exists: ${intentModelsDir.exists()} (${intentModelsDir.absolutePath})")

            if (!asrModelsDir.exists() || !asrModelsDir.isDirectory) {
                Log.e(TAG, "ASR models directory does not exist: ${asrModelsDir.absolutePath}")
                return false
            }

            if (!intentModelsDir.exists() || !intentModelsDir.isDirectory) {
                Log.e(TAG, "intent_models directory does not exist: ${intentModelsDir.absolutePath}")
                return false
            }

            // 尝试获取可选的 config.ini 文件路径（如果存在）
            val configPath = try {
                val configFile = File(asrModelsDir, "config.ini")
                if (configFile.exists()) {
                    Log.d(TAG, "Using config.ini from external model directory: ${configFile.absolutePath}")
                    configFile.absolutePath
                } else {
                    Log.w(TAG, "config.ini not found in external model directory, will use default configuration")
                    "" // 传递空字符串，让 Native 代码使用默认配置
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to check config.ini: ${e.message}, will use default configuration")
                "" // 出错时使用默认配置
            }

            // The native init gets the root `modelDir`, not `asrModelsDir`, together with the
            // config path worked out above.
            if (!nativeInitASR(modelDir, configPath)) {
                Log.e(TAG, "Failed to initialize ASR models")
                return false
            }

            isInitialized = true
            Log.i(TAG, "ASR Recognizer initialized successfully with external models")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize ASR recognizer", e)
            return false
        }
    }
    
    /**
     * 开始持续识别
     * @param callback 识别结果回调
     */
    fun startRecognition(callback: RecognitionCallback) {
        if (!isInitialized) {
            callback.onError("ASR not initialized")
            return
        }

        // 设置全局回调，供 JNI 层回调使用
        currentCallback = callback

        if (isActive) {
            Log.w(TAG, "ASR recognition already active")
            return
        }
        
        isActive = true
        
        Log.i(TAG, "ASR recognition started, waiting for audio data...")
        
        // This job does no work. `delay(Long.MAX_VALUE)` suspends until `stopRecognition` cancels
        // it, and the `CancellationException` is caught here. Audio is not pulled here; the caller
        // must push it through `processAudio`.
        recognitionJob = scope.launch {
            Log.d(TAG, "ASR recognition job launched.")
            try {
                delay(Long.MAX_VALUE)
            } catch (e: Exception) {
                Log.d(TAG, "ASR recognition job cancelled.")
            }
        }
    }
    
    /**
     * JNI 层回调方法 - 由 C++ 层调用
     * 注意：此方法名称和签名必须与 native 层的 JNI 调用匹配
     */
    private fun onASRResultNative(text: String, asrTime: Long) {
        // 通过全局回调引用将结果传递给上层
        val cb = currentCallback
        // The callback is read once into `cb`, so the null check and the delivery use the same
        // value even if `startRecognition` swaps the field at the same time.
        voiceChainLog("NATIVE_CB", "text=\"$text\" asrTimeMs=$asrTime hasCallback=${cb != null}")
        Log.d(TAG, "[回调接收] 收到识别结果: \"$text\" [ASR耗时: ${asrTime}ms]")
        
        if (cb != null && text.isNotEmpty()) {
            Log.i(TAG, "[识别成功] \"$text\" [ASR: ${asrTime}ms]")
            // Each result gets a fresh, unbound Main scope. This moves the callback off the native
            // thread, and `release` does not cancel these launches. Empty text is never delivered.
            CoroutineScope(Dispatchers.Main).launch {
                cb.onResult(text, asrTime)
            }
        } else {
            if (cb == null) {
                Log.w(TAG, "[回调警告] callback为null")
            }
            if (text.isEmpty()) {
                Log.d(TAG, "[回调警告] 识别结果为空")
            }
        }
    }
    
    /**
     * 停止持续识别
     */
    fun stopRecognition() {
        // Nothing happens unless a session is active, so the VAD is flushed only at the end of a
        // real session.
        if (!isActive) {
            return
        }

        isActive = false
        recognitionJob?.cancel()
        
        // 主动刷新VAD
        try {
            // Flushing after the job is cancelled lets the native VAD finish any speech it still
            // holds. Any result this produces is still delivered, because `currentCallback` is
            // kept.
            nativeFlushVAD()
        } catch (e: Exception) {
            Log.e(TAG, "Error flushing VAD", e)
        }

        Log.i(TAG, "ASR recognition stopped")
    }

    /**
     * 刷新 native 层的流式 VAD 状态（仅在已初始化时）。
     */
    fun flushStreamingState() {
        // Unlike `stopRecognition`, this checks only `isInitialized`, so the VAD can be flushed
        // while recognition is not active.
        if (!isInitialized) {
            return
        }
        voiceChainLog("FLUSH", "nativeFlushVAD begin isActive=$isActive")
        try {
            nativeFlushVAD()
            voiceChainLog("FLUSH", "nativeFlushVAD done")
        } catch (e: Exception) {
            voiceChainLog("FLUSH", "nativeFlushVAD failed: ${e.message}")
            Log.e(TAG, "flushStreamingState failed", e)
        }
    }
    
    /**
     * Drops the audio the native side holds and has not recognised yet.
     */
    fun clearBuffer() {
        // Before `initialize` succeeds, this call does nothing.
        if (isInitialized) {
            nativeClearBuffer()
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // `stopRecognition` runs first so its flush happens while the native engine still exists.
        // The scope is cancelled last, so this instance cannot launch recognition jobs again.
        stopRecognition()
        
        if (isInitialized) {
            nativeReleaseASR()
            isInitialized = false
        }
        
        scope.cancel()
    }
    
    /**
     * 检查是否已初始化
     */
    fun isReady(): Boolean = isInitialized
    
    /**
     * 是否正在识别（始终返回 false）
     */
    fun isRecording(): Boolean = false
    
    /**
     * 获取ASR模型版本信息
     * @return ModelVersionInfo 或 null（如果未初始化）
     */
    fun getVersion(assetManager: AssetManager): ModelVersionInfo? {
        // Before initialization, this returns null without calling the native side.
        if (!isInitialized) {
            Log.w(TAG, "ASR not initialized, cannot get version")
            return null
        }
        
        return try {
            val json = nativeGetVersion(assetManager)
            parseVersionInfo(json)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get ASR version", e)
            null
        }
    }
    
    /**
     * 解析版本信息JSON
     */
    private fun parseVersionInfo(jsonStr: String): ModelVersionInfo? {
        return try {
            val jsonObj = JSONObject(jsonStr)
            // `optString` gives "" for a missing key, so a partial JSON such as `{"name":"x"}`
            // leads to null and not a half-filled result.
            val name = jsonObj.optString("name", "")
            val version = jsonObj.optString("version", "")
            
            if (name.isNotEmpty() && version.isNotEmpty()) {
                ModelVersionInfo(name, version)
            } else {
                Log.w(TAG, "Version info is empty: name=$name, version=$version")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse version info JSON: $jsonStr", e)
            null
        }
    }
    
    /**
     * 反初始化ASR模型
     * 并将 isInitialized 置为 false，允许后续重新初始化
     */
    fun deinitialize() {
        // 停止识别
        stopRecognition()
        
        // 反初始化 native 层的模型
        if (isInitialized) {
            // Unlike `release`, this keeps the coroutine scope alive, so `initialize` followed by
            // `startRecognition` works again afterwards.
            nativeDeinitializeASR()
            isInitialized = false  // 反初始化后设置为 false，允许重新初始化
            Log.i(TAG, "ASR deinitialized (ready for re-initialization)")
        } else {
            Log.d(TAG, "ASR not initialized, nothing to deinitialize")
        }
    }
    
    /**
     * 递归复制 assets 文件（支持目录）
     * @param assetManager AssetManager 实例
     * @param assetPath assets 中的路径
     * @param targetDir 目标目录
     * @return 是否成功
     */
    private fun copyAssetsRecursive(
        assetManager: AssetManager,
        assetPath: String,
        targetDir: File
    ): Boolean {
        return try {
            // `list` returns an empty array both for a file and for an empty folder. The code
            // first tries to open the path as a file; if that throws, it treats the path as an
            // empty folder and creates it. In this branch `targetDir` is the path of the target
            // file itself.
            val files = assetManager.list(assetPath)
            if (files == null || files.isEmpty()) {
                // 可能是文件，尝试直接复制
                try {
                    val targetFile = targetDir
                    targetFile.parentFile?.mkdirs()
                    assetManager.open(assetPath).use { input ->
                        FileOutputStream(targetFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    Log.d(TAG, "Copied file: $assetPath -> ${targetDir.absolutePath}")
                    true
                } catch (e: Exception) {
                    // 无法作为文件打开，可能是空目录
                    if (!targetDir.isDirectory && !targetDir.mkdirs()) {
                        Log.e(TAG, "Failed to create directory: ${targetDir.absolutePath}")
                        false
                    } else {
                        Log.d(TAG, "Created directory: ${targetDir.absolutePath}")
                        true
                    }
                }
            } else {
                // 是目录，递归复制
                if (!targetDir.exists()) {
                    if (!targetDir.mkdirs()) {
                        Log.e(TAG, "Failed to create directory: ${targetDir.absolutePath}")
                        return false
                    }
                }
                
                // 记录当前目录的条目数用于调试
                Log.d(TAG, "Copying directory: $assetPath -> ${targetDir.absolutePath} (${files.size} items)")
                
                var successCount = 0
                for (file in files) {
                    // When the root asset path is "", the child name is used as it is, with no
                    // leading slash.
                    val sourcePath = if (assetPath.isEmpty()) file else "$assetPath/$file"
                    val targetFile = File(targetDir, file)
                    if (copyAssetsRecursive(assetManager, sourcePath, targetFile)) {
                        successCount++
                    } else {
                        Log.e(TAG, "Failed to copy asset: $sourcePath")
                        // The copy stops at the first failure. Anything already copied stays on
                        // disk.
                        return false
                    }
                }
                
                Log.d(TAG, "Successfully copied $successCount items from $assetPath")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception copying assets from $assetPath to ${targetDir.absolutePath}", e)
            e.printStackTrace()
            false
        }
    }

    private fun voiceChainLog(stage: String, message: String) {
        Log.i(VOICE_CHAIN_TAG, "[VOICE_CHAIN][$stage] $message")
    }

    /**
     * The counter goes up on every call, and a line is logged only on multiples of `every`. With
     * the default of 40, the 40th, 80th and later multiples are logged, each tagged with its tick.
     */
    private fun voiceChainLogThrottled(stage: String, message: String, every: Int = 40) {
        skipAudioLogCounter++
        if (skipAudioLogCounter % every != 0) return
        voiceChainLog(stage, "$message tick=$skipAudioLogCounter")
    }

    /**
     * 将音频块写入底层识别引擎。
     * audioData 为 ShortArray（16-bit PCM），size 为有效样本数。
     * 必须在 isActive 时由调用方推流；否则被丢弃。
     */
    fun processAudio(audioData: ShortArray, size: Int) {
        // Audio that arrives while inactive is thrown away. The warning is logged on every such
        // call, while the VOICE_CHAIN line appears only on every 40th.
        if (!isActive) {
            voiceChainLogThrottled("SKIP_AUDIO", "not active size=$size")
            Log.w(
                TAG,
                "processAudio: ASRRecognizer not active (isActive=$isActive), skipping audio data."
            )
            return
        }

        // `size` must not be larger than `audioData.size`, or the loop below throws
        // `ArrayIndexOutOfBoundsException`.
        if (size <= 0) return

        // 关键：ShortArray -> ByteArray（16-bit PCM, little-endian）
        val byteArray = ByteArray(size * 2)
        // Low byte first. For example, sample -2 gives `v = -2`. `v and 0xFF` is `0xFE`, and `v
        // ushr 8` is `0x00FFFFFF`, which masks to `0xFF`. The result is the bytes FE FF.
        for (i in 0 until size) {
            val v = audioData[i].toInt()
            byteArray[i * 2] = (v and 0xFF).toByte()
            byteArray[i * 2 + 1] = ((v ushr 8) and 0xFF).toByte()
        }

        // 把音频块送入底层识别引擎（JNI）
        nativeProcessAudio(byteArray, byteArray.size)
        
        // The bytes are pushed first, and then the native side is asked to process a frame. Any
        // text it recognizes comes back through `onASRResultNative`.
        nativeProcessAudioFrame()
    }
    
}
