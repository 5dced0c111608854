/*
 * Runs each client handler on its own daemon thread and keeps the running ones in a synchronized
 * list so that closeAll can reach them.
 */
package org.nanohttpd.protocols.http.threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.nanohttpd.protocols.http.ClientHandler;

public class AsyncRunner {

    protected long requestCount;

    private final List<ClientHandler> running = Collections.synchronizedList(new ArrayList<ClientHandler>());

    public AsyncRunner() {
    }

    public void exec(ClientHandler handler) {
        ++this.requestCount;
        this.running.add(handler);
        Thread t = new Thread(handler);
        // Daemon threads do not keep the JVM running after the server stops.
        t.setDaemon(true);
        t.setName("NanoHttpd Request Processor (#" + this.requestCount + ")");
        t.start();
    }

    public void closeAll() {
        // Iterating over a copy lets handlers call remove while they are being closed.
        Iterator<ClientHandler> iterator = new ArrayList<ClientHandler>(this.running).iterator();

        while (iterator.hasNext()) {
            ClientHandler handler = iterator.next();
            handler.close();
        }

    }

    public void remove(ClientHandler handler) {
        this.running.remove(handler);
    }
}
