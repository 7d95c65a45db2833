package com.brasavex.voicechat.openvidu;

import android.content.Context;

/**
 * This device's participant. The audio itself (capture and sending) belongs to the device's media
 * engine; the microphone is muted and unmuted through AppRTCAudioManager.
 */
public class LocalParticipant {
    private final String m_name;
    private final Session m_session;

    public LocalParticipant(String name, Session session, Context context) {
        m_name = name;
        m_session = session;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Makes this the participant that joins the session with its name.
     */
    public void startAudio() {
        m_session.setLocalParticipant(this);
    }
}
