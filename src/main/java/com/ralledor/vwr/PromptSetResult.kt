/*
 * Reports the outcome of setting prompts: on success it completes with the map's size as the
 * count; on failure it sends error -2 with no count.
 */
package com.ralledor.vwr

internal class PromptSetResult(
    private val success: Boolean,
    private val prompts: Map<String, String>,
    private val listener: PromptListener
) {

    suspend fun report() {
        if (success) {
            val message = "提示词设置完成：成功 ${prompts.size} 条"
            listener.onCompleted(message)
        } else {
            listener.onError(
                -2,
                "提示词设置失败：部分或全部提示词添加失败"
            )
        }
    }
}
