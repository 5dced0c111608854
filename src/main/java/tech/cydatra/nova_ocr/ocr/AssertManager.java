/*
 * Stages app assets as files on external storage and inspects them. A file counts as present when
 * it exists and is not a directory, a missing asset is streamed out of the APK, a file can be
 * hashed to MD5 hex, and a zip archive can be unpacked into a directory. checkResourceFile ties
 * the first two together by copying only when the target is absent. Every method reports I/O
 * failures by printing or logging rather than throwing, so callers learn of a failure only by
 * checking the files again.
 */
package tech.cydatra.nova_ocr.ocr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssertManager {

    private static final String TAG = "AssertManager";
    /**
     * An empty file still counts as valid, because only existence and not being a directory are
     * checked.
     */
    public static boolean isFileValid(String filepath){
        File file = new File(filepath);
        if(file.exists() && !file.isDirectory()){
            return true;
        }else{
            return false;
        }
    }

    public static void checkResourceFile(Context context, String filePath, String assetsSrc){
        // The target keeps the asset's own name, so the path checked here is the same one
        // copyAssertToExternal writes.
        String filepath = filePath + File.separator + assetsSrc;
        if(!isFileValid(filepath)){
            copyAssertToExternal(context,filePath,assetsSrc);
        }
    }

    /**
     * Writes the asset under the same name inside filePath, and that directory must already exist.
     * IOExceptions are only printed, a part-written file is deleted, and both streams are closed
     * either way.
     */
    public static void copyAssertToExternal(Context context,String filePath, String assetsSrc){
        AssetManager assets = context.getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = assets.open(assetsSrc);
            //创建文件
            File outFile = new File(filePath, assetsSrc);
            out = new FileOutputStream(outFile);
            byte[] b=new byte[1024];
            int read;
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A part-written copy would pass isFileValid and never be copied again.
            if (out != null) {
                new File(filePath, assetsSrc).delete();
            }
        }finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Returns 32 lowercase hex characters, or null when the file cannot be opened or read, since
     * every exception is caught below.
     */
    public static String calculateMD5(String filepath){
        try {
            File file = new File(filepath);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            FileInputStream is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                md5.update(buffer,0,len);
            }
            is.close();
            byte[] digest = md5.digest();
            StringBuilder sb = new StringBuilder();

            for (byte b : digest) {
                // Masking with 0xFF stops sign extension: byte -1 would otherwise print as
                // ffffffff instead of ff.
                String hex = Integer.toHexString(b & 0xFF);
                // Pads single digits so each byte takes two characters, e.g. 0x0A becomes 0a
                // rather than a.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            Log.d(TAG, "filePath : " + filepath + " MD5 : " + sb.toString());
            return sb.toString();
        } catch (Exception e) {
            Log.d(TAG, "filePath : " + filepath + " MD5 Exception : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Streams each entry into outPathString and overwrites existing files. The first IOException
     * ends extraction and is only printed, which leaves earlier entries in place.
     */
    public static void unzip(String zipFileString, String outPathString) {
        try (FileInputStream fileInputStream = new FileInputStream(zipFileString);
             ZipInputStream zIn = new ZipInputStream(fileInputStream)) {
            ZipEntry zipEntry;
            String szName = "";
            // Resolving the directory through "." and getCanonicalPath removes ".." segments, so
            // entry paths below are compared against the real location.
            String outDirPath = new File(outPathString, ".").getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/out2 from matching a target of
            // /data/out.
            String outDirPrefix = outDirPath.endsWith(File.separator) ? outDirPath : outDirPath + File.separator;

            while ((zipEntry = zIn.getNextEntry()) != null) {
                szName = zipEntry.getName();
                File file = new File(outPathString, szName);
                String entryPath = file.getCanonicalPath();
                // An entry name like ../x resolves above the target, and the exception aborts the
                // whole extraction.
                if (!entryPath.equals(outDirPath) && !entryPath.startsWith(outDirPrefix)) {
                    throw new IOException("Entry is outside of the target directory: " + szName);
                }

                if (!zipEntry.isDirectory()) {
                    File parent = file.getParentFile();

                    // Zip archives need not list parent directories before their files, so missing
                    // parents are created on demand.
                    if ((parent != null) && (!parent.exists())) {
                        if (!parent.mkdirs()) {
                            throw new IOException("Failed to create directory " + parent);
                        }
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        int readLength = 0;
                        // read on a ZipInputStream stops at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((readLength = zIn.read(buffer)) > 0) {
                            out.write(buffer, 0, readLength);
                        }
                    }
                } else {
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            throw new IOException("Failed to create directory " + file);
                        }
                    }
                }

                zIn.closeEntry();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

}
