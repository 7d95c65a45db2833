/*
 * Opens the connection in execute, and the WebSocket library then drives the on* callbacks. Each
 * outgoing JSON-RPC call gets the next id from m_rpcId. The joinRoom id is kept so its reply can
 * be told apart from other replies, and on success the participants already in the room are added
 * to the Session before SessionController.roomJoined runs. m_leaving tells a close asked for
 * through leaveRoom apart from any other close, and only the latter publishes the failure event.
 */
package com.brasavex.voicechat.websocket;

import android.util.Log;

import com.brasavex.voicechat.SessionController;
import com.brasavex.voicechat.openvidu.Session;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.cpp.AppActivity;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's signalling socket. It opens the address that the token names, joins the session
 * (JSON-RPC joinRoom), keeps the session's remote participants up to date from the server's
 * participantJoined / participantLeft notifications, and leaves with leaveRoom. A refused join or a
 * socket that closes without leaveRoom reaches the game as eventVoiceChatConnect false.
 */
public class CustomWebSocket extends WebSocketClient {
    private static final String TAG = "CustomWebSocket";

    private final Session m_session;
    private final String m_serverAddress;
    private final SessionController m_sessionController;
    /**
     * Starts at 0, so the first call sent gets id 1 and ids never repeat within one socket.
     */
    private final AtomicInteger m_rpcId = new AtomicInteger();
    /**
     * Stays -1 until joinRoom is sent, and no sent id is below 1. A message without an id reads as
     * 0 through optInt and so matches neither value.
     */
    private volatile int m_joinRoomId = -1;
    /**
     * Volatile because leaveRoom can run on another thread than the socket callbacks. It is set
     * before close() so that onClose sees it.
     */
    private volatile boolean m_leaving = false;

    public CustomWebSocket(Session session, String serverAddress, SessionController sessionController) {
        // The session token serves as the socket's address; URI.create throws
        // IllegalArgumentException when it is not a valid URI.
        super(URI.create(session.getToken()));
        m_session = session;
        // Used only in the close log line.
        m_serverAddress = serverAddress;
        m_sessionController = sessionController;
    }

    public void execute() {
        connect();
    }

    public void leaveRoom() {
        m_leaving = true;
        // Sending needs an open socket; when it is not open, the socket is just closed.
        if (isOpen()) {
            sendRpc("leaveRoom", new JSONObject());
        }
        close();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        try {
            // Needs the session's local participant to be set first, as
            // LocalParticipant.startAudio does. Otherwise getName throws a NullPointerException,
            // which the JSONException catch does not handle.
            JSONObject metadata = new JSONObject()
                    .put("name", m_session.getLocalParticipant().getName())
                    .put("nickname", m_session.getNickname());
            m_joinRoomId = sendRpc("joinRoom", new JSONObject()
                    .put("token", m_session.getToken())
                    .put("session", m_session.getId())
                    .put("metadata", metadata.toString()));
        } catch (JSONException e) {
            Log.e(TAG, "joinRoom not sent", e);
            close();
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("method")) {
                onNotification(json.getString("method"), json.getJSONObject("params"));
            } else if (json.optInt("id") == m_joinRoomId) {
                if (json.has("error")) {
                    Log.e(TAG, "joinRoom refused: " + json.get("error"));
                    // Closing here while m_leaving is still false makes onClose publish
                    // eventVoiceChatConnect false.
                    close();
                    return;
                }
                // A missing value array joins with no remote participants. An entry without an id
                // throws JSONException, which ends the loop, and roomJoined is then not called.
                JSONArray participants = json.getJSONObject("result").optJSONArray("value");
                for (int i = 0; participants != null && i < participants.length(); i++) {
                    m_session.addRemoteParticipant(participants.getJSONObject(i).getString("id"));
                }
                m_sessionController.roomJoined();
            }
        } catch (JSONException e) {
            Log.e(TAG, "unreadable message: " + message, e);
        }
    }

    private void onNotification(String method, JSONObject params) throws JSONException {
        if ("participantJoined".equals(method)) {
            m_session.addRemoteParticipant(params.getString("id"));
        } else if ("participantLeft".equals(method)) {
            // Joins are keyed by the id field and leaves by connectionId, so a removal only takes
            // effect when connectionId equals the id the participant was added under.
            m_session.removeRemoteParticipant(params.getString("connectionId"));
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "closed " + m_serverAddress + ": " + code + " " + reason);
        if (!m_leaving) {
            AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
        }
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "websocket error", ex);
    }

    private int sendRpc(String method, JSONObject params) {
        int id = m_rpcId.incrementAndGet();
        try {
            send(new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", id).toString());
        } catch (JSONException e) {
            Log.e(TAG, method + " not sent", e);
        }
        return id;
    }
}
