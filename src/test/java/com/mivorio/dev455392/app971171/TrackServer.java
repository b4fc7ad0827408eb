/*
 * A local HTTP server for download tests that records each request's Accept header and answers by
 * path. Requests run on a cached thread pool, so a held /slow.mp3 answer blocks no other request.
 * A test waits on stalled to know the first 3 MB went out, then calls release, or close, to send
 * the rest.
 */
package com.mivorio.dev455392.app971171;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves tracks on 127.0.0.1 for the download tests: /track.mp3 (audio, 5 MB), /old.mp3 (a
 * redirect to it), /page.mp3 (an HTML page), /slow.mp3 (the audio, stalled after 3 MB from
 * stalled until release()); anything else is 404. The Accept header of each request is kept.
 */
final class TrackServer implements AutoCloseable {
    /**
     * 5 << 20 is 5 × 1,048,576 = 5,242,880 bytes.
     */
    static final int SIZE = 5 << 20;
    /**
     * Copy-on-write because handlers add from pool threads while the test reads.
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Counted down once the first part of /slow.mp3 has been flushed.
     */
    final CountDownLatch stalled = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // Without this executor, a held /slow.mp3 answer would block every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Byte i is the low 8 bits of i, so the pattern repeats every 256 bytes and any offset can be
     * checked; byte 300 is 44.
     */
    static byte[] body() {
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) body[i] = (byte) i;
        return body;
    }

    void release() {
        released.countDown();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // String.valueOf records "null" when a request has no Accept header.
        accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
        String path = exchange.getRequestURI().getPath();
        // Closing the body stream in every branch ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/old.mp3")) {
                exchange.getResponseHeaders().add("Location", "/track.mp3");
                // Length -1 sends no body; the Location is relative.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/page.mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // 6 is the length of "<html>".
                exchange.sendResponseHeaders(200, 6);
                out.write("<html>".getBytes());
            } else if (path.equals("/track.mp3") || path.equals("/slow.mp3")) {
                byte[] body = body();
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SIZE);
                // 3 << 20 = 3,145,728 bytes go before the hold; for /track.mp3 the hold point
                // equals SIZE, so everything is sent at once.
                int stall = path.equals("/slow.mp3") ? 3 << 20 : SIZE;
                out.write(body, 0, stall);
                if (stall < SIZE) {
                    // Flushed so the client has the first part before the test is told.
                    out.flush();
                    stalled.countDown();
                    // Waits at most 20 s; on timeout the remainder is sent anyway.
                    released.await(20, TimeUnit.SECONDS);
                    out.write(body, stall, SIZE - stall);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, as after a cancel
        }
    }

    @Override
    public void close() {
        // Releasing first lets a held handler finish before the server stops.
        release();
        server.stop(0);
    }
}
