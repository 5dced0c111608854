/*
 * Tells the init listener setup succeeded, then logs that wakeup and recognition may start.
 */
package com.ralledor.vwr

/**
 * 初始化完成通知协程
 */
internal class InitCompletedNotifier(private val listener: InitListener) {
    fun run() {
        listener.onResult()
        FileLogger.d("Recognizer", "Initialization completed. Use startWakeup() and startRecognize() to start functions.")
    }
}
