// Stand-in for the CleverTap SDK's in-app message (CleverTap's back end is not here).
package com.clevertap.android.sdk.inapp;

public class CTInAppNotification {
}
