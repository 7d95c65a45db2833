// Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is a host, not rebuilt): it keeps the
// activity, stores keys in "Cocos2dxPrefsFile" and runs the game's work on one "GL" thread of its own.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GL"));
    private static Activity sActivity;
    private static String sPackageName;
    private static SharedPreferences sPrefs;

    public static void init(Activity activity) {
        sActivity = activity;
        sPackageName = activity.getApplicationInfo().packageName;
        sPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getCocos2dxPackageName() {
        return sPackageName;
    }

    public static int getPendingIntentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    public static String getStringForKey(String key, String defaultValue) {
        return sPrefs == null ? defaultValue : sPrefs.getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        if (sPrefs != null) {
            sPrefs.edit().putString(key, value).apply();
        }
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLThread.execute(runnable);
    }
}
