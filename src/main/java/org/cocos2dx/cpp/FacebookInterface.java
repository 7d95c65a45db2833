/*
 * Forwards purchase and custom events to the Facebook App Events logger with the running
 * AppActivity as context. With no activity the event is dropped.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookInterface {
    public static void logPurchase(BigDecimal amount, String currencyCode, Bundle params) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        // A currency code that is not valid ISO 4217 makes Currency.getInstance throw before
        // anything is logged.
        AppEventsLogger.newLogger(activity).logPurchase(amount, Currency.getInstance(currencyCode), params);
    }

    public static void logFbEvent(String event, double valueToSum, Bundle params) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        AppEventsLogger.newLogger(activity).logEvent(event, valueToSum, params);
    }
}
