package com.ralledor.asr

import android.content.Context
import android.util.Log

/**
 * VectorDatabase JNI Bridge
 * Provides vector database functionality for intent classification
 */
object VectorDatabaseJNI {
    private const val TAG = "VectorDatabaseJNI"

    /**
     * Runs once, on first use of this object, so the library is loaded before any native method
     * below is called.
     */
    init {
        try {
            // Load the native library
            System.loadLibrary("asrintention")
            Log.i(TAG, "Native library loaded")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load native library", e)
        }
    }
    
    /**
     * Initialize the vector database
     * @param context Android context for database path
     * @return true if initialization successful
     */
    fun initialize(context: Context): Boolean {
        // The file name is fixed, so every Context resolves to the same file in the app's database
        // directory.
        val dbPath = context.getDatabasePath("knowledge_base_vectors.db").absolutePath
        Log.i(TAG, "Initializing database at: $dbPath")
        return nativeInitialize(dbPath)
    }
    
    /**
     * Initialize with custom path
     * @param dbPath Database file path
     * @return true if initialization successful
     */
    fun initializeWithPath(dbPath: String): Boolean {
        Log.i(TAG, "Initializing database with path: $dbPath")
        return nativeInitialize(dbPath)
    }
    
    /**
     * Batch add vectors with precomputed embeddings
     * @param texts List of text strings
     * @param intents List of corresponding intent labels
     * @param embeddings List of embedding vectors (FloatArray)
     * @return true if successful
     */
    fun batchAdd(texts: Array<String>, intents: Array<String>, embeddings: Array<FloatArray>): Boolean {
        // The arrays are passed straight through. Items are matched across them by index, so they
        // are expected to have the same length.
        return nativeBatchAdd(texts, intents, embeddings)
    }
    
    /**
     * Batch delete vectors by texts
     * @param texts Array of text strings to delete
     * @param intents Array of corresponding intents
     * @return true if successful
     */
    fun batchDelete(texts: Array<String>, intents: Array<String>): Boolean {
        return nativeBatchDelete(texts, intents)
    }
    
    /**
     * Batch update vectors
     * @param oldTexts Old text strings
     * @param oldIntents Old intents
     * @param newTexts New text strings
     * @param newIntents New intent labels
     * @param newEmbeddings New embedding vectors
     * @return true if successful
     */
    fun batchUpdate(
        oldTexts: Array<String>,
        oldIntents: Array<String>,
        newTexts: Array<String>,
        newIntents: Array<String>,
        newEmbeddings: Array<FloatArray>
    ): Boolean {
        return nativeBatchUpdate(oldTexts, oldIntents, newTexts, newIntents, newEmbeddings)
    }
    
    /**
     * Batch modify intent labels for existing texts
     * @param texts Array of text strings
     * @param oldIntents Array of current intent labels
     * @param newIntents Array of new intent labels
     * @return true if successful
     */
    fun batchModify(
        texts: Array<String>,
        oldIntents: Array<String>,
        newIntents: Array<String>
    ): Boolean {
        return nativeBatchModify(texts, oldIntents, newIntents)
    }
    
    /**
     * Get all vectors with their data
     * @return Triple of (vectors, texts, intents) or null on error
     */
    fun getAllEmbeddings(): Triple<List<FloatArray>, List<String>, List<String>>? {
        // A null from native code means failure and is passed on as null.
        val result = nativeGetAllEmbeddings() ?: return null
        
        // Native code must return exactly three slots, in the order vectors, texts, intents. Any
        // other size is treated as an error.
        if (result.size != 3) {
            Log.e(TAG, "Invalid result array size: ${result.size}")
            return null
        }
        
        // Kotlin arrays keep their element type at runtime, so each cast checks the real array
        // class. A plain Object[] from native code fails here and yields null, not a list.
        val vectors = result[0] as? Array<FloatArray> ?: return null
        val texts = result[1] as? Array<String> ?: return null
        val intents = result[2] as? Array<String> ?: return null
        
        // toList copies each array into a new list, so later changes to the arrays do not show in
        // the result.
        return Triple(
            vectors.toList(),
            texts.toList(),
            intents.toList()
        )
    }
    
    /**
     * Clear all data from the database
     * @return true if successful
     */
    fun clearAll(): Boolean {
        return nativeClearAll()
    }
    
    /**
     * Get total item count in database
     * @return number of items
     */
    fun getItemCount(): Int {
        return nativeGetItemCount()
    }
    
    /**
     * Release resources
     */
    fun release() {
        nativeRelease()
    }
    
    // Native methods
    private external fun nativeInitialize(dbPath: String): Boolean
    private external fun nativeBatchAdd(
        texts: Array<String>,
        intents: Array<String>,
        embeddings: Array<FloatArray>
    ): Boolean
    private external fun nativeBatchDelete(
        texts: Array<String>,
        intents: Array<String>
    ): Boolean
    private external fun nativeBatchUpdate(
        oldTexts: Array<String>,
        oldIntents: Array<String>,
        newTexts: Array<String>,
        newIntents: Array<String>,
        newEmbeddings: Array<FloatArray>
    ): Boolean
    private external fun nativeBatchModify(
        texts: Array<String>,
        oldIntents: Array<String>,
        newIntents: Array<String>
    ): Boolean
    private external fun nativeGetAllEmbeddings(): Array<Any?>?
    private external fun nativeClearAll(): Boolean
    private external fun nativeGetItemCount(): Int
    private external fun nativeRelease()
}
