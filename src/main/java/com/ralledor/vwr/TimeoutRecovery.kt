/*
 * Suspends while the recognizer runs its timeout recovery.
 */
package com.ralledor.vwr

/**
 * 超时恢复协程
 */
internal class TimeoutRecovery(private val recognizer: Recognizer) {
    suspend fun run() = recognizer.performTimeoutRecovery()
}
