// Stand-in for NanoHTTPD's response: addCookieHeader(String) queues a Set-Cookie header value.
package org.nanohttpd.protocols.http.response;

import java.util.ArrayList;
import java.util.List;

public class Response {
    private final List<String> cookieHeaders = new ArrayList<>();

    public void addCookieHeader(String cookieHeader) {
        cookieHeaders.add(cookieHeader);
    }
}
