package com.ralledor.vwr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat

/**
 * Audio recorder with cross-platform compatibility (Android + Harmony).
 * Handles audio recording with proper thread management and playback pause support.
 */
class AudioRecorder(private val context: Context) {
    
    /**
     * 16 kHz mono 16-bit PCM is 16000 samples or 32000 bytes per second of audio.
     */
    companion object {
        private const val TAG = "AudioRecorder"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }
    
    /**
     * onAudioData is called from two threads: AudioThread with captured samples, and ProcessThread
     * with an empty array and size 0. Implementations must tolerate both threads calling it.
     */
    interface AudioDataCallback {
        fun onAudioData(buffer: ShortArray, size: Int)
        fun onError(error: String)
    }
    
    /**
     * This class only ever calls onPermissionRequired; the other two methods are never called
     * here.
     */
    interface PermissionCallback {
        fun onPermissionRequired()
        fun onPermissionGranted()
        fun onPermissionDenied()
    }
    
    /**
     * The threads, handlers and recorder are only non-null between a successful start and
     * stopRecording. While recording, a null audioRecord marks a hard pause.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Held by each read on the audio thread and by a hard pause, so the recorder is never stopped
     * and released in the middle of a read.
     */
    private val recordLock = Any()
    private var callback: AudioDataCallback? = null
    private var permissionCallback: PermissionCallback? = null
    
    // Playback pause support
    @Volatile
    var isPaused = false
        private set
    
    // Recording state
    @Volatile
    var isRecording = false
        private set
    
    // Thread management
    private var audioThread: HandlerThread? = null
    private var audioHandler: Handler? = null
    private var processThread: HandlerThread? = null
    private var processHandler: Handler? = null
    
    // Buffer size for reinitialize
    private var savedBufferSize = 0
    
    /**
     * Set callback for audio data delivery.
     */
    fun setAudioDataCallback(callback: AudioDataCallback) {
        this.callback = callback
    }
    
    /**
     * Set callback for permission requests.
     */
    fun setPermissionCallback(callback: PermissionCallback) {
        this.permissionCallback = callback
    }
    
    /**
     * Start recording; notifies the permission callback if RECORD_AUDIO is missing.
     * 
     * @return true if recording is running, false otherwise
     */
    fun startRecording(): Boolean {
        // On a missing permission, both callbacks are notified, nothing is created and false is
        // returned.
        val hasPermission = hasRecordAudioPermission()
        
        if (!hasPermission) {
            FileLogger.w(TAG, "RECORD_AUDIO permission not granted")
            callback?.onError("No permission to record audio")
            permissionCallback?.onPermissionRequired()
            return false
        }
        
        return startAudioRecordingInternal()
    }
    
    /**
     * Stop audio recording.
     */
    fun stopRecording() {
        // If recording never started, no threads or recorder exist, so there is nothing to tear
        // down.
        if (!isRecording) {
            FileLogger.d(TAG, "Audio recording not started")
            return
        }
        
        // Cleared first so that a loop body running right now does not re-post itself.
        isRecording = false
        
        // Cancel all pending callbacks
        processHandler?.removeCallbacksAndMessages(null)
        audioHandler?.removeCallbacksAndMessages(null)
        
        // Threads are quit and joined before the recorder is stopped and released. Each join waits
        // up to 1000 ms, so this call can block the caller for about 2 s.
        stopAudioRecordingInternal()
    }
    
    /**
     * Check if app has RECORD_AUDIO permission.
     */
    private fun hasRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** 华为等设备用 MIC，其余设备用 VOICE_RECOGNITION */
    private fun selectAudioSource(): Int {
        return if (DeviceCompat.isHuaweiLikeDevice()) {
            FileLogger.i(TAG, "Using MIC audio source for ${Build.MANUFACTURER}/${Build.BRAND} device")
            MediaRecorder.AudioSource.MIC
        } else {
            MediaRecorder.AudioSource.VOICE_RECOGNITION
        }
    }

    /** 构建并初始化 AudioRecord；失败时释放并返回 null */
    private fun createAudioRecord(bufferSize: Int): AudioRecord? {
        val source = selectAudioSource()
        val ar = AudioRecord(source, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize)
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            FileLogger.e(TAG, "Failed to initialize AudioRecord, source=${selectAudioSource()}")
            ar.release()
            return null
        }
        return ar
    }

    /**
     * Start audio recording and read loop.
     */
    private fun startAudioRecordingInternal(): Boolean {
        // isRecording stays true during both kinds of pause, so calling start while paused returns
        // true and does not resume delivery.
        if (isRecording) {
            FileLogger.w(TAG, "Audio recording already started")
            return true
        }
        
        // Calculate buffer size
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        // getMinBufferSize reports failure as a negative error code instead of a size.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            FileLogger.e(TAG, "Invalid audio parameters")
            callback?.onError("Invalid audio parameters")
            return false
        }
        
        // Use four times the minimum buffer size
        val bufferSize = minBufferSize * 4
        // Kept so that a hard resume builds the recorder with the same size the read loop's arrays
        // were sized from.
        savedBufferSize = bufferSize
        
        // On failure, isRecording stays false and no threads are started.
        audioRecord = createAudioRecord(bufferSize)
        if (audioRecord == null) {
            callback?.onError("Failed to initialize audio recorder")
            return false
        }
        
        // Start recording
        audioRecord?.startRecording()
        FileLogger.d(TAG, "AudioRecord started")
        // Set before the loops are posted, because both loops exit on their first pass when it is
        // false.
        isRecording = true
        
        // Create and start audio thread
        audioThread = HandlerThread("AudioThread")
        audioThread!!.start()
        audioHandler = Handler(audioThread!!.looper)
        
        // Read loop: 录音数据线程，启动后一直运行直到 stopRecording
        // 即使在播放音频时也继续录音，但会暂停数据发送给识别引擎
        audioHandler?.post(object : Runnable {
            override fun run() {
                if (!isRecording) {
                    return
                }
                
                // While paused, skip reading and check again after 100ms
                if (isPaused) {
                    if (isRecording && audioHandler != null) {
                        val thread = audioThread
                        if (thread != null && thread.isAlive) {
                            try {
                                audioHandler?.postDelayed(this, 100)
                            } catch (e: IllegalStateException) {
                                FileLogger.w(TAG, "Failed to post to audio handler during pause", e)
                            }
                        }
                    }
                    return
                }
                
                // 16-bit samples take 2 bytes each, so the array holds half as many shorts. A new
                // array is allocated for every read, so an array passed to onAudioData is never
                // overwritten by a later read.
                val buffer = ShortArray(bufferSize / 2)
                // A null recorder yields 0, and nothing is delivered for that pass.
                val read = synchronized(recordLock) { audioRecord?.read(buffer, 0, buffer.size) } ?: 0
                
                if (read > 0) {
                    callback?.onAudioData(buffer, read)
                } else if (read < 0) {
                    FileLogger.e(TAG, "Error reading audio: $read")
                    callback?.onError("Error reading audio data: $read")
                }
                
                // Check again before re-posting
                if (isRecording && audioHandler != null) {
                    val thread = audioThread
                    if (thread != null && thread.isAlive) {
                        try {
                            // Re-posted with no delay; the read call sets the pace.
                            audioHandler?.post(this)
                        } catch (e: IllegalStateException) {
                            FileLogger.w(TAG, "Failed to post to audio handler, thread may be dead", e)
                        }
                    }
                }
            }
        })
        
        // Create and start process thread
        processThread = HandlerThread("ProcessThread")
        processThread!!.start()
        processHandler = Handler(processThread!!.looper)
        
        // Process loop: runs every 50ms (处理线程，按固定间隔向识别引擎发送空 buffer 触发处理)
        processHandler?.post(object : Runnable {
            override fun run() {
                if (!isRecording) {
                    return
                }
                
                // If paused (playing audio), skip processing and check again later
                if (isPaused) {
                    if (isRecording && processHandler != null) {
                        val thread = processThread
                        if (thread != null && thread.isAlive) {
                            try {
                                processHandler?.postDelayed(this, 100) // Check again after 100ms
                            } catch (e: IllegalStateException) {
                                FileLogger.w(TAG, "Failed to post to process handler during pause", e)
                            }
                        }
                    }
                    return
                }
                
                // Send empty buffer to trigger processing
                callback?.onAudioData(ShortArray(0), 0)
                
                // Check again before re-posting
                if (isRecording && processHandler != null) {
                    val thread = processThread
                    if (thread != null && thread.isAlive) {
                        try {
                            processHandler?.postDelayed(this, 50)
                        } catch (e: IllegalStateException) {
                            FileLogger.w(TAG, "Failed to post to process handler, thread may be dead", e)
                        }
                    }
                }
            }
        })
        
        return true
    }
    
    /**
     * Pause recording for playback (soft pause - keeps AudioRecord alive).
     * 只暂停向回调发送 PCM（onAudioData），AudioRecord 保持运行。
     */
    fun pauseRecordingForPlayback() {
        // A no-op if already paused, whether the earlier pause was soft or hard.
        if (!isRecording || isPaused) {
            VoiceChainLog.d("MIC", "pauseRecordingForPlayback skip recording=$isRecording paused=$isPaused")
            FileLogger.d(TAG, "pauseRecordingForPlayback: skip, isRecording=$isRecording, isPaused=$isPaused")
            return
        }
        // Only the flag changes. On their next pass, the read loop stops calling read and the
        // process loop stops ticking.
        isPaused = true
        VoiceChainLog.i("MIC", "pauseRecordingForPlayback soft pause")
        FileLogger.d(TAG, "pauseRecordingForPlayback: soft pause, AudioRecord kept alive")
    }
    
    /**
     * Resume recording after playback.
     * isPaused 变为 false 后，录音线程的下一帧即恢复回调。
     */
    fun resumeRecordingAfterPlayback(): Boolean {
        if (!isRecording) {
            FileLogger.d(TAG, "resumeRecordingAfterPlayback: not recording")
            return false
        }
        if (!isPaused) {
            return true
        }
        // A null recorder while paused means pauseRecording released it, so it has to be rebuilt.
        if (audioRecord == null) {
            FileLogger.w(TAG, "resumeRecordingAfterPlayback: AudioRecord is null, fallback to hard resume")
            return resumeRecording()
        }
        isPaused = false
        VoiceChainLog.i("MIC", "resumeRecordingAfterPlayback soft resume")
        FileLogger.d(TAG, "resumeRecordingAfterPlayback: soft resume")
        return true
    }
    
    /**
     * Pause recording (forcefully stops AudioRecord to release resources).
     * Use this when you need to fully stop audio recording.
     * For playback pause, use pauseRecordingForPlayback() instead.
     */
    fun pauseRecording() {
        if (!isRecording || isPaused) {
            FileLogger.d(TAG, "pauseRecording: not recording or already paused, isRecording=$isRecording, isPaused=$isPaused")
            return
        }
        
        FileLogger.d(TAG, "pauseRecording: Pausing audio recording")
        VoiceChainLog.i("MIC", "pauseRecording hard pause (release AudioRecord)")
        // Set before the recorder is stopped and released, so the read loop stops reading from it.
        isPaused = true
        
        synchronized(recordLock) {
            try {
                audioRecord?.stop()
            } catch (e: IllegalStateException) {
                FileLogger.w(TAG, "AudioRecord already stopped during pause", e)
            }

            // Release AudioRecord resources (will be recreated when resuming)
            audioRecord?.release()
            // Setting this to null is what the resume methods check to choose a hard resume.
            audioRecord = null
        }
        FileLogger.d(TAG, "Audio recording paused, AudioRecord released")
    }
    
    /**
     * Resume recording.
     * If AudioRecord was forcefully stopped (via pauseRecording()), it will be recreated.
     * If just paused for playback (via pauseRecordingForPlayback()), it will just resume.
     * 
     * @return true if resume successful, false otherwise
     */
    fun resumeRecording(): Boolean {
        if (!isRecording) {
            FileLogger.d(TAG, "resumeRecording: not in recording state, nothing to resume")
            return false
        }
        if (!isPaused) {
            FileLogger.d(TAG, "resumeRecording: not paused, already recording")
            return true
        }
        
        // If AudioRecord was released (forcefully paused), recreate it
        if (audioRecord == null) {
            VoiceChainLog.i("MIC", "resumeRecording hard resume")
            FileLogger.d(TAG, "resumeRecording: hard resume, re-creating AudioRecord")
            
            // Check permission before recreating AudioRecord
            if (!hasRecordAudioPermission()) {
                FileLogger.e(TAG, "resumeRecording: RECORD_AUDIO permission not granted")
                callback?.onError("No permission to record audio on resume")
                return false
            }
            
            // Use saved buffer size or recalculate
            val bufferSize = if (savedBufferSize > 0) savedBufferSize else {
                val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
                if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    FileLogger.e(TAG, "Invalid audio parameters on resume")
                    callback?.onError("Invalid audio parameters on resume")
                    return false
                }
                minBufferSize * 4
            }
            
            try {
                // If creation fails, audioRecord stays null and isPaused stays true, so a later
                // call retries the hard resume.
                audioRecord = createAudioRecord(bufferSize)
                if (audioRecord == null) {
                    callback?.onError("Failed to reinitialize audio recorder on resume")
                    return false
                }
                
                audioRecord?.startRecording()
                // Cleared only after the new recorder has started, so the read loop never reads
                // from a recorder that has not started yet.
                isPaused = false
                FileLogger.d(TAG, "Audio recording resumed successfully")
                return true
            } catch (e: SecurityException) {
                FileLogger.e(TAG, "SecurityException on resume", e)
                callback?.onError("Security exception on resume: ${e.message}")
                return false
            } catch (e: Exception) {
                FileLogger.e(TAG, "Exception on resume", e)
                callback?.onError("Exception on resume: ${e.message}")
                return false
            }
        } else {
            // Soft pause: AudioRecord is still alive, just resume delivery
            isPaused = false
            VoiceChainLog.i("MIC", "resumeRecording soft resume")
            FileLogger.d(TAG, "resumeRecording: soft resume (AudioRecord kept alive)")
            return true
        }
    }
    
    /**
     * Stop audio recording (internal - does actual stopping).
     */
    private fun stopAudioRecordingInternal() {
        // Stop process thread first
        processThread?.quitSafely()
        try {
            processThread?.join(1000) // Wait max 1 second for thread to stop
        } catch (e: InterruptedException) {
            FileLogger.w(TAG, "Interrupted while waiting for process thread to stop", e)
        }
        processThread = null
        processHandler = null
        
        // Stop audio thread
        audioThread?.quitSafely()
        try {
            audioThread?.join(1000) // Wait max 1 second for thread to stop
        } catch (e: InterruptedException) {
            FileLogger.w(TAG, "Interrupted while waiting for audio thread to stop", e)
        }
        audioThread = null
        audioHandler = null
        
        // Stop and release AudioRecord
        try {
            audioRecord?.stop()
        } catch (e: IllegalStateException) {
            FileLogger.w(TAG, "AudioRecord already stopped", e)
        }
        audioRecord?.release()
        audioRecord = null
        
        FileLogger.d(TAG, "Audio recording stopped")
    }
    
    /**
     * Release resources.
     */
    fun release() {
        // Does nothing if not recording, but the fields below are still reset.
        stopRecording()
        // stopRecording leaves isPaused unchanged; it is cleared here.
        isPaused = false
        savedBufferSize = 0
        callback = null
        permissionCallback = null
    }
}
