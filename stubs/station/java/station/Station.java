/*
 * Station: a small local stand-in for the radio and podcast host, used by the
 * tests and the start example. It serves audio files, a podcast RSS feed, an
 * HTML page, a looping live stream and a Shoutcast-style /7.html status line.
 *
 * Run:  java stubs/station/java/station/Station.java [port]      (from the project root)
 * Properties: station.port (default 8765), station.files (default stubs/station/files).
 * Binds 127.0.0.1 only. JDK 17, no dependencies.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Station {
    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64;
    /**
     * Each live stream ends after one minute, whereas a real radio stream keeps sending for as
     * long as the listener stays connected.
     */
    private static final long STREAM_MILLIS = 60_000;

    private final HttpServer server;
    private final ExecutorService pool;
    private final File filesDir;
    private volatile String title = "Station Tone";
    private volatile boolean stopped;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();

    private Station(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(MAX_LISTENERS + 4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a station on 127.0.0.1:port (0 picks a free port) serving files from filesDir. */
    public static Station start(int port, File filesDir) throws IOException {
        Station station = new Station(port, filesDir);
        station.server.start();
        return station;
    }

    /** Stops the server and ends any running streams. */
    public void stop() {
        stopped = true;
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void setTitle(String title) { this.title = title; }

    public int getCurrentListeners() { return current.get(); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "method not allowed");
            } else if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.equals("/feed.xml")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed());
            } else if (path.equals("/page.html")) {
                send(ex, 200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><title>Station</title></head>"
                        + "<body><h1>Station</h1><p>This is a web page, not audio.</p></body></html>");
            } else if (path.equals("/7.html")) {
                // The second field, stream status, is always 1 here; a Shoutcast status line
                // reports there whether a source is connected.
                String line = current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + unique.size() + "," + BITRATE + "," + title;
                send(ex, 200, "text/html; charset=utf-8", "<html><body>" + line + "</body></html>");
            } else if (path.equals("/stream")) {
                stream(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            // client went away or server stopped; nothing to do
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(filesDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), ex.getResponseBody());
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/x-wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".xml")) return "application/rss+xml";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private String feed() {
        String base = "http://127.0.0.1:" + getPort();
        File[] episodes = filesDir.listFiles((dir, name) -> name.startsWith("episode_") && name.endsWith(".wav"));
        if (episodes == null) episodes = new File[0];
        Arrays.sort(episodes);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("  <title>Station Podcast</title>\n  <link>").append(base).append("/page.html</link>\n")
                .append("  <description>Test episodes from the local station.</description>\n");
        for (File episode : episodes) {
            String episodeTitle = episode.getName().replace(".wav", "").replace('_', ' ');
            episodeTitle = Character.toUpperCase(episodeTitle.charAt(0)) + episodeTitle.substring(1);
            sb.append("  <item>\n    <title>").append(esc(episodeTitle)).append("</title>\n")
              .append("    <description>").append(esc(episodeTitle)).append(" of the station podcast.</description>\n")
              .append("    <guid>").append(base).append("/files/").append(esc(episode.getName())).append("</guid>\n")
              .append("    <enclosure url=\"").append(base).append("/files/").append(esc(episode.getName()))
              .append("\" type=\"audio/x-wav\" length=\"").append(episode.length()).append("\"/>\n  </item>\n");
        }
        sb.append("  <item>\n    <title>Station news</title>\n")
          .append("    <description>A text-only post without audio.</description>\n  </item>\n")
          .append("</channel>\n</rss>\n");
        return sb.toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void stream(HttpExchange ex) throws IOException {
        if (current.get() >= MAX_LISTENERS) {
            send(ex, 503, "text/plain", "station full");
            return;
        }
        byte[] audio = loadStreamAudio();
        int rate = byteRate(audio);
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.getResponseHeaders().set("icy-name", title);
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        int now = current.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        unique.add(String.valueOf(ex.getRemoteAddress()));
        try {
            ex.sendResponseHeaders(200, 0); // chunked
            OutputStream out = ex.getResponseBody();
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            int pos = 0;
            int chunk = Math.max(1024, rate / 10);
            int budget = rate; // one second sent up front so players can start
            while (!stopped && System.currentTimeMillis() < end) {
                for (int sent = 0; sent < budget; ) {
                    int n = Math.min(budget - sent, audio.length - pos);
                    out.write(audio, pos, n);
                    sent += n;
                    pos = (pos + n) % audio.length;
                }
                out.flush();
                budget = chunk;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            current.decrementAndGet();
        }
    }

    private byte[] loadStreamAudio() {
        try {
            byte[] wav = Files.readAllBytes(new File(filesDir, "station_one.wav").toPath());
            if (wav.length > 0) return wav;
        } catch (IOException ignored) {
            // fall through to silence
        }
        return silence();
    }

    /** One second of 8 kHz 16-bit mono silence as a WAV file. */
    private static byte[] silence() {
        int rate = 8000, dataLen = rate * 2;
        byte[] wav = new byte[44 + dataLen];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen)
         .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        return wav;
    }

    /** Byte rate from a WAV header, or 16000 bytes/s if it can't be read. */
    private static int byteRate(byte[] wav) {
        if (wav.length >= 44 && new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            int rate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
            if (rate > 0 && rate <= 1_000_000) return rate;
        }
        return 16000;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("station.port", DEFAULT_PORT);
        File files = new File(System.getProperty("station.files", "stubs/station/files"));
        Station station = start(port, files);
        Runtime.getRuntime().addShutdownHook(new Thread(station::stop));
        System.out.println("Station on http://127.0.0.1:" + station.getPort() + "/ serving " + files.getAbsolutePath());
    }
}
