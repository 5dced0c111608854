/*
 * Runs OCR on a region of an image file through a native method, after making sure the model files
 * are unpacked. startOCR first calls ensureResources, which copies a zip from the assets into the
 * app's external ocrResource directory and unzips it when any of the four model and dictionary
 * files is missing. It then checks the image and each resource file and logs their MD5 hashes.
 * Next it derives a centred region of interest from the image size and passes all paths and the
 * region to the native startOCR. Problems come back as plain message strings in the same return
 * value as the recognised text.
 */
package tech.cydatra.nova_ocr.ocr;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class OCRHelper {

    private static final String TAG = "OCRHelper";
    static {
        Log.d(TAG,"loadLibrary() start");
        System.loadLibrary("nativelib");
        Log.d(TAG,"loadLibrary() end");
    }

    /**
     * widthPercent and heightPercent choose the share of each image side to keep around the
     * centre, and values outside 0 to 100 are clamped.
     */
    public String startOCR(Context context,String imgPath,int widthPercent,int heightPercent){
        ensureResources(context);
        File resourceDir = context.getExternalFilesDir("ocrResource");
        if(resourceDir == null || !resourceDir.exists() || !resourceDir.isDirectory()){
            return "ocrResource not exist";
        }

        String appDataDir = resourceDir.getAbsolutePath();
        String detPath = appDataDir + File.separator + "det0100.nb";
        String recPath = appDataDir + File.separator + "rec0100.nb";
        String clsPath = appDataDir + File.separator + "cls0100.nb";
        String decWordPath = appDataDir + File.separator + "dict0100.txt";

        // Checks stop at the first missing file, so only one message is returned even when several
        // files are absent.
        if(!AssertManager.isFileValid(imgPath)){
            return "imgPath is empty";
        }

        if(!AssertManager.isFileValid(detPath)){
            return "detPath is empty";
        }else{
            Log.d(TAG,"startOCR() detPath : " + AssertManager.calculateMD5(detPath));
        }

        if(!AssertManager.isFileValid(recPath)){
            return "recPath is empty";
        }else{
            Log.d(TAG,"startOCR() recPath : " + AssertManager.calculateMD5(recPath));
        }

        if(!AssertManager.isFileValid(clsPath)){
            return "clsPath is empty";
        }else{
            Log.d(TAG,"startOCR() clsPath : " + AssertManager.calculateMD5(clsPath));
        }

        if(!AssertManager.isFileValid(decWordPath)){
            return "decWordPath is empty";
        }else{
            Log.d(TAG,"startOCR() decWordPath : " + AssertManager.calculateMD5(decWordPath));
        }

        int[] roiArea = getPictureROIArea(imgPath,widthPercent,heightPercent);
        long sTime = System.currentTimeMillis();
        String result = startOCR(imgPath, detPath, recPath, clsPath, decWordPath,
                roiArea[0],roiArea[1],roiArea[2],roiArea[3]);
        Log.d(TAG,"startOCR() spend time :  " + (System.currentTimeMillis() - sTime) + " result : \n" + result);
        return result;
    }


    private void ensureResources(Context context){
        File dir = context.getExternalFilesDir("ocrResource");
        if(dir == null){
            return;
        }
        AssertManager.checkResourceFile(context, dir.getAbsolutePath(), "ocrResource.zip");



        String detPath = dir.getAbsolutePath() + File.separator + "det0100.nb";
        String recPath = dir.getAbsolutePath() + File.separator + "rec0100.nb";
        String clsPath = dir.getAbsolutePath() + File.separator + "cls0100.nb";
        String decWordPath = dir.getAbsolutePath() + File.separator + "dict0100.txt";
        // Unzipping happens only when some file is missing, and it then rewrites every entry in
        // the archive.
        if(!AssertManager.isFileValid(detPath) ||
                !AssertManager.isFileValid(recPath) ||
                !AssertManager.isFileValid(clsPath) || !AssertManager.isFileValid(decWordPath)){
            AssertManager.unzip(dir.getAbsolutePath() + File.separator + "ocrResource.zip",dir.getAbsolutePath());
        }


    }


    private int[] getPictureROIArea(String imgPath,int widthPercent,int heightPercent){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath,options);
        int roiArea [] = new int[4];
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        if(widthPercent > 100){
            widthPercent = 100;
        } else if(widthPercent < 0){
            widthPercent = 0;
        }
        if(heightPercent > 100){
            heightPercent = 100;
        } else if(heightPercent < 0){
            heightPercent = 0;
        }
        //取图像中心宽widthPercent%、高heightPercent%的区域（100%为原图不变）
        int correspondingX = (int)((1-(widthPercent * 1.00 / 100))*outWidth)/2;
        int correspondingY = (int)((1-(heightPercent * 1.00 / 100))*outHeight)/2;

        Log.d(TAG,"ImageSize : " + "width: " + outWidth + ", height: " + outHeight);

        roiArea[0] = correspondingX;
        roiArea[1] = correspondingY;
        // Subtracting twice the offset keeps the region centred; at 100% the offsets are 0 and the
        // full image is used.
        roiArea[2] = outWidth - correspondingX * 2;
        roiArea[3] = outHeight - correspondingY * 2;
        Log.d(TAG,"roiArea : " + roiArea[0] + " " + roiArea[1] + " " + roiArea[2] + " " + roiArea[3]);
        return roiArea;
    }

    public native String startOCR(String imgPath, String detPath, String recPath, String clsPath, String decWordPath,int roiX,int roiY,int roiWidth,int roiHeight);

}
