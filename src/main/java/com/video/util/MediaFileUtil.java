/*
 * Scans the device media store for videos, images and office documents one zero-based page at a
 * time and puts the results in lists on FlyTuManager.getInstance(), which callers read after the
 * call returns. Each query method clears its list first, so a null or empty cursor leaves that
 * list empty. On Android R and above the whole table is read, filtered and sliced with subList in
 * memory. Below R the filter and the LIMIT/OFFSET paging go into the provider query. Video
 * thumbnails are decoded and cached as JPEG files in the app's files directory on the calling
 * thread.
 */
package com.video.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.video.FlyTuManager;
import com.video.bean.DocumentFile;
import com.video.bean.PhotoBean;
import com.video.bean.VideoBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaFileUtil {

    private static final String TAG = MediaFileUtil.class.getSimpleName();
    /**
     * Lower-case extensions a video path must end with to be listed. The suffix is lower-cased
     * before the lookup, so "MP4" matches "mp4".
     */
    private static final List<String> videoFormatList = new ArrayList<>();
    /**
     * Seven document MIME types used in two ways. Below R they are the bound arguments of the
     * seven-placeholder IN clause in queryDocuments, so their count must match the placeholders.
     * On R and above, each row's MIME type is checked against this list in memory.
     */
    private static final List<String> docMimeTypeSelectionArgs = new ArrayList<>();

    static {
        videoFormatList.add("mp4");
        videoFormatList.add("avi");
        videoFormatList.add("mov");
        videoFormatList.add("mkv");
        videoFormatList.add("3gp");
        docMimeTypeSelectionArgs.add("application/msword");
        docMimeTypeSelectionArgs.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        docMimeTypeSelectionArgs.add("application/pdf");
        docMimeTypeSelectionArgs.add("application/vnd.ms-powerpoint");
        docMimeTypeSelectionArgs.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        docMimeTypeSelectionArgs.add("application/vnd.ms-excel");
        docMimeTypeSelectionArgs.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    /**
     * Fills the shared video list with one page of videos longer than one second whose extension
     * is in videoFormatList. Page 2 with pageSize 20 asks for the 41st to 60th accepted video.
     * Each video without a cached thumbnail is decoded while scanning, so the call blocks for that
     * work.
     */
    public static void queryVideos(Context context, int page, int pageSize) {

        Log.i(TAG, "queryVideos:() enter page=" + page + ", pageSize=" + pageSize);

        // Cleared before anything else, so an early return below leaves the list empty rather than
        // holding the previous page.
        FlyTuManager.getInstance().videoBeanList.clear();

        ContentResolver mContentResolver = context.getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String[] projection = {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.SIZE
            };
            // No selection and no sort order, so every video row comes back in the provider's
            // default order and all filtering and paging happen in memory below.
            Cursor mCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, null);
            if (mCursor == null) return;
            int total =  mCursor.getCount();
            Log.e(TAG, "queryVideos(). mCursor.getCount()=" + total);
            if (total <= 0) {
                mCursor.close();
                return;
            }

            List<VideoBean> tempList = new ArrayList<>();
            while (mCursor.moveToNext()) {

                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                int duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));

                // DURATION is in milliseconds, so clips of one second or less are skipped. Rows
                // whose path or display name has no dot, and so no extension, are skipped too.
                if (duration <= 1000 || !path.contains(".") || !displayName.contains(".")) {
                    continue;
                }

                int lastIndex = path.lastIndexOf(".");
                // Text after the last dot, lower-cased: for "/sdcard/DCIM/Clip.MP4" this is "mp4".
                String suffix = path.substring(lastIndex + 1).toLowerCase();

                String[] strings = displayName.split("\\.");
                // The cache file name uses the display name up to its first dot: "clip.final.mp4"
                // gives "image_clip.jpg" in the app's files directory. An existing file is reused
                // as is.
                File file = new File(context.getFilesDir(), "image_" + strings[0] + ".jpg");

                Log.i(TAG, "queryVideos(), path=" + path + ", 缩略图exist=" + file.exists());
                if (!file.exists()) {
                    // A video that can't be read gets no thumbnail and is listed all the same; the
                    // retriever is released either way.
                    try (MediaMetadataRetriever media = new MediaMetadataRetriever()) {
                        media.setDataSource(path);
                        // The time is in microseconds, so this asks for the frame closest to 0.1 s
                        // into the video.
                        Bitmap bitmap = media.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (bitmap != null) {
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // 视频格式判断
                if (videoFormatList.contains(suffix)) {
                    VideoBean videoFile = new VideoBean();
                    // The id is the position among accepted videos across the whole scan, not the
                    // media store _ID. The first video of page 1 with pageSize 20 therefore gets
                    // id 20.
                    videoFile.setVideo_id(tempList.size());
                    videoFile.setVideo_path(path);
                    videoFile.setVideo_displayName(displayName);
                    videoFile.setVideo_title(title);
                    videoFile.setVideo_duration(duration);
                    // The thumbnail path is set even when extraction or writing did not produce a
                    // file, so the file it names may not exist.
                    videoFile.setVideo_thumb_path(file.getAbsolutePath());
                    tempList.add(videoFile);
                }
            }

            // 计算起始索引与结束索引
            int startIndex = page * pageSize;
            // With 45 accepted videos, page 2 and pageSize 20 give start 40 and end 60. Since 45 <
            // 60 the slice is 40..45, five videos, and page 3 (start 60) adds nothing.
            int endIndex = (page + 1) * pageSize;

            // 确定是否还有下一个间隔的列表
            if (tempList.size() > startIndex) {
                // 截取从当前索引到结束索引之间的列表元素
                List<VideoBean> interList = tempList.size() < endIndex ?
                        tempList.subList(startIndex, tempList.size()) : tempList.subList(startIndex, endIndex);
                // subList is a view of tempList; addAll copies its elements, so the shared list
                // does not depend on tempList afterwards.
                FlyTuManager.getInstance().videoBeanList.addAll(interList);
            }

            mCursor.close();
        } else {
            String[] mediaColumns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.SIZE};

            // Paging is done by the provider: limit and offset are appended to the sort clause, so
            // page 2 with pageSize 20 sorts newest taken first and appends "limit 20 offset 40".
            String order = MediaStore.Video.Media.DATE_TAKEN + " desc"
                    + " limit " + pageSize + " offset " + page * pageSize; // 限制分页

            // The selection keeps rows whose MIME type starts with video/ and whose size is
            // positive. videoFormatList is still applied below, since this filter lets any video
            // type through.
            Cursor mCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    mediaColumns,
                    MediaStore.Video.Media.MIME_TYPE + " like 'video/%' and " +
                            MediaStore.Video.Media.SIZE + " > 0 "
                    , null, order);
            if (mCursor == null) return;
            int total =  mCursor.getCount();
            Log.e(TAG, "queryVideos(). mCursor.getCount()=" + total);
            if (total <= 0) {
                mCursor.close();
                return;
            }

            while (mCursor.moveToNext()) {

                int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID));
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                int duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));

                Bitmap bitmap = null;
                // A frame is extracted for each row; any failure leaves bitmap null.
                try (MediaMetadataRetriever media = new MediaMetadataRetriever()) {
                    media.setDataSource(path);
                    bitmap = media.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST);
                } catch (Exception ignored) {
                }
                // Below R the cache file is keyed by the media store _ID, for example
                // image_1234.jpg, instead of the display name.
                File file = new File(context.getFilesDir(), "image_" + id + ".jpg");
                if (!file.exists()) {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception ignored) {
                    }
                }

                if (duration <= 1000) {
                    Log.e(TAG, "queryVideos() error. duration <= 0");
                    continue;
                }
                int lastIndex = path.lastIndexOf(".");
                // A path with no dot has no extension to check and is dropped.
                if (lastIndex < 0) {
                    Log.e(TAG, "queryVideos() error.lastIndex < 0");
                    continue;
                }
                String suffix = path.substring(lastIndex + 1);
                if (suffix == null) {
                    Log.e(TAG, "queryVideos() error.suffix == null");
                    continue;
                }

                // 视频格式判断
                suffix = suffix.toLowerCase();
                if (videoFormatList.contains(suffix)) {
                    VideoBean videoFile = new VideoBean();
                    // Unlike the R branch, the id here is the media store _ID.
                    videoFile.setVideo_id(id);
                    videoFile.setVideo_path(path);
                    videoFile.setVideo_displayName(displayName);
                    videoFile.setVideo_title(title);
                    videoFile.setVideo_duration(duration);
                    videoFile.setVideo_thumb_path(file.getAbsolutePath());
                    // Rows go straight into the shared list because the cursor already holds only
                    // this page.
                    FlyTuManager.getInstance().videoBeanList.add(videoFile);
                    Log.i(TAG, "queryVideos() display_name=" + displayName);
                } else {
                    Log.e(TAG, "queryVideos() error.video format is not supported.");
                }
            }

            mCursor.close();
        }
    }

    /**
     * Fills the shared photo list with one zero-based page of images whose file still exists on
     * disk. On R and above, every image with a bucket name and positive size is read and paged in
     * memory in provider order. Below R only the Camera bucket with JPEG or PNG MIME types is
     * queried, newest taken first, and the provider does the paging.
     */
    public static void queryImages(Context context, int page, int pageSize) {

        Log.i(TAG, "queryImages() enter page=" + page + ", pageSize=" + pageSize);

        FlyTuManager.getInstance().photoBeanList.clear();

        ContentResolver mContentResolver = context.getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String[] mediaColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.SIZE};
            Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaColumns,
                    null, null);
            if (mCursor == null) return;
            int total = mCursor.getCount();
            Log.e(TAG, "queryImages(). mCursor.getCount()=" + total);
            if (total <= 0) {
                mCursor.close();
                return;
            }

            List<PhotoBean> tempList = new ArrayList<>();
            while (mCursor.moveToNext()) {

                int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                String bucketName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                long date = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                int size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                // Rows are dropped when the file is gone from disk, the size is not positive, or
                // the image has no bucket name. doesImageExist treats a null path as missing.
                boolean exist = doesImageExist(path);
                if (path == null || size <= 0 || !exist || bucketName == null) {
                    continue;
                }
                Log.i(TAG, "queryImages(), path=" + path + ", exist=" + exist + ", bucket_display_name=" + bucketName);

                PhotoBean photoFile = new PhotoBean();
                photoFile.setImage_id(id);
                photoFile.setImage_path(path);
                photoFile.setImage_name(displayName);
                photoFile.setImage_date(date);
                photoFile.setImage_size(size);

                tempList.add(photoFile);
            }

            // 计算起始索引与结束索引
            int startIndex = page * pageSize;
            // Same slicing as queryVideos: with 25 kept images, page 1 and pageSize 10 take
            // indices 10..20, and page 2 takes 20..25.
            int endIndex = (page + 1) * pageSize;

            // 确定是否还有下一个间隔的列表
            if (tempList.size() > startIndex) {
                // 截取从当前索引到结束索引之间的列表元素
                List<PhotoBean> interList = tempList.size() < endIndex ?
                        tempList.subList(startIndex, tempList.size()) : tempList.subList(startIndex, endIndex);
                FlyTuManager.getInstance().photoBeanList.addAll(interList);
            }

            mCursor.close();
        } else {
            String[] mediaColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.SIZE};

            // Limit and offset ride on the sort clause, so the cursor holds at most pageSize rows
            // starting at page * pageSize.
            String order = MediaStore.Images.Media.DATE_TAKEN + " desc"
                    + " limit " + pageSize + " offset " + page * pageSize; // 限制分页

            // The four placeholders bind in order: the bucket name "Camera", then three image MIME
            // types.
            Cursor mCursor = mContentResolver.query(android.os.Build.VERSION.SDK_INT >= 29
                            ? MediaStore.Images.Media.getContentUri("external")
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mediaColumns,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? " +
                    " and (" + MediaStore.Images.Media.MIME_TYPE + "=? " +
                    " or " + MediaStore.Images.Media.MIME_TYPE + "=? " +
                    " or " + MediaStore.Images.Media.MIME_TYPE + "=? " +
                    " or " + MediaStore.Images.Media.MIME_TYPE + "=? ) " +
                    " and " + MediaStore.Images.Media.SIZE + " > 0"
                    , new String[]{"Camera", "image/jpg", "image/png", "image/jpeg"}, order);
            // A null cursor is only logged; the list stays empty from the clear above.
            if (mCursor != null) {
                int total = mCursor.getCount();
                Log.e(TAG, "queryImages(). mCursor.getCount()=" + total);
                if (total <= 0) {
                    Log.e(TAG, "queryImages() failed. mCursor.getCount()<=0");
                    mCursor.close();
                    return;
                }
                while (mCursor.moveToNext()) {

                    PhotoBean photoFile = new PhotoBean();
                    int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    long date = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    int size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                    boolean exist = doesImageExist(path);
                    Log.i(TAG, "queryImages(), path=" + path + ", exist=" + exist);

                    // Rows that pass the SQL filter are still dropped if the file is missing on
                    // disk.
                    if (path == null || size <= 0 || !exist) {
                        continue;
                    }

                    photoFile.setImage_id(id);
                    photoFile.setImage_path(path);
                    photoFile.setImage_name(displayName);
                    photoFile.setImage_date(date);
                    photoFile.setImage_size(size);
                    FlyTuManager.getInstance().photoBeanList.add(photoFile);
                }

                mCursor.close();
            } else {
                Log.e(TAG, "queryImages(): mCursor is null!!!");
            }
        }
    }

    /**
     * Returns false for null, otherwise whether anything exists at that path; a directory also
     * counts.
     */
    public static boolean doesImageExist(String imageFilePath) {
        if (imageFilePath == null) {
            return false;
        }
        File imageFile = new File(imageFilePath);
        return imageFile.exists();
    }

    /**
     * Fills the shared document list with one zero-based page of Word, Excel, PowerPoint and PDF
     * files, each tagged with a type code: 1 Word, 2 Excel, 3 PowerPoint, 4 PDF. On R and above
     * every file row is read, filtered by MIME type and path ending, sorted newest modified first
     * and sliced. Below R the MIME filter and the paging are in the query.
     */
    public static void queryDocuments(Context context, int page, int pageSize) {

        Log.d(TAG, "queryDocuments() enter. page=" + page + ", pageSize=" + pageSize);

        FlyTuManager.getInstance().documentFileList.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 指定查询文档文件的 URI
            Uri externalUri = MediaStore.Files.getContentUri("external");

            String[] projection = {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.MIME_TYPE
            };

            // 执行查询
            ContentResolver contentResolver = context.getContentResolver();
            // No selection, so every row of the external files table is scanned; the MIME check
            // below discards everything that is not a listed document type.
            Cursor cursor = contentResolver.query(externalUri, projection, null, null, null);
            if (cursor == null) return;
            int total =  cursor.getCount();
            Log.e(TAG, "queryDocuments(). mCursor.getCount()=" + total);
            if (total <= 0) {
                cursor.close();
                return;
            }

            // 遍历查询结果
            List<DocumentFile> tempList = new ArrayList<>();
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                String mineType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));

                // A null MIME type is not in the list, so such rows are skipped as well.
                if (!docMimeTypeSelectionArgs.contains(mineType) || path == null) {
                    continue;
                }
                Log.d(TAG, "queryDocuments() mineType:" + mineType + " path:" + path);

                int suffix = 0;
                // Matched on the raw path ending, case-sensitively and without the dot. "a.docx"
                // gives 1, while "A.PDF" falls through to continue even though its MIME type
                // passed.
                if (path.endsWith("doc") || path.endsWith("docx")) {
                    suffix = 1;
                } else if (path.endsWith("xls") || path.endsWith("xlsx")) {
                    suffix = 2;
                } else if (path.endsWith("ppt") || path.endsWith("pptx")) {
                    suffix = 3;
                } else if (path.endsWith("pdf")) {
                    suffix = 4;
                } else {
                    continue;
                }

                // The display name is everything after the last separator: "/storage/x/report.pdf"
                // gives "report.pdf". A path with no separator is dropped.
                int lastIndex = path.lastIndexOf(File.separator);
                if (lastIndex == -1) {
                    continue;
                }
                String displayName = path.substring(lastIndex + 1);
                tempList.add(new DocumentFile(id, displayName, "", path, size, date, suffix));
            }

            // 倒序排列
            Collections.sort(tempList, new DocSorter());

            // 计算起始索引与结束索引
            int startIndex = page * pageSize;
            // After sorting, page 0 with pageSize 15 takes the 15 most recently modified
            // documents, or all of them if there are fewer.
            int endIndex = (page + 1) * pageSize;

            // 确定是否还有下一个间隔的列表
            if (tempList.size() > startIndex) {
                // 截取从当前索引到结束索引之间的列表元素
                List<DocumentFile> interList = tempList.size() < endIndex ?
                        tempList.subList(startIndex, tempList.size()) : tempList.subList(startIndex, endIndex);
                FlyTuManager.getInstance().documentFileList.addAll(interList);
            }

            // 关闭游标
            cursor.close();
        } else {
            Uri externalUri = MediaStore.Files.getContentUri("external");

            // 指定文档文件的 MIME 类型
            String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?, ?, ?, ?, ?, ?, ?)";

            String[] projection = {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.MIME_TYPE
            };

            // The provider orders by DATE_TAKEN descending and returns at most pageSize rows from
            // offset page * pageSize.
            String order = MediaStore.Files.FileColumns.DATE_TAKEN + " desc"
                    + " limit " + pageSize + " offset " + page * pageSize; // 限制分页

            // 执行查询
            ContentResolver contentResolver = context.getContentResolver();
            // toArray yields the seven MIME strings in list order, bound to the seven placeholders
            // of the IN clause.
            Cursor cursor = contentResolver.query(externalUri, projection, selection, docMimeTypeSelectionArgs.toArray(new String[0]), order);

            if (cursor == null) {
                Log.e(TAG, "queryDocuments() cursor is null");
                return;
            }

            int total =  cursor.getCount();
            Log.e(TAG, "queryDocuments(). mCursor.getCount()=" + total);
            if (total <= 0) {
                Log.e(TAG, "queryDocuments() failed. mCursor.getCount()<=0");
                cursor.close();
                return;
            }

            // 获取列索引
            int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            // Column indexes are looked up once, outside the loop, since they are the same for
            // every row.
            int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            int dateIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int mineIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);

            // 遍历查询结果
            while (cursor.moveToNext()) {

                String mineType = cursor.getString(mineIndex);
                // The MIME type is checked again in memory; rows failing it are skipped.
                if(docMimeTypeSelectionArgs.contains(mineType)) {
                    Log.d(TAG, "queryDocuments() mineType:" + mineType);
                    String path = cursor.getString(dataIndex);
                    Log.d(TAG, "queryDocuments() path:" + path);

                    // Any exception while handling a row, such as one from a null path, is printed
                    // and only that row is lost; the loop goes on.
                    try {
                        long size = cursor.getLong(sizeIndex);

                        int suffix = 0;
                        int lastIndex = path.lastIndexOf(".");
                        if (lastIndex == -1) continue;

                            // The extension after the last dot is tested with contains rather than
                            // equality, so "docx" is caught by the "doc" test and gives 1. Case is
                            // not folded.
                            String docType = path.substring(lastIndex + 1);
                            if (docType.contains("doc") || docType.contains("docx")) {
                                suffix = 1;
                            } else if (docType.contains("xls") || docType.contains("xlsx")) {
                                suffix = 2;
                            } else if (docType.contains("ppt") || docType.contains("pptx")) {
                                suffix = 3;
                            } else if (docType.contains("pdf")) {
                                suffix = 4;
                            } else {
                                continue;
                            }

                            int index = path.lastIndexOf(File.separator);
                            if (index == -1) continue;
                            String displayName = path.substring(index + 1);

                            int id = cursor.getInt(idIndex);
                            long date = cursor.getLong(dateIndex);
                            DocumentFile documentFile = new DocumentFile(id, displayName, "", path, size, date, suffix);
                            FlyTuManager.getInstance().documentFileList.add(documentFile);

                        // The shared list is sorted newest modified first after each document is
                        // added. A row that ends in continue skips this sort.
                        Collections.sort(FlyTuManager.getInstance().documentFileList, new DocSorter());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // 关闭游标
            cursor.close();
        }
    }

    /**
     * Case-insensitive check on the dotted extension that, unlike the queries, also accepts .txt.
     * path must not be null, since toLowerCase is called on it first. "Report.PDF" gives true;
     * "notes.md" gives false.
     */
    public static boolean isDocument(String path) {
        String filePath = path.toLowerCase();
        if (filePath.endsWith(".doc") || filePath.endsWith(".docx") ||
                filePath.endsWith(".xls") || filePath.endsWith(".xlsx") ||
                filePath.endsWith(".ppt") || filePath.endsWith(".pptx") ||
                filePath.endsWith(".pdf") || filePath.endsWith(".txt")) {
            return true;
        }

        return false;
    }

    /**
     * Orders newest modified first by swapping the arguments. Long.compare avoids the overflow
     * that subtracting two long dates and casting the result to int could cause.
     */
    private static class DocSorter implements Comparator<DocumentFile> {
        @Override
        public int compare(DocumentFile o1, DocumentFile o2) {
            // 根据日期进行倒序排列
            return Long.compare(o2.modified_date, o1.modified_date);
        }
    }
}
