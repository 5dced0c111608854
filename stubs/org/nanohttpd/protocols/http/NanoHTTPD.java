// Stand-in for the part of NanoHTTPD that the first commit's pieces under org.nanohttpd call
// (the rest of the library is not in the tree): the server's logger.
package org.nanohttpd.protocols.http;

import java.util.logging.Logger;

public abstract class NanoHTTPD {
    public static final Logger LOG = Logger.getLogger(NanoHTTPD.class.getName());
}
