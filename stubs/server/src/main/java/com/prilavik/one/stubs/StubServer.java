package com.prilavik.one.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * STAND-IN for the company server that the app talks to (the real backend is not part of this project).
 * A small HTTP server on 127.0.0.1 that answers the paths the app calls; its state lives in memory, seeded from the
 * data files under resources/data. Tokens are issued at sign-in and checked on every call that needs one.
 * Port: the system property {@code stub.port} (0 = any free port).
 */
public final class StubServer {

    /** One request as the routes see it. */
    public static final class Request {
        public final String method, path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;
        /** The user that the bearer token belongs to; null when the route needs none. */
        public String user;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        public String text() { return new String(body, StandardCharsets.UTF_8); }

        public JSONObject json() throws Exception { return body.length == 0 ? new JSONObject() : new JSONObject(text()); }

        /** Header by name, case-insensitively. */
        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }
    }

    /** One answer: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) { this.status = status; this.contentType = contentType; this.body = body; }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object json) { return json(200, json); }

        public static Reply html(String html) { return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }

        public static Reply status(int status) { return new Reply(status, "text/plain", new byte[0]); }
    }

    public interface Handler { Reply handle(Request request) throws Exception; }

    private static final class Route {
        final String method, prefix; final boolean token; final Handler handler;
        Route(String method, String prefix, boolean token, Handler handler) { this.method = method; this.prefix = prefix; this.token = token; this.handler = handler; }
    }

    /** The server's whole state, merged from the data files; routes read and change it under its lock. */
    public final JSONObject state = new JSONObject();
    /** Issued access tokens → user id. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Every request received, newest last: "METHOD path". */
    public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Every request received, with its headers, newest last. */
    public final List<Request> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    /** Starts the server on 127.0.0.1:{@code port} (0: any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.seed();
        Routes.registerAll(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(Integer.getInteger("stub.port", 8765));
        System.out.println("stub server on " + s.baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }

    /** The base URL the app is pointed at, ending in a slash. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    /** Adds a route: requests whose path (without the leading slash) starts with {@code prefix}; the longest prefix wins. */
    public void route(String method, String prefix, boolean needsToken, Handler handler) {
        routes.add(new Route(method, prefix, needsToken, handler));
    }

    /** Issues a new access token for {@code user}. */
    public String issueToken(String user) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    private void seed() throws IOException {
        for (String name : new String[] {"account", "cards", "chat", "profile", "preferences", "usage"}) {
            try (InputStream in = StubServer.class.getResourceAsStream("/data/" + name + ".json")) {
                if (in == null) continue;
                JSONObject part = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = part.keys(); it.hasNext(); ) { String k = it.next(); state.put(k, part.get(k)); }
            } catch (org.json.JSONException e) { throw new IOException("data/" + name + ".json: " + e.getMessage(), e); }
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            java.net.URI uri = ex.getRequestURI();
            // "//api/…" (a base URL ending in a slash, joined with "/api/…") parses as an authority: keep it in the path
            String raw = uri.getScheme() == null && uri.getRawAuthority() != null ? uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath(), path = URLDecoder.decode(raw.replaceFirst("^/+", ""), "UTF-8");
            Map<String, String> query = new LinkedHashMap<>(), headers = new LinkedHashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i < 0) query.put(URLDecoder.decode(pair, "UTF-8"), "");
                else query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            Request req = new Request(ex.getRequestMethod(), path, query, headers, body.toByteArray());
            log.add(req.method + " " + path);
            requests.add(req);
            reply = dispatch(req);
        } catch (Exception e) {
            reply = Reply.json(500, "{\"Error\":{\"Message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + ",\"StatusCode\":500}}");
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    private Reply dispatch(Request req) throws Exception {
        Route best = null;
        for (Route r : routes)
            if ((r.method == null || r.method.equals(req.method)) && req.path.startsWith(r.prefix)
                    && (best == null || r.prefix.length() > best.prefix.length())) best = r;
        if (best == null) return Reply.status(404);
        if (best.token) {
            String auth = req.header("Authorization");
            req.user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (req.user == null) return Reply.status(401);
        }
        synchronized (state) { return best.handler.handle(req); }
    }
}
