// Stand-in for Play Billing's SkuDetails (Google's billing service is not here):
// a catalogue entry in Play's SkuDetails JSON.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject item;

    SkuDetails(JSONObject item) {
        this.item = item;
    }

    public String getSku() {
        return item.optString("productId");
    }

    public String getType() {
        return item.optString("type");
    }

    public String getTitle() {
        return item.optString("title");
    }

    public String getDescription() {
        return item.optString("description");
    }

    public long getPriceAmountMicros() {
        return item.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return item.optString("price_currency_code");
    }
}
