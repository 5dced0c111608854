/*
 * Passes the detected keyword straight to the wake-up listener's onResult.
 */
package com.ralledor.vwr

/**
 * 关键词回调通知协程
 */
internal class KeywordDetectedNotifier(
    private val listener: WakeUpListener,
    private val keyword: String
) {
    fun run() = listener.onResult(keyword)
}
