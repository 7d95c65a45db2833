// Stand-in for Play Billing's ProductDetails (Google's billing service is not here):
// a catalogue entry; a subscription has one offer with one pricing phase, an in-app item a one-time offer.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final SkuDetails item;

    ProductDetails(JSONObject item) {
        this.item = new SkuDetails(item);
    }

    public String getProductId() {
        return item.getSku();
    }

    public String getProductType() {
        return item.getType();
    }

    public String getTitle() {
        return item.getTitle();
    }

    public String getDescription() {
        return item.getDescription();
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return isSubscription() ? null : new OneTimePurchaseOfferDetails(item);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // This stub always gives exactly one offer, while Play can return several offers for one
        // subscription.
        return isSubscription() ? Collections.singletonList(new SubscriptionOfferDetails(item)) : null;
    }

    private boolean isSubscription() {
        return BillingClient.ProductType.SUBS.equals(item.getType());
    }

    public static class OneTimePurchaseOfferDetails {
        private final SkuDetails item;

        OneTimePurchaseOfferDetails(SkuDetails item) {
            this.item = item;
        }

        public long getPriceAmountMicros() {
            return item.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return item.getPriceCurrencyCode();
        }
    }

    public static final class PricingPhase extends OneTimePurchaseOfferDetails {
        PricingPhase(SkuDetails item) {
            super(item);
        }
    }

    public static final class PricingPhases {
        private final SkuDetails item;

        PricingPhases(SkuDetails item) {
            this.item = item;
        }

        public List<PricingPhase> getPricingPhaseList() {
            // This stub gives a single phase at the item's price, while Play can list several
            // phases, such as a trial before the base price.
            return Collections.singletonList(new PricingPhase(item));
        }
    }

    public static final class SubscriptionOfferDetails {
        private final SkuDetails item;

        SubscriptionOfferDetails(SkuDetails item) {
            this.item = item;
        }

        public String getOfferToken() {
            // This token is built from the product id, while Play hands out an opaque token.
            return "offer-" + item.getSku();
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(item);
        }
    }
}
