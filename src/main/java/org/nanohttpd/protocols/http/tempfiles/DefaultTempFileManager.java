/*
 * Tracks temporary files and deletes them all together in clear. The constructor creates the
 * java.io.tmpdir directory if it is missing.
 */
package org.nanohttpd.protocols.http.tempfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.nanohttpd.protocols.http.NanoHTTPD;

public class DefaultTempFileManager implements ITempFileManager {

    private final List<ITempFile> tempFiles;

    public DefaultTempFileManager() {
        final File tempdir = new File(System.getProperty("java.io.tmpdir"));
        if (!tempdir.exists()) {
            tempdir.mkdirs();
        }

        this.tempFiles = new ArrayList<ITempFile>();
    }

    @Override
    public void clear() {
        for (ITempFile file : this.tempFiles) {
            try {
                // A failed delete is logged and the loop goes on, so one bad file does not stop
                // the rest from being deleted.
                file.delete();
            } catch (Exception ignored) {
                NanoHTTPD.LOG.log(Level.WARNING, "could not delete file ", ignored);
            }
        }
        // The list is emptied even of files that could not be deleted.
        this.tempFiles.clear();
    }
}
