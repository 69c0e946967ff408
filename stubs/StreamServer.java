/*
 * Stand-in for the stations' radio servers (a Shoutcast server and a web host of audio files).
 * It is not the real service: it serves, on localhost only, what the app reads from them:
 *
 *   /live           an endless live MP3 stream (128 kbit/s, 44.1 kHz frames of silence, sent at
 *                   playing speed), with Shoutcast-style icy-* headers
 *   /files/NAME     audio files to download, synthesised here (NAME from FILES below; any other
 *                   name gets 404)
 *   /playlist.m3u   an M3U list of the files and the live stream, by paths relative to the list
 *   /7.html         the Shoutcast status page, computed from this server's own state:
 *                   <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
 *                   UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *                   (current = open /live connections, peak = most at once, max = MAX_LISTENERS,
 *                   unique = distinct client addresses among the open connections)
 *
 * Run: java stubs/StreamServer.java [PORT]      (default port 8800)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String SONG_TITLE = "Stand-in silence";
    static final String STATION_NAME = "Stand-in radio";

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes, 1152 samples (26.1 ms). */
    static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    /** Files under /files/: name to tone frequency of a one-second 8 kHz mono 16-bit WAV. */
    static final Map<String, Integer> FILES = new TreeMap<>(Map.of("track1.wav", 440));

    final List<InetAddress> listeners = new ArrayList<>();
    int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        HttpServer server = new StreamServer().start(port);
        System.out.println("StreamServer on http://localhost:" + server.getAddress().getPort() + "/ (/live, /files/"
                + String.join(", /files/", FILES.keySet()) + ", /playlist.m3u, /7.html)");
    }

    HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                live(ex);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.m3u")) {
                send(ex, 200, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && FILES.containsKey(path.substring(7))) {
                send(ex, 200, "audio/wav", wav(FILES.get(path.substring(7))));
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** "#EXTINF:seconds,title" before each entry; -1 seconds for the live stream. */
    static String playlist() {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String name : FILES.keySet())
            m3u.append("#EXTINF:1,").append(name).append("\nfiles/").append(name).append("\n");
        return m3u.append("#EXTINF:-1,").append(STATION_NAME).append("\nlive\n").toString();
    }

    synchronized String status() {
        // STATUS is always 1 and SONGTITLE never changes here, whereas a Shoutcast server reports
        // 0 while no source is connected and gives the title its source last sent.
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    void live(HttpExchange ex) throws IOException {
        InetAddress client = ex.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", STATION_NAME);
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // This always answers with an HTTP status line and ignores any Icy-MetaData request
            // header, so it never sends icy-metaint or in-stream titles. A Shoutcast v1 server
            // answers "ICY 200 OK" and interleaves song titles in the stream when a client asks
            // for them.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long start = System.nanoTime();
            for (long frames = 0; ; frames++) {
                out.write(SILENT_FRAME);
                if (frames % 38 == 37) {
                    out.flush();
                    // 1152 samples at 44100 Hz a frame: stay at playing speed.
                    long due = start + (frames + 1) * 1152L * 1_000_000_000L / 44100;
                    long wait = (due - System.nanoTime()) / 1_000_000;
                    if (wait > 0)
                        Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    static byte[] wav(int frequency) {
        int rate = 8000;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < rate; i++) {
            int sample = (int) (8000 * Math.sin(2 * Math.PI * frequency * i / rate));
            data.write(sample);
            data.write(sample >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        int32(out, 36 + data.size());
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        int32(out, 16);
        int16(out, 1);          // PCM
        int16(out, 1);          // mono
        int32(out, rate);
        int32(out, rate * 2);   // bytes a second
        int16(out, 2);          // block align
        int16(out, 16);         // bits a sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        int32(out, data.size());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    static void int16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void int32(ByteArrayOutputStream out, int v) {
        int16(out, v);
        int16(out, v >> 16);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
