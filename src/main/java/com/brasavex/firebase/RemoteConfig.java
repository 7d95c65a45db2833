/*
 * Wraps Firebase Remote Config for the game. init registers local defaults and starts
 * fetchAndActivate. On success it sets the initialised flag, serializes a fixed set of keys into a
 * JSON string and publishes that string as an event on the UI thread. Native code can request the
 * same cached string later through getRemoteConfig, which delivers it through
 * AppActivity.runNative. All state lives in static fields, and until a fetch succeeds
 * getRemoteConfig and setupRemoteConfig return without doing anything, so init must run first.
 */
package com.brasavex.firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Local fallbacks that Firebase uses for any key the fetched config does not define.
     */
    static Map<String, Object> mDefaults = new HashMap<>();

    /**
     * Set only when a fetch completes successfully; after a failed fetch it stays false, so the
     * other methods remain no-ops.
     */
    static Boolean mInitialised = false;
    /**
     * Cached JSON of the activated values; it stays empty until setupRemoteConfig succeeds.
     */
    static String mRemoteConfigString = "";

    private static final String LOGIN_SKIP = "login_skip";
    private static final String FACEBOOK_LOGIN_BYPASS = "facebook_login_bypass";
    private static final String FACEBOOK_FETCH_EMAIL = "facebook_fetch_email";
    private static final String FACEBOOK_DEVICE_LOGIN = "facebook_device_login";
    private static final String HTTP_LOGIN_ALLOWED = "http_login_allowed";
    private static final String REGIONAL_DAU_EXPERIMENT = "regional_dau_experiment";
    private static final String AUTO_GUEST_LOGIN = "auto_guest_login";

    private static final String INTERSTITIAL_ADS = "interstitial_ads";

    /**
     * Implemented in the native library; it receives the JSON string built by setupRemoteConfig.
     */
    private native static void nativeOnFetchRemoteConfig(String remoteConfigString);

    public static void init() {
        mDefaults.put(LOGIN_SKIP, false); // default to false
        mDefaults.put(INTERSTITIAL_ADS, false);
        mDefaults.put(AUTO_GUEST_LOGIN, false);
        mDefaults.put(REGIONAL_DAU_EXPERIMENT, false);
        mDefaults.put(FACEBOOK_LOGIN_BYPASS, false);
        mDefaults.put(FACEBOOK_FETCH_EMAIL, true);
        mDefaults.put(FACEBOOK_DEVICE_LOGIN, false);
        mDefaults.put(HTTP_LOGIN_ALLOWED, true);

        Log.d(TAG, "Remote config Init Called.");

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(mDefaults);
        Log.d(TAG, "Default Remote Config Values" + mDefaults);

        // fetch Remote config values; the task completes once they are activated
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG,"Remote config is fetched.");

                            mInitialised = true;
                            // The JSON is rebuilt from the values just activated.
                            setupRemoteConfig();

                            AppActivity activity = AppActivity.getInstance();
                            // With no activity the event is skipped, but the JSON is already
                            // cached, so a later getRemoteConfig call can still deliver it.
                            if(activity == null) {
                                return;
                            }

                            activity.runOnUiThread(() -> {
                                AppActivity.publishStringEvent("eventFetchRemoteConfig", mRemoteConfigString);
                            });

                        }
                    }
                });
    }

    public static void getRemoteConfig() {
        if(!mInitialised) {
            return;
        }
        // Rebuilds the string when it is still empty, for example after an earlier JSONException.
        if(mRemoteConfigString.isEmpty()) {
            setupRemoteConfig();
        }
        AppActivity activity = AppActivity.getInstance();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            AppActivity.runNative(() -> { nativeOnFetchRemoteConfig(mRemoteConfigString); });
        });
    }

    public static void setupRemoteConfig() {
        if(!mInitialised) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // Only login_skip is stored as a JSON boolean; the other keys are read with getString.
            // With the defaults this gives login_skip:false but facebook_fetch_email:"true" as a
            // string.
            json.put(LOGIN_SKIP, mFirebaseRemoteConfig.getBoolean(LOGIN_SKIP));
            json.put(INTERSTITIAL_ADS, mFirebaseRemoteConfig.getString(INTERSTITIAL_ADS));
            json.put(REGIONAL_DAU_EXPERIMENT, mFirebaseRemoteConfig.getString(REGIONAL_DAU_EXPERIMENT));
            json.put(AUTO_GUEST_LOGIN, mFirebaseRemoteConfig.getString(AUTO_GUEST_LOGIN));
            json.put(FACEBOOK_LOGIN_BYPASS, mFirebaseRemoteConfig.getString(FACEBOOK_LOGIN_BYPASS));
            json.put(FACEBOOK_FETCH_EMAIL, mFirebaseRemoteConfig.getString(FACEBOOK_FETCH_EMAIL));
            json.put(FACEBOOK_DEVICE_LOGIN, mFirebaseRemoteConfig.getString(FACEBOOK_DEVICE_LOGIN));
            json.put(HTTP_LOGIN_ALLOWED, mFirebaseRemoteConfig.getString(HTTP_LOGIN_ALLOWED));

            mRemoteConfigString = json.toString();
        } catch (JSONException e) {
            // On failure the previous mRemoteConfigString is kept unchanged.
            Log.d(TAG, e.getMessage());
        }
    }
}
