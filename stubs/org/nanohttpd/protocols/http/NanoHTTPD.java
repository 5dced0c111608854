// Stand-in for the part of NanoHTTPD that the first commit's pieces under org.nanohttpd call,
// under the names they give (the rest of the library is not in the tree): the server's logger.
package org.nanohttpd.protocols.http;

import java.util.logging.Logger;

public abstract class NanoHTTPD {
    public static final Logger a_4 = Logger.getLogger(NanoHTTPD.class.getName());
}
