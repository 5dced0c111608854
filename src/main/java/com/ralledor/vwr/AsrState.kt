package com.ralledor.vwr

/**
 * ASR（自动语音识别）状态
 */
internal enum class AsrState {
    UNINITIALIZED, // 未初始化
    INITIALIZED,   // 已初始化，但未启动识别
    RUNNING        // 正在识别
}
