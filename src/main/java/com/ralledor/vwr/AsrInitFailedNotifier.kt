/*
 * Reports code -1 to the init listener when ASR setup fails.
 */
package com.ralledor.vwr

/**
 * ASR 初始化失败通知协程
 */
internal class AsrInitFailedNotifier(private val listener: InitListener) {
    fun run() = listener.onError(-1, "ASR初始化失败")
}
