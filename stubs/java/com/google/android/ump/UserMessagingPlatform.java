// Stand-in for Google's User Messaging Platform (the consent service is not here): forms answer on the
// main thread. The consent form shows only while consent is required, and the user's answer (consent
// to all 11 TCF purposes) makes consent obtained and is stored as IABTCF_PurposeConsents in the app's
// default preferences; the privacy options form shows only where it is required, else it reports an
// error. Each form shown is written to the log under the tag "UMP".
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        post(() -> {
            if (info.isConsentRequired()) {
                Log.i("UMP", "consent form shown");
                info.obtainConsent();
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("IABTCF_PurposeConsents", "11111111111").apply();
            }
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        post(() -> {
            if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
                return;
            }
            Log.i("UMP", "privacy options form shown");
            listener.onConsentFormDismissed(null);
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
