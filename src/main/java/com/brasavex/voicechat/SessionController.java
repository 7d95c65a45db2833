/*
 * Runs one voice chat connection. On the UI thread it starts the audio manager and builds an HTTP
 * client with Basic credentials. It then posts to the server to get a connection token. With the
 * token it creates the Session and the local participant, starts audio and attaches a websocket.
 * Failures publish "eventVoiceChatConnect" false, and roomJoined publishes true. leaveSession
 * tears down the session, the HTTP client and, on the UI thread, the audio manager.
 */
package com.brasavex.voicechat;

import android.util.Base64;
import android.util.Log;

import com.brasavex.voicechat.audio.AppRTCAudioManager;
import com.brasavex.voicechat.openvidu.LocalParticipant;
import com.brasavex.voicechat.openvidu.Session;
import com.brasavex.voicechat.utils.CustomHttpClient;
import com.brasavex.voicechat.websocket.CustomWebSocket;

import java.io.IOException;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionController {
    private final String TAG = "SessionController";

    private CustomHttpClient m_httpClient;
    private String m_serverAddress;
    private Session m_session;
    public AppActivity m_activity;
    /**
     * Static, so it is shared by every controller: a newer startSession replaces it, and any
     * controller's leaveSession clears it.
     */
    private static AppRTCAudioManager m_audioManager;
    /**
     * Set true only once the websocket is attached in getTokenSuccess; leaveSession leaves it
     * unchanged.
     */
    private Boolean m_connected = false;

    public SessionController(AppActivity activity) {
        m_activity = activity;
    }

    /**
     * Needs the audio manager created by startSession's UI task; the new mic state is published to
     * the app.
     */
    public void toggleMic() {
        boolean isMicUnmuted = m_audioManager.toggleMic();
        AppActivity.publishBoolEvent("eventVoiceChatMicToggled", isMicUnmuted);
    }

    public boolean isMicUnmuted() {
        return m_audioManager.getMicState();
    }

    /**
     * Unlike the two methods below, this has no null check on m_session, so it expects a token to
     * have already arrived.
     */
    public int toggleRemoteParticipant(String connectionId) {
        return m_session.toggleRemoteParticipant(connectionId);
    }

    public int getRemoteParticipantLocalState(String connectionId) {
        // -1 matches the value VoiceChat returns when there is no controller.
        if (m_session == null) {
            return -1;
        }
        return m_session.getRemoteParticipantLocalState(connectionId);
    }

    public void muteUnmuteAllRemoteParticipant(boolean operation) {
        if (m_session == null) {
            return;
        }
        m_session.muteUnmuteAllRemoteParticipant(operation);
    }

    private void onAudioManagerDevicesChanged(final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    public void startSession(String sessionId, String openviduServer, String openviduServerUsername, String openviduServerPassword, String localParticipantName, String localParticipantNickname) {
        // Setup runs on the UI thread. If the audio manager fails to start, false is published and
        // the server is never contacted.
        m_activity.runOnUiThread(() -> {
            m_audioManager = AppRTCAudioManager.create(m_activity);
            boolean isSuccess = m_audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                @Override
                public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
                                                 Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                    onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
                }
            });

            if (!isSuccess) {
                AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
                Log.e(TAG, "audio manager start failed");
                return;
            }

            // Base64.NO_WRAP keeps the header value on one line, however long the credentials.
            String authenticationString = "Basic " + Base64.encodeToString((openviduServerUsername + ":" + openviduServerPassword).getBytes(), Base64.NO_WRAP);
            m_httpClient = new CustomHttpClient(openviduServer, authenticationString);
            m_serverAddress = openviduServer;
            requestToken(sessionId, localParticipantName, localParticipantNickname);
        });

    }

    private void requestToken(String sessionId, String localParticipantName, String localParticipantNickname) {
        try {
            // The body is a JSON object holding the quoted session id; for example, room1 gives
            // {"session": "room1"}.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"session\": " + JSONObject.quote(sessionId) + "}");
            m_httpClient.httpCall("/openvidu/api/sessions/" + sessionId + "/connection", "POST", "application/json", body, new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // If leaveSession cleared the audio manager before the response arrived, the
                    // response is dropped and no event is published.
                    if (m_audioManager == null) {
                        Log.d(TAG, "audio manager null on response");
                        return;
                    }
                    String responseString;
                    try {
                        // Any failure while reading the body is reported as a connection error.
                        responseString = response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                        connectionError();
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(responseString);
                        // A missing token throws and an empty one is refused; both are reported
                        // as a connection error.
                        String tokenObtained = json.getString("token");

                        if ((tokenObtained != null) && !tokenObtained.isEmpty()) {
                            getTokenSuccess(tokenObtained, sessionId, localParticipantName, localParticipantNickname);
                        } else {
                            connectionError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        connectionError();
                    }
                }

                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.e(TAG, "Error POST /openvidu/api/sessions", e);
                    connectionError();
                }

            });

        } catch (

                IOException e) {
            // Covers IOException raised directly by httpCall, as opposed to failures delivered
            // later to onFailure.
            Log.e(TAG, "Error getting token", e);
            e.printStackTrace();
            connectionError();
        }
    }

    private void getTokenSuccess(String token, String sessionId, String localParticipantName, String localParticipantNickname) {
        // The session must exist before startWebSocket runs, because the socket is built with it
        // and success is judged by it being non-null.
        m_session = new Session(sessionId, token, localParticipantNickname, m_activity);

        LocalParticipant localParticipant = new LocalParticipant(localParticipantName, m_session, m_activity.getApplicationContext());
        localParticipant.startAudio();

        final boolean isWebsocketStarted = startWebSocket();
        // Success publishes nothing here; the true event comes later from roomJoined.
        if (isWebsocketStarted) {
            m_connected = true;
            Log.d(TAG, "voice chat started successfully" + sessionId);
            return;
        }

        AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
    }

    private boolean startWebSocket() {
        final CustomWebSocket customWebSocket = new CustomWebSocket(m_session, m_serverAddress, this);
        customWebSocket.execute();

        // Success depends only on m_session still being set after execute returns.
        if (m_session != null) {
            m_session.setWebSocket(customWebSocket);
            return true;
        }
        return false;
    }

    /**
     * If the mic is unmuted on joining, toggleMic is called once, which also publishes its own
     * event, before the connection is reported.
     */
    public void roomJoined() {
        if (isMicUnmuted()) {
            toggleMic();
        }
        AppActivity.publishBoolEvent("eventVoiceChatConnect", true);
    }

    private void connectionError() {
        Log.d(TAG, "Error connecting to " + m_serverAddress);
        AppActivity.publishBoolEvent("eventVoiceChatConnect", false);
    }

    /**
     * Steps run in this order: the session is left and cleared, the HTTP client is disposed, and
     * the audio manager is stopped on the UI thread, where startSession created it.
     */
    public void leaveSession() {
        if (m_session != null) {
            m_session.leaveSession();
            m_session = null;
        }

        if (m_httpClient != null) {
            m_httpClient.dispose();
        }

        m_activity.runOnUiThread(() -> {
            if (m_audioManager != null) {
                m_audioManager.stop();
                m_audioManager = null;
            }
        });
    }

    public boolean isConnected() {
        return m_connected;
    }
}
