/*
 * Runs Tesseract text recognition on an image file using English trained data. initTessdata makes
 * sure the data file exists in the app's external tessdata directory, copying it from the bundled
 * assets on first use. doOcr calls initTessdata before each run, then decodes the image and reads
 * its text. Errors while preparing the data are logged and swallowed, and an error while reading
 * text yields a dash.
 */
package com.ralledor.nova_business_auth.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object OCRUtility {

    private val tag = OCRUtility::class.java.simpleName

    private const val tessData: String = "/tessdata"

    private const val dataFileName: String = "eng.traineddata"

    private const val dataLang: String = "eng"

    private fun getWorkDirectory(context: Context?): File? {
        return context?.getExternalFilesDir(tessData)
    }

    /**
     * Synchronized so two concurrent callers cannot both find the file missing and copy into it at
     * the same time.
     */
    @Synchronized
    fun initTessdata(context: Context) {
        try {
            val workPath: File = getWorkDirectory(context)!!
            if (workPath.exists() == false) {
                if (workPath.mkdir().not()) Log.d(tag, "tessdata directory:${workPath.path},create successfully")
            }

            val dataFile = "$workPath/$dataFileName"
            if (File(dataFile).exists() == false) {

                val inputStream: InputStream = context.assets.open(dataFileName)
                val fileOutputStream: OutputStream = FileOutputStream(dataFile)

                var len: Int
                val buffer = ByteArray(1024)
                try {
                    // Copies 1024 bytes at a time, and read returns -1 at the end of the asset,
                    // which ends the loop.
                    while (inputStream.read(buffer).also { len = it } > 0) {
                        fileOutputStream.write(buffer, 0, len)
                    }
                } catch (e: Exception) {
                    // A part-written file would be taken as the data on every later run.
                    File(dataFile).delete()
                    throw e
                } finally {
                    inputStream.close()
                    fileOutputStream.close()
                }

                return
            }
        } catch (e: Exception) {
            Log.d(tag, "$e")
        }
    }


    fun doOcr(context: Context, path: String?): String {
        initTessdata(context)

        //设置识别图片
        val bitmap: Bitmap? = BitmapFactory.decodeFile(path)

        //初始化OCR
        val baseApi = TessBaseAPI()

        //设置语言
        baseApi.init(context.getExternalFilesDir("/")?.getPath() ?: "", dataLang)

        // The engine was initialised with the external files root, which is the parent of the
        // tessdata folder that initTessdata filled.
        baseApi.setImage(bitmap)

        val result: String = try {
            baseApi.utF8Text
        } catch (e: Exception) {
            Log.e(tag, "doOcr exception:${e.message}")
            "-"
        } finally {
            // clear drops the image and its results, and end frees the native engine; finally runs
            // both whether or not reading text succeeded.
            baseApi.clear()
            baseApi.end()
        }

        Log.d(tag, "doOcr result:$result")

        return result
    }


}
