/*
 * Relays CleverTap in-app notification lifecycle callbacks to native code on the GL thread and
 * keeps CleverTapInterface.isCleverTapInAppDisplaying in step with them.
 */
package org.cocos2dx.cpp;

import com.clevertap.android.sdk.InAppNotificationListener;
import com.clevertap.android.sdk.inapp.CTInAppNotification;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CleverTapCallbackListener implements InAppNotificationListener {
    @Override
    public boolean beforeShow(Map<String, Object> extras) {

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                CleverTapInterface.publishInAppNotifBeforeShow();
                CleverTapInterface.isCleverTapInAppDisplaying = true;
            }
        });

        // Returning true lets the SDK go on to show the notification; the flag update above runs
        // later, once the GL thread picks up the Runnable.
        return true;
    }

    @Override
    public void onShow(CTInAppNotification inAppNotification) {
    }

    @Override
    public void onDismissed(Map<String, Object> extras, Map<String, Object> actionExtras) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                CleverTapInterface.publishInAppNotifClosed();
                CleverTapInterface.isCleverTapInAppDisplaying = false;
            }
        });
    }
}
