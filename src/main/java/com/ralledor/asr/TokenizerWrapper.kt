/*
 * Kotlin front end to a native tokenizer in the asrintention library. initialize loads a tokenizer
 * file, encode turns text into token ids, and release or deinitialize ends the native state. A
 * single flag gates every native call: encode returns an empty array before a successful
 * initialize, after release or deinitialize, for blank text, or when the native side returns null.
 */
package com.ralledor.asr

import android.util.Log
import java.io.File

/**
 * Tokenizer封装类
 * 调用C++的JNI接口进行文本tokenize
 */
class TokenizerWrapper {
    
    // Tokenizer状态
    private var isInitialized = false
    
    companion object {
        private const val TAG = "TokenizerWrapper"
        
        // 加载本地库
        init {
            // Runs once when the class is first loaded, before any external method can be used; a
            // missing library fails here.
            System.loadLibrary("asrintention")
        }
    }
    
    /**
     * JNI方法: 从文件初始化tokenizer
     */
    private external fun nativeInitTokenizerFromFile(filePath: String): Boolean
    
    /**
     * JNI方法: 释放tokenizer资源
     */
    private external fun nativeReleaseTokenizer()
    
    /**
     * JNI方法: 关闭tokenizer
     */
    private external fun nativeDeinitializeTokenizer()
    
    /**
     * JNI方法: 编码文本为token序列
     */
    private external fun nativeEncode(text: String): IntArray?
    
    /**
     * 初始化tokenizer
     * @param modelPath tokenizer模型文件路径
     * @return 是否成功
     */
    fun initialize(modelPath: String): Boolean {
        // A repeated call returns true without loading anything, even if a different modelPath is
        // given.
        if (isInitialized) {
            return true
        }
        
        if (!File(modelPath).exists()) {
            Log.e(TAG, "Tokenizer file not found: $modelPath")
            return false
        }
        
        // A native failure leaves the flag false, so initialize can be retried.
        isInitialized = nativeInitTokenizerFromFile(modelPath)
        return isInitialized
    }
    
    /**
     * 编码文本为token序列
     * @param text 输入文本
     * @return int[] token序列，失败时返回空数组（不会返回null）
     */
    fun encode(text: String): IntArray {
        if (!isInitialized) {
            Log.e(TAG, "Tokenizer not initialized")
            return IntArray(0)  // 返回空数组而不是null
        }
        
        // Whitespace-only text also counts as blank and never reaches native code.
        if (text.isBlank()) {
            Log.w(TAG, "encode: 输入文本为空")
            return IntArray(0)  // 返回空数组而不是null
        }
        
        val result = nativeEncode(text)
        if (result == null) {
            Log.e(TAG, "encode: nativeEncode returned null for text: \"$text\"")
            return IntArray(0)  // 返回空数组而不是null
        }
        
        return result
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // Does nothing when not initialized, so repeated calls are harmless at this level.
        if (isInitialized) {
            nativeReleaseTokenizer()
            isInitialized = false
        }
    }
    
    /**
     * 关闭 tokenizer，之后可重新初始化
     */
    fun deinitialize() {
        // Uses a different native call than release. Either one clears the flag, so initialize can
        // load the tokenizer again.
        if (isInitialized) {
            nativeDeinitializeTokenizer()
            isInitialized = false
            Log.i(TAG, "Tokenizer deinitialized (ready for re-initialization)")
        } else {
            Log.d(TAG, "Tokenizer not initialized, nothing to deinitialize")
        }
    }
    
    /**
     * 是否已初始化
     */
    fun isReady(): Boolean = isInitialized
}
