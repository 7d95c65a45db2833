/*
 * Carries one purchase from where the game decides its outcome to whatever reports or completes
 * it. It holds the Play Billing Purchase, five flags and the product's store details. All of them
 * are set once in the constructor and only read afterwards through getters.
 */
package com.brasavex.models;

import com.android.billingclient.api.Purchase;

/**
 * A purchase being finished: what the game decided about it (tracking, success, verification, first
 * device) and the product's price and store details.
 */
public class PurchaseInfo {
    /**
     * The game's own id for the product, kept apart from the store record in purchase.
     */
    private final String pkgId;
    private final Purchase purchase;
    private final boolean trackAdjust;
    private final boolean success;
    private final boolean verified;
    private final boolean firstDevice;
    private final boolean trackFacebook;
    private final String currencyCode;
    private final double price;
    private final String title;
    private final String description;
    private final String productType;

    /**
     * Arguments are stored as given, with no null or range checks. The five booleans sit next to
     * each other in a fixed order (trackAdjust, success, verified, firstDevice, trackFacebook), so
     * a call that swaps two of them still compiles but carries the wrong decision.
     */
    public PurchaseInfo(String pkgId, Purchase purchase, boolean trackAdjust, boolean success,
            boolean verified, boolean firstDevice, boolean trackFacebook, String currencyCode,
            double price, String title, String description, String productType) {
        this.pkgId = pkgId;
        this.purchase = purchase;
        this.trackAdjust = trackAdjust;
        this.success = success;
        this.verified = verified;
        this.firstDevice = firstDevice;
        this.trackFacebook = trackFacebook;
        // Currency and price come from the caller, not from purchase, so they hold whatever was
        // passed in.
        this.currencyCode = currencyCode;
        this.price = price;
        this.title = title;
        this.description = description;
        this.productType = productType;
    }

    public String getPkgId() {
        return pkgId;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public boolean isTrackAdjust() {
        return trackAdjust;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isFirstDevice() {
        return firstDevice;
    }

    public boolean isTrackFacebook() {
        return trackFacebook;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getProductType() {
        return productType;
    }
}
