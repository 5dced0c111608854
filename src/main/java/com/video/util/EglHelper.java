/*
 * Builds an EGL display, a GLES 2 context and a window surface over a SurfaceTexture in the
 * constructor, and makes them current on the constructing thread. Frames are then presented with
 * swap, makeCurr rebinds on a thread that needs the context, and deInitGL releases all three,
 * after which none of them can be used. Setup failures throw RuntimeException.
 */
package com.video.util;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglHelper {

    private static final String TAG = "EglHelper";
    protected final SurfaceTexture texture;
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    public EglHelper(SurfaceTexture surfaceTexture) {
        this.texture = surfaceTexture;
        initGL();
    }

    private void initGL() {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed");
        }
        EGLConfig eglConfig = chooseEglConfig();
        eglContext = createContext(egl, eglDisplay, eglConfig);
        // A null attribute list creates the surface with default attributes.
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, texture, null);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            int error = egl.eglGetError();
            // No helper is left to deinit them, so the context and display go now.
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglTerminate(eglDisplay);
            throw new RuntimeException("GL Error: " + error);
        }
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            int error = egl.eglGetError();
            // Here all three objects exist, so the full teardown runs before throwing.
            deInitGL();
            throw new RuntimeException("GL make current error: " + error);
        }
    }

    /**
     * EGL binds a context to one thread at a time; call this before drawing on a thread other than
     * the one where it was last made current.
     */
    public void makeCurr() {
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("GL make current error: " + egl.eglGetError());
        }
    }

    public void deInitGL() {
        // Unbinding first lets the surface and context be freed at once; EGL defers destroying
        // objects that are still current.
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        Log.d(TAG, "OpenGL deinit OK.");
    }

    public void swap() {
        if (egl != null && eglDisplay != null && eglSurface != null)
            egl.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // EGL10 has no client-version constant, so EGL14's is used; both name the same EGL
        // attribute.
        int[] attr = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, // GLES版本号
                EGL14.EGL_NONE
        };
        // EGL_NO_CONTEXT as the share context means no textures or buffers are shared with other
        // contexts.
        return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attr);
    }

    private EGLConfig chooseEglConfig() {
        int[] configsNum = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int[] configSpec = getConfig();
        // Asks for at most one matching config; configsNum receives how many came back.
        if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsNum)) {
            throw new IllegalArgumentException("Failed to choose config: " + egl.eglGetError());

        } else if (configsNum[0] > 0) {
            return configs[0];
        }
        return null;
    }

    /**
     * Alpha is not listed, so configs with any alpha size match.
     */
    private int[] getConfig() {
        return new int[]{
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE};
    }
}
