// Stand-in for Play Billing's InAppMessageResponseListener (Google's billing service is not here).
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
