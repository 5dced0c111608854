// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the phone's local HTTP server, from
// which the receiver fetches the file it is asked to play (GET /<file name>).
package com.torsavel.mobile.component.net;

import com.torsavel.mobile.sdk.TFFMobileItf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ServerManager {
    private static final ServerManager instance = new ServerManager();
    private ServerSocket server;
    private volatile File file;
    private TFFMobileItf.SnapshotListener snapshotListener;

    public static ServerManager getInstance() {
        return instance;
    }

    /** Serves path's file from now on; false when the server can't start. */
    public synchronized boolean startServer(String path) {
        file = new File(path);
        if (server == null) {
            try {
                server = new ServerSocket(0);
            } catch (IOException e) {
                return false;
            }
            ServerSocket socket = server;
            Thread thread = new Thread(() -> serve(socket), "torsavel-http");
            thread.setDaemon(true);
            thread.start();
        }
        return true;
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public synchronized void stopServer() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // closed anyway
            }
            server = null;
        }
    }

    public boolean startSnapServer(TFFMobileItf.SnapshotListener listener) {
        snapshotListener = listener;
        return listener != null;
    }

    public void stopSnapServer() {
        snapshotListener = null;
    }

    private void serve(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String[] request = String.valueOf(in.readLine()).split(" ");
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // headers are not needed
                }
                String name = request.length > 1 ? URLDecoder.decode(request[1].substring(request[1].lastIndexOf('/') + 1), "UTF-8") : "";
                File served = file;
                OutputStream out = client.getOutputStream();
                if (served != null && served.isFile() && served.getName().equals(name)) {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + served.length() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    Files.copy(served.toPath(), out);
                } else {
                    out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            } catch (IOException e) {
                // the receiver went away, or the server was stopped
            }
        }
    }
}
