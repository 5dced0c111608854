/*
 * Two player kinds a caller can pick between: FFMPEG or MEDIA_CODEC.
 */
package com.video.player;

public enum PlayerType {
    FFMPEG,
    MEDIA_CODEC
}
