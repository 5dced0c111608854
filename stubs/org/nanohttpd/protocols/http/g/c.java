// Stand-in, under the name the first commit's DefaultTempFileManager gives, for NanoHTTPD's temporary file: a() deletes it.
package org.nanohttpd.protocols.http.g;

public interface c {
    void a() throws Exception;
}
