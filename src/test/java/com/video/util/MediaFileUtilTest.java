/*
 * Fills Robolectric's media store with rows and checks which videos, images and documents
 * MediaFileUtil lists. The results are read from the lists on the shared FlyTuManager instance
 * after each query. Each test starts a Host, whose app supplies the content resolver the rows go
 * into, and closes it afterwards.
 */
package com.video.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.video.FlyTuManager;
import com.video.bean.DocumentFile;
import com.video.bean.PhotoBean;
import com.video.bean.VideoBean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MediaFileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = Host.start(System.out);
    /**
     * The singleton holds the result lists. Each query replaces what the test then reads there, as
     * the empty third page shows.
     */
    private final FlyTuManager manager = FlyTuManager.getInstance();

    @After
    public void close() {
        host.close();
    }

    /** A row of the media store; type 3 video, 1 image, 0 other. */
    private void row(int type, String path, String mime, long size, Integer duration, String bucket, long modified) {
        ContentValues values = new ContentValues();
        values.put("media_type", type);
        values.put("_data", path);
        values.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
        values.put("mime_type", mime);
        values.put("_size", size);
        values.put("duration", duration);
        values.put("bucket_display_name", bucket);
        values.put("date_modified", modified);
        host.app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Test
    public void videosArePagedAfterShortClipsAndUnlistedFormatsAreDropped() {
        row(3, "/sdcard/a.mp4", "video/mp4", 10, 5000, "Movies", 0);
        row(3, "/sdcard/b.MKV", "video/x-matroska", 10, 3000, "Movies", 0);
        row(3, "/sdcard/short.mp4", "video/mp4", 10, 1000, "Movies", 0);
        row(3, "/sdcard/c.wmv", "video/x-ms-wmv", 10, 5000, "Movies", 0);
        row(3, "/sdcard/d.mov", "video/quicktime", 10, 2000, "Movies", 0);
        // Makes the metadata retriever throw for b.MKV. The expected first page still lists that
        // file, so a file the retriever cannot read is not dropped.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/b.MKV"), new IllegalArgumentException("unreadable"));
        List<String> pages = new ArrayList<>();
        // Pages hold 2 each. short.mp4 (1000 ms) and c.wmv never appear, and d.mov comes on page
        // 1, not page 2, so paging counts only the rows that are kept.
        for (int page = 0; page < 3; page++) {
            MediaFileUtil.queryVideos(host.app, page, 2);
            StringBuilder names = new StringBuilder();
            for (VideoBean video : manager.videoBeanList) {
                names.append(video.video_displayName).append('#').append(video.video_id).append(' ');
            }
            pages.add(names.toString().trim());
        }
        // Ids keep counting across pages, 0 and 1 then 2, and the upper-case .MKV ending is
        // accepted.
        assertEquals(Arrays.asList("a.mp4#0 b.MKV#1", "d.mov#2", ""), pages);
    }

    @Test
    public void imagesNeedAFileAPositiveSizeAndABucket() throws Exception {
        // kept.png is the only row with an existing file, a size above 0 and a bucket.
        File kept = folder.newFile("kept.png");
        Files.write(kept.toPath(), new byte[]{1});
        row(1, kept.getPath(), "image/png", 1, null, "Camera", 0);
        // This path is never created.
        row(1, folder.getRoot() + "/missing.png", "image/png", 1, null, "Camera", 0);
        // The file exists, but its row gives size 0.
        row(1, folder.newFile("empty.png").getPath(), "image/png", 0, null, "Camera", 0);
        // This row has no bucket name.
        row(1, folder.newFile("loose.png").getPath(), "image/png", 1, null, null, 0);
        MediaFileUtil.queryImages(host.app, 0, 10);
        assertEquals(1, manager.photoBeanList.size());
        PhotoBean photo = manager.photoBeanList.get(0);
        assertEquals(kept.getPath(), photo.image_path);
    }

    @Test
    public void documentsAreTypedByTheirEndingAndListedNewestFirst() {
        row(0, "/sdcard/x.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 5, null, null, 100);
        row(0, "/sdcard/y.pdf", "application/pdf", 5, null, null, 300);
        row(0, "/sdcard/z.PDF", "application/pdf", 5, null, null, 200);
        row(0, "/sdcard/w.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 5, null, null, 50);
        row(0, "/sdcard/t.txt", "text/plain", 5, null, null, 400);
        MediaFileUtil.queryDocuments(host.app, 0, 10);
        List<String> listed = new ArrayList<>();
        for (DocumentFile doc : manager.documentFileList) {
            listed.add(doc.displayName + " " + doc.doc_type);
        }
        // Rows are ordered by date_modified, newest first. t.txt is dropped, and so is z.PDF, so
        // the document ending match is case-sensitive, unlike the video one. The number after each
        // name is doc_type: docx 1, xlsx 2, pdf 4.
        assertEquals(Arrays.asList("y.pdf 4", "x.docx 1", "w.xlsx 2"), listed);
        MediaFileUtil.queryDocuments(host.app, 1, 2);
        // Page 1 of size 2 starts with the third kept document, w.xlsx, so document paging also
        // counts kept rows.
        assertEquals("w.xlsx", manager.documentFileList.get(0).displayName);
    }
}
