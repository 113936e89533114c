package com.velvatra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's servers (strategy, real-time strategy, ANR and event upload), for tests
 * and the example: an HTTP server on 127.0.0.1 at a free port. It takes any POST path, gunzips the
 * body when it is gzip, records each request and answers 200. The strategy path answers
 * {"code":0,"data":<strategy>} with the strategy read from a JSON file (stubs/strategy.json);
 * "${base}" in that file becomes this server's base URL. The real-time path answers the entries
 * of that strategy that the request asks for (see realtime). No signature is checked. A test may
 * set another answer for a path (status, body, headers), e.g. HTTP 699 with Req-Next-Time.
 */
public class StandInServer {

    public static final String STRATEGY_PATH = "/v2/open/mmed_app";
    public static final String REALTIME_PATH = "/v2/open/mmed_rt";
    public static final String ANR_PATH = "/v2/open/mmed_anr";

    /** One request as received: path with query, and the body (gunzipped) as bytes and as text. */
    public static class Request {
        public final String path;
        public final String query;
        public final byte[] bytes;
        public final String body;

        Request(String path, String query, byte[] bytes) {
            this.path = path;
            this.query = query;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** An answer set by a test for one path. */
    public static class Answer {
        final int status;
        final String body;
        final Map<String, String> headers;

        public Answer(int status, String body, Map<String, String> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    volatile String strategy;

    public StandInServer(String strategyFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        strategy = new String(Files.readAllBytes(Paths.get(strategyFile)), StandardCharsets.UTF_8)
                .replace("${base}", baseUrl());
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Replaces the strategy that the strategy path answers with. */
    public void setStrategy(String strategyJson) {
        strategy = strategyJson;
    }

    public void answer(String path, Answer answer) {
        if (answer == null) {
            answers.remove(path);
        } else {
            answers.put(path, answer);
        }
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose path starts with the given one. */
    public List<Request> requests(String path) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(path)) {
                list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readBody(exchange.getRequestBody());
        requests.add(new Request(path, exchange.getRequestURI().getQuery(), body));
        Answer answer = answers.get(path);
        int status = 200;
        String reply;
        if (answer != null) {
            status = answer.status;
            reply = answer.body;
            if (answer.headers != null) {
                for (Map.Entry<String, String> h : answer.headers.entrySet()) {
                    exchange.getResponseHeaders().add(h.getKey(), h.getValue());
                }
            }
        } else if (path.startsWith(STRATEGY_PATH)) {
            reply = "{\"code\":0,\"data\":" + strategy + "}";
        } else if (path.startsWith(REALTIME_PATH)) {
            String query = exchange.getRequestURI().getQuery();
            reply = "{\"code\":0,\"data\":"
                    + realtime(param(query, "type"), param(query, "placement_ids")) + "}";
        } else {
            reply = "{\"code\":0}";
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The data of a real-time answer: for type "placement", the strategy's entries of the requested
     * placements (ids comma-separated) as "pls"; for other types nothing.
     */
    JSONObject realtime(String type, String placementIds) {
        JSONObject data = new JSONObject();
        if ("placement".equals(type) && placementIds != null) {
            try {
                List<String> ids = Arrays.asList(placementIds.split(","));
                JSONArray pls = new JSONObject(strategy).getJSONArray("pls");
                JSONArray asked = new JSONArray();
                for (int i = 0; i < pls.length(); i++) {
                    if (ids.contains(pls.getJSONObject(i).getString("pl_id"))) {
                        asked.put(pls.get(i));
                    }
                }
                data.put("pls", asked);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }

    /** A parameter of a query string, null when it is not there. */
    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        byte[] bytes = buf.toByteArray();
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                return readBody(gz);
            }
        }
        return bytes;
    }
}
