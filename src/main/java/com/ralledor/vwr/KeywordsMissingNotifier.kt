/*
 * Reports code -2 to the init listener when keywords.txt is absent.
 */
package com.ralledor.vwr

/**
 * 关键词文件缺失错误通知协程
 */
internal class KeywordsMissingNotifier(private val listener: InitListener) {
    fun run() = listener.onError(-2, "KWS初始化失败：keywords.txt 不存在")
}
