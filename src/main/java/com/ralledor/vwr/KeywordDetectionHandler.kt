/*
 * Suspends while the recognizer handles the keyword given at construction.
 */
package com.ralledor.vwr

/**
 * 关键词检测处理协程
 */
internal class KeywordDetectionHandler(
    private val recognizer: Recognizer,
    private val keyword: String
) {
    suspend fun run() = recognizer.handleKeywordDetected(keyword)
}
