// Stand-in for Google's User Messaging Platform's consent information (see UserMessagingPlatform): an
// update finds out on the main thread whether the device's region asks for consent and privacy
// options; the state is kept in the app's preferences across sessions.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    /** Set by tests: the device is in the EEA, where consent and privacy options are required. */
    public static boolean inEea = false;

    private static final String STATUS = "consentStatus";
    private static final String PRIVACY_OPTIONS = "privacyOptions";
    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("UMP", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        boolean required = inEea;
        UserMessagingPlatform.post(() -> {
            String status = !required ? "NOT_REQUIRED" : "OBTAINED".equals(status()) ? "OBTAINED" : "REQUIRED";
            PrivacyOptionsRequirementStatus privacyOptions = required
                    ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            prefs.edit().putString(STATUS, status).putString(PRIVACY_OPTIONS, privacyOptions.name()).apply();
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return "NOT_REQUIRED".equals(status()) || "OBTAINED".equals(status());
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(prefs.getString(PRIVACY_OPTIONS, "UNKNOWN"));
    }

    boolean isConsentRequired() {
        return "REQUIRED".equals(status());
    }

    void obtainConsent() {
        prefs.edit().putString(STATUS, "OBTAINED").apply();
    }

    private String status() {
        return prefs.getString(STATUS, "UNKNOWN");
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
