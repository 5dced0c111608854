/*
 * Wraps a native keyword-spotting engine behind one object per native handle, passing every call
 * through to JNI functions keyed by that handle. The constructor creates the handle and records it
 * in a shared map, which lets native code call back through the companion's static methods and
 * reach this object's listener. The asset-based initializeWithConfig copies keywords, config and
 * lexicon files from assets into the model directory, then hands their paths to the path-based
 * overload. The expected order is create, initialize, start, feed audio, stop, deinitialize, then
 * release, which removes the map entry and destroys the native object.
 */
package com.ralledor.kws

import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Sherpa-ONNX 关键词检测 JNI 类
 */
class SherpaKwsJNI {
    /**
     * Volatile so that the zero written by release is seen by threads that read the handle in the
     * other methods.
     */
    @Volatile
    private var nativeHandle: Long
    /**
     * Stays null until setListener is called; native callbacks that arrive before then are dropped
     * by the safe calls in the companion.
     */
    private var listener: KeywordListener? = null

    init {
        try {
            // The handle is assigned here and cleared by release. Zero means every later method
            // returns false, null or nothing instead of calling native code.
            nativeHandle = nativeCreate()
            if (nativeHandle == 0L) {
                Log.e(TAG, "Failed to create native manager: nativeCreate returned 0")
                Log.e(TAG, "Possible causes:")
                Log.e(TAG, "  1. Native library not loaded properly")
                Log.e(TAG, "  2. Memory allocation failed")
                Log.e(TAG, "  3. Check logcat for native library loading errors")
            } else {
                // Only a non-zero handle is registered, so the static callbacks can map the handle
                // native code passes back to this instance.
                instanceMap[nativeHandle] = this
                Log.d(TAG, "Native manager created successfully with handle: $nativeHandle")
            }
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load native library", e)
            // Rethrown so construction fails outright rather than returning an object whose handle
            // was never assigned.
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and rethrown as well, for the same reason.
            Log.e(TAG, "Exception during native manager creation", e)
            throw e
        }
    }

    /**
     * The single listener is replaced, not added to, so a later call silences the earlier
     * listener.
     */
    fun setListener(listener: KeywordListener) {
        this.listener = listener
    }

    /**
     * 校验模型文件
     * 
     * @param modelDir 模型目录路径
     * @return 校验结果
     */
    fun validateModelFiles(modelDir: String): ModelValidationResult {
        if (nativeHandle == 0L) {
            return ModelValidationResult(
                isValid = false,
                errorMessage = "Native handle无效"
            )
        }
        // Native code returns a JSON string or null; a null is replaced by a fixed JSON text that
        // parses to an invalid result.
        val jsonResult = nativeValidateModelFiles(modelDir)
        return parseModelValidationResult(jsonResult ?: """{"isValid":false,"errorMessage":"校验失败"}""")
    }

    /**
     * 从JSON字符串解析模型校验结果
     */
    private fun parseModelValidationResult(jsonStr: String): ModelValidationResult {
        return try {
            // getBoolean and getString throw if a key is missing or has the wrong type. For
            // example, {"isValid":true} without errorMessage ends in the catch below and yields
            // isValid=false.
            val json = JSONObject(jsonStr)
            val isValid = json.getBoolean("isValid")
            val errorMessage = json.getString("errorMessage")
            ModelValidationResult(isValid = isValid, errorMessage = errorMessage)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse model validation result: ${e.message}")
            ModelValidationResult(
                isValid = false,
                errorMessage = "解析校验结果失败: ${e.message}"
            )
        }
    }

    /**
     * 初始化关键词检测（keywords.txt、config.ini 和 lexicon.txt 从 assets 读取）
     * 
     * @param modelDir 模型目录路径
     * @param assetManager Android AssetManager，用于从 assets 读取 keywords.txt、config.ini 和 lexicon.txt
     * @return 是否初始化成功
     */
    fun initializeWithConfig(
        modelDir: String,
        assetManager: AssetManager
    ): Boolean {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Native handle is invalid (0), cannot initialize KWS")
            Log.e(TAG, "This usually means nativeCreate() failed during object construction")
            return false
        }
        
        Log.d(TAG, "Initializing KWS with native handle: $nativeHandle")
        Log.d(TAG, "  modelDir: $modelDir")
        Log.d(TAG, "  keywords.txt and config.ini will be read from assets")
        
        // 从 assets 读取 keywords.txt
        val keywordsContent = try {
            // The whole asset is read into memory. A missing keywords asset ends initialization
            // with false, unlike config and lexicon below, which are optional.
            assetManager.open("kws_model/keywords.txt").use { inputStream ->
                inputStream.readBytes()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read keywords.txt from assets", e)
            e.printStackTrace()
            return false
        }
        
        // 将关键词文件写入模型目录
        val tempKeywordsFile = try {
            // Written into modelDir under a fixed name, replacing any file left by an earlier
            // call. The directory must already exist and be writable, or this returns false.
            val file = File(modelDir, "temp_keywords.txt")
            file.writeBytes(keywordsContent)
            Log.d(TAG, "Keywords file extracted from assets to: ${file.absolutePath}")
            file.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read keywords.txt from assets", e)
            e.printStackTrace()
            return false
        }
        
        // 从 assets 读取 config.ini（如果存在）
        val tempConfigFile = try {
            // If this asset is missing or cannot be written, an empty string is passed on as the
            // config path.
            val configContent = assetManager.open("kws_model/config.ini").use { inputStream ->
                inputStream.readBytes()
            }
            val configFile = File(modelDir, "temp_config.ini")
            configFile.writeBytes(configContent)
            Log.d(TAG, "Config file extracted from assets to: ${configFile.absolutePath}")
            configFile.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "Config file not found in assets, will use default configuration: ${e.message}")
            ""
        }
        
        // 从 assets 读取 lexicon.txt（如果存在）
        val tempLexiconFile = try {
            // Same pattern as config: on any failure the lexicon path becomes an empty string,
            // which the path-based overload documents as "skip".
            val lexiconContent = assetManager.open("kws_model/lexicon.txt").use { inputStream ->
                inputStream.readBytes()
            }
            val lexiconFile = File(modelDir, "temp_lexicon.txt")
            lexiconFile.writeBytes(lexiconContent)
            Log.d(TAG, "Lexicon file extracted from assets to: ${lexiconFile.absolutePath}")
            lexiconFile.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "Lexicon file not found in assets, will skip: ${e.message}")
            ""
        }
        
        // 调用带文件路径的方法
        return initializeWithConfig(modelDir, tempKeywordsFile, tempConfigFile, tempLexiconFile)
    }

    /**
     * 初始化关键词检测（使用配置和关键词）
     * 
     * @param modelDir 模型目录路径
     * @param keywordsPath 关键词文件路径
     * @param configPath 配置文件路径
     * @param lexiconPath lexicon 文件路径（为空则跳过）
     * @return 是否初始化成功
     */
    fun initializeWithConfig(
        modelDir: String,
        keywordsPath: String,
        configPath: String,
        lexiconPath: String
    ): Boolean {
        // Checked again because this overload can also be called directly with existing file
        // paths.
        if (nativeHandle == 0L) {
            Log.e(TAG, "Native handle is invalid (0), cannot initialize KWS")
            Log.e(TAG, "This usually means nativeCreate() failed during object construction")
            return false
        }
        Log.d(TAG, "Initializing KWS with native handle: $nativeHandle")
        Log.d(TAG, "  modelDir: $modelDir")
        Log.d(TAG, "  keywordsPath: $keywordsPath")
        Log.d(TAG, "  configPath: $configPath")
        // An exception from the native call is turned into false. The also-block below runs on
        // every false, so after an exception both sets of log lines appear.
        return try {
            nativeInitializeWithConfig(nativeHandle, modelDir, keywordsPath, configPath, lexiconPath)
        } catch (e: Exception) {
            Log.e(TAG, "Exception during nativeInitializeWithConfig", e)
            e.printStackTrace()
            false
        }.also { success: Boolean ->
            if (!success) {
                Log.e(TAG, "nativeInitializeWithConfig returned false")
                Log.e(TAG, "Please check logcat for detailed error messages from native code")
            }
        }
    }

    /**
     * 开始关键词检测
     */
    fun start(): Boolean {
        if (nativeHandle == 0L) {
            Log.e(TAG, "Native handle is invalid")
            return false
        }
        // Returns the native result as is; no Kotlin-side running flag is kept, so isRunning
        // always asks native code.
        return nativeStart(nativeHandle)
    }

    /**
     * 停止关键词检测
     */
    fun stop(): Boolean {
        if (nativeHandle == 0L) {
            return false
        }
        return nativeStop(nativeHandle)
    }

    /**
     * 检查是否正在检测
     */
    fun isRunning(): Boolean {
        if (nativeHandle == 0L) {
            return false
        }
        return nativeIsRunning(nativeHandle)
    }

    /**
     * 处理音频数据
     * @param audioData 音频数据（16-bit PCM）
     * @param numSamples 样本数量
     */
    fun processAudio(audioData: ShortArray, numSamples: Int) {
        if (nativeHandle == 0L) {
            return
        }
        // The array and count go to native code unchanged; callers should keep numSamples no
        // larger than audioData.size.
        nativeProcessAudio(nativeHandle, audioData, numSamples)
    }

    /**
     * 处理一帧音频
     */
    fun processAudioFrame() {
        if (nativeHandle == 0L) {
            return
        }
        nativeProcessAudioFrame(nativeHandle)
    }

    /**
     * 设置关键词检测阈值
     * 
     * @param threshold 检测阈值
     */
    fun setKeywordsThreshold(threshold: Float) {
        if (nativeHandle == 0L) {
            Log.w(TAG, "Native handle is invalid, cannot set keywords threshold")
            return
        }
        // The threshold is forwarded without range checks.
        nativeSetKeywordsThreshold(nativeHandle, threshold)
    }

    /**
     * 注册关键词
     * 
     * @param keywords 关键词列表
     */
    fun setKeywords(keywords: List<String>) {
        if (nativeHandle == 0L) {
            Log.w(TAG, "Native handle is invalid, cannot set keywords")
            return
        }
        
        // An empty list returns before native code is reached, so this method cannot be used to
        // send an empty keyword set.
        if (keywords.isEmpty()) {
            Log.w(TAG, "Keywords list is empty")
            return
        }
        
        // Converted to Array<String> because the JNI signature takes a Java String array.
        nativeSetKeywords(nativeHandle, keywords.toTypedArray())
    }

    /**
     * 释放资源
     */
    fun release() {
        // The handle is read once into a local so that the value checked, unmapped and destroyed
        // is the same one.
        val handle = nativeHandle
        if (handle != 0L) {
            // Unmapped before destruction, so native callbacks that arrive during or after
            // nativeDestroy find no instance and are ignored.
            instanceMap.remove(handle)
            // Cleared before destroy, so a second release or a later call sees an invalid handle
            // instead of passing the freed one to native code.
            nativeHandle = 0L
            nativeDestroy(handle)
        }
    }

    /**
     * 反初始化关键词检测
     */
    fun deinitialize() {
        if (nativeHandle == 0L) {
            Log.w(TAG, "Native handle is invalid, cannot deinitialize")
            return
        }
        // Unlike release, this keeps the handle and its map entry, so the object still receives
        // callbacks and accepts later calls.
        nativeDeinitialize(nativeHandle)
    }

    /**
     * 获取模型版本信息
     * @param assetManager Android AssetManager
     * @return 版本信息，读取失败则返回null
     */
    fun getVersion(assetManager: AssetManager): ModelVersionInfo? {
        if (nativeHandle == 0L) {
            Log.w(TAG, "Native handle is invalid, cannot get version")
            return null
        }
        return try {
            // Any exception from the native call or parsing yields null instead of reaching the
            // caller.
            val versionJson = nativeGetVersion(nativeHandle, assetManager)
            parseVersionInfo(versionJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get KWS version", e)
            null
        }
    }

    /**
     * 解析版本信息JSON字符串
     * @param jsonStr JSON字符串，格式为: {"name":"...","version":"..."}
     * @return 版本信息对象
     */
    private fun parseVersionInfo(jsonStr: String): ModelVersionInfo? {
        return try {
            val json = JSONObject(jsonStr)
            // optString falls back to "" for missing keys, and both fields must be non-empty. For
            // example, {"name":"kws","version":""} returns null.
            val name = json.optString("name", "")
            val version = json.optString("version", "")
            
            if (name.isNotEmpty() && version.isNotEmpty()) {
                ModelVersionInfo(name = name, version = version)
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
     * Implemented by callers and invoked only through the static companion callbacks, which look
     * up the instance by handle.
     */
    interface KeywordListener {
        fun onError(error: String)
        fun onKeywordDetected(keyword: String, jsonResult: String?, timestamp: Long)
        fun onStatusChanged(isRunning: Boolean)
    }

    data class ModelVersionInfo(
        val name: String,
        val version: String
    )

    companion object {
        private const val TAG = "SherpaKwsJNI"
        /**
         * Shared by every instance. The concurrent map lets callback lookups run while other
         * threads create or release instances.
         */
        private val instanceMap = ConcurrentHashMap<Long, SherpaKwsJNI>()

        init {
            // Loaded in dependency order: the two Sherpa-ONNX libraries first, then the JNI
            // library that uses them.
            try {
                // 加载 Sherpa-ONNX C++ API 库
                System.loadLibrary("sherpa-onnx-cxx-api")
                // 加载 Sherpa-ONNX C API 库
                System.loadLibrary("sherpa-onnx-c-api")
                // 加载 KWS JNI 库
                System.loadLibrary("kws")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load native library", e)
                Log.e(TAG, "Error details: ${e.message}", e)
            }
        }

        // Native 方法
        @JvmStatic private external fun nativeCreate(): Long
        @JvmStatic private external fun nativeDestroy(handle: Long): Unit
        /**
         * Returns validation JSON with isValid and errorMessage, or null, and needs no handle.
         */
        @JvmStatic private external fun nativeValidateModelFiles(modelDir: String): String?
        @JvmStatic private external fun nativeInitializeWithConfig(
            handle: Long, modelDir: String, keywordsPath: String, configPath: String, lexiconPath: String
        ): Boolean
        @JvmStatic private external fun nativeDeinitialize(handle: Long): Unit
        @JvmStatic private external fun nativeStart(handle: Long): Boolean
        @JvmStatic private external fun nativeStop(handle: Long): Boolean
        @JvmStatic private external fun nativeProcessAudio(handle: Long, audioData: ShortArray, numSamples: Int): Unit
        @JvmStatic private external fun nativeProcessAudioFrame(handle: Long): Unit
        @JvmStatic private external fun nativeIsRunning(handle: Long): Boolean
        @JvmStatic private external fun nativeSetKeywords(handle: Long, keywords: Array<String>): Unit
        @JvmStatic private external fun nativeSetKeywordsThreshold(handle: Long, threshold: Float): Unit
        /**
         * Returns the JSON text that parseVersionInfo reads for name and version.
         */
        @JvmStatic private external fun nativeGetVersion(handle: Long, assetManager: AssetManager): String

        // JNI 回调（供 native 代码调用）
        @JvmStatic
        fun onKeywordDetectedNative(handle: Long, keyword: String, jsonResult: String?, timestamp: Long) {
            // An unknown handle, such as one already released, or a missing listener makes this do
            // nothing.
            instanceMap[handle]?.listener?.onKeywordDetected(keyword, jsonResult, timestamp)
        }

        /**
         * Same lookup-and-forward pattern as keyword detection, with no other effect.
         */
        @JvmStatic
        fun onStatusChangedNative(handle: Long, isRunning: Boolean) {
            instanceMap[handle]?.listener?.onStatusChanged(isRunning)
        }

        /**
         * Errors from native code reach the listener only while the handle is still in the map.
         */
        @JvmStatic
        fun onErrorNative(handle: Long, error: String) {
            instanceMap[handle]?.listener?.onError(error)
        }
    }
}
