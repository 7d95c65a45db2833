/*
 * Owns the one CleverTapAPI instance used by the app and exposes static wrappers for login, events
 * and in-app suspension. recordEvent and the suspend/resume calls silently do nothing until
 * initCleverTap has set the instance, while onUserLogin initialises it lazily from the current
 * AppActivity. Credentials come from ConfigController's loaded JSON, which yields empty strings if
 * that config was never loaded. The isCleverTapInAppDisplaying flag is written by
 * CleverTapCallbackListener and read back through its getter.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.interfaces.OnInitCleverTapIDListener;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class CleverTapInterface {
    private static CleverTapAPI mClevertapInstance = null;
    /**
     * Set true just before an in-app notification shows and false on dismissal, both from
     * Runnables on the GL thread.
     */
    public static boolean isCleverTapInAppDisplaying = false;

    public static CleverTapAPI getInstance() {
        return mClevertapInstance;
    }

    public static void initCleverTap(Application app) {
        Context context = app.getApplicationContext();

        ActivityLifecycleCallback.register(app);
        // This only makes sure the singleton exists; it does not read the config file, which needs
        // init(path, context).
        ConfigController.getSharedController();
        // This runs before getDefaultInstance so that the default instance is created with these
        // values; passing false selects the live account ID and token.
        CleverTapAPI.changeCredentials(ConfigController.getCleverTapAccountID(false), ConfigController.getCleverTapToken(false), ConfigController.getCleverTapRegion());
        mClevertapInstance = CleverTapAPI.getDefaultInstance(context);

        getInstance().setInAppNotificationListener(new CleverTapCallbackListener());
        // In-app notifications start suspended here and stay so until resumeInAppNotifications is
        // called.
        suspendInAppNotifications();
        mClevertapInstance.setOptOut(false); // Set OptOut to false

        HashMap<String, Object> updates = new HashMap<String, Object>();
        updates.put("MSG-push-all", true);
        mClevertapInstance.pushProfile(updates);

        mClevertapInstance.getCleverTapID(new OnInitCleverTapIDListener() {
            @Override
            public void onInitCleverTapID(String id) {
                // The ID arrives through a callback and is attached to later Adjust sessions as a
                // partner parameter.
                Adjust.addSessionPartnerParameter("clevertapId", id);
            }
        });

        if (Cocos2dxHelper.getActivity() != null) {
            // Reads the push token that the game stored under this key and registers it with
            // CleverTap.
            String deviceToken = Cocos2dxHelper.getStringForKey("SK:user:deviceToken", "");
            mClevertapInstance.pushFcmRegistrationId(deviceToken, true);
        }
    }

    public static void onUserLogin(String userData) {
        if (!CleverTapInterface.isCleverTapInitialised()) {
            // Lazy initialisation relies on AppActivity.getInstance() returning the running
            // activity.
            CleverTapInterface.initCleverTap(AppActivity.getInstance().getApplication());
        }

        Map<String, Object> userDataMap = null;
        try {
            userDataMap = EMHelpers.jsonToMap(new JSONObject(userData));
        } catch (Exception e) {
            Log.d("CleverTapInterface", "exception ignored");
        }

        //Clevertap Filter with string token
        HashMap<String, Object> profileUpdate = new HashMap<>();

        if (userDataMap != null) {
            for (Map.Entry<String, Object> entry : userDataMap.entrySet()) {
                // Values are flattened to strings, e.g. an age of 30 is sent as "30"; a malformed
                // userData string still logs in, with an empty profile map.
                profileUpdate.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        mClevertapInstance.onUserLogin(profileUpdate);
    }

    public static boolean isCleverTapInitialised() {
        if (CleverTapInterface.mClevertapInstance == null) {
            return false;
        } else {
            return true;
        }
    }

    public static void suspendInAppNotifications() {
        if (CleverTapInterface.isCleverTapInitialised()) {
            CleverTapInterface.mClevertapInstance.suspendInAppNotifications();
        }
    }

    public static void resumeInAppNotifications() {
        if (CleverTapInterface.isCleverTapInitialised()) {
            CleverTapInterface.mClevertapInstance.resumeInAppNotifications();
        }
    }

    public static void recordEvent(String eventName, String data) {
        if (CleverTapInterface.isCleverTapInitialised()) {
            Map<String, Object> eventDataMap = null;
            try {
                eventDataMap = EMHelpers.jsonToMap(new JSONObject(data));
            } catch (Exception e) {
                Log.d("CleverTapInterface", "exception Ignored");
            }

            HashMap<String, Object> recordData = new HashMap<>();
            if (eventDataMap != null) {
                for (Map.Entry<String, Object> entry : eventDataMap.entrySet()) {
                        recordData.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // Events recorded before initialisation are dropped, not queued.
            mClevertapInstance.pushEvent(eventName, recordData);
        }
    }

    public static native void publishInAppNotifBeforeShow();

    public static native void publishInAppNotifClosed();

    public static boolean isCleverTapInAppDisplaying() {
        return CleverTapInterface.isCleverTapInAppDisplaying;
    }
}
