/*
 * Reports prompts that already exist to the listener as a completed result, giving only how many
 * there are.
 */
package com.ralledor.vwr

internal class PromptExistingReport(
    private val existingItems: List<Pair<String, String>>,
    private val listener: PromptListener
) {

    suspend fun report() {
        val message = "提示词已存在：${existingItems.size} 条"
        listener.onCompleted(message)
    }
}
