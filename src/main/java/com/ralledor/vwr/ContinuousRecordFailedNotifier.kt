/*
 * Reports code -6 to the init listener when continuous recording cannot start.
 */
package com.ralledor.vwr

/**
 * 连续录音启动失败通知协程
 */
internal class ContinuousRecordFailedNotifier(private val listener: InitListener) {
    fun run() = listener.onError(-6, "连续录音启动失败")
}
