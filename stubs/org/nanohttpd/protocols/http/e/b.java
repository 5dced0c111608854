// Stand-in, under the name the first commit's Cookies gives, for NanoHTTPD's queued cookie; Cookies reads none of its members.
package org.nanohttpd.protocols.http.e;

public class b {
}
