/*
 * Static entry point for voice chat. It holds at most one SessionController and forwards mic and
 * participant calls to it. When there is none, the calls do nothing or return fallback values:
 * false, or -1 for participant queries. It also checks and requests microphone and phone-state
 * permissions through the current AppActivity. openAppSettings and onResume work as a pair,
 * publishing "eventVoiceChatEnabled" when the microphone is granted while the user is in the app
 * settings.
 */
package com.brasavex.voicechat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.cocos2dx.cpp.AppActivity;

public class VoiceChat {
    private final static String TAG = "VoiceChat";
    /**
     * Records whether the mic was denied when the settings were opened; onResume reads it and
     * clears it.
     */
    private static boolean m_isMicPermissionDeniedBeforeChangingPermission = false;
    /**
     * The single live controller: null before start and after stop.
     */
    private static SessionController m_sessionController;


    public static void start(String sessionId, String openviduServer, String openviduServerUsername, String openviduServerPassword, String localParticipantName, String localParticipantNickname) {
        AppActivity activity = AppActivity.getInstance();
        // With no activity, start returns without publishing any connect event.
        if (activity == null) {
            Log.i(TAG, "app activity not set, exiting!!!!");
            return;
        }

        // A second start without stop leaves the earlier session before replacing the controller.
        stop();
        m_sessionController = new SessionController(activity);
        m_sessionController.startSession(sessionId, openviduServer, openviduServerUsername, openviduServerPassword, localParticipantName, localParticipantNickname);
    }

    public static void stop() {
        // With no controller, stop does nothing; otherwise later calls fall back to the
        // null-controller values.
        if (m_sessionController == null) {
            return;
        }
        m_sessionController.leaveSession();
        m_sessionController = null;
    }

    public static void toggleMic() {
        if (m_sessionController == null) {
            return;
        }
        m_sessionController.toggleMic();
    }

    public static boolean isMicUnmuted() {
        if (m_sessionController == null) {
            return false;
        }
        return m_sessionController.isMicUnmuted();
    }

    public static int toggleRemoteParticipant(String connectionId) {
        if (m_sessionController == null) {
            // -1 here matches what SessionController returns for a missing session.
            return -1;
        }
        return m_sessionController.toggleRemoteParticipant(connectionId);
    }

    public static int getRemoteParticipantLocalState(String connectionId) {
        if (m_sessionController == null) {
            return -1;
        }
        return m_sessionController.getRemoteParticipantLocalState(connectionId);
    }

    public static void muteUnmuteAllRemoteParticipant(boolean operation) {
        if (m_sessionController == null) {
            return;
        }
        m_sessionController.muteUnmuteAllRemoteParticipant(operation);
    }

    public static void askForMicPermission() {
        final AppActivity appActivity = AppActivity.getInstance();
        if (appActivity != null) {
            appActivity.launchRecordAudioPermission();
        }
    }

    public static void askForPhoneCallPermission() {
        final AppActivity appActivity = AppActivity.getInstance();
        if (appActivity != null) {
            appActivity.launchPhoneCallPermission();
        }
    }

    public static boolean canAskForMicPermission() {
        return AppActivity.canAskForPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean canAskForPhoneCallPermission() {
        return AppActivity.canAskForPermission(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Checks only RECORD_AUDIO; phone-state permission is reported separately by
     * hasPhoneCallPermission.
     */
    public static boolean hasRequiredPermissions() {
        final AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(appActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhoneCallPermission() {
        final AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(appActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionDenied() {
        final AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null) {
            // With no activity this reports denied, while hasRequiredPermissions reports false, so
            // both treat the mic as unusable.
            return true;
        }
        final int microphonePermissionState = ContextCompat.checkSelfPermission(appActivity, Manifest.permission.RECORD_AUDIO);
        return microphonePermissionState == PackageManager.PERMISSION_DENIED;
    }

    public static void openAppSettings() {
        final AppActivity activity = AppActivity.getInstance();
        activity.openAppSettings();
        // The state is captured when the settings are opened, so onResume can tell a grant made
        // there from one already held.
        m_isMicPermissionDeniedBeforeChangingPermission = isPermissionDenied();
    }

    /**
     * For example: denied at openAppSettings sets the flag. The user grants access and returns,
     * onResume publishes once and clears the flag, and later resumes publish nothing.
     */
    public static void onResume() {
        // The grant is published once; the flag is set again by the next openAppSettings call.
        if (m_isMicPermissionDeniedBeforeChangingPermission && hasRequiredPermissions()) {
            m_isMicPermissionDeniedBeforeChangingPermission = false;
            AppActivity.publishEvent("eventVoiceChatEnabled", "");
        }
    }

    public static boolean isConnected() {
        // Before start, or after stop, this reports false.
        if (m_sessionController == null) {
            return false;
        }
        return m_sessionController.isConnected();
    }
}
