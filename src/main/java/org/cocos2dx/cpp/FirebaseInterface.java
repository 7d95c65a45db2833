/*
 * Logs an analytics event through Firebase with the running AppActivity as context, and drops it
 * when no activity exists.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseInterface {
    public static void logFrEvent(String event, Bundle params) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        FirebaseAnalytics.getInstance(activity).logEvent(event, params);
    }
}
