/*
 * Sends each message to both logcat and Crashlytics: debug text is logged as "tag: message", and
 * errors are recorded as exceptions.
 */
package com.brasavex.logger;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogger {
    public static void debug(String tag, String s) {
        Log.d(tag, s);
        FirebaseCrashlytics.getInstance().log(String.format("%s: %s", tag, s));
    }

    public static void error(String tag, String s, Exception ex) {
        Log.e(tag, s, ex);
        FirebaseCrashlytics.getInstance().recordException(ex);
    }
}
