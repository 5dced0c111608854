/*
 * Tests AssertManager's handling of the OCR resource zip: copying it from the app's assets into a
 * folder, unzipping it, checking file validity and computing MD5 digests. Files live in a
 * TemporaryFolder, and the context is Robolectric's application.
 */
package tech.cydatra.nova_ocr.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssertManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theResourceZipIsCopiedOnceAndHoldsWhatOcrNeeds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = folder.newFolder("ocr");
        AssertManager.checkResourceFile(context, dir.getPath(), "ocrResource.zip");
        File zip = new File(dir, "ocrResource.zip");
        assertTrue(AssertManager.isFileValid(zip.getPath()));
        Files.writeString(zip.toPath(), "kept");
        // The copy is overwritten with "kept" and checked again, and "kept" survives, so an
        // existing valid file is not copied over.
        AssertManager.checkResourceFile(context, dir.getPath(), "ocrResource.zip");
        assertEquals("kept", Files.readString(zip.toPath()));

        zip.delete();
        AssertManager.copyAssertToExternal(context, dir.getPath(), "ocrResource.zip");
        AssertManager.unzip(zip.getPath(), dir.getPath());
        // After a fresh copy, unzipping yields the three model files and the dictionary, each
        // valid.
        for (String name : new String[]{"det0100.nb", "rec0100.nb", "cls0100.nb", "dict0100.txt"}) {
            assertTrue(name, AssertManager.isFileValid(new File(dir, name).getPath()));
        }
        // A directory does not count as a valid file.
        assertFalse(AssertManager.isFileValid(dir.getPath()));
    }

    @Test
    public void aCopyThatFailsMidwayLeavesNoFileBehind() throws Exception {
        File dir = folder.newFolder("full");
        File zip = new File(dir, "ocrResource.zip");
        // The zip path links to /dev/full, where every write fails for lack of space, so the copy
        // fails midway and no valid file may be left.
        Files.createSymbolicLink(zip.toPath(), new File("/dev/full").toPath());
        AssertManager.copyAssertToExternal(RuntimeEnvironment.getApplication(), dir.getPath(), "ocrResource.zip");
        assertFalse(AssertManager.isFileValid(zip.getPath()));
    }

    @Test
    public void unzipMakesParentsAndStopsAtAnEntryOutsideTheTarget() throws Exception {
        File zip = folder.newFile("r.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sub/a.txt"));
            out.write("a".getBytes(StandardCharsets.UTF_8));
            // An entry that climbs out of the target with ../ ends the unzip. evil.txt is not
            // written above the target, and the later b.txt is not written either. sub/a.txt,
            // which came before it, was written, with its sub folder created.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("b".getBytes(StandardCharsets.UTF_8));
        }
        File target = folder.newFolder("out");
        AssertManager.unzip(zip.getPath(), target.getPath());
        assertArrayEquals("a".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "sub/a.txt").toPath()));
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        assertFalse(new File(target, "b.txt").exists());
    }

    @Test
    public void digestIsTheFilesLowercaseHexMd5OrNull() throws Exception {
        File file = folder.newFile("abc");
        Files.writeString(file.toPath(), "abc");
        // This is the lowercase hex MD5 of "abc", and a missing file gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AssertManager.calculateMD5(file.getPath()));
        assertEquals(null, AssertManager.calculateMD5(new File(folder.getRoot(), "none").getPath()));
    }
}
