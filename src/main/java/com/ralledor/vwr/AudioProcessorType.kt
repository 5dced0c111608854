/*
 * Three-value tag for the kind of audio processor: KWS, ASR or NONE.
 */
package com.ralledor.vwr

internal enum class AudioProcessorType {
    KWS, ASR, NONE
}
