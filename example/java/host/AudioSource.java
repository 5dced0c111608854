/*
 * Reads an ADTS AAC file into whole frames at construction, then runs a loopback WebSocket server;
 * the constructor returns only after onStart has fired. Each client that connects gets its own
 * daemon thread, which loops over the frames until the socket closes. Binary messages from any
 * client are copied into received, and closing sockets go into closed. Both are copy-on-write
 * lists, which the test thread can read while server threads add to them.
 */
package host;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * A WebSocket audio source on loopback: sends each client the ADTS AAC file's frames, over and over,
 * one every 64 ms, framed as the player reads them ("audio": the 7-byte header, then the rest, as
 * two messages) or as the intercom does ("intercom": a 4-byte big-endian length, then the frame, in
 * one message). Keeps what the clients send.
 */
public final class AudioSource extends WebSocketServer implements AutoCloseable {
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public final List<WebSocket> closed = new CopyOnWriteArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final boolean intercom;
    private final PrintStream out;
    private final CountDownLatch started = new CountDownLatch(1);

    public AudioSource(int port, Path aac, boolean intercom, PrintStream out) throws IOException, InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.intercom = intercom;
        this.out = out;
        byte[] data = Files.readAllBytes(aac);
        for (int at = 0; at + 7 <= data.length; ) {
            // The 13-bit ADTS frame length, header included, is built from the low 2 bits of byte
            // 3, all of byte 4 and the top 3 bits of byte 5; bytes 3–5 of 0x01, 0x00, 0xE0 give
            // 2048 + 0 + 7 = 2055.
            int length = ((data[at + 3] & 3) << 11) | ((data[at + 4] & 0xff) << 3) | ((data[at + 5] & 0xff) >> 5);
            // Rejects a missing 0xFF sync byte, a length shorter than the header itself, or a
            // frame running past the end of the file.
            if ((data[at] & 0xff) != 0xff || length < 7 || at + length > data.length) {
                throw new IOException(aac + " is not ADTS AAC at byte " + at);
            }
            frames.add(java.util.Arrays.copyOfRange(data, at, at + length));
            at += length;
        }
        setReuseAddr(true);
        // start runs the server on its own thread, and onStart releases the latch, so clients can
        // connect as soon as the constructor returns.
        start();
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        out.println("[audio source] client connected");
        Thread sender = new Thread(() -> {
            try {
                // The index wraps with the frame count, so the file repeats; with no frames,
                // frames.get throws and the catch below ends the thread.
                for (int i = 0; socket.isOpen(); i = (i + 1) % frames.size()) {
                    byte[] frame = frames.get(i);
                    if (intercom) {
                        // ByteBuffer writes big-endian by default, so a 400-byte frame goes out as
                        // 00 00 01 90 and then the frame, 404 bytes in one message.
                        socket.send(ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array());
                    } else {
                        socket.send(java.util.Arrays.copyOfRange(frame, 0, 7));
                        socket.send(java.util.Arrays.copyOfRange(frame, 7, frame.length));
                    }
                    Thread.sleep(64);
                }
            } catch (InterruptedException | RuntimeException e) {
                // the client went away
            }
        }, "audio source");
        sender.setDaemon(true);
        sender.start();
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        received.add(data);
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        closed.add(socket);
        out.println("[audio source] client gone, " + received.size() + " messages received so far");
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
    }

    @Override
    public void close() throws InterruptedException {
        stop(1000);
    }
}
