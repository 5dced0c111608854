/*
 * A plain holder that callers build once and read through public fields. The size fields may be
 * left unset, and isDefaultSize tells drawers whether the frame's own size must be used instead.
 */
package com.video.modle;

/**
 * How a player's frames are cut for its views: the frame size and a grid of row x column cells,
 * one a view index. A width or height of 0 or less means the size is not known yet and is taken
 * from the frames.
 */
public class CutParam {
    public int width;
    public int height;
    public int row;
    public int column;
    /** Frames a second the stream gives; 0 when not known. */
    public int frameRate;

    public CutParam(int width, int height, int row, int column, int frameRate) {
        this.width = width;
        this.height = height;
        this.row = row;
        this.column = column;
        this.frameRate = frameRate;
    }

    /**
     * True when either side is unset. For example, width 1920 with height 0 still counts as the
     * default size.
     */
    public boolean isDefaultSize() {
        return width <= 0 || height <= 0;
    }
}
