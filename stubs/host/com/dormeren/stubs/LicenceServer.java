// Stands in for the operator's licence (registration) server that the app pings at start with
// GET <license_count_server_url>?sid=<IMSI>: a plain HTTP server on 127.0.0.1 at the port that
// URL names. It keeps the subscriber ids it was asked about and refuses every one of them.
package com.dormeren.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LicenceServer implements Closeable {

    private final HttpServer server;
    private final List<String> asked = new ArrayList<>();

    /** url: the app's license_count_server_url, e.g. http://127.0.0.1:8089/license. */
    public LicenceServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 10);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    /** The sid of each request, in order. */
    public synchronized List<String> asked() {
        return new ArrayList<>(asked);
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String sid = query != null && query.startsWith("sid=") ? query.substring(4) : "";
        synchronized (this) {
            asked.add(sid);
        }
        byte[] answer = ("REFUSED " + sid).getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(403, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
