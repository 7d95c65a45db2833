// Stand-in for Facebook's app events (Meta's service is not here): each event is written to the log
// under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
        Log.i(TAG, "logPurchase " + amount + " " + currency + " " + params);
    }

    public void logEvent(String eventName, double valueToSum, Bundle params) {
        Log.i(TAG, "logEvent " + eventName + " " + valueToSum + " " + params);
    }
}
