// Stand-in for NanoHTTPD's request handler:
// run() serves a request, close() closes it.
package org.nanohttpd.protocols.http;

public interface ClientHandler extends Runnable {
    void close();
}
