// Stand-in for the Shield server (the real one can't be had), on 127.0.0.1 at a port of its own.
// It checks each request's signature with the app's secret (401 when it doesn't match), answers
// POST /device with a device result computed from the data (the same device, by its advertising
// and App Set ids, gets the same deviceId) and GET /config with its config. It keeps the data it
// received.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ShieldServer implements AutoCloseable {
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    public volatile String config = "{}";
    public volatile int configStatus = 200;

    private final String token;
    private final String secret;
    private final HttpServer http;

    public ShieldServer(String token, String secret) throws IOException {
        this.token = token;
        this.secret = secret;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!signed(exchange)) {
                answer(exchange, 401, "{\"error\":\"bad signature\"}");
            } else if (exchange.getRequestURI().getPath().equals("/config")) {
                answer(exchange, configStatus, config);
            } else {
                JSONObject data = new JSONObject(body);
                received.add(data);
                String device = data.optString("advertisingId") + "|" + data.optString("appSetId");
                answer(exchange, 200, new JSONObject().put("deviceId", hex(
                        MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8)))
                        .substring(0, 16)).toString());
            }
        } catch (Exception e) {
            answer(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private boolean signed(HttpExchange exchange) throws Exception {
        String salt = exchange.getRequestHeaders().getFirst("X-Shield-Salt");
        String time = exchange.getRequestHeaders().getFirst("X-Shield-Timestamp");
        return token.equals(exchange.getRequestHeaders().getFirst("X-Shield-Token")) && salt != null && time != null
                && hmac(salt, hmac(time, secret)).equals(exchange.getRequestHeaders().getFirst("X-Shield-Signature"));
    }

    private static String hmac(String message, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
