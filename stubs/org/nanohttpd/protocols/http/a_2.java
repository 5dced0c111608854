// Stand-in, under the name the first commit's AsyncRunner gives, for NanoHTTPD's request handler:
// run() serves a request, a() closes it.
package org.nanohttpd.protocols.http;

public interface a_2 extends Runnable {
    void a();
}
