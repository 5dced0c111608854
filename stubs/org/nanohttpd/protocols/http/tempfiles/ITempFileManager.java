// Stand-in for NanoHTTPD's temporary-file manager.
package org.nanohttpd.protocols.http.tempfiles;

public interface ITempFileManager {
    void clear();
}
