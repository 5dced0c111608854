/*
 * Delivers one state event to a single listener, then logs how long that callback took and how
 * long since notification began.
 */
package com.ralledor.vwr

/**
 * 状态变化通知协程（通知单个监听器并记录耗时）
 */
internal class StateChangeNotifier(
    private val listener: StateListener,
    private val event: StateEvent,
    private val index: Int,
    private val notifyStartTime: Long
) {
    fun run() {
        // Only the callback is timed here; the total counts from notifyStartTime.
        val callbackStart = System.currentTimeMillis()
        listener.onStateChanged(event)
        val callbackEnd = System.currentTimeMillis()
        FileLogger.d(
            "Recognizer",
            "[TIMING] notifyStateChange: Listener[$index] callback took ${callbackEnd - callbackStart}ms, total from notify start=${callbackEnd - notifyStartTime}ms"
        )
    }
}
