/*
 * A mutable record linking one Flutter texture to how it is drawn. The registry entry and texture
 * id are fixed at construction. The SurfaceTexture, Surface, EGL helper and the RGBA or YUV drawer
 * are public fields that the rendering code fills in and reads later.
 */
package com.video.modle;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.video.util.EglHelper;

import io.flutter.view.TextureRegistry;

/**
 * A view's Flutter texture and what draws into it: the cell index of the player's cut, the part of
 * the cell shown (null for all of it), and the GL or Surface objects made for drawing.
 */
public class TextureInfo {
    public int index;
    public long textureId;
    public TextureRegistry.SurfaceTextureEntry surfaceEntry;
    public SurfaceTexture surfaceTexture;
    /**
     * The part of the cell to show; null shows the whole cell.
     */
    public RectF showRect;
    public EglHelper eglHelper;
    public TextureDraw textureDraw;
    public TextureDrawYUV textureDrawYUV;
    public Surface surface;

    public TextureInfo(int index, long textureId, TextureRegistry.SurfaceTextureEntry surfaceEntry) {
        this.index = index;
        this.textureId = textureId;
        this.surfaceEntry = surfaceEntry;
    }
}
