// Stand-in, under the name the first commit's Cookies gives, for NanoHTTPD's queued cookie: its name, value and expiry date.
package org.nanohttpd.protocols.http.e;

public class b {
    public final String name, value, expires;

    public b(String name, String value, String expires) {
        this.name = name;
        this.value = value;
        this.expires = expires;
    }
}
