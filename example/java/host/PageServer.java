package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A web server on loopback standing in for the remote-control page's server: GET answers the file
 * under the folder ("/" gives index.html), any other request is kept, printed and answered "ok".
 */
public final class PageServer implements AutoCloseable {
    /** "METHOD path body" of each request that is not a GET. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PageServer(int port, Path folder, PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] answer;
            int status = 200;
            if (exchange.getRequestMethod().equals("GET")) {
                Path file = folder.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    answer = Files.readAllBytes(file);
                } else {
                    answer = "not found".getBytes(StandardCharsets.UTF_8);
                    status = 404;
                }
            } else {
                String request = exchange.getRequestMethod() + " " + path + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(request);
                out.println("[page server] " + request);
                answer = "ok".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
