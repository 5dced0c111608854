// Stand-in for NanoHTTPD's temporary file: delete() deletes it.
package org.nanohttpd.protocols.http.tempfiles;

public interface ITempFile {
    void delete() throws Exception;
}
