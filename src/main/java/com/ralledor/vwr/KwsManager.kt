package com.ralledor.vwr

import android.content.Context
import com.ralledor.kws.SherpaKwsJNI
import java.io.File

/**
 * Keyword Spotting (KWS) Manager
 * 
 * Provides keyword spotting functionality through the SherpaKwsJNI wrapper.
 * 
 * Usage:
 * ```
 * val kwsManager = KwsManager(context)
 * kwsManager.initialize()
 * kwsManager.setListener(listener)
 * kwsManager.initializeWithConfig(modelDir, keywordsPath, null)
 * kwsManager.start()
 * // Feed audio periodically
 * kwsManager.processAudio(samples, samples.size)
 * kwsManager.stop()
 * kwsManager.release()
 * ```
 */
class KwsManager(private val context: Context) {
    companion object {
        private const val TAG = "KwsManager"
    }

    /**
     * Stays null until initialize() succeeds and again after release(). Every method then does
     * nothing, or returns false or null, rather than throwing.
     */
    private var sherpaKws: SherpaKwsJNI? = null
    private var listener: KeywordListener? = null
    /**
     * Holds the clamped 0-100 value, or null until setWakeupThreshold() is called or after
     * release().
     */
    private var wakeupThreshold: Int? = null // 0-100 scale

    /**
     * Keyword detection listener interface
     */
    interface KeywordListener {
        /**
         * Called when a keyword is detected
         * @param keyword The detected keyword text
         * @param jsonResult Full JSON result of the detection
         * @param timestamp Detection timestamp
         */
        fun onKeywordDetected(keyword: String, jsonResult: String?, timestamp: Long)

        /**
         * Called when an error occurs
         * @param error Error message
         */
        fun onError(error: String)

        /**
         * Called when KWS state changes
         * @param isRunning Whether KWS is currently running
         */
        fun onStatusChanged(isRunning: Boolean)
    }

    /**
     * Set the keyword detection listener
     * @param listener Listener to receive callbacks
     */
    fun setListener(listener: KeywordListener) {
        // The native callbacks read this field each time they fire, so it can be set before or
        // after initialize() and replaced later.
        this.listener = listener
    }

    /**
     * Initialize KWS manager (call once before use)
     * @return true if initialization successful, false otherwise
     */
    fun initialize(): Boolean {
        return try {
            // Repeated calls keep the existing native instance and whatever config it already
            // loaded. They still return true.
            if (sherpaKws == null) {
                FileLogger.i(TAG, "Initializing KWS manager...")
                sherpaKws = SherpaKwsJNI().apply {
                    setListener(object : SherpaKwsJNI.KeywordListener {
                        override fun onKeywordDetected(keyword: String, jsonResult: String?, timestamp: Long) {
                            // Forwarded only while a listener is set. After release() clears it,
                            // late native callbacks are dropped.
                            this@KwsManager.listener?.onKeywordDetected(keyword, jsonResult, timestamp)
                        }

                        override fun onError(error: String) {
                            this@KwsManager.listener?.onError(error)
                        }

                        override fun onStatusChanged(isRunning: Boolean) {
                            this@KwsManager.listener?.onStatusChanged(isRunning)
                        }
                    })
                }
                FileLogger.i(TAG, "KWS manager initialized successfully")
                true
            } else {
                FileLogger.d(TAG, "KWS manager already initialized")
                true
            }
        } catch (e: Exception) {
            // Any exception from creating the native wrapper leaves sherpaKws null, so later
            // calls stay no-ops.
            FileLogger.e(TAG, "Failed to initialize KWS manager", e)
            false
        }
    }

    /**
     * Validate model files
     * 
     * Requires the KWS manager to be initialized (call initialize() first).
     * 
     * @param modelDir Directory containing model files
     * @return ModelValidationResult containing validation status and error message if invalid,
     *         or null if the manager is not initialized
     */
    fun validateModelFiles(modelDir: String): com.ralledor.kws.ModelValidationResult? {
        if (sherpaKws == null) {
            FileLogger.e(TAG, "KWS manager not initialized, call initialize() first")
            return null
        }
        
        return sherpaKws?.validateModelFiles(modelDir)
    }

    /**
     * Initialize KWS with config file paths
     * 
     * If manager is not initialized, automatically calls initialize() first.
     * 
     * @param modelDir Directory containing model files (required)
     * @param keywordsPath Path to keywords file (required)
     * @param configPath Path to main config file (optional, config.ini in modelDir if null)
     * @param lexiconPath Path to lexicon file (optional, lexicon.txt in modelDir if null)
     * @return true if initialization successful, false otherwise
     */
    fun initializeWithConfig(
        modelDir: String?,
        keywordsPath: String?,
        configPath: String?,
        lexiconPath: String? = null
    ): Boolean {
        // Check if manager is initialized
        if (sherpaKws == null) {
            // Try to initialize automatically
            if (!initialize()) {
                FileLogger.e(TAG, "Failed to create KWS manager instance")
                return false
            }
        }
        
        // Validate required parameters
        if (modelDir.isNullOrBlank()) {
            FileLogger.e(TAG, "modelDir is required but is null or empty")
            return false
        }
        
        if (keywordsPath.isNullOrBlank()) {
            FileLogger.e(TAG, "keywordsPath is required but is null or empty")
            return false
        }
        
        return try {
            // Auto-construct optional paths from modelDir if not provided
            val actualConfigPath = configPath ?: if (modelDir.isNotBlank()) {
                // A default is built only when configPath is null; an empty string passed in is
                // used as is. Example: modelDir "/data/kws" gives "/data/kws/config.ini".
                File(modelDir, "config.ini").absolutePath
            } else {
                null
            }
            val actualLexiconPath = lexiconPath ?: if (modelDir.isNotBlank()) {
                File(modelDir, "lexicon.txt").absolutePath
            } else {
                null
            }
            
            // Convert null to empty string for JNI call
            val configPathStr = actualConfigPath ?: ""
            // The native call gets an empty string, never null, for a path it was not given.
            val lexiconPathStr = actualLexiconPath ?: ""
            
            // Debug: Log before JNI call
            FileLogger.i(TAG, "Calling native initializeWithConfig with:")
            FileLogger.i(TAG, "  modelDir: $modelDir")
            FileLogger.i(TAG, "  keywordsPath: $keywordsPath")
            FileLogger.i(TAG, "  configPath: $configPathStr")
            FileLogger.i(TAG, "  lexiconPath: $lexiconPathStr")
            
            // Native exceptions are caught below and reported as false, not rethrown.
            val success = sherpaKws?.initializeWithConfig(
                modelDir, keywordsPath, configPathStr, lexiconPathStr
            ) ?: false
            if (success) {
                FileLogger.i(TAG, "KWS initialized with config successfully")
            } else {
                FileLogger.e(TAG, "KWS initialization with config failed")
                // Debug: Check if model.ini exists after failed init
                val modelIniFile = File(modelDir, "model.ini")
                // This check only adds a log line and does not change the returned result.
                FileLogger.e(TAG, "After failed init, checking model.ini: exists=${modelIniFile.exists()}, path=${modelIniFile.absolutePath}")
            }
            success
        } catch (e: Exception) {
            FileLogger.e(TAG, "Exception during KWS initialization with config", e)
            e.printStackTrace()
            false
        }
    }

    /**
     * Start KWS
     * @return true if started successfully, false otherwise
     */
    fun start(): Boolean {
        // False here covers both "not initialized" and a native start failure; callers cannot tell
        // them apart.
        return sherpaKws?.start() ?: false
    }

    /**
     * Stop KWS
     * @return true if stopped successfully, false otherwise
     */
    fun stop(): Boolean {
        return sherpaKws?.stop() ?: false
    }

    /**
     * Check if KWS is running
     * @return true if running, false otherwise
     */
    fun isRunning(): Boolean {
        return sherpaKws?.isRunning() ?: false
    }

    /**
     * Process audio data for keyword detection
     * 
     * This method accepts PCM 16-bit audio data and processes it for keyword detection.
     * 
     * @param audioData PCM 16-bit audio samples (shorts)
     * @param numSamples Number of samples in the array
     */
    fun processAudio(audioData: ShortArray, numSamples: Int) {
        // numSamples is passed to the native call without being checked against audioData.size.
        sherpaKws?.processAudio(audioData, numSamples)
    }

    /**
     * Process an audio frame for keyword detection
     * 
     * Delegates to the native processAudioFrame() if the manager is initialized.
     */
    fun processAudioFrame() {
        // Takes no audio argument; frames must come from the native side.
        sherpaKws?.processAudioFrame()
    }

    /**
     * Set wakeup threshold using KWS service scale (0-100)
     * Higher = more strict/hard to trigger (fewer false positives)
     * Lower = less strict/easier to trigger (more false positives)
     * 
     * Note: The threshold is only applied to native KWS if the manager is initialized
     * 
     * @param threshold Threshold value 0-100 (converted to 0.0-1.0 for JNI)
     */
    fun setWakeupThreshold(threshold: Int) {
        // Out-of-range input is clamped, not rejected. Examples: 150 becomes 100 (1.0), 75 becomes
        // 0.75, -5 becomes 0 (0.0).
        val clampedThreshold = threshold.coerceIn(0, 100)
        wakeupThreshold = clampedThreshold
        
        // Convert 0-100 scale to 0.0-1.0 for JNI
        val jniThreshold = clampedThreshold / 100.0f
            
        // Apply threshold to native KWS if available
        sherpaKws?.setKeywordsThreshold(jniThreshold)
        // Logs the clamped value, not the value the caller passed in.
        FileLogger.d(TAG, "Wakeup threshold set: $clampedThreshold (JNI threshold: $jniThreshold)")
    }

    /**
     * Set keywords from list
     * Requires KWS manager to be initialized (call initialize() first)
     * @param keywords List of keywords to detect
     */
    fun setKeywords(keywords: List<String>) {
        if (sherpaKws == null) {
            FileLogger.w(TAG, "KWS manager not initialized, cannot set keywords")
            return
        }
        // An empty list is ignored, so any previously set keywords stay in effect.
        if (keywords.isEmpty()) {
            FileLogger.w(TAG, "Keywords list is empty")
            return
        }
        
        sherpaKws?.setKeywords(keywords)
        FileLogger.d(TAG, "Keywords set via KwsManager: $keywords")
    }

    /**
     * Get current wakeup threshold
     * @return Current threshold value (0-100), or null if not set
     */
    fun getWakeupThreshold(): Int? {
        return wakeupThreshold
    }

    /**
     * Release resources and cleanup
     * Should be called when KWS manager is no longer needed
     */
    fun release() {
        // Stop KWS if running
        sherpaKws?.stop()
        
        // Release native resources
        sherpaKws?.release()
        // Runs after the native stop() and release() calls. From here on every method is a no-op
        // until initialize() builds a new native instance.
        sherpaKws = null
        listener = null
        // Cleared so getWakeupThreshold() returns null until a threshold is set again.
        wakeupThreshold = null
    }
}
