/*
 * Passes a caught exception to the listener as error -5, including its message.
 */
package com.ralledor.vwr

internal class PromptSetException(
    private val listener: PromptListener,
    private val e: Exception
) {

    suspend fun report() {
        listener.onError(
            -5,
            "设置提示词异常: ${e.message}"
        )
    }
}
