/*
 * Wraps the system AudioManager for a call. create builds it from a Context. start takes transient
 * voice-call focus, records the mode, mute and speaker settings it is about to change, applies
 * communication settings and reports the chosen output through AudioManagerEvents. stop undoes
 * those changes in reverse order and gives the focus back. m_running links the two, so stop does
 * nothing unless a start succeeded, while toggleMic and getMicState act on the system mute whether
 * or not a call is running.
 */
package com.brasavex.voicechat.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Sets Android's audio up for a voice call: audio focus, communication mode, an unmuted microphone
 * and the output device (a wired headset when one is plugged in, else the speaker). stop puts the
 * earlier mode, microphone and speaker state back.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context m_context;
    private final AudioManager m_audioManager;
    /**
     * The same listener object is passed to requestAudioFocus and abandonAudioFocus, which is how
     * Android matches the release to the request. It only logs focus changes and does not react to
     * them.
     */
    private final AudioManager.OnAudioFocusChangeListener m_focusListener =
            focusChange -> Log.d(TAG, "audio focus changed: " + focusChange);
    /**
     * Set only after a successful start and cleared first in stop. A stop without a start, or a
     * second stop, therefore never applies the default values of the saved fields.
     */
    private boolean m_running = false;
    private int m_savedMode;
    private boolean m_savedMicrophoneMute;
    private boolean m_savedSpeakerphoneOn;

    private AppRTCAudioManager(Context context) {
        m_context = context;
        m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /**
     * Returns false, changing nothing, when Android refuses audio focus.
     */
    public boolean start(AudioManagerEvents audioManagerEvents) {
        // Transient gain on the voice-call stream asks for focus for the length of the call, not
        // permanently.
        int result = m_audioManager.requestAudioFocus(m_focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "audio focus refused");
            return false;
        }
        // Captured before any change, so stop puts back what was there before, not what start set.
        m_savedMode = m_audioManager.getMode();
        m_savedMicrophoneMute = m_audioManager.isMicrophoneMute();
        m_savedSpeakerphoneOn = m_audioManager.isSpeakerphoneOn();
        m_audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        m_audioManager.setMicrophoneMute(false);

        // EnumSet.of returns a mutable set, which the adds below need. EARPIECE is only listed as
        // available and is never selected.
        Set<AudioDevice> availableDevices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            availableDevices.add(AudioDevice.EARPIECE);
        }
        for (AudioDeviceInfo device : m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            // Wired headsets, wired headphones and USB headsets all count as WIRED_HEADSET; every
            // other output type is left out of the set.
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                availableDevices.add(AudioDevice.WIRED_HEADSET);
            }
        }
        // Example: with headphones plugged in, this gives WIRED_HEADSET and turns speakerphone
        // off; with nothing plugged in, it gives SPEAKER_PHONE and turns speakerphone on.
        AudioDevice selectedDevice = availableDevices.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        m_audioManager.setSpeakerphoneOn(selectedDevice == AudioDevice.SPEAKER_PHONE);
        m_running = true;
        // Called on start's own thread before start returns, with the set just built.
        audioManagerEvents.onAudioDeviceChanged(selectedDevice, availableDevices);
        return true;
    }

    public void stop() {
        if (!m_running) {
            return;
        }
        m_running = false;
        m_audioManager.setSpeakerphoneOn(m_savedSpeakerphoneOn);
        m_audioManager.setMicrophoneMute(m_savedMicrophoneMute);
        m_audioManager.setMode(m_savedMode);
        m_audioManager.abandonAudioFocus(m_focusListener);
    }

    /**
     * Returns whether the microphone is unmuted afterwards.
     */
    public boolean toggleMic() {
        // When unmuted, getMicState is true, so true goes to setMicrophoneMute and the mic mutes;
        // when muted, it unmutes. The second read returns the state after the change.
        m_audioManager.setMicrophoneMute(getMicState());
        return getMicState();
    }

    /**
     * True when the microphone is unmuted.
     */
    public boolean getMicState() {
        return !m_audioManager.isMicrophoneMute();
    }
}
