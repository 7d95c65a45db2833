// Stand-in for the CleverTap SDK's in-app listener (CleverTap's back end is not here).
package com.clevertap.android.sdk;

import com.clevertap.android.sdk.inapp.CTInAppNotification;

import java.util.Map;

public interface InAppNotificationListener {
    boolean beforeShow(Map<String, Object> extras);

    void onShow(CTInAppNotification inAppNotification);

    void onDismissed(Map<String, Object> extras, Map<String, Object> actionExtras);
}
