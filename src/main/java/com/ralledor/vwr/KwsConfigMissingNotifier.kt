/*
 * Reports code -2 to the init listener when config.ini is absent.
 */
package com.ralledor.vwr

/**
 * KWS 配置文件缺失错误通知协程
 */
internal class KwsConfigMissingNotifier(private val listener: InitListener) {
    fun run() = listener.onError(-2, "KWS初始化失败：config.ini 不存在")
}
