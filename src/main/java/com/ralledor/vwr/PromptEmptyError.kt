/*
 * Sends error code -3 to the listener when the prompt list is empty.
 */
package com.ralledor.vwr

internal class PromptEmptyError(private val listener: PromptListener) {

    suspend fun report() {
        listener.onError(
            -3,
            "提示词设置失败：提示词列表为空"
        )
    }
}
