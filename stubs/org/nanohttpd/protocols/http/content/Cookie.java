// Stand-in for NanoHTTPD's queued cookie: its name, value and expiry date.
package org.nanohttpd.protocols.http.content;

public class Cookie {
    public final String name, value, expires;

    public Cookie(String name, String value, String expires) {
        this.name = name;
        this.value = value;
        this.expires = expires;
    }
}
