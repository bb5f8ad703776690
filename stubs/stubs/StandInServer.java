/*
 * Runs a loopback HTTP server on a free port that records each request's method, full URI and
 * UTF-8 body, then answers by the URI path alone, ignoring any query, with the body and status set
 * for that path, or {} and 200 otherwise.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the tracker's backend and the ad server's tracking endpoints, which can't be had
 * here: an HTTP server on 127.0.0.1 that records every request and answers a path with the body
 * its caller set for it, or {} otherwise.
 */
public final class StandInServer implements AutoCloseable {
    /** One recorded request. */
    public static final class Request {
        public final String method, path, body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            requests.add(new Request(exchange.getRequestMethod(), path, body.toString(StandardCharsets.UTF_8)));
            String key = exchange.getRequestURI().getPath();
            byte[] reply = replies.getOrDefault(key, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statuses.getOrDefault(key, 200), reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The base URL, such as http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers path with body from now on. */
    public void reply(String path, String body) {
        replies.put(path, body);
    }

    /** Answers path with the given HTTP status from now on. */
    public void status(String path, int status) {
        statuses.put(path, status);
    }

    /** The recorded requests whose path starts with prefix. */
    public List<Request> requestsTo(String prefix) {
        List<Request> out = new CopyOnWriteArrayList<>();
        for (Request request : requests) if (request.path.startsWith(prefix)) out.add(request);
        return out;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
