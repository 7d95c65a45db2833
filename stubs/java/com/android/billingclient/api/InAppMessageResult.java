// Stand-in for Play Billing's InAppMessageResult (Google's billing service is not here):
// what followed an in-app message.
package com.android.billingclient.api;

public final class InAppMessageResult {
    InAppMessageResult() {
    }
}
