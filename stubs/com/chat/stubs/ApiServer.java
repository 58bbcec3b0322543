/*
 * Stand-in for the app's API server, on loopback: POST search/global answers the global message
 * search from a message data file (a JSON array of messages as the IM server holds them), and any
 * other GET serves a file from the media folder, so image loading and video downloads fetch bytes.
 */
package com.chat.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApiServer {
    private final HttpServer server;
    private final JSONArray messages;
    private final File mediaDir;
    /** How many searches and how many files were answered. */
    public final AtomicInteger searchCount = new AtomicInteger();
    public final AtomicInteger fileCount = new AtomicInteger();

    public ApiServer(File messagesFile, File mediaDir) throws IOException {
        this.messages = JSON.parseArray(new String(Files.readAllBytes(messagesFile.toPath()), StandardCharsets.UTF_8));
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/search/global") && exchange.getRequestMethod().equals("POST")) {
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject result = new JSONObject();
            result.put("messages", search(body));
            searchCount.incrementAndGet();
            send(exchange, 200, result.toJSONString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(mediaDir, path);
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        fileCount.incrementAndGet();
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** Filters by channel, content types and keyword (ignoring case); newest first; one page of page/limit (from 1). */
    private List<JSONObject> search(JSONObject body) {
        String given = body.getString("keyword");
        String keyword = given == null ? "" : given.toLowerCase(Locale.ROOT);
        JSONArray types = body.getJSONArray("content_type");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            JSONObject msg = messages.getJSONObject(i);
            JSONObject payload = msg.getJSONObject("payload");
            if (!msg.getString("channel_id").equals(body.getString("channel_id"))
                    || msg.getIntValue("channel_type") != body.getIntValue("channel_type")
                    || payload == null
                    || (types != null && !types.isEmpty() && !types.contains(payload.getIntValue("type")))
                    || (!keyword.isEmpty() && !String.valueOf(payload.getString("content")).toLowerCase(Locale.ROOT).contains(keyword))) {
                continue;
            }
            found.add(msg);
        }
        found.sort(Comparator.comparingLong((JSONObject m) -> m.getLongValue("timestamp"))
                .thenComparingLong(m -> m.getLongValue("message_seq")).reversed());
        int limit = Math.max(body.getIntValue("limit"), 1);
        int from = (Math.max(body.getIntValue("page"), 1) - 1) * limit;
        return from >= found.size() ? new ArrayList<>() : found.subList(from, Math.min(found.size(), from + limit));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
