// Stand-in for the Adjust SDK (Adjust's back end is not here): a tracked event is written to the log
// under the tag "Adjust", where a real SDK would send it.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
    }

    public static void addSessionPartnerParameter(String key, String value) {
        Log.i(TAG, "addSessionPartnerParameter " + key + " " + value);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i(TAG, "trackAdRevenue " + adRevenue);
    }
}
