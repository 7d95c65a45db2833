// Stand-in for Play Billing's ConsumeResponseListener (Google's billing service is not here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
