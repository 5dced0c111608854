/*
 * Classifies free text into intents by nearest-neighbour search over sentence embeddings of
 * example texts, each example mapped to one intent. initialize runs its steps in a fixed order: it
 * checks the model version in config.ini, opens the vector database, loads the ONNX encoder and
 * the tokenizer, reads the examples from assets unless a precomputed database file is present, and
 * then fills kbEmbeddings and kbIntents from the database, encoding and storing any entries the
 * database lacks. predict encodes the query, scores it against every stored vector by cosine
 * similarity, averages the best three neighbours per intent and applies a threshold. The add,
 * delete and update methods keep the in-memory map, the two parallel lists and the database in
 * step. The top-level helpers round confidences, read an INI threshold and decide whether the best
 * intent clearly beats the runner-up.
 */
package com.ralledor.asr

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.PriorityQueue
import kotlin.math.round

/**
 * The private constructor leaves getInstance as the only way to get an instance. No instance
 * method takes a lock, and encodeText and computeTopIntents write into shared buffer fields that
 * every call overwrites, so overlapping calls on the one instance would share those arrays.
 */
class IntentClassifier private constructor() {

    companion object {
        private const val TAG = "IntentClassifier"
        /**
         * Length of the fixed input arrays passed to the model: one leading special token, at most
         * 510 text tokens and one trailing special token, so 512 slots in all.
         */
        private const val MAX_SEQUENCE_LENGTH = 512

        @Volatile
        private var cached: IntentClassifier? = null

        fun getInstance(): IntentClassifier {
            return cached ?: synchronized(this) {
                cached ?: IntentClassifier().also { cached = it }
            }
        }
    }
    
    /**
     * Null until the first initialize reaches step 1.2. encodeText dereferences this and tokenizer
     * with !!, so nothing may encode before steps 1.2 and 1.3 have succeeded.
     */
    private var onnxModel: OnnxModelWrapper? = null
    private var tokenizer: TokenizerWrapper? = null
    /**
     * Becomes true only at the very end of a fully successful initialize. The public query,
     * prediction and mutation methods check it first and return an empty or false result when it
     * is not set.
     */
    private var isInitialized = false

    // 使用 LinkedHashMap 以保持插入顺序，确保初始化时行的顺序与 assets/asr_models/knowledge_base.txt 一致
    private val knowledgeBase = LinkedHashMap<String, String>()  // 保持 assets/asr_models/knowledge_base.txt 的行顺序
    
    // 内存中的 embedding 和意图列表（按 knowledgeBase 顺序）
    private val kbEmbeddings = ArrayList<FloatArray>()
    /**
     * Parallel to kbEmbeddings. Index i of both lists describes the i-th entry in knowledgeBase
     * iteration order, and precomputeEmbeddings, rebuildEmbeddingsAndIntents and
     * loadEmbeddingsFromDatabase all rebuild the lists in that order to keep this true.
     */
    private val kbIntents = ArrayList<String>()
    
    // 数据库状态
    private var dbInitialized = false

    // 预分配缓冲区以减少内存分配
    private val inputIdsBuffer = LongArray(MAX_SEQUENCE_LENGTH)
    /**
     * Reused by every encodeText call instead of being allocated per call. encodeText zero-fills
     * them first, so each call starts from a clean array.
     */
    private val attentionMaskBuffer = LongArray(MAX_SEQUENCE_LENGTH)
    /**
     * Starts with room for 1000 entries. computeTopIntents clears it and grows it with
     * ensureCapacity to the knowledge base size; getTopKIndices does the same for the indexed
     * buffer below.
     */
    private val similaritiesBuffer = ArrayList<Double>(1000)
    private val indexedSimilaritiesBuffer = ArrayList<Pair<Double, Int>>(1000)

    /**
     * Repeated calls after success return at once. Every failed step returns false without undoing
     * earlier steps, and isInitialized stays false, so a later call runs all steps again.
     */
    fun initialize(modelDir: String, context: Context): Boolean {
        if (isInitialized) {
            return true
        }

        try {
            val initStartTime = System.currentTimeMillis()
            
            // 检查意图模型目录是否存在
            val intentModelsDir = File(modelDir, "asr_models/intent_models")
            // The model files, tokenizer and optional precomputed database are all looked up under
            // this one directory.
            if (!intentModelsDir.exists() || !intentModelsDir.isDirectory) {
                Log.e(TAG, "Intent models directory not found: ${intentModelsDir.absolutePath}")
                return false
            }

            // 检测预计算的 knowledge_vectors.db 文件（Windows 端生成）
            val knowledgeVectorsDb = File(intentModelsDir, "knowledge_vectors.db")
            // Whether this file exists decides where the knowledge base comes from. With it, the
            // entries come only from the database and an empty or unreadable database fails
            // initialization. Without it, the TXT asset is read and any embeddings the database
            // lacks are computed and stored.
            val precomputedDbPath = if (knowledgeVectorsDb.exists()) {
                knowledgeVectorsDb.absolutePath
            } else {
                null
            }

            if (precomputedDbPath != null) {
                Log.i(TAG, "使用 Windows 预计算数据库: $precomputedDbPath")
            }
            
            // 【0】验证模型版本号
            val validateVersionStartTime = System.currentTimeMillis()
            Log.d(TAG, "【0】开始验证模型版本号...")
            val configPath = File(modelDir, "asr_models/config.ini").absolutePath
            // 验证版本号，如果验证失败则返回 false
            if (!validateModelVersion(modelDir, configPath)) {
                Log.e(TAG, "模型版本验证失败")
                return false
            }
            Log.d(TAG, "【0】模型版本验证通过，耗时: ${System.currentTimeMillis() - validateVersionStartTime}ms")
            
            // 【1.1】初始化SQLite数据库
            val initDbStartTime = System.currentTimeMillis()
            Log.d(TAG, "【1.1】开始初始化SQLite数据库...")
            // This local val has the same name as the field, which is why the field is set through
            // this@IntentClassifier below.
            val dbInitialized = if (precomputedDbPath != null) {
                // 使用预计算的数据库路径初始化
                VectorDatabaseJNI.initializeWithPath(precomputedDbPath)
            } else {
                // 使用默认数据库路径初始化
                VectorDatabaseJNI.initialize(context)
            }
            
            if (!dbInitialized) {
                Log.e(TAG, "Failed to initialize SQLite database")
                return false
            }
            // The qualified form is needed to set the field rather than the shadowing local.
            // loadEmbeddingsFromDatabase and saveEmbeddingsToDatabase both refuse to run while the
            // field is false.
            this@IntentClassifier.dbInitialized = true
            Log.i(TAG, "SQLite database initialized")
            Log.d(TAG, "【1.1】SQLite数据库初始化完成，耗时: ${System.currentTimeMillis() - initDbStartTime}ms")

            // 【1.2】初始化ONNX模型
            val initOnnxStartTime = System.currentTimeMillis()
            Log.d(TAG, "【1.2】开始初始化ONNX模型...")
            val onnxModelPath = File(intentModelsDir, "bge_model_small_int8.onnx")
            if (!onnxModelPath.exists()) {
                Log.e(TAG, "ONNX model file not found: ${onnxModelPath.absolutePath}")
                return false
            }
            // A model left by an earlier, failed initialize is released first.
            onnxModel?.release()
            onnxModel = OnnxModelWrapper(context)
            if (onnxModel?.initialize(onnxModelPath.absolutePath) != true) {
                Log.e(TAG, "Failed to initialize ONNX model")
                return false
            }
            Log.d(TAG, "【1.2】ONNX模型初始化完成，耗时: ${System.currentTimeMillis() - initOnnxStartTime}ms")
            
            // 【1.3】初始化Tokenizer
            val initTokenizerStartTime = System.currentTimeMillis()
            Log.d(TAG, "【1.3】开始初始化Tokenizer...")
            
            // Tokenizer文件固定在 intent_models 目录下
            val tokenizerPath = File(intentModelsDir, "tokenizer.json")
            if (!tokenizerPath.exists()) {
                Log.e(TAG, "Tokenizer file not found: ${tokenizerPath.absolutePath}")
                return false
            }
            // Any tokenizer left by an earlier failed call is released before a new one replaces
            // it, as is done for the model above.
            tokenizer?.release()
            tokenizer = TokenizerWrapper()
            if (tokenizer?.initialize(tokenizerPath.absolutePath) != true) {
                Log.e(TAG, "Failed to initialize tokenizer")
                return false
            }
            Log.d(TAG, "【1.3】Tokenizer初始化完成，耗时: ${System.currentTimeMillis() - initTokenizerStartTime}ms")

            // 【1.4】加载知识库TXT文件（仅在未使用预计算数据库时）
            val loadKnowledgeStartTime = System.currentTimeMillis()
            Log.d(TAG, "【1.4】开始加载知识库TXT文件...")
            // The database must already be open here, because the next step compares these TXT
            // entries with the stored rows.
            if (precomputedDbPath == null) {
                // 使用 SQLite 数据库时，需要加载并计算 embedding
                loadKnowledgeBase(modelDir, context)
            } else {
                // 使用预计算数据库时，知识库条目从数据库中读取
                Log.d(TAG, "【1.4】使用预计算 DB，跳过从 TXT 加载知识库")
            }
            // On the precomputed path the count logged here is still zero, because
            // loadEmbeddingsFromDatabase adds the database rows to knowledgeBase only in the next
            // step.
            Log.d(TAG, "【1.4】知识库加载完成，耗时: ${System.currentTimeMillis() - loadKnowledgeStartTime}ms，条目数: ${knowledgeBase.size}")
            
            // 【1.5】从数据库加载embedding，实现增量匹配
            val loadEmbeddingsStartTime = System.currentTimeMillis()
            Log.d(TAG, "【1.5】开始从数据库加载embedding...")
            // This call can also change knowledgeBase: it appends database rows whose text is not
            // yet present and may encode and store missing entries.
            val dbLoadResult = loadEmbeddingsFromDatabase()
            Log.d(TAG, "【1.5】数据库加载完成，耗时: ${System.currentTimeMillis() - loadEmbeddingsStartTime}ms")
            
            // SUCCESS and PARTIAL leave both lists filled and aligned. NOT_FOUND and INVALID
            // trigger a full encode and save on the TXT path, but fail initialization when a
            // precomputed database was used, since there is no other source of entries.
            when (dbLoadResult) {
                DatabaseLoadResult.SUCCESS -> {
                    Log.i(TAG, "成功从数据库加载所有embedding（快速启动）")
                }
                DatabaseLoadResult.PARTIAL -> {
                    Log.i(TAG, "检测到新增条目，只计算新增的embedding")
                }
                DatabaseLoadResult.NOT_FOUND -> {
                    if (precomputedDbPath == null) {
                        Log.i(TAG, "数据库为空，首次启动：计算所有embedding并存入数据库")
                        precomputeEmbeddings()
                        saveEmbeddingsToDatabase()
                    } else {
                        Log.e(TAG, "预计算数据库为空，初始化失败")
                        return false
                    }
                }
                DatabaseLoadResult.INVALID -> {
                    if (precomputedDbPath == null) {
                        Log.i(TAG, "数据库加载失败，重新计算所有embedding")
                        precomputeEmbeddings()
                        saveEmbeddingsToDatabase()
                    } else {
                        Log.e(TAG, "预计算数据库加载失败，初始化失败")
                        return false
                    }
                }
            }

            // Set only after every step has passed, so the public methods never see a half-loaded
            // classifier as ready.
            isInitialized = true
            val totalInitTime = System.currentTimeMillis() - initStartTime
            Log.i(TAG, "========== IntentClassifier 初始化完成 ==========")
            Log.i(TAG, "总耗时: ${totalInitTime}ms")
            Log.i(TAG, "================================================")
            return true
        } catch (e: Exception) {
            // Exceptions from any step, including the !! dereferences and failed encodes, end up
            // here and return false. Resources opened by earlier steps stay open.
            Log.e(TAG, "Failed to initialize classifier", e)
            return false
        }
    }
    
    /**
     * 验证模型版本号
     * 从 config.ini 的 [MODEL] 节读取 intent_model_version 并与期望版本比较
     * 
     * @param modelDir 模型目录
     * @param configPath 配置文件路径
     * @return 版本号是否匹配
     */
    private fun validateModelVersion(
        modelDir: String,
        configPath: String
    ): Boolean {
        // Fails on a missing file, a missing key or any value other than the exact string 1.0.0.
        // Nothing is normalised, so 1.0 or v1.0.0 are rejected. The returns inside the try leave
        // the whole function directly.
        return try {
                if (!File(configPath).exists()) {
                    Log.e(TAG, "配置文件不存在: $configPath")
                    return false
                }
            val modelVersion = readIntentModelVersionFromIni(configPath)
            if (modelVersion == null) {
                Log.e(TAG, "无法从配置文件读取 intent_model_version: $configPath")
                return false
            }
            
            Log.d(TAG, "模型版本（来自 config.ini）: $modelVersion")
            
            if (modelVersion != "1.0.0") {
                Log.e(TAG, "模型版本不匹配")
                Log.e(TAG, "模型目录: $modelDir")
                Log.e(TAG, "配置文件: $configPath")
                Log.e(TAG, "期望版本: 1.0.0")
                Log.e(TAG, "实际版本: $modelVersion")
                return false
            }
            
            Log.i(TAG, "模型版本验证通过: version=$modelVersion, modelDir=$modelDir")
            true
        } catch (e: Exception) {
            Log.e(TAG, "验证模型版本时发生异常", e)
            false
        }
    }
    
    /**
     * 从assets中读取config.ini的[MODEL]下的intent_model_version
     */
    private fun readIntentModelVersionFromAssets(context: Context): String? {
        // Uses the same parser as the file-based reader, but on the config.ini bundled in the app
        // assets. Any read failure is logged and returns null.
        return try {
            context.assets.open("asr_models/config.ini").use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { reader ->
                    readIntentModelVersionFromReader(reader)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取 assets/asr_models/config.ini 失败", e)
            null
        }
    }

    /**
     * 从INI文件中读取[MODEL]下的intent_model_version
     */
    private fun readIntentModelVersionFromIni(iniPath: String): String? {
        return try {
            // An exception while opening or reading becomes null, which validateModelVersion then
            // reports as an unreadable version.
            File(iniPath).bufferedReader(Charsets.UTF_8).use { reader ->
                readIntentModelVersionFromReader(reader)
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取 INI 文件失败: $iniPath", e)
            null
        }
    }
    
    /**
     * 从BufferedReader中读取[MODEL]下的intent_model_version
     */
    private fun readIntentModelVersionFromReader(reader: BufferedReader): String? {
        // Scans the file line by line, tracking the current [section], and returns the first
        // intent_model_version value found under MODEL, or null if the file ends first.
        var line: String?
        var currentSection = ""
        
        while (reader.readLine().also { line = it } != null) {
            val trimmedLine = line!!.trim()
            
            // 跳过空行和注释行
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#") || 
                (trimmedLine.length >= 2 && trimmedLine.startsWith("//"))) {
                continue
            }
            
            // 检查是否是新节
            if (trimmedLine.startsWith("[") && trimmedLine.endsWith("]")) {
                // The section name is taken verbatim between the brackets, so [ MODEL ] gives "
                // MODEL " and does not match. Keys that appear before any header sit in section ""
                // and are ignored.
                currentSection = trimmedLine.substring(1, trimmedLine.length - 1)
                continue
            }
            
            // 如果在[MODEL]节下，查找intent_model_version
            if (currentSection == "MODEL") {
                // The line splits at its first '=', so the value itself may contain '='. For
                // example, intent_model_version = "1.0.0" gives key intent_model_version and,
                // after trimming and quote removal, value 1.0.0.
                val equalsIndex = trimmedLine.indexOf('=')
                if (equalsIndex != -1) {
                    val key = trimmedLine.substring(0, equalsIndex).trim()
                    var value = trimmedLine.substring(equalsIndex + 1).trim()
                    
                    // 移除引号（如果有）
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length - 1)
                    } else if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length - 1)
                    }
                    
                    // The first matching key wins, and any later repeat in the section is never
                    // read.
                    if (key == "intent_model_version") {
                        return value
                    }
                }
            }
        }
        
        return null
    }

    /**
     * 动态添加知识库条目
     * 添加后会立即计算embedding并保存到数据库
     */
    fun addKnowledgeBaseItem(context: Context, text: String, intent: String): Boolean {
        // The in-memory change is kept even when the database write fails. The return value
        // reports only whether the database accepted the row.
        if (!isInitialized) {
            Log.e(TAG, "Classifier not initialized")
            return false
        }

        try {
            // 1. 添加到内存
            val known = knowledgeBase.containsKey(text)
            // For a new text, put appends to the end of the LinkedHashMap, which matches the
            // append to both lists below. For a known text, put keeps the entry in its old
            // position and only replaces the intent.
            knowledgeBase[text] = intent
            
            // 2. 计算embedding
            val embedding = encodeText(text)
            
            // 3. 添加到内存中的 embedding 和意图列表; a text already known under another intent
            // keeps its place, so the lists are rebuilt instead and its old vector goes.
            if (known) {
                rebuildEmbeddingsAndIntents()
            } else {
                kbEmbeddings.add(embedding)
                kbIntents.add(intent)
            }

            // 同步到SQLite数据库
            var dbSuccess = false
            // Only this one row is sent, with the embedding already computed above, so the
            // database is not read back.
            val success = VectorDatabaseJNI.batchAdd(
                texts = arrayOf(text),
                intents = arrayOf(intent),
                embeddings = arrayOf(embedding)
            )

            if (!success) {
                Log.w(TAG, "Failed to add knowledge item to database, but added to memory")
            } else {
                Log.i(TAG, "Added new knowledge base item to database: \"$text\" -> $intent")
                dbSuccess = true
            }

            Log.i(TAG, "Added new knowledge base item: \"$text\" -> $intent")
            // False here means memory now holds the item but the database may not, so the two can
            // differ until the next start reconciles them.
            return dbSuccess
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add knowledge base item", e)
        }

        return false
    }

    /**
     * 删除知识库条目
     */
    fun deleteKnowledgeBaseItem(text: String, intent: String): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Classifier not initialized")
            return false
        }

        try {
            // 1. 从内存删除
            val cached = knowledgeBase[text]
            // Memory is changed only when the stored intent equals the given one. The database
            // delete below is attempted either way. For example, deleting text X with intent B
            // while memory maps X to A leaves memory untouched and still asks the database to
            // remove X with B.
            if (cached == intent) {
                knowledgeBase.remove(text)
                
                // 2. 重建embedding和intent列表
                rebuildEmbeddingsAndIntents()
            }
            
            // 3. 从SQLite数据库删除
            var dbSuccess = false
            val success = VectorDatabaseJNI.batchDelete(
                texts = arrayOf(text),
                intents = arrayOf(intent)
            )
            if (success) {
                dbSuccess = true
                Log.i(TAG, "Deleted knowledge base item: \"$text\" -> $intent")
            }
            
            // Reflects only the database result, whether or not anything was removed from memory.
            return dbSuccess
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete knowledge base item", e)
        }

        return false
    }
    
    /**
     * 更新知识库条目
     * 更新后会重新计算embedding并保存到数据库
     */
    fun updateKnowledgeBaseItem(
        oldText: String, 
        oldIntent: String, 
        newText: String, 
        newIntent: String
    ): Boolean {
        if (!isInitialized) {
            Log.e(TAG, "Classifier not initialized")
            return false
        }

        try {
            // 1. 删除旧条目
            val cachedIntent = knowledgeBase[oldText]
            if (cachedIntent == oldIntent) {
                // Removing and then putting moves the entry to the end of the iteration order,
                // even when newText equals oldText. The rebuild then reorders both lists to match.
                knowledgeBase.remove(oldText)
                
                // 2. 添加新条目
                knowledgeBase[newText] = newIntent
                
                // 3. 重建embedding和intent列表
                rebuildEmbeddingsAndIntents()
                
                // 4. 计算新embedding
                val newEmbedding = encodeText(newText)
                
                // 5. 更新SQLite数据库
                var dbSuccess = false
                // The rebuild above ran before this update, so the new pair was not yet in the
                // database and the rebuild encoded it itself. The separately encoded newEmbedding
                // is the vector stored here.
                val success = VectorDatabaseJNI.batchUpdate(
                    oldTexts = arrayOf(oldText),
                    oldIntents = arrayOf(oldIntent),
                    newTexts = arrayOf(newText),
                    newIntents = arrayOf(newIntent),
                    newEmbeddings = arrayOf(newEmbedding)
                )
                
                if (success) {
                    dbSuccess = true
                    Log.i(TAG, "Updated knowledge base item: \"$oldText\" -> \"$newText\"")
                }
                
                // Memory has already been changed at this point, so false means only that the
                // database update did not succeed.
                return dbSuccess
            } else {
                // When the old pair is not found, neither memory nor the database is touched and
                // the method returns false.
                Log.w(TAG, "Item not found for update: \"$oldText\" -> \"$oldIntent\"")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update knowledge base item", e)
        }

        return false
    }

    /**
     * 获取知识库条目数量（从数据库）
     */
    fun getKnowledgeBaseItemCount(): Int {
        // Asks the database directly, with no isInitialized check, so the count can differ from
        // knowledgeBase.size after a failed database write.
        return VectorDatabaseJNI.getItemCount()
    }

    /**
     * 根据key获取知识库条目（从内存，用于快速查询）
     */
    fun getKnowledgeBaseItemByKey(text: String): String? {
        // Looks only at the in-memory map, which after initialize also holds database rows that
        // were missing from the TXT file.
        if (!isInitialized) {
            return null
        }
        return knowledgeBase[text]
    }

    /**
     * 检查知识库是否包含给定的key（从内存）
     */
    fun containsKnowledgeBaseItemByKey(text: String): Boolean {
        if (!isInitialized) {
            return false
        }
        return knowledgeBase.containsKey(text)
    }
    
    /**
     * 打印数据库统计信息
     */
    fun printDatabaseStats() {
        if (!isInitialized) {
            Log.e(TAG, "Classifier not initialized")
            return
        }
        
        try {
            // Logs the database and memory counts side by side so that the two can be compared,
            // then samples up to five stored rows.
            val count = VectorDatabaseJNI.getItemCount()
            Log.i(TAG, "========== 数据库统计信息 ==========")
            Log.i(TAG, "数据库条目数: $count")
            Log.i(TAG, "内存中知识库条目数: ${knowledgeBase.size}")
            Log.i(TAG, "内存中embedding数: ${kbEmbeddings.size}")
            Log.i(TAG, "内存中intent数: ${kbIntents.size}")
            
            // 读取数据库中的所有数据
            val result = VectorDatabaseJNI.getAllEmbeddings()
            if (result != null) {
                // The result is destructured positionally into embeddings, texts and intents, and
                // index i of each refers to the same stored row.
                val (embeddings, texts, intents) = result
                Log.i(TAG, "数据库中的embedding数: ${embeddings.size}")
                Log.i(TAG, "数据库中的text数: ${texts.size}")
                Log.i(TAG, "数据库中的intent数: ${intents.size}")
                
                // 打印前5条数据
                val maxPrint = minOf(5, texts.size)
                if (maxPrint > 0) {
                    Log.i(TAG, "--- 前${maxPrint}条数据示例 ---")
                    for (i in 0 until maxPrint) {
                        val text = texts[i]
                        val intent = intents[i]
                        val embeddingSize = embeddings[i].size
                        Log.i(TAG, "条目 $i: text=\"$text\", intent=$intent, embedding_size=$embeddingSize")
                    }
                } else {
                    Log.w(TAG, "数据库中没有数据！")
                }
            } else {
                Log.w(TAG, "无法从数据库读取数据")
            }
            Log.i(TAG, "====================================")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to print database stats", e)
        }
    }

    /**
     * 数据库加载结果
     */
    private enum class DatabaseLoadResult {
        /**
         * initialize treats SUCCESS and PARTIAL as ready. It handles NOT_FOUND and INVALID by a
         * full encode and save, or by failing when the database was precomputed.
         */
        SUCCESS,      // 成功加载所有数据
        PARTIAL,      // 部分加载（只计算新增的）
        NOT_FOUND,    // 数据库为空
        INVALID       // 数据库无效
    }
    
    /**
     * 从数据库加载embedding，实现增量匹配
     */
    private fun loadEmbeddingsFromDatabase(): DatabaseLoadResult {
        // Returns NOT_FOUND for an empty database and INVALID when the read fails or throws.
        // Otherwise it merges the database rows into knowledgeBase, reuses the stored vectors
        // whose text and intent both match, encodes the rest, and rebuilds both lists in
        // knowledgeBase order.
        if (!dbInitialized) {
            Log.e(TAG, "Database not initialized")
            return DatabaseLoadResult.INVALID
        }

        try {
            // 首先检查数据库是否为空
            val itemCount = VectorDatabaseJNI.getItemCount()
            // A zero count skips reading the rows, and on the TXT path it leads to a full
            // first-time encode in initialize.
            if (itemCount == 0) {
                Log.d(TAG, "数据库为空，首次启动")
                return DatabaseLoadResult.NOT_FOUND
            }

            // 从数据库加载所有embedding
            val result = VectorDatabaseJNI.getAllEmbeddings()
            if (result == null) {
                Log.d(TAG, "从数据库获取embedding失败")
                return DatabaseLoadResult.INVALID
            }

            val (embeddings, texts, intents) = result

            // Any one of the three lists being empty counts as an empty database, even if the
            // others contain data.
            if (embeddings.isEmpty() || intents.isEmpty() || texts.isEmpty()) {
                Log.d(TAG, "数据库embedding为空")
                return DatabaseLoadResult.NOT_FOUND
            }
            
            // 从数据库中提取数据，建立key-value映射（用于快速查找）
            // key使用text+"|||"+intent作为唯一标识
            val dbKeyValueMap = LinkedHashMap<String, Pair<FloatArray, String>>()
            // Rows are keyed by text, "|||" and intent, so a stored vector is reused only when
            // both text and intent match. Indices past the shortest of the three lists are
            // skipped, and a repeated key keeps the last row.
            for (i in texts.indices) {
                if (i < embeddings.size && i < intents.size) {
                    val text = texts[i]
                    val intent = intents[i]
                    val key = text + "|||" + intent
                    dbKeyValueMap[key] = Pair(embeddings[i], intent)
                }
            }
            
            // 同步：将数据库中存在的、但TXT中不存在的key加入内存（作为补充）
            // 这样确保内存中的knowledgeBase包含数据库中的所有条目
            val addedKeys = ArrayList<String>()
            // A database text that is not yet in the map is appended with its stored intent, after
            // the TXT entries. A text already present keeps the TXT intent. If the database holds
            // one text under two intents, the first row's intent is kept.
            for (i in texts.indices) {
                if (i < intents.size) {
                    val text = texts[i]
                    val intent = intents[i]
                    if (!knowledgeBase.containsKey(text)) {
                        knowledgeBase[text] = intent
                        addedKeys.add(text)
                    }
                }
            }

            // 判断是否需要全量加载
            val missingKeys = ArrayList<String>()
            val matchedKeys = ArrayList<String>()
            for ((key, intent) in knowledgeBase) {
                val searchKey = key + "|||" + intent
                if (!dbKeyValueMap.containsKey(searchKey)) {
                    missingKeys.add(key)
                } else {
                    matchedKeys.add(key)
                }
            }
            
            // 如果所有key都在数据库中，且数量一致，直接加载
            if (missingKeys.isEmpty()) {
                // Besides nothing being missing, the row count must equal the map size. Extra
                // database rows, such as one text stored under two intents, make the sizes differ
                // and send the load down the incremental path, which then returns PARTIAL with no
                // new entries.
                if (matchedKeys.size == knowledgeBase.size && embeddings.size == knowledgeBase.size) {
                    // 快速路径：直接加载所有embedding
                    kbEmbeddings.clear()
                    kbIntents.clear()
                    kbEmbeddings.ensureCapacity(knowledgeBase.size)
                    kbIntents.ensureCapacity(knowledgeBase.size)
                    for ((key, intent) in knowledgeBase) {
                        val searchKey = key + "|||" + intent
                        val (embedding, _) = dbKeyValueMap[searchKey]!!
                        kbEmbeddings.add(embedding)
                        kbIntents.add(intent)
                    }
                    Log.i(TAG, "从数据库加载了 ${kbEmbeddings.size} 个embedding（快速启动）")
                    return DatabaseLoadResult.SUCCESS
                }
            }

            // 增量更新：部分key在数据库中，部分需要新计算
            Log.i(TAG, "检测到 ${missingKeys.size} 个新增条目，${matchedKeys.size} 个已存在条目")
            // For example, with TXT texts A, B and C and database rows A|x, B|y and D|z, D is
            // appended to the map. C is missing, so it is encoded and stored, and the lists end up
            // in the order A, B, C, D with PARTIAL returned.
            kbEmbeddings.clear()
            kbIntents.clear()
            kbEmbeddings.ensureCapacity(knowledgeBase.size)
            kbIntents.ensureCapacity(knowledgeBase.size)
            
            // 先加载已匹配的embedding到临时Map（按key）
            val embeddingMap = LinkedHashMap<String, FloatArray>()
            val intentMap = LinkedHashMap<String, String>()
            for (key in matchedKeys) {
                val intent = knowledgeBase[key]!!
                val searchKey = key + "|||" + intent
                val (embedding, _) = dbKeyValueMap[searchKey]!!
                embeddingMap[key] = embedding
                intentMap[key] = intent
            }
            
            // 计算新增条目的embedding（批量插入数据库）
            val startTime = System.currentTimeMillis()
            val newTexts = ArrayList<String>()
            val newIntents = ArrayList<String>()
            val newEmbeddings = ArrayList<FloatArray>()
            
            // An entry that fails to encode gets a zero vector in memory but is not added to
            // newTexts, so it is not stored and is encoded again on the next start. A zero vector
            // always scores 0.0 in cosineSimilarity.
            for (key in missingKeys) {
                val intent = knowledgeBase[key]!!
                try {
                    val embedding = encodeText(key)
                    embeddingMap[key] = embedding
                    intentMap[key] = intent
                    newTexts.add(key)
                    newIntents.add(intent)
                    newEmbeddings.add(embedding)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to encode new knowledge base item: $key", e)
                    // 使用零向量作为fallback
                    val zeroEmbedding = FloatArray(OnnxModelWrapper.EMBEDDING_DIM) { 0f }
                    embeddingMap[key] = zeroEmbedding
                    intentMap[key] = intent
                }
            }
            
            val elapsedTime = System.currentTimeMillis() - startTime
            Log.i(TAG, "计算 ${missingKeys.size} 个新增条目embedding耗时: ${elapsedTime}ms")
            
            // 批量保存新条目到数据库
            if (newTexts.isNotEmpty()) {
                // All the new rows go to the database in one batch. A failure is only logged, and
                // the in-memory lists are built either way.
                val success = VectorDatabaseJNI.batchAdd(
                    texts = newTexts.toTypedArray(),
                    intents = newIntents.toTypedArray(),
                    embeddings = newEmbeddings.toTypedArray()
                )
                if (success) {
                    Log.i(TAG, "批量保存 ${newTexts.size} 个新增条目到数据库")
                } else {
                    Log.e(TAG, "批量保存新增条目到数据库失败")
                }
            }

            // 按照knowledgeBase的顺序构建最终的列表
            for ((key, _) in knowledgeBase) {
                // Each key falls into exactly one of matchedKeys and missingKeys, and both
                // branches fill embeddingMap and intentMap, so these lookups find a value for
                // every key.
                kbEmbeddings.add(embeddingMap[key]!!)
                kbIntents.add(intentMap[key]!!)
            }

            Log.i(TAG, "增量更新完成: 加载了 ${matchedKeys.size} 个，新增了 ${missingKeys.size} 个")
            return DatabaseLoadResult.PARTIAL

        } catch (e: Exception) {
            Log.e(TAG, "Failed to load embeddings from database", e)
            return DatabaseLoadResult.INVALID
        }
    }

    /**
     * 保存所有embedding到数据库
     */
    private fun saveEmbeddingsToDatabase() {
        // Called only on the TXT path after precomputeEmbeddings. It writes every entry, including
        // any zero-vector fallbacks.
        if (!dbInitialized) {
            Log.e(TAG, "Database not initialized")
            return
        }

        try {
            // 确保数据一致性
            if (kbEmbeddings.size != knowledgeBase.size || kbIntents.size != knowledgeBase.size) {
                Log.e(TAG, "数据不匹配，无法保存到数据库")
                return
            }

            // 准备批量数据
            val texts = knowledgeBase.keys.toTypedArray()
            // keys, values and kbEmbeddings all follow the map's insertion order, so index i of
            // the three arrays is the same entry. The size check above guards this alignment.
            val intents = knowledgeBase.values.toTypedArray()
            val embeddings = kbEmbeddings.toTypedArray()

            // 批量保存到数据库
            val success = VectorDatabaseJNI.batchAdd(
                texts = texts,
                intents = intents,
                embeddings = embeddings
            )

            if (success) {
                Log.i(TAG, "已保存 ${kbEmbeddings.size} 个embedding到数据库")
            } else {
                Log.e(TAG, "批量保存embedding到数据库失败")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to save embeddings to database", e)
        }
    }

    /**
     * 预测意图
     */
    fun predict(
        text: String,
        threshold: Double = 0.7,
        topK: Int = 3
    ): Triple<String, Double, List<IntentScore>> {
        // The threshold is compared with the normalised confidence of the best intent. The
        // returned list always holds the full ranked intents, even when the label falls back to
        // the unknown-intent string.
        val topIntents = computeTopIntents(text, topK)

        if (topIntents.isEmpty()) {
            return Triple("未知意图", 0.0, emptyList())
        }

        val topIntent = topIntents[0]
        // For example, a best intent at 0.65 with threshold 0.7 returns the unknown-intent label
        // with confidence 0.65. At 0.72 it returns the intent's own name with 0.72.
        val result = if (topIntent.confidence >= threshold) {
            Pair(topIntent.intent, topIntent.confidence)
        } else {
            Pair("未知意图", topIntent.confidence)
        }

        return Triple(result.first, result.second, topIntents)
    }

    /**
     * 预测意图（简化版本）
     */
    fun predictWithConfidence(
        text: String,
        threshold: Double = 0.7
    ): Pair<String, Double> {
        // Drops the ranked list and keeps only the label and the confidence, using the default
        // topK.
        val result = predict(text, threshold)
        return Pair(result.first, result.second)
    }

    /**
     * 计算Top K意图
     */
    private fun computeTopIntents(text: String, topK: Int): List<IntentScore> {
        // Returns an empty list before initialization, when the knowledge base is empty, and on
        // any exception. predict turns each of these cases into the unknown-intent result.
        if (!isInitialized) {
            return emptyList()
        }

        val totalStartTime = System.currentTimeMillis()
        Log.d(TAG, "=======================开始意图识别======================")
        Log.d(TAG, "输入文本：$text")
        Log.d(TAG, "知识库大小：${kbEmbeddings.size}")

        try {
            // 【阶段1】编码输入文本
            val encodeStartTime = System.currentTimeMillis()
            val inputEmbedding = encodeText(text)
            val encodeTime = System.currentTimeMillis() - encodeStartTime
            Log.d(TAG, "【阶段1】文本编码耗时: ${encodeTime}ms")

            // 【阶段2】计算与所有知识库的相似度
            val similarityStartTime = System.currentTimeMillis()
            // Index i of this list lines up with index i of kbEmbeddings and kbIntents, which the
            // grouping step relies on.
            val similarities = similaritiesBuffer
            similarities.clear()
            similarities.ensureCapacity(kbEmbeddings.size)
            for (kbEmb in kbEmbeddings) {
                val sim = cosineSimilarity(inputEmbedding, kbEmb)
                similarities.add(sim)
            }
            val similarityTime = System.currentTimeMillis() - similarityStartTime
            Log.d(TAG, "【阶段2】相似度计算耗时: ${similarityTime}ms (计算了${kbEmbeddings.size}个相似度)")

            // 【阶段3】获取TopK组
            val topKStartTime = System.currentTimeMillis()
            // Fixed at three whatever topK is, so at most three intents can ever be returned, and
            // a larger topK has no further effect.
            val searchK = 3
            val topKIndices = getTopKIndices(similarities, searchK)
            val topKTime = System.currentTimeMillis() - topKStartTime
            Log.d(TAG, "【阶段3】TopK排序耗时: ${topKTime}ms (TopK=$searchK)")

            // 【阶段4】按意图分组
            val voteStartTime = System.currentTimeMillis()
            val intentGroups = LinkedHashMap<String, MutableList<Double>>()
            // Neighbours are grouped by intent in the order getTopKIndices returned them.
            for (idx in topKIndices) {
                val intent = kbIntents[idx]
                val similarity = similarities[idx]
                intentGroups.getOrPut(intent) { ArrayList() }.add(similarity)
            }
            val voteTime = System.currentTimeMillis() - voteStartTime
            Log.d(TAG, "【阶段4】意图投票统计耗时: ${voteTime}ms")

            // 【阶段5】计算每个意图的平均相似度
            val confidenceStartTime = System.currentTimeMillis()
            val intentConfidences = LinkedHashMap<String, Double>()
            // Each intent scores the mean of its neighbour similarities, and the intents are then
            // ordered by that mean, cut to topK and normalised. For example, neighbours 0.9 (A),
            // 0.7 (A) and 0.85 (B) give A 0.8 and B 0.85, so B ranks first even though A had the
            // single best match.
            for ((intent, sims) in intentGroups) {
                intentConfidences[intent] = sims.average()
            }
            val confidenceTime = System.currentTimeMillis() - confidenceStartTime
            Log.d(TAG, "【阶段5】置信度计算耗时: ${confidenceTime}ms")

            // 如果为空，返回空列表
            if (intentConfidences.isEmpty()) {
                // Reached when there were no neighbours at all, that is when kbEmbeddings is
                // empty.
                return emptyList()
            }

            // 取前topK的意图，并归一化置信度
            val topIntents = intentConfidences.entries
                .sortedByDescending { it.value }
                .take(topK)
                .map { IntentScore(it.key, normalizeIntentConfidence(it.value)) }

            val totalTime = System.currentTimeMillis() - totalStartTime
            Log.d(TAG, "【总计】总耗时: ${totalTime}ms")
            Log.d(TAG, "========== 意图识别结束 ==========")

            // 打印结果
            for (i in topIntents.indices) {
                val score = topIntents[i]
                Log.d(TAG, "Top${i + 1}: ${score.intent}, 置信度: ${score.confidence}")
            }
            return topIntents

        } catch (e: Exception) {
            // Encode failures, such as a null model or tokenizer, end here and give an empty list
            // instead of an exception.
            Log.e(TAG, "Error during prediction", e)
            return emptyList()
        }
    }

    /**
     * 获取TopK最大值的索引（使用PriorityQueue优化）
     */
    private fun getTopKIndices(similarities: List<Double>, k: Int): List<Int> {
        // Pairs each similarity with its index so that the index survives selection and sorting.
        indexedSimilaritiesBuffer.clear()
        indexedSimilaritiesBuffer.ensureCapacity(similarities.size)
        for (i in similarities.indices) {
            indexedSimilaritiesBuffer.add(Pair(similarities[i], i))
        }

        // 使用PriorityQueue优化TopK查找（O(N log k)而不是O(N log N)）
        if (k < indexedSimilaritiesBuffer.size) {
            // A min-heap ordered by similarity. Once it holds more than k items the smallest is
            // polled, so after the pass only the k largest remain. This costs O(N log k) instead
            // of a full sort.
            val priorityQueue = PriorityQueue<Pair<Double, Int>>(k + 1) { a, b ->
                a.first.compareTo(b.first)  // 最小堆，保存最大的k个
            }

            for (pair in indexedSimilaritiesBuffer) {
                priorityQueue.offer(pair)
                if (priorityQueue.size > k) {
                    priorityQueue.poll()
                }
            }

            // Iterating a PriorityQueue gives heap order, not sorted order. computeTopIntents
            // re-sorts the intents by their averaged score, so this order is not relied on for
            // ranking.
            return priorityQueue.map { it.second }
        } else {
            // With k or fewer items everything is kept, sorted from highest to lowest.
            return indexedSimilaritiesBuffer
                .sortedByDescending { it.first }
                .map { it.second }
        }
    }

    /**
     * 文本编码
     */
    private fun encodeText(text: String): FloatArray {
        // Tokenizes the text, wraps the token ids in a leading and a trailing special id within
        // the fixed-size arrays, and runs the model. Exceptions are not caught here and reach the
        // caller.
        val totalStartTime = System.currentTimeMillis()

        // 1. Tokenize（分词）
        val tokenizeStartTime = System.currentTimeMillis()
        val tokenIds = tokenizer!!.encode(text)
        val tokenizeTime = System.currentTimeMillis() - tokenizeStartTime
        Log.d(TAG, "  └─ Tokenizer编码耗时: ${tokenizeTime}ms (token数量: ${tokenIds.size})")

        // 2. 准备输入数组
        val prepareStartTime = System.currentTimeMillis()
        // Needed because the buffers are reused. Without the fill, a shorter text would leave ids
        // and mask ones from the previous call in the tail of the arrays.
        inputIdsBuffer.fill(0)
        attentionMaskBuffer.fill(0)

        // [CLS] token
        val CLS_TOKEN_ID = 101L
        val SEP_TOKEN_ID = 102L

        // Slot 0 always holds the leading id with mask 1, so text tokens start at index 1.
        inputIdsBuffer[0] = CLS_TOKEN_ID
        attentionMaskBuffer[0] = 1
        var idx = 1

        // 实际token
        for (id in tokenIds) {
            // Stops at index 511 so that the closing id still fits. For example, 600 tokens keep
            // the first 510 in slots 1 to 510 and put the closing id at 511, while 5 tokens fill
            // slots 1 to 5 with the closing id at 6.
            if (idx >= MAX_SEQUENCE_LENGTH - 1) break
            inputIdsBuffer[idx] = id.toLong()
            attentionMaskBuffer[idx] = 1
            idx++
        }

        // [SEP] token
        inputIdsBuffer[idx] = SEP_TOKEN_ID
        attentionMaskBuffer[idx] = 1
        val prepareTime = System.currentTimeMillis() - prepareStartTime
        Log.d(TAG, "  └─ 准备输入数组耗时: ${prepareTime}ms")

        // 3. ONNX推理
        val inferenceStartTime = System.currentTimeMillis()
        // The full 512-slot arrays are passed each time. The attention mask marks which positions
        // hold real tokens and which are padding.
        val embedding = onnxModel!!.encode(inputIdsBuffer, attentionMaskBuffer)
        val inferenceTime = System.currentTimeMillis() - inferenceStartTime
        Log.d(TAG, "  └─ ONNX推理耗时: ${inferenceTime}ms")

        val totalTime = System.currentTimeMillis() - totalStartTime
        Log.d(TAG, "  └─ 编码总耗时: ${totalTime}ms")

        return embedding
    }

    /**
     * 余弦相似度计算
     */
    private fun cosineSimilarity(vec1: FloatArray, vec2: FloatArray): Double {
        // Vectors of different lengths score 0.0 instead of throwing.
        if (vec1.size != vec2.size) {
            return 0.0
        }

        var dotProduct = 0.0
        var norm1 = 0.0
        var norm2 = 0.0

        for (i in vec1.indices) {
            val v1 = vec1[i]
            val v2 = vec2[i]
            dotProduct += v1 * v2
            norm1 += v1 * v1
            norm2 += v2 * v2
        }

        // A zero vector, such as the encode-failure fallback, scores 0.0, which avoids dividing by
        // zero.
        if (norm1 == 0.0 || norm2 == 0.0) {
            return 0.0
        }

        val norm1Sqrt = Math.sqrt(norm1)
        val norm2Sqrt = Math.sqrt(norm2)

        // For example, [1, 0] against [1, 1] gives a dot product of 1 and norms of 1 and about
        // 1.414, so the result is about 0.707.
        return dotProduct / (norm1Sqrt * norm2Sqrt)
    }

    /**
     * 加载知识库
     */
    private fun loadKnowledgeBase(modelDir: String, context: Context) {
        // Reads lines of the form text,intent from the app's assets into knowledgeBase and logs
        // counts of empty, comment, malformed and duplicate lines. Any exception is logged and
        // swallowed, leaving what was read so far, and initialize carries on.
        try {
            // 用于存储重复的key及其新旧意图
            val duplicateKeys = ArrayList<Pair<String, Pair<String, String>>>()
            
            // 统计信息
            var totalLines = 0
            var emptyLines = 0
            var commentLines = 0
            var malformedLines = 0
            var duplicateCount = 0
            var successCount = 0
            
            context.assets.open("asr_models/knowledge_base.txt").use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { bufferedReader ->
                    var line: String?
                    
                    while (bufferedReader.readLine().also { line = it } != null) {
                        totalLines++
                        val currentLine = line!!
                        Log.v(TAG, "读取到第 ${totalLines} 行: $currentLine")

                        // 处理可能的BOM字符（只在第一行处理）
                        var cleanLine = currentLine
                        // A byte order mark is stripped only from the first line, where it can
                        // appear, before trimming.
                        if (totalLines == 1 && cleanLine.startsWith("\uFEFF")) {
                            Log.d(TAG, "检测到并移除BOM字符")
                            cleanLine = cleanLine.substring(1)
                        }
                        
                        cleanLine = cleanLine.trim()

                        // 跳过空行
                        if (cleanLine.isEmpty()) {
                            emptyLines++
                            Log.v(TAG, "第 ${totalLines} 行是空行，跳过")
                            continue
                        }

                        // 检查是否是注释行
                        if (cleanLine.startsWith("#")) {
                            commentLines++
                            Log.v(TAG, "第 ${totalLines} 行是注释行，跳过: $cleanLine")
                            continue
                        }

                        // 解析格式: "text",intent
                        val commaIndex = cleanLine.indexOf(',')
                        // The split is at the first comma, so the text part cannot contain a comma
                        // while the intent part can. For example, "a",b,c gives text a and intent
                        // b,c.
                        if (commaIndex != -1) {
                            var sourceText = cleanLine.substring(0, commaIndex).trim()
                            var targetIntent = cleanLine.substring(commaIndex + 1).trim()

                            // 移除可能的引号
                            if (sourceText.startsWith("\"") && sourceText.endsWith("\"")) {
                                // Quotes are removed only when they appear at both ends, so a
                                // value with only one quote keeps it.
                                sourceText = sourceText.substring(1, sourceText.length - 1)
                            }
                            if (targetIntent.startsWith("\"") && targetIntent.endsWith("\"")) {
                                targetIntent = targetIntent.substring(1, targetIntent.length - 1)
                            }

                            // Lines whose text or intent is empty after trimming and quote removal
                            // count as malformed and are skipped.
                            if (sourceText.isNotEmpty() && targetIntent.isNotEmpty()) {
                                // 检查重复
                                if (knowledgeBase.containsKey(sourceText)) {
                                    // A repeated text takes the later line's intent but keeps the
                                    // position of its first occurrence, because re-putting a key
                                    // in a LinkedHashMap does not move it.
                                    duplicateCount++
                                    val oldIntent = knowledgeBase[sourceText]!!
                                    duplicateKeys.add(Pair(sourceText, Pair(oldIntent, targetIntent)))
                                    Log.w(TAG, "⚠️ 第 ${totalLines} 行重复的key: \"$sourceText\" -> 旧意图: $oldIntent, 新意图: $targetIntent (将被覆盖)")
                                }
                                
                                // 保存到Map（如果有重复key，后面的会覆盖前面的）
                                knowledgeBase[sourceText] = targetIntent
                                successCount++
                                Log.v(TAG, "成功加载知识库条目: \"$sourceText\" -> \"$targetIntent\"")
                            } else {
                                malformedLines++
                                Log.w(TAG, "第 ${totalLines} 行文本或意图为空: $cleanLine")
                            }
                        } else {
                            malformedLines++
                            Log.w(TAG, "第 ${totalLines} 行格式错误（缺少逗号 ','): $cleanLine")
                        }
                    }
                    
                    Log.d(TAG, "知识库文件逐行读取完成。")
                }
            }

            // 打印统计信息
            Log.i(TAG, "========== 知识库加载统计 ==========")
            Log.i(TAG, "总行数: $totalLines")
            Log.i(TAG, "空行数: $emptyLines")
            Log.i(TAG, "注释行数: $commentLines")
            Log.i(TAG, "格式错误行数: $malformedLines")
            Log.i(TAG, "重复key数: $duplicateCount")
            Log.i(TAG, "成功加载: $successCount")
            Log.i(TAG, "最终Map大小: ${knowledgeBase.size}")
            // successCount includes the overwritten duplicates while the map holds each text once,
            // so this difference equals the duplicate count.
            Log.i(TAG, "丢失条目数: ${successCount - knowledgeBase.size}")
            
            // 打印重复的key
            if (duplicateKeys.isNotEmpty()) {
                Log.w(TAG, "========== 重复的Key列表 ==========")
                for (i in duplicateKeys.indices) {
                    val (key, intents) = duplicateKeys[i]
                    val (oldIntent, newIntent) = intents
                    Log.w(TAG, "${i + 1}. Key: \"$key\"")
                    Log.w(TAG, "   旧意图: $oldIntent")
                    Log.w(TAG, "   新意图: $newIntent (保留)")
                }
                Log.w(TAG, "====================================")
            }
            
            Log.i(TAG, "====================================")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to load knowledge base from TXT", e)
        }
    }

    /**
     * 预计算所有知识库条目的embedding（按加载顺序）
     */
    private fun precomputeEmbeddings() {
        // Rebuilds both lists from scratch in knowledgeBase order, encoding every entry.
        kbEmbeddings.clear()
        kbIntents.clear()
        kbEmbeddings.ensureCapacity(knowledgeBase.size)
        kbIntents.ensureCapacity(knowledgeBase.size)

        // 按knowledgeBase的顺序计算embedding
        for ((key, intent) in knowledgeBase) {
            try {
                val embedding = encodeText(key)
                kbEmbeddings.add(embedding)
                kbIntents.add(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to encode knowledge base item: $key", e)
                // A failed encode still appends a zero vector and the intent, so the lists stay
                // aligned with the map. That entry then always scores 0.0.
                val zeroEmbedding = FloatArray(OnnxModelWrapper.EMBEDDING_DIM) { 0f }
                kbEmbeddings.add(zeroEmbedding)
                kbIntents.add(intent)
            }
        }

        Log.i(TAG, "Precomputed ${kbEmbeddings.size} embeddings")
    }

    /**
     * 释放资源（完全释放，包括数据库）
     */
    fun release() {
        // Frees the model, the tokenizer and the database, and clears both flags. knowledgeBase
        // and the two lists are not cleared here.
        onnxModel?.release()
        tokenizer?.release()
        VectorDatabaseJNI.release()
        isInitialized = false
        dbInitialized = false
    }

    /**
     * 取消初始化（清理内存和缓存，但保留数据库）
     * 释放模型资源但保留数据库供下次使用
     */
    fun deinitialize() {
        // Unlike release, this keeps the database open and dbInitialized unchanged, but empties
        // the map and both lists. A later initialize therefore reloads every entry.
        if (!isInitialized) {
            Log.d(TAG, "IntentClassifier not initialized, nothing to deinitialize")
            return
        }
        
        try {
            // 释放ONNX模型
            onnxModel?.deinitialize()
            
            // 释放Tokenizer
            tokenizer?.deinitialize()
            
            // 清理内存中的知识库（释放内存）
            knowledgeBase.clear()
            // The lists are emptied together with the map, so the alignment between them still
            // holds.
            kbEmbeddings.clear()
            kbIntents.clear()

            // 保留数据库连接（不调用 VectorDatabaseJNI.release()）
            // dbInitialized 保持不变，下次初始化可以直接使用数据库
            
            // 重置初始化标志，允许重新初始化
            isInitialized = false
            
            Log.i(TAG, "IntentClassifier deinitialized (ready for re-initialization)")
        } catch (e: Exception) {
            Log.e(TAG, "Error during deinitialization", e)
        }
    }

    /**
     * 检查是否已初始化
     */
    fun isReady(): Boolean {
        return isInitialized
    }
    
    /**
     * 按 knowledgeBase 顺序重建内存中的 embedding 和意图列表，优先复用数据库中的 embedding
     */
    private fun rebuildEmbeddingsAndIntents() {
        // Keeps the database vector for each text and intent pair that is stored there and encodes
        // only the others. If the database read returns null, every entry is encoded. Encode
        // exceptions are not caught here and reach the caller.
        kbEmbeddings.clear()
        kbIntents.clear()
        kbEmbeddings.ensureCapacity(knowledgeBase.size)
        kbIntents.ensureCapacity(knowledgeBase.size)
        
        // 从数据库获取所有embedding（如果可用）
        val result = VectorDatabaseJNI.getAllEmbeddings()
        // Keyed the same way as in loadEmbeddingsFromDatabase, by text, "|||" and intent, so an
        // entry whose intent changed is encoded again.
        val dbEmbeddingsMap = result?.let { (embeddings, texts, intents) ->
            val map = LinkedHashMap<String, Pair<FloatArray, String>>()
            for (i in texts.indices) {
                if (i < embeddings.size && i < intents.size) {
                    val key = texts[i] + "|||" + intents[i]
                    map[key] = Pair(embeddings[i], intents[i])
                }
            }
            map
        }
        
        for ((key, intent) in knowledgeBase) {
            val embedding = if (dbEmbeddingsMap != null) {
                val searchKey = key + "|||" + intent
                // Pairs not yet in the database, such as a just-updated entry, fall back to a
                // fresh encode here.
                dbEmbeddingsMap[searchKey]?.first ?: encodeText(key)
            } else {
                // 如果数据库不可用，尝试计算
                encodeText(key)
            }
            kbEmbeddings.add(embedding)
            kbIntents.add(intent)
        }
        
        Log.d(TAG, "Rebuilt ${kbEmbeddings.size} embeddings and intents")
    }

}

const val SIMILAR_INTENT_LABEL = "相似意图"
const val INTENT_CONFIDENCE_PERFECT = 1.0
/**
 * Tolerance that lets scores a hair below 1.0, left by floating-point error in the cosine, count
 * as perfect.
 */
const val INTENT_CONFIDENCE_PERFECT_EPSILON = 1e-9

fun roundIntentConfidence(confidence: Double): Double {
    // Rounds to three decimals. For example, 0.87654 becomes 876.54, which rounds to 877 and gives
    // 0.877.
    return round(confidence * 1000.0) / 1000.0
}

fun normalizeIntentConfidence(confidence: Double): Double {
    // Anything within 1e-9 of 1.0, such as 0.9999999995, becomes exactly 1.0 and is not rounded.
    if (confidence >= INTENT_CONFIDENCE_PERFECT - INTENT_CONFIDENCE_PERFECT_EPSILON) {
        return INTENT_CONFIDENCE_PERFECT
    }
    return roundIntentConfidence(confidence)
}

fun isIntentConfidencePerfect(confidence: Double): Boolean {
    // Tests the normalised value, so a raw 0.9999999995 counts as perfect.
    return normalizeIntentConfidence(confidence) >= INTENT_CONFIDENCE_PERFECT
}

/**
 * Expects topIntents ordered best first, as computeTopIntents returns them. It returns no
 * candidates when the list is empty or the top score is perfect.
 */
fun findSimilarIntentCandidates(topIntents: List<IntentScore>, similarityThreshold: Double): List<IntentScore> {
    if (topIntents.isEmpty()) {
        return emptyList()
    }
    val topConfidence = topIntents.first().confidence
    if (isIntentConfidencePerfect(topConfidence)) {
        return emptyList()
    }
    // Keeps every intent within similarityThreshold of the top score, and the top intent itself
    // always qualifies because its gap is 0. For example, with scores 0.82, 0.80 and 0.70 and
    // threshold 0.05, gaps 0.00 and 0.02 pass and 0.12 does not.
    val similarCandidates = topIntents.filter { (topConfidence - it.confidence) <= similarityThreshold }
    // A single candidate means there is nothing close to choose between, so the result is empty.
    return if (similarCandidates.size < 2) emptyList() else similarCandidates
}

fun isTopIntentDecisive(topIntents: List<IntentScore>, similarityThreshold: Double): Boolean {
    // An empty list is never decisive, a perfect top score always is, and a list with only one
    // intent is decisive.
    val top = topIntents.firstOrNull() ?: return false
    if (isIntentConfidencePerfect(top.confidence)) {
        return true
    }
    val second = topIntents.getOrNull(1) ?: return true
    // The gap must be strictly greater than the threshold. For example, 0.82 against 0.78 with
    // threshold 0.05 gives a gap of 0.04, so the result is false. A gap exactly equal to the
    // threshold is not decisive, which matches the <= test in findSimilarIntentCandidates.
    return (top.confidence - second.confidence) > similarityThreshold
}

/**
 * 从INI配置文件读取intent_similarity_threshold，失败时回退到默认值。
 */
fun readIntentSimilarityThreshold(configPath: String, defaultValue: Double = 0.05): Double {
    // The default is used when the file is missing, the section or key is absent, the value is not
    // a number, or reading throws.
    return readIniDoubleValue(configPath, "INTENT", "intent_similarity_threshold") ?: defaultValue
}

/**
 * Simpler than the MODEL version reader: it does not skip // lines, and it stops at the first
 * matching key in the section even when that key's value does not parse as a number.
 */
private fun readIniDoubleValue(configPath: String, section: String, key: String): Double? {
    return try {
        val file = File(configPath)
        if (!file.exists()) {
            return null
        }

        BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
            var currentSection: String? = null
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                val trimmedLine = line?.trim() ?: continue

                if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
                    continue
                }

                if (trimmedLine.startsWith("[") && trimmedLine.endsWith("]")) {
                    // currentSection stays null until the first header, so keys above any header
                    // never match the requested section.
                    currentSection = trimmedLine.substring(1, trimmedLine.length - 1)
                    continue
                }

                if (currentSection == section) {
                    val equalsIndex = trimmedLine.indexOf('=')
                    if (equalsIndex != -1) {
                        val keyPart = trimmedLine.substring(0, equalsIndex).trim()
                        // The key is compared exactly after trimming, and the first match ends the
                        // scan, so a later duplicate is never read.
                        if (keyPart == key) {
                            val valuePart = trimmedLine.substring(equalsIndex + 1).trim()
                            // removeSurrounding strips a quote only when it is at both ends. For
                            // example, '0.05' gives 0.05, while a value with just one quote fails
                            // to parse and yields null.
                            val cleanValue = valuePart.removeSurrounding("\"").removeSurrounding("'")
                            return cleanValue.toDoubleOrNull()
                        }
                    }
                }
            }
            null
        }
    } catch (e: Exception) {
        // Logs with the class's tag string, since TAG is private to the companion object, and
        // returns null so that the caller falls back to its default.
        android.util.Log.e("IntentClassifier", "Failed to read $key from $configPath", e)
        null
    }
}
