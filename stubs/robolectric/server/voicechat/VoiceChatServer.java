// Stand-in for the voice chat server (an outside server that can't be had), on 127.0.0.1: POST
// /openvidu/api/sessions/{id}/connection with the right Basic credentials issues a connection token (a
// websocket address); on that websocket, JSON-RPC joinRoom with the token joins the session and
// leaveRoom (or closing) leaves it, and the others hear participantJoined / participantLeft.
// Run alone (README): main(port, username, secret).
package server.voicechat;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceChatServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final String authorization;
    private final AtomicInteger lastId = new AtomicInteger();
    /** Issued, unused tokens: token -> {session id, connection id}. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** Session id -> its joined connections by connection id. */
    private final Map<String, Map<String, Connection>> sessions = new LinkedHashMap<>();

    public VoiceChatServer(String username, String secret) {
        authorization = Credentials.basic(username, secret);
        server.setDispatcher(this);
    }

    public static void main(String[] args) throws Exception {
        String address = new VoiceChatServer(args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("voice chat server at " + address);
        Thread.currentThread().join();
    }

    /** Port 0 takes a free port. Returns the server's address. */
    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return address();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized List<String> participants(String sessionId) {
        return new ArrayList<>(sessions.getOrDefault(sessionId, Map.of()).keySet());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        List<String> path = request.getRequestUrl().pathSegments();
        if (path.equals(List.of("openvidu"))) {
            return new MockResponse().withWebSocketUpgrade(new Connection());
        }
        if (!"POST".equals(request.getMethod()) || path.size() != 5 || !path.subList(0, 3).equals(List.of("openvidu", "api", "sessions"))
                || !path.get(4).equals("connection")) {
            return reply(404, "not found");
        }
        if (!authorization.equals(request.getHeader("Authorization"))) {
            return reply(401, "unauthorized");
        }
        String sessionId = path.get(3);
        if (!sessionId.matches("[A-Za-z0-9_-]+")) {
            return reply(400, "session id must be letters, digits, _ or -");
        }
        // Any session id that passes the pattern gets a connection here, with no step that creates
        // the session first; the real server's REST API answers 404 for a session id that was not
        // created beforehand with POST /openvidu/api/sessions.
        String connectionId = "con_" + lastId.incrementAndGet();
        String token = "ws://127.0.0.1:" + server.getPort() + "/openvidu?sessionId=" + sessionId + "&token=tok_" + UUID.randomUUID();
        tokens.put(token, new String[]{sessionId, connectionId});
        return new MockResponse().setBody("{\"id\":\"" + connectionId + "\",\"token\":\"" + token + "\"}");
    }

    private static MockResponse reply(int code, String message) {
        return new MockResponse().setResponseCode(code).setBody("{\"message\":" + JSONObject.quote(message) + "}");
    }

    /** A JSON-RPC request (with an id) or notification (id null). */
    private static String rpc(String method, JSONObject params, Object id) {
        try {
            return new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).putOpt("id", id).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One websocket: joins with a token, then hears the others until it leaves. */
    private class Connection extends WebSocketListener {
        private WebSocket socket;
        private String sessionId;
        private String id;
        private String metadata;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject request = new JSONObject(text);
                JSONObject params = request.optJSONObject("params");
                JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
                String method = request.optString("method");
                if (method.equals("joinRoom")) {
                    String[] grant = tokens.remove(params.optString("token"));
                    if (grant == null || !grant[0].equals(params.optString("session"))) {
                        answer.put("error", new JSONObject().put("code", 401).put("message", "invalid token"));
                    } else {
                        answer.put("result", join(grant[0], grant[1], params.optString("metadata")));
                    }
                } else if (method.equals("leaveRoom")) {
                    leave();
                    answer.put("result", new JSONObject());
                } else {
                    answer.put("error", new JSONObject().put("code", -32601).put("message", "unknown method " + method));
                }
                webSocket.send(answer.toString());
            } catch (JSONException e) {
                webSocket.close(1003, "not JSON-RPC");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            onFailure(webSocket, null, null);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            try {
                leave();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject join(String sessionId, String id, String metadata) throws JSONException {
            synchronized (VoiceChatServer.this) {
                Map<String, Connection> members = sessions.computeIfAbsent(sessionId, s -> new LinkedHashMap<>());
                JSONArray others = new JSONArray();
                for (Connection other : members.values()) {
                    others.put(new JSONObject().put("id", other.id).put("metadata", other.metadata));
                    other.socket.send(rpc("participantJoined", new JSONObject().put("id", id).put("metadata", metadata), null));
                }
                this.sessionId = sessionId;
                this.id = id;
                this.metadata = metadata;
                members.put(id, this);
                return new JSONObject().put("id", id).put("metadata", metadata).put("value", others);
            }
        }

        private void leave() throws JSONException {
            synchronized (VoiceChatServer.this) {
                Map<String, Connection> members = sessions.get(sessionId);
                if (members == null || members.remove(id) == null) {
                    return;
                }
                for (Connection other : members.values()) {
                    other.socket.send(rpc("participantLeft", new JSONObject().put("connectionId", id).put("reason", "disconnect"), null));
                }
            }
        }
    }

    /** Another player's device: takes a token over HTTP and joins over the websocket, as the app does. */
    public Peer join(String sessionId, String name) throws Exception {
        OkHttpClient client = new OkHttpClient();
        Request tokenRequest = new Request.Builder().url(address() + "/openvidu/api/sessions/" + sessionId + "/connection")
                .header("Authorization", authorization).post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        String token;
        try (Response response = client.newCall(tokenRequest).execute()) {
            token = new JSONObject(response.body().string()).getString("token");
        }
        Peer peer = new Peer();
        peer.socket = client.newWebSocket(new Request.Builder().url(token).build(), peer);
        JSONObject params = new JSONObject().put("token", token).put("session", sessionId).put("metadata", new JSONObject().put("name", name).toString());
        peer.socket.send(rpc("joinRoom", params, 1));
        if (!peer.joined.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("join not answered");
        }
        return peer;
    }

    public static class Peer extends WebSocketListener {
        private final CountDownLatch joined = new CountDownLatch(1);
        private WebSocket socket;
        public volatile String id;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                id = new JSONObject(text).getJSONObject("result").getString("id");
                joined.countDown();
            } catch (JSONException e) {
                System.err.println("peer: " + text);
            }
        }

        public void leave() {
            socket.send(rpc("leaveRoom", new JSONObject(), 2));
            socket.close(1000, null);
        }
    }
}
