package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cast receiver (a display device) standing in on loopback for the cast SDK's peer. It answers
 * the SDK stand-in's UDP commands (stubs/com/torsavel/mobile/component/net/UdpService.java) as a
 * receiver does: it answers scans and connects, takes the mirror's frames, fetches the media and
 * documents it is asked to play from the phone's HTTP server, reports play, pause, resume and
 * progress, answers remote control with its volume and screen size, and streams its screen (an
 * Annex-B H.264 file) back on request. Every command is printed and its last arguments kept.
 */
public final class Receiver implements AutoCloseable {
    private static final int CHUNK = 16000;
    /** Each command's last arguments, by command. */
    public final Map<String, List<String>> last = new ConcurrentHashMap<>();
    /** Mirror frames received, and the bytes fetched of the last media or document. */
    public final AtomicInteger frames = new AtomicInteger();
    public volatile long fetched;
    private final DatagramSocket socket;
    private final Path screen;
    private final PrintStream out;
    private volatile Thread screenPlay;
    private volatile int volume = 8;

    public Receiver(int port, Path screen, PrintStream out) throws IOException {
        this.screen = screen;
        this.out = out;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::receive, "receiver");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            int end = 0;
            while (end < packet.getLength() && buffer[end] != '\n') {
                end++;
            }
            List<String> fields = Arrays.asList(new String(buffer, 0, end, StandardCharsets.UTF_8).split("\t", -1));
            String command = fields.get(0);
            List<String> args = fields.subList(1, fields.size());
            last.put(command, args);
            if (!command.equals("FRAME") || frames.incrementAndGet() == 1) {
                out.println("[receiver] " + String.join(" ", fields));
            }
            try {
                answer(command, args, (InetSocketAddress) packet.getSocketAddress());
            } catch (IOException | RuntimeException e) {
                out.println("[receiver] can't answer " + command + ": " + e);
            }
        }
    }

    private void answer(String command, List<String> args, InetSocketAddress phone) throws IOException {
        switch (command) {
            case "SCAN":
                reply(phone, null, "4208", "name=Receiver " + socket.getLocalPort(), "compatible=6", "use_pincode=0");
                break;
            case "CONNECT":
                reply(phone, null, "4239");
                break;
            case "MIRROR":
                frames.set(0);
                reply(phone, null, "4205");
                break;
            case "STOP_MIRROR":
                reply(phone, null, "4206");
                break;
            case "MEDIA":
                fetch(phone, args.get(1), args.get(2), "4297", "4256");
                break;
            case "DOCUMENT":
                fetch(phone, args.get(0), args.get(1), "4215", "4233");
                break;
            case "PAUSE":
                reply(phone, null, "4300", "obj=true");
                break;
            case "RESUME":
                reply(phone, null, "4299", "obj=true");
                break;
            case "SEEK":
                reply(phone, null, "4107", "obj=" + args.get(0));
                break;
            case "VOLUME":
                if (args.get(0).equals("1")) {
                    volume = Integer.parseInt(args.get(1));
                }
                break;
            case "REMOTE":
                reply(phone, null, "4219", "max_vol_value=15", "cur_vol_value=" + volume, "screen_width=1920", "screen_height=1080");
                break;
            case "SCREEN_PLAY":
                reply(phone, null, "4214", "screen_width=1920", "screen_height=1080");
                stopScreenPlay();
                screenPlay = new Thread(() -> streamScreen(phone), "receiver-screen");
                screenPlay.start();
                break;
            case "STOP_SCREEN_PLAY":
            case "DISCONNECT":
                stopScreenPlay();
                break;
            default:
                break;
        }
    }

    /** Fetches name from the phone's HTTP server, then answers ok, or failed when it can't. */
    private void fetch(InetSocketAddress phone, String name, String port, String ok, String failed) {
        new Thread(() -> {
            try {
                URL url = new URL("http://" + phone.getAddress().getHostAddress() + ":" + port + "/"
                        + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try (InputStream in = connection.getInputStream()) {
                    fetched = in.transferTo(java.io.OutputStream.nullOutputStream());
                }
                out.println("[receiver] fetched " + name + ": " + fetched + " bytes");
                reply(phone, null, ok);
                if (ok.equals("4297")) {
                    reply(phone, null, "4107", "obj=0");
                }
            } catch (IOException e) {
                out.println("[receiver] can't fetch " + name + ": " + e);
                try {
                    reply(phone, null, failed);
                } catch (IOException ignored) {
                    // the phone is gone
                }
            }
        }, "receiver-fetch").start();
    }

    private void streamScreen(InetSocketAddress phone) {
        try {
            byte[] stream = Files.readAllBytes(screen);
            while (!Thread.currentThread().isInterrupted()) {
                for (int at = 0; at < stream.length && !Thread.currentThread().isInterrupted(); at += CHUNK) {
                    reply(phone, Arrays.copyOfRange(stream, at, Math.min(stream.length, at + CHUNK)), "0");
                    Thread.sleep(20);
                }
            }
        } catch (IOException e) {
            out.println("[receiver] can't stream its screen: " + e);
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void stopScreenPlay() {
        Thread thread = screenPlay;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void reply(InetSocketAddress phone, byte[] payload, String... fields) throws IOException {
        byte[] head = String.join("\t", fields).getBytes(StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOf(head, head.length + (payload == null ? 0 : 1 + payload.length));
        if (payload != null) {
            data[head.length] = '\n';
            System.arraycopy(payload, 0, data, head.length + 1, payload.length);
        }
        socket.send(new DatagramPacket(data, data.length, phone));
    }

    @Override
    public void close() {
        stopScreenPlay();
        socket.close();
    }
}
