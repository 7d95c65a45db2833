// Stand-in for the CleverTap SDK (CleverTap's back end is not here): what it is given is written to the
// log under the tag "CleverTap". An event shows an in-app message through the listener (before-show,
// then dismissed); while in-apps are suspended it waits until they are resumed.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clevertap.android.sdk.inapp.CTInAppNotification;
import com.clevertap.android.sdk.interfaces.OnInitCleverTapIDListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CleverTapAPI {
    private static final String TAG = "CleverTap";
    private static CleverTapAPI sInstance;
    private static String sAccountId;
    /**
     * This id is made fresh on each process start, while the SDK keeps its device id across
     * launches.
     */
    private final String cleverTapId = "__" + UUID.randomUUID().toString().replace("-", "");
    private InAppNotificationListener inAppListener;
    private boolean suspended;
    private int pendingInApps;

    public static void changeCredentials(String accountId, String token, String region) {
        sAccountId = accountId;
        Log.i(TAG, "changeCredentials " + accountId + " " + token + " " + region);
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CleverTapAPI();
            Log.i(TAG, "getDefaultInstance " + sAccountId);
        }
        return sInstance;
    }

    public void setInAppNotificationListener(InAppNotificationListener listener) {
        inAppListener = listener;
    }

    public synchronized void suspendInAppNotifications() {
        suspended = true;
    }

    public synchronized void resumeInAppNotifications() {
        suspended = false;
        for (; pendingInApps > 0; pendingInApps--) {
            showInApp();
        }
    }

    public void setOptOut(boolean optOut) {
        Log.i(TAG, "setOptOut " + optOut);
    }

    public void pushProfile(Map<String, Object> values) {
        Log.i(TAG, "pushProfile " + values);
    }

    public void getCleverTapID(OnInitCleverTapIDListener listener) {
        listener.onInitCleverTapID(cleverTapId);
    }

    public void pushFcmRegistrationId(String token, boolean register) {
        Log.i(TAG, "pushFcmRegistrationId " + token + " " + register);
    }

    public void onUserLogin(Map<String, Object> values) {
        Log.i(TAG, "onUserLogin " + values);
    }

    /**
     * Every event queues or shows one message here, while the SDK shows a message only when a
     * campaign targets the event.
     */
    public synchronized void pushEvent(String eventName, Map<String, Object> eventActions) {
        Log.i(TAG, "pushEvent " + eventName + " " + eventActions);
        if (suspended) {
            pendingInApps++;
        } else {
            showInApp();
        }
    }

    private void showInApp() {
        final InAppNotificationListener listener = inAppListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, Object> extras = new HashMap<>();
            if (listener.beforeShow(extras)) {
                listener.onShow(new CTInAppNotification());
                listener.onDismissed(extras, new HashMap<>());
            }
        });
    }
}
