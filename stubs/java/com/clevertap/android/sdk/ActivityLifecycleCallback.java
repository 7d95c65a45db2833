// Stand-in for the CleverTap SDK's ActivityLifecycleCallback (CleverTap's back end is not here): the
// registration is written to the log under the tag "CleverTap".
package com.clevertap.android.sdk;

import android.app.Application;
import android.util.Log;

public class ActivityLifecycleCallback {
    public static void register(Application application) {
        Log.i("CleverTap", "register " + application.getPackageName());
    }
}
