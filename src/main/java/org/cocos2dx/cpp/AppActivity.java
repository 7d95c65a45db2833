/*
 * Publishes the running activity in a static reference so static helpers called from the game can
 * reach it, and ties lifecycle callbacks to config loading, integrity checks, a connectivity
 * receiver, billing and voice chat. Each permission request is recorded in shared preferences.
 * That record lets canAskForPermission tell a permission never requested from one the user refused
 * for good.
 */
package org.cocos2dx.cpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.Manifest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brasavex.firebase.RemoteConfig;
import com.brasavex.iap.BillingManager;
import com.brasavex.integrity.IntegrityChecker;
import com.brasavex.network.NetworkReceiver;
import com.brasavex.voicechat.VoiceChat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The launcher activity: hands itself to the engine, loads the config and starts the parts that take
 * the activity. Events for the game go through the native publish methods on the GL thread.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final int PERMISSION_REQUEST_CODE = 101;
    /**
     * The permission name is appended, so each permission gets its own key.
     */
    private static final String ASKED_PERMISSIONS_KEY = "SK:app:askedPermissions:";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * newer activity created before the old one is destroyed keeps its reference.
     */
    private static AppActivity sInstance;
    private NetworkReceiver mNetworkReceiver;

    private static native void nativePublishEvent(String event, String data);
    private static native void nativePublishStringEvent(String event, String data);
    private static native void nativePublishIntEvent(String event, int data);
    private static native void nativePublishBoolEvent(String event, boolean data);

    public static AppActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // sInstance is assigned before these calls, so getInstance already returns this activity
        // while they run.
        ConfigController.getSharedController().init(getFilesDir().getAbsolutePath(), this);
        IntegrityChecker.init(this);
        mNetworkReceiver = new NetworkReceiver();
        // Unregistered in onDestroy. The pair must stay matched, since unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every onCreate.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("friends", "Friends", NotificationManager.IMPORTANCE_DEFAULT));
        RemoteConfig.init();
        BillingManager.getInstance().onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BillingManager.onResume();
        VoiceChat.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        BillingManager.getInstance().onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    public static void runNative(Runnable runnable) {
        // Every publish method goes through here, so the native calls run on the engine's GL
        // thread rather than the caller's.
        Cocos2dxHelper.runOnGLThread(runnable);
    }

    public static void publishEvent(final String event, final String data) {
        runNative(() -> nativePublishEvent(event, data));
    }

    public static void publishStringEvent(final String event, final String data) {
        runNative(() -> nativePublishStringEvent(event, data));
    }

    public static void publishIntEvent(final String event, final int data) {
        runNative(() -> nativePublishIntEvent(event, data));
    }

    public static void publishBoolEvent(final String event, final boolean data) {
        runNative(() -> nativePublishBoolEvent(event, data));
    }

    public static void publishNetworkEvent(final String event, final String data) {
        publishEvent(event, data);
    }

    /**
     * A permission can be asked for until the user has refused it for good: never asked yet, or
     * refused once so that Android still shows its rationale.
     */
    public static boolean canAskForPermission(String permission) {
        AppActivity activity = sInstance;
        // Without a live activity nothing can be asked, and a granted permission needs no asking.
        if (activity == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Trace: if the permission was never requested, there is no flag, so the result is true.
        // If it was requested and refused with the rationale still shown, the result is true. If
        // it was refused for good, the flag is set and the rationale is false, so the result is
        // false.
        return !activity.askedPrefs().getBoolean(ASKED_PERMISSIONS_KEY + permission, false)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public void launchRecordAudioPermission() {
        requestPermission(Manifest.permission.RECORD_AUDIO);
    }

    public void launchPhoneCallPermission() {
        requestPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void requestPermission(String permission) {
        // The flag is written before the dialog appears, so it is set even when the user dismisses
        // it. apply saves it asynchronously.
        askedPrefs().edit().putBoolean(ASKED_PERMISSIONS_KEY + permission, true).apply();
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    private SharedPreferences askedPrefs() {
        // The flags share this preference file with the engine's stored values, kept apart by the
        // prefixed keys.
        return getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
    }
}
