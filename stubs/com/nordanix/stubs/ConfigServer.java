/*
 * Stand-in for the game's config and file server (dynamic properties, forced-upgrade file and the
 * APK-expansion file): a local HTTP server on 127.0.0.1 and a free port that serves the files a
 * test or the example gives it, for HEAD and GET, with a Last-Modified header and byte ranges. It
 * counts the GETs of each path and sends files in small timed pieces, as a network would.
 */
package com.nordanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer implements HttpHandler {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final int PIECE = 8192;

    private static final class Entry {
        final byte[] content;
        final long lastModified;

        Entry(byte[] content, long lastModified) {
            this.content = content;
            this.lastModified = lastModified;
        }
    }

    private final HttpServer server;
    private final Map<String, Entry> files = new ConcurrentHashMap<String, Entry>();
    private final Map<String, AtomicInteger> gets = new ConcurrentHashMap<String, AtomicInteger>();
    /** Milliseconds between two pieces of a file. */
    public volatile long pieceDelayMs = 2;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves the content at the path (which starts with "/"), last modified at the given time. */
    public void put(String path, byte[] content, long lastModified) {
        files.put(path, new Entry(content, lastModified));
    }

    public void remove(String path) {
        files.remove(path);
    }

    /** How many GETs the path has had. */
    public int gets(String path) {
        final AtomicInteger count = gets.get(path);
        return count != null ? count.get() : 0;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Entry entry = files.get(path);
        try {
            if (entry == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(entry.lastModified)));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(entry.content.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            gets.putIfAbsent(path, new AtomicInteger());
            gets.get(path).incrementAndGet();
            int from = 0;
            final String range = exchange.getRequestHeaders().getFirst("Range");
            final Matcher matcher = range != null ? RANGE.matcher(range) : null;
            if (matcher != null && matcher.matches()) {
                from = Math.min(entry.content.length, Integer.parseInt(matcher.group(1)));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (entry.content.length - 1) + "/" + entry.content.length);
                exchange.sendResponseHeaders(206, entry.content.length - from);
            } else {
                exchange.sendResponseHeaders(200, entry.content.length);
            }
            final OutputStream out = exchange.getResponseBody();
            for (int i = from; i < entry.content.length; i += PIECE) {
                out.write(entry.content, i, Math.min(PIECE, entry.content.length - i));
                out.flush();
                Thread.sleep(pieceDelayMs);
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
