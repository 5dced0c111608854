/*
 * Reports code -1 to the prompt listener when ASR is not initialized.
 */
package com.ralledor.vwr

/**
 * 设置提示词时 ASR 未初始化错误通知协程
 */
internal class PromptNotInitializedNotifier(private val listener: PromptListener) {
    fun run() = listener.onError(-1, "ASR未初始化，请先调用init()初始化ASR")
}
