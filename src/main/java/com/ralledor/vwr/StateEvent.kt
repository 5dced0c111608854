package com.ralledor.vwr

/**
 * 状态变化事件
 */
sealed class StateEvent {
    /** 状态变化 */
    data class StateChanged(val newState: RecognizerState, val oldState: RecognizerState) : StateEvent()
    
    /** 唤醒词检测到 */
    data class WakeUpDetected(val keyword: String? = null) : StateEvent()
    
    /** 识别结果 */
    data class RecognitionResult(val text: String, val intent: String, val confidence: Double) : StateEvent()
    
    /** 错误发生 */
    data class ErrorOccurred(val code: Int, val message: String) : StateEvent()
}
