/*
 * Serves HTTP on the loopback address from a cached thread pool, once start() has run, until
 * stop(); /logo.png answers with a 96 by 96 PNG of one colour, and any other path must match
 * /stream followed by a nonzero bitrate from BITRATES, else it gets 404. A matched stream never
 * ends on its own: each frame is sized from the bitrate, and the writer sleeps until that frame's
 * wall-clock due time. When the client sends Icy-MetaData: 1, a length-prefixed title block goes
 * after every META_INTERVAL audio bytes. The title is picked by time elapsed since construction.
 */
package com.obdario.streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the station's stream server, which can't be had here. On this machine's loopback
 * it serves /stream{kbps} (e.g. /stream128): endless MP3 audio (silent MPEG-1 Layer III frames)
 * paced at that bitrate, with ICY metadata every META_INTERVAL bytes when the client asks for it
 * with "Icy-MetaData: 1"; the titles come from the command line and change every titleMillis.
 * /logo.png is the station's logo, a plain placeholder.
 *
 * Start: java stubs/streamserver/com/obdario/streamserver/StreamServer.java [port] [title ...]
 */
public class StreamServer {
    public static final int META_INTERVAL = 8192;
    private static final int SAMPLE_RATE = 44100;
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final HttpServer server;
    private final String[] titles;
    private final long titleMillis;
    private final long startTime = System.currentTimeMillis();

    public StreamServer(int port, long titleMillis, String... titles) throws IOException {
        this.titles = titles;
        this.titleMillis = titleMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/logo.png", this::sendLogo);
        server.createContext("/", this::sendStream);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String[] titles = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
                : new String[]{"Stand-in Artist - First Song", "Stand-in Artist - Second Song"};
        new StreamServer(port, 20000, titles).start();
        System.out.println("stream server on http://localhost:" + port + "/stream128, logo at /logo.png");
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String currentTitle() {
        return titles[(int) ((System.currentTimeMillis() - startTime) / titleMillis % titles.length)];
    }

    private void sendLogo(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, new Color(0xC8, 0xB6, 0xE2).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        Matcher matcher = Pattern.compile("/stream(\\d+)").matcher(exchange.getRequestURI().getPath());
        int bitrateIndex = matcher.matches() ? Arrays.binarySearch(BITRATES, Integer.parseInt(matcher.group(1))) : -1;
        if (bitrateIndex <= 0) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int bitrate = BITRATES[bitrateIndex];
        boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-br", String.valueOf(bitrate));
        if (meta) {
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INTERVAL));
        }
        exchange.sendResponseHeaders(200, 0);
        double frameBytes = 144000.0 * bitrate / SAMPLE_RATE;
        double frameMillis = 1152 * 1000.0 / SAMPLE_RATE;
        long streamStart = System.currentTimeMillis();
        int untilMeta = META_INTERVAL;
        try (OutputStream out = exchange.getResponseBody()) {
            for (long n = 0; ; n++) {
                int size = (int) ((n + 1) * frameBytes) - (int) (n * frameBytes);
                byte[] frame = new byte[size];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB; // MPEG-1 Layer III, no CRC
                frame[2] = (byte) (bitrateIndex << 4 | (size > (int) frameBytes ? 2 : 0)); // 44.1 kHz, padding
                frame[3] = (byte) 0xC4; // mono, original; all-zero side info decodes to silence
                for (int position = 0; position < size; ) {
                    int count = meta ? Math.min(size - position, untilMeta) : size - position;
                    out.write(frame, position, count);
                    position += count;
                    if (meta && (untilMeta -= count) == 0) {
                        out.write(metadata(currentTitle()));
                        untilMeta = META_INTERVAL;
                    }
                }
                out.flush();
                long due = streamStart + (long) ((n + 1) * frameMillis);
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
