package com.ralledor.vwr

/**
 * Implementers must override the four callbacks without bodies, while onUnknownIntent and
 * onSimilarIntents do nothing unless overridden. Omitted timings arrive as 0 and omitted lists as
 * empty, so a 0 time can mean unmeasured.
 */
interface RecognizeListener {

    /** 录音状态变化 */
    fun onStatusChange(status: Int)

    /** ASR 识别结果 */
    fun onResult(text: String, asrTime: Long = 0)

    /** 指令识别结果
     * text: 识别文本
     * confidence: top-1 分数
     * intentTime: intent 识别耗时 (ms)
     * topIntents: 意图的 (匹配文本, 分数) 列表
     */
    fun onCommandResult(text: String, confidence: Double = 0.0, intentTime: Long = 0,
                        topIntents: List<Pair<String, Double>> = emptyList())

    /** 错误
     * code: 错误码
     * msg: 错误描述
     */
    fun onError(code: Int, msg: String)

    /** 未知意图
     * text: 识别文本
     * asrTime: ASR 耗时 (ms)
     * topIntents: 意图的 (匹配文本, 分数) 列表
     * intentTime: intent 识别耗时 (ms)
     */
    fun onUnknownIntent(text: String, asrTime: Long = 0, topIntents: List<Pair<String, Double>> = emptyList(), intentTime: Long = 0) {}

    /** 相似意图（候选命令）
     * similarIntents: 候选列表 (匹配文本, 分数)
     * intentTime: intent 识别耗时 (ms)
     */
    fun onSimilarIntents(similarIntents: List<Pair<String, Double>>, intentTime: Long = 0) {}
}
