package com.ralledor.asr

/**
 * 意图识别结果数据类
 * 用于表示意图识别的结果，包含识别出的意图和置信度
 */
data class IntentScore(
    val intent: String,        // 意图标签
    val confidence: Double     // 置信度
)
