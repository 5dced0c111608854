/*
 * Reports code -100 to the init listener, asking for deinit() first.
 */
package com.ralledor.vwr

/**
 * 已初始化错误通知协程
 */
internal class AlreadyInitializedNotifier(private val listener: InitListener) {
    fun run() = listener.onError(-100, "Recognizer已经初始化，请先调用deinit()")
}
