// Stand-in for the Adjust SDK's AdjustEvent (Adjust's back end is not here): it keeps what it is given.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<>();
    double revenue;
    String currency;
    String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        // Keeps any key and value, even null or empty; the Adjust SDK rejects invalid ones.
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return eventToken + (currency == null ? "" : " " + revenue + " " + currency)
                + (orderId == null ? "" : " order " + orderId) + " " + callbackParameters;
    }
}
