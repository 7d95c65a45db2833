package com.brasavex.voicechat.openvidu;

import android.app.Activity;

import com.brasavex.voicechat.websocket.CustomWebSocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One voice chat session: its id, the connection token, the local participant and the remote
 * participants that the server reports, each with its local audio state (AUDIBLE or MUTED here;
 * -1 for a connection id that is not in the session).
 */
public class Session {
    private static final int MUTED = 0;
    private static final int AUDIBLE = 1;
    private static final int NO_PARTICIPANT = -1;

    private final String m_id;
    private final String m_token;
    private final String m_nickname;
    private final Map<String, Integer> m_remoteParticipants = new ConcurrentHashMap<>();
    private LocalParticipant m_localParticipant;
    private CustomWebSocket m_webSocket;

    public Session(String id, String token, String nickname, Activity activity) {
        m_id = id;
        m_token = token;
        m_nickname = nickname;
    }

    public String getId() {
        return m_id;
    }

    public String getToken() {
        return m_token;
    }

    public String getNickname() {
        return m_nickname;
    }

    public LocalParticipant getLocalParticipant() {
        return m_localParticipant;
    }

    public void setLocalParticipant(LocalParticipant localParticipant) {
        m_localParticipant = localParticipant;
    }

    public void setWebSocket(CustomWebSocket webSocket) {
        m_webSocket = webSocket;
    }

    /**
     * A participant is heard when it joins.
     */
    public void addRemoteParticipant(String connectionId) {
        m_remoteParticipants.put(connectionId, AUDIBLE);
    }

    public void removeRemoteParticipant(String connectionId) {
        m_remoteParticipants.remove(connectionId);
    }

    /**
     * Returns the new state.
     */
    public int toggleRemoteParticipant(String connectionId) {
        Integer state = m_remoteParticipants.computeIfPresent(connectionId, (id, s) -> s == AUDIBLE ? MUTED : AUDIBLE);
        return state == null ? NO_PARTICIPANT : state;
    }

    public int getRemoteParticipantLocalState(String connectionId) {
        return m_remoteParticipants.getOrDefault(connectionId, NO_PARTICIPANT);
    }

    /**
     * true makes every remote participant heard, false mutes them all.
     */
    public void muteUnmuteAllRemoteParticipant(boolean operation) {
        m_remoteParticipants.replaceAll((id, s) -> operation ? AUDIBLE : MUTED);
    }

    public void leaveSession() {
        if (m_webSocket != null) {
            m_webSocket.leaveRoom();
        }
        m_remoteParticipants.clear();
    }
}
