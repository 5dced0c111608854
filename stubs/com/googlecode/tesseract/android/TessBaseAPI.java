// Stand-in for tess-two's TessBaseAPI (its AAR carries only Android libraries), with the members
// called: hands on to Debian's libtesseract through stubs/native/tess.c.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

public class TessBaseAPI {
    static {
        System.loadLibrary("tess");
    }

    private long handle = nativeCreate();
    private boolean initialized;

    /** datapath holds tessdata/, where language.traineddata lies (libtesseract 5 takes tessdata/ itself). */
    public boolean init(String datapath, String language) {
        // tess-two throws IllegalArgumentException when datapath or its tessdata subfolder is
        // missing. This stub makes no such check and passes the path straight to nativeInit.
        initialized = nativeInit(handle, new File(datapath, "tessdata").getPath(), language);
        return initialized;
    }

    /** A null bitmap leaves no image to read; so does one set before a successful init. */
    public void setImage(Bitmap bitmap) {
        if (!initialized) {
            return;
        }
        if (bitmap == null) {
            nativeClear(handle);
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int alpha = Color.alpha(p);
            int luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            gray[i] = (byte) ((luma * alpha + 255 * (255 - alpha)) / 255);
        }
        nativeSetImage(handle, gray, width, height);
    }

    /** The text read from the image; null without an image. */
    public String getUTF8Text() {
        String text = initialized ? nativeGetUTF8Text(handle) : null;
        return text == null ? null : text.trim();
    }

    public void clear() {
        nativeClear(handle);
    }

    public void end() {
        if (handle != 0) {
            nativeEnd(handle);
            handle = 0;
        }
    }

    private static native long nativeCreate();

    private static native boolean nativeInit(long handle, String datapath, String language);

    private static native void nativeSetImage(long handle, byte[] gray, int width, int height);

    private static native String nativeGetUTF8Text(long handle);

    private static native void nativeClear(long handle);

    private static native void nativeEnd(long handle);
}
