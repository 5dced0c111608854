package com.ralledor.vwr

/**
 * Private to this file, so these values are not visible elsewhere.
 */
private enum class AudioProcessorType {
    KWS, ASR, NONE
}
