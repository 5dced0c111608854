/*
 * Reports code -5 with the caught exception's message to the init listener.
 */
package com.ralledor.vwr

/**
 * 初始化异常通知协程
 */
internal class InitExceptionNotifier(private val listener: InitListener, private val e: Exception) {
    fun run() = listener.onError(-5, "初始化异常: ${e.message}")
}
