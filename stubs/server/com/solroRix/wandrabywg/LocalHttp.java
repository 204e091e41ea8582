// STAND-IN: answers for the internet hosts the shipped playlists name (podcast.example.org,
// media.example.org, radio.example.org), which cannot be reached here. The start class serves
// stubs/www/<host>/<path> with it; tests serve their own folders or answers. Test code only.
package com.solroRix.wandrabywg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1 that the JVM's http proxy settings point at, so that http://host/path
 * URLs are answered from root/host/path (or from answers put in). close() stops it and restores the
 * proxy settings.
 */
public final class LocalHttp implements AutoCloseable {
    private static final String[] PROXY_KEYS = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };

    private final HttpServer server;
    private final File root;
    private final String[] saved = new String[PROXY_KEYS.length];
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private LocalHttp(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            saved[i] = System.getProperty(PROXY_KEYS[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    /** Serves the files under root (root may be null: only what put() adds). */
    public static LocalHttp serve(File root) throws IOException {
        return new LocalHttp(root);
    }

    /** Answers http://hostAndPath with body. */
    public LocalHttp put(String hostAndPath, byte[] body, String contentType) {
        bodies.put(hostAndPath, body);
        types.put(hostAndPath, contentType);
        return this;
    }

    /** Answers http://hostAndPath with the HTTP status code and no body. */
    public LocalHttp status(String hostAndPath, int code) {
        codes.put(hostAndPath, code);
        return this;
    }

    /** The "host/path" of every request so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        String key = host + uri.getPath();
        requests.add(key);
        try (OutputStream out = exchange.getResponseBody()) {
            Integer code = codes.get(key);
            byte[] body = bodies.get(key);
            String type = types.get(key);
            File file = root == null ? null : new File(new File(root, host), uri.getPath());
            if (code == null && body == null && file != null && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                type = typeOf(file.getName());
            }
            if (code != null || body == null) {
                exchange.sendResponseHeaders(code != null ? code : HttpURLConnection.HTTP_NOT_FOUND, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
            } else {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                out.write(body);
            }
        }
    }

    private static String typeOf(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) return "application/rss+xml";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    @Override
    public void close() {
        server.stop(0);
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(PROXY_KEYS[i]);
            } else {
                System.setProperty(PROXY_KEYS[i], saved[i]);
            }
        }
    }
}
