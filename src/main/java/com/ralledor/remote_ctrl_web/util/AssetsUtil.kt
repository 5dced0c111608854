/*
 * Loads bitmaps that ship in the APK's assets folder, opened through the context's AssetManager
 * and decoded with BitmapFactory.
 */
package com.ralledor.remote_ctrl_web.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException

object AssetsUtil {

    /**
     * The image at path inside the APK's assets, or null when there is none or it can't be decoded.
     */
    fun getImageFromAssetsFile(context: Context, path: String): Bitmap? {
        return try {
            // use closes the asset stream even when decoding throws. A missing file raises
            // FileNotFoundException, which is an IOException and so yields null.
            context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }
}
