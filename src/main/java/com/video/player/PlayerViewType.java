package com.video.player;

/**
 * The surface backend used by the video views.
 */
public enum PlayerViewType {
    /**
     * Constant names are mixed case, so renaming them changes name() and valueOf() results.
     */
    OpenGL,
    Surface,
    Platform
}
