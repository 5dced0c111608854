package com.ralledor.vwr

/**
 * Recognizer lifecycle; StateChanged events carry both the old and new values.
 */
enum class RecognizerState {
    /** 未初始化状态 */
    UNINITIALIZED,
    /** 初始化中 */
    INITIALIZING,
    /** 就绪状态 */
    READY,
    /** 等待唤醒状态 */
    WAITING_WAKEUP,
    /** 等待识别状态 */
    WAITING_RECOGNITION,
    /** 识别中 */
    RECOGNIZING,
    /** 超时状态 */
    TIMEOUT,
    /** 错误状态 */
    ERROR
}
