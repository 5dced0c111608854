package org.nanohttpd.protocols.http.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;

/**
 * Handles the cookies of a session: parses the cookie header of a request and
 * adds the queued cookies to a response
 */
public class Cookies implements Iterable<String> {

    private final HashMap<String, String> cookies;

    private final ArrayList<Cookie> cookieList = new ArrayList<Cookie>();

    /**
     * Adds the cookies that will be set as a Set-Cookie in the response header.
     */
    public void addToResponse(Response response) {
        for (Cookie cookie : this.cookieList) {
            response.addCookieHeader(String.format("%s=%s; expires=%s", cookie.name, cookie.value, cookie.expires));
        }
    }

    /**
     * Reads the lowercase "cookie" key and keeps only tokens with exactly one '='; for "a=1; b;
     * c=x=y" only a is stored, and a repeated name keeps its last value.
     */
    public Cookies(Map<String, String> httpHeaders) {
        String raw = httpHeaders.get("cookie");
        this.cookies = new HashMap<String, String>();
        if (raw != null) {
            String[] tokens = raw.split(";");
            for (String token : tokens) {
                String[] data = token.trim().split("=");
                if (data.length == 2) {
                    this.cookies.put(data[0], data[1]);
                }
            }
        }
    }

    @Override
    public Iterator<String> iterator() {
        // Yields cookie names only, in no particular order.
        return this.cookies.keySet().iterator();
    }
}
