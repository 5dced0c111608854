// Stand-in, under the name the first commit's DefaultTempFileManager gives, for NanoHTTPD's temporary-file manager.
package org.nanohttpd.protocols.http.g;

public interface d {
    void clear();
}
