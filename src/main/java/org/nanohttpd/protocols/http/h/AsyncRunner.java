package org.nanohttpd.protocols.http.h;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Runs each request handler on its own daemon thread.
 */
public class AsyncRunner {

    protected long requestCount;

    private final List<org.nanohttpd.protocols.http.a_2> running = Collections.synchronizedList(new ArrayList());

    public AsyncRunner() {
    }

    public void exec(org.nanohttpd.protocols.http.a_2 handler) {
        ++this.requestCount;
        this.running.add(handler);
        Thread t = new Thread(handler);
        // Daemon threads do not keep the JVM alive after the server stops.
        t.setDaemon(true);
        t.setName("NanoHttpd Request Processor (#" + this.requestCount + ")");
        t.start();
    }

    public void closeAll() {
        // Iterates over a copy so handlers that remove themselves while closing do not break the
        // loop.
        Iterator iterator = (new ArrayList(this.running)).iterator();

        while (iterator.hasNext()) {
            org.nanohttpd.protocols.http.a_2 handler = (org.nanohttpd.protocols.http.a_2) iterator.next();
            handler.a();
        }

    }

    public void remove(org.nanohttpd.protocols.http.a_2 handler) {
        this.running.remove(handler);
    }
}
