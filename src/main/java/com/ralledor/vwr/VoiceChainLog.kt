/*
 * Builds voice-chain debug lines that carry a stage tag and the current epoch, and writes them
 * through FileLogger under one shared tag.
 */
package com.ralledor.vwr

/**
 * 语音链路调试日志。
 * 所有关键环节统一前缀 [VOICE_CHAIN]，并携带“轮次 epoch”便于区分不同唤醒→识别→响应周期。
 */
internal object VoiceChainLog {
    const val TAG = "VoiceChain"

    @Volatile
    var epoch: Long = 0L
        private set
    private var audioRouteLogCounter: Int = 0

    fun newEpoch(reason: String): Long {
        // The epoch is wall-clock milliseconds, so two calls in the same millisecond give the same
        // epoch.
        epoch = System.currentTimeMillis()
        i("EPOCH", "new epoch=$epoch reason=$reason")
        return epoch
    }

    fun i(stage: String, message: String) = FileLogger.i(TAG, format(stage, message))
    fun d(stage: String, message: String) = FileLogger.d(TAG, format(stage, message))
    fun w(stage: String, message: String) = FileLogger.w(TAG, format(stage, message))
    fun e(stage: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) FileLogger.e(TAG, format(stage, message), throwable)
        else FileLogger.e(TAG, format(stage, message))
    }

    /**
     * Logs every call whose size is zero or less, and otherwise only every every-th call; with
     * every=80, ticks 80, 160 and so on are logged.
     */
    fun logAudioRouteThrottled(processor: String, size: Int, asrPaused: Boolean, every: Int = 80) {
        audioRouteLogCounter++
        if (size <= 0 || (audioRouteLogCounter % every) == 0) {
            d("AUDIO_ROUTE", "processor=$processor samples=$size asrPaused=$asrPaused tick=$audioRouteLogCounter")
        }
    }

    private fun format(stage: String, message: String): String =
        "[VOICE_CHAIN][$stage] epoch=$epoch $message"
}
