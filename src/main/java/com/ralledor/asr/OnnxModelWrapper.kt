/*
 * Loads an ONNX model file into an ONNX Runtime session and turns one token-id sequence plus its
 * attention mask into a fixed-length, L2-normalized float vector. initialize must succeed first:
 * it rejects x86 devices and missing files, creates the environment and the session, and records
 * the input names input_ids and attention_mask. Until then encode throws. encode wraps the two
 * arrays as a pair of [1, 512] tensors, runs the session, takes the first output, reduces it to
 * one vector of 384 floats and normalizes it. deinitialize closes only the session so that
 * initialize can run again, while release also closes the environment.
 */
package com.ralledor.asr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OnnxValue
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.LongBuffer

/**
 * ONNX模型封装类
 * 使用ONNX Runtime运行标准化的ONNX格式模型,并提供向量化接口
 */
class OnnxModelWrapper(private val context: Context) {

    /**
     * encode builds its input shape from MAX_SEQUENCE_LENGTH, so the arrays passed to it are
     * expected to hold 512 values each. EMBEDDING_DIM is the length of every vector encode
     * returns.
     */
    companion object {
        private const val TAG = "OnnxModelWrapper"

        // 线程数
        private const val THREAD_COUNT = 4

        // 模型最大序列长度（必须与Tokenizer保持一致）
        private const val MAX_SEQUENCE_LENGTH = 512

        // 向量维度
        const val EMBEDDING_DIM = 384
    }

    /**
     * Both stay null until initialize gets that far. ortEnv can be set while ortSession stays null
     * if session creation fails, and encode and isInitialized require both to be set.
     */
    private var ortSession: OrtSession? = null
    private var ortEnv: OrtEnvironment? = null

    // 模型输入/输出名称(初始化时设置)
    private val inputNames = mutableListOf<String>()
    /**
     * Order matters: encode binds index 0 to the token-id tensor and index 1 to the mask tensor.
     */
    private val outputNames = mutableListOf<String>()

    /**
     * 初始化ONNX模型
     * @param modelPath 模型文件路径
     * @return 是否成功
     */
    fun initialize(modelPath: String): Boolean {
        // Failures of type Exception inside this block are logged and turned into a false result
        // rather than thrown.
        try {
            // 检查设备架构
            val deviceArch = Build.SUPPORTED_ABIS[0]
            // Only the first, preferred ABI decides the x86 check below; the full list is logged
            // for diagnosis.
            Log.i(TAG, "Device architecture: ${Build.SUPPORTED_ABIS.joinToString()}")

            // x86/x86_64模拟器上不加载模型
            if (deviceArch.contains("x86")) {
                Log.e(TAG, "ERROR: Running on x86/x86_64 emulator!")
                return false
            }

            // 检查模型文件是否存在
            val modelFile = File(modelPath)
            if (!modelFile.exists()) {
                Log.e(TAG, "Model file not found: $modelPath")
                return false
            }
            // The session is created from the absolute path, so a relative modelPath is resolved
            // against the process working directory.
            val actualModelPath = modelFile.absolutePath
            Log.i(TAG, "Using ONNX model from: $actualModelPath")

            // 创建ONNX Runtime环境
            Log.i(TAG, "Android version: ${Build.VERSION.SDK_INT} (API ${Build.VERSION.SDK_INT})")
            try {
                ortEnv = OrtEnvironment.getEnvironment()
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "ERROR: Failed to load ONNX Runtime library!")
                // UnsatisfiedLinkError is an Error, not an Exception, so this rethrow escapes the
                // outer catch and reaches the caller instead of producing false.
                throw e
            }

            // 配置会话选项（性能优化）
            val sessionOptions = OrtSession.SessionOptions().apply {
                // 设置并行执行配置
                setInterOpNumThreads(THREAD_COUNT)
                // Both the inter-op and intra-op pools use THREAD_COUNT threads.
                setIntraOpNumThreads(THREAD_COUNT)

                // 设置优化级别
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)

                // 设置并行执行模式
                setExecutionMode(OrtSession.SessionOptions.ExecutionMode.PARALLEL)

                // 启用CPU后端
                addCPU(true)

                // 尝试启用NNAPI加速
                try {
                    // If NNAPI cannot be added, the warning is logged and the session is still
                    // built on the CPU backend added above.
                    addNnapi()
                    Log.i(TAG, "NNAPI acceleration enabled")
                } catch (e: Exception) {
                    Log.w(TAG, "NNAPI not available, using CPU", e)
                }

                // 设置内存优化（可选）
                try {
                    // Any failure here is swallowed, so the session is still created without this
                    // entry.
                    addConfigEntry("session.use_env_allocators", "1")
                } catch (e: Exception) {
                    // 某些版本可能不支持此配置，忽略错误
                }
            }

            // 创建模型会话（使用实际模型路径字符串）
            // The options are needed only to create the session, and are closed either way.
            ortSession = sessionOptions.use { ortEnv!!.createSession(actualModelPath, it) }

            // 设置输入输出名称（标准ONNX命名）
            inputNames.clear()
            // Clearing first keeps the lists at exactly these names when initialize runs again
            // after deinitialize.
            outputNames.clear()

            // 输入：标准命名
            inputNames.add("input_ids")
            inputNames.add("attention_mask")

            // 输出：标准命名
            outputNames.add("last_hidden_state")

            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize ONNX model", e)
            return false
        }
    }

    /**
     * 编码文本为向量
     * @param inputIds 输入ID序列（长度=MAX_SEQUENCE_LENGTH）
     * @param attentionMask 注意力掩码（长度=MAX_SEQUENCE_LENGTH）
     * @return 文本向量（float数组，长度=EMBEDDING_DIM）
     * @throws IllegalStateException 如果模型未初始化
     */
    fun encode(inputIds: LongArray, attentionMask: LongArray): FloatArray {
        // Checks both fields, matching isInitialized, so a half-finished initialize also makes
        // encode throw.
        if (ortSession == null || ortEnv == null) {
            throw IllegalStateException("Model not initialized")
        }

        val totalStartTime = System.currentTimeMillis()

        try {
            // 创建输入张量
            var startTime = System.currentTimeMillis()
            // The batch size is fixed at 1, so each call encodes exactly one sequence.
            val inputShape = longArrayOf(1, MAX_SEQUENCE_LENGTH.toLong())
            val inputIdTensor = OnnxTensor.createTensor(ortEnv!!, LongBuffer.wrap(inputIds), inputShape)
            val attentionMaskTensor = OnnxTensor.createTensor(ortEnv!!, LongBuffer.wrap(attentionMask), inputShape)
            var elapsedTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "    ├─ 创建输入张量耗时: ${elapsedTime}ms")

            // 准备模型输入映射（使用实际的输入名称）
            startTime = System.currentTimeMillis()
            val modelInputs = mutableMapOf<String, OnnxTensor>()
            // Tensors are keyed by the names recorded in initialize, and a tensor is bound only if
            // its name was recorded.
            if (inputNames.size >= 1) {
                modelInputs[inputNames[0]] = inputIdTensor  // input_ids
            }
            if (inputNames.size >= 2) {
                modelInputs[inputNames[1]] = attentionMaskTensor  // attention_mask
            }
            elapsedTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "    ├─ 准备输入映射耗时: ${elapsedTime}ms")

            // 运行模型推理
            startTime = System.currentTimeMillis()
            val result = ortSession!!.run(modelInputs)
            elapsedTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "    ├─ ONNX推理执行耗时: ${elapsedTime}ms ⚠️")

            // 提取向量（使用第一个输出）
            startTime = System.currentTimeMillis()
            // The output is taken by position, not by the name stored in outputNames.
            val outputTensor = result.get(0)
            var rawEmbedding = extractEmbeddingFromOutput(outputTensor)
            elapsedTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "    ├─ 提取embedding耗时: ${elapsedTime}ms")

            // 验证向量维度
            startTime = System.currentTimeMillis()
            // If the length is wrong, the vector is cut down or padded with zeros. For example, a
            // 768-float output keeps its first 384 values, and a 256-float output gets 128
            // trailing zeros.
            val embedding = if (rawEmbedding.size == EMBEDDING_DIM) {
                rawEmbedding
            } else {
                // 如果维度不匹配，记录警告并截取或填充
                Log.w(TAG, "Embedding size mismatch: expected $EMBEDDING_DIM, got ${rawEmbedding.size}")
                val adjustedEmbedding = FloatArray(EMBEDDING_DIM)
                System.arraycopy(rawEmbedding, 0, adjustedEmbedding, 0, minOf(rawEmbedding.size, EMBEDDING_DIM))
                adjustedEmbedding
            }
            elapsedTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "    ├─ 验证embedding耗时: ${elapsedTime}ms")

            // L2归一化
            startTime = System.currentTimeMillis()
            val l2Embedding = FloatArray(EMBEDDING_DIM)
            var norm = 0f
            // The vector is divided by its Euclidean length. For example, [3, 4, 0, …] has norm 5
            // and becomes [0.6, 0.8, 0, …], so dot products between results act as cosine
            // similarity.
            for (v in embedding) norm += v * v
            norm = kotlin.math.sqrt(norm)
            if (norm > 0f) {
                for (i in embedding.indices) l2Embedding[i] = embedding[i] / norm
            } else {
                // An all-zero vector has no direction, so it is copied unchanged instead of being
                // divided by zero.
                System.arraycopy(embedding, 0, l2Embedding, 0, embedding.size)
            }
            elapsedTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "    ├─ L2归一化耗时: ${elapsedTime}ms")

            // 显式清理资源
            startTime = System.currentTimeMillis()
            // The native tensors and the result are closed only after the embedding has been
            // copied out of them into Kotlin arrays.
            inputIdTensor.close()
            attentionMaskTensor.close()
            result.close()
            elapsedTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "    └─ 清理资源耗时: ${elapsedTime}ms")

            val totalTime = System.currentTimeMillis() - totalStartTime
            Log.d(TAG, "    └─ ONNX编码总耗时: ${totalTime}ms")

            return l2Embedding
        } catch (e: Exception) {
            val totalTime = System.currentTimeMillis() - totalStartTime
            Log.e(TAG, "Failed to encode text, 总耗时: ${totalTime}ms", e)
            // After logging the elapsed time, the exception is rethrown, so callers still see the
            // failure.
            throw e
        }
    }

    /**
     * 从输出张量中提取embedding向量
     * 支持1D、2D、3D数组输出
     */
    private fun extractEmbeddingFromOutput(output: OnnxValue): FloatArray {
        // The shape of the Java value follows the output tensor's rank: nested arrays for rank 2
        // and 3, and a flat FloatArray for rank 1.
        val value = output.value
        return when (value) {
            is Array<*> -> {
                when {
                    // 2D数组: [batch_size, embedding_dim] - 取第一行
                    value.isNotEmpty() && value[0] is FloatArray -> {
                        // For a [batch, dim] output, this is the row for the single batch entry.
                        value[0] as FloatArray
                    }
                    // 3D数组: [batch_size, sequence_length, embedding_dim] - 取第一个token
                    value.isNotEmpty() && value[0] is Array<*> -> {
                        // For a [batch, seq, dim] output, the vector at sequence position 0 of the
                        // first batch entry is used, not a pooled value.
                        val nestedArray = value[0] as Array<*>
                        if (nestedArray.isNotEmpty() && nestedArray[0] is FloatArray) {
                            nestedArray[0] as FloatArray
                        } else {
                            throw IllegalStateException("Unexpected nested array format")
                        }
                    }
                    else -> {
                        throw IllegalStateException("Unexpected output format: ${value[0]?.javaClass}")
                    }
                }
            }
            is FloatArray -> {
                // 1D数组，直接返回
                value
            }
            else -> {
                throw IllegalStateException("Unexpected output type: ${value.javaClass}")
            }
        }
    }

    /**
     * 释放模型资源
     */
    fun release() {
        try {
            // Closes both the session and the environment. A later initialize fetches a new
            // environment through getEnvironment.
            ortSession?.close()
            ortSession = null
            ortEnv?.close()
            ortEnv = null
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing resources", e)
        }
    }

    /**
     * 关闭 ONNX session
     * 保留 OrtEnvironment 以便重新initialize
     */
    fun deinitialize() {
        try {
            // Only the session is closed; ortEnv is kept, so isInitialized reports false until
            // initialize creates a new session.
            ortSession?.close()
            ortSession = null
            Log.i(TAG, "ONNX model deinitialized, ready for re-initialization")
        } catch (e: Exception) {
            Log.e(TAG, "Error deinitializing model", e)
        }
    }

    /**
     * 检查模型是否已初始化
     */
    fun isInitialized(): Boolean {
        return ortSession != null && ortEnv != null
    }
}
