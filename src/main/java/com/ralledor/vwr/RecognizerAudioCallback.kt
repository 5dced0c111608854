/*
 * Routes each recorded buffer to whichever processor the recognizer marks active, and forwards
 * recording errors to both listeners. Every call re-reads activeProcessor and isAsrPaused, so
 * switching those on the recognizer redirects later buffers.
 */
package com.ralledor.vwr

/**
 * Recognizer 音频数据回调
 * 将 Recognizer 的音频输入接口分发给对应模式的处理器
 *
 * @param recognizer Recognizer 实例
 * @param wakeUpListener 唤醒监听器（用于转发错误通知）
 * @param recognizeListener 语音识别监听器（用于转发错误通知）
 */
class RecognizerAudioCallback(
    private val recognizer: Recognizer,
    private val wakeUpListener: WakeUpListener?,
    private val recognizeListener: RecognizeListener?
) : AudioRecorder.AudioDataCallback {
    override fun onAudioData(buffer: ShortArray, size: Int) {
        // 节流记录音频路由日志
        VoiceChainLog.logAudioRouteThrottled(recognizer.activeProcessor.name, size, recognizer.isAsrPaused)

        // 没有有效音频数据时，让KWS处理一次空帧
        if (size <= 0) {
            // 只在KWS模式下处理空帧
            if (recognizer.activeProcessor == AudioProcessorType.KWS) {
                recognizer.kwsManager.processAudioFrame()
            }
            return
        }

        // 根据当前激活的处理器分发音频数据
        val currentProcessor = recognizer.activeProcessor
        when (currentProcessor) {
            AudioProcessorType.KWS -> {
                // 只在 KWS 模式时分发音频
                recognizer.kwsManager.processAudio(buffer, size)
            }

            AudioProcessorType.ASR -> {
                // ASR 模式时分发音频
                // 在ASR暂停期间跳过音频处理
                if (!recognizer.isAsrPaused) {
                    recognizer.asrManager?.processAudio(buffer, size)
                }
            }

            AudioProcessorType.NONE -> {
                // NONE模式：不处理音频
            }
        }
    }

    override fun onError(error: String) {
        FileLogger.e("Recognizer", "Audio recording error: $error")
        // 转发错误到监听器
        wakeUpListener?.onError(-100, "录音错误: $error")
        recognizeListener?.onError(-100, "录音错误: $error")
    }
}
