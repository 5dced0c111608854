package com.ralledor.asr

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.math.round

const val SIMILAR_INTENT_LABEL = "相似意图"
const val INTENT_CONFIDENCE_PERFECT = 1.0
const val INTENT_CONFIDENCE_PERFECT_EPSILON = 1e-9

fun roundIntentConfidence(confidence: Double): Double {
    // Rounds to three decimals with ties going to the even neighbour (kotlin.math.round), e.g.
    // 0.12345 becomes 0.123.
    return round(confidence * 1000.0) / 1000.0
}

fun normalizeIntentConfidence(confidence: Double): Double {
    // Anything within 1e-9 of 1.0 snaps to exactly 1.0. Rounding also lifts values such as 0.9996
    // to 1.0, so "perfect" covers more than an exact 1.0.
    if (confidence >= INTENT_CONFIDENCE_PERFECT - INTENT_CONFIDENCE_PERFECT_EPSILON) {
        return INTENT_CONFIDENCE_PERFECT
    }
    return roundIntentConfidence(confidence)
}

fun isIntentConfidencePerfect(confidence: Double): Boolean {
    return normalizeIntentConfidence(confidence) >= INTENT_CONFIDENCE_PERFECT
}

fun findSimilarIntentCandidates(topIntents: List<IntentScore>, similarityThreshold: Double): List<IntentScore> {
    if (topIntents.isEmpty()) {
        return emptyList()
    }
    // The first entry is taken as the top score, so the list must be sorted by descending
    // confidence.
    val topConfidence = topIntents.first().confidence
    if (isIntentConfidencePerfect(topConfidence)) {
        return emptyList()
    }
    val threshold = similarityThreshold
    // The top entry always passes, with a gap of 0. With threshold 0.05, scores 0.80, 0.77 and
    // 0.70 keep 0.80 and 0.77.
    val similarCandidates = topIntents.filter { (topConfidence - it.confidence) <= threshold }
    // A single match is only the top itself, which means there is no ambiguity.
    return if (similarCandidates.size < 2) emptyList() else similarCandidates
}

fun isTopIntentDecisive(topIntents: List<IntentScore>, similarityThreshold: Double): Boolean {
    val top = topIntents.firstOrNull() ?: return false
    if (isIntentConfidencePerfect(top.confidence)) {
        return true
    }
    val second = topIntents.getOrNull(1) ?: return true
    // The gap must be strictly greater. A gap equal to the threshold is not decisive, matching the
    // <= used in findSimilarIntentCandidates.
    return (top.confidence - second.confidence) > similarityThreshold
}

/**
 * 从INI配置文件读取intent_similarity_threshold，失败时回退到默认值。
 */
fun readIntentSimilarityThreshold(configPath: String, defaultValue: Double = 0.05): Double {
    return readIniDoubleValue(configPath, "INTENT", "intent_similarity_threshold") ?: defaultValue
}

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
                    // The section name is not trimmed inside the brackets, so "[ INTENT ]" does
                    // not match "INTENT".
                    currentSection = trimmedLine.substring(1, trimmedLine.length - 1)
                    continue
                }

                if (currentSection == section) {
                    val equalsIndex = trimmedLine.indexOf('=')
                    if (equalsIndex != -1) {
                        val keyPart = trimmedLine.substring(0, equalsIndex).trim()
                        if (keyPart == key) {
                            val valuePart = trimmedLine.substring(equalsIndex + 1).trim()
                            val cleanValue = valuePart.removeSurrounding("\"").removeSurrounding("'")
                            // The first matching key in the section decides. An unparsable value
                            // returns null here instead of looking further, and the caller then
                            // uses the default.
                            return cleanValue.toDoubleOrNull()
                        }
                    }
                }
            }
            null
        }
    } catch (e: Exception) {
        android.util.Log.e("IntentClassifier", "Failed to read $key from $configPath", e)
        null
    }
}
