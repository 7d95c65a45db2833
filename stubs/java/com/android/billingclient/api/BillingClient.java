// Stand-in for Play Billing's BillingClient (the Play Store app and Google's billing service are not
// here). It sells the products of stubs/billing/catalogue.json and answers UNPAID: a billing flow ends
// with the user cancelling and no purchase. Only test code sets `paid`; then a flow completes and the
// purchase stays owned until it is consumed (a subscription until it is replaced); a flow for a
// product still owned answers ITEM_ALREADY_OWNED. Answers reach the listeners on the main thread, as
// Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public class BillingClient {
    private static final String CATALOGUE = "stubs/billing/catalogue.json";
    /** Only test code sets this: the user pays in the billing flows that follow. */
    public static boolean paid = false;
    /** Whether Play supports the product-details feature ("fff"); test code may switch it. */
    public static boolean productDetailsSupported = true;
    /** Play's answer to the next connection (then OK again); test code may set it. */
    public static int nextSetupResponse = BillingResponseCode.OK;
    /** The user's purchases, as Play keeps them for every client. */
    public static final List<Purchase> owned = new ArrayList<>();
    private static int orders = 0;
    private static JSONArray catalogue;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This has an empty body here, while Play's builder refuses to build a client unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even when no listener was set, while Play's builder throws
         * IllegalArgumentException for a missing listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while Play's client uses it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (connecting) {
            main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR)));
            return;
        }
        int code = nextSetupResponse;
        nextSetupResponse = BillingResponseCode.OK;
        connecting = true;
        main.post(() -> {
            connecting = false;
            ready = code == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(result(code));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Only the feature string "fff" can answer OK here, and every other feature, such as
     * "subscriptions", answers FEATURE_NOT_SUPPORTED. Play answers each feature by what the
     * device's Play Store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return result("fff".equals(feature) && productDetailsSupported
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            JSONObject item = find(product.productId);
            if (item != null && item.optString("type").equals(product.productType)) {
                found.add(new ProductDetails(item));
            }
        }
        answer(found, l::onProductDetailsResponse);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            JSONObject item = find(sku);
            if (item != null && item.optString("type").equals(params.type)) {
                found.add(new SkuDetails(item));
            }
        }
        answer(found, l::onSkuDetailsResponse);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        queryPurchasesAsync(params.productType, l);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (find(purchase.getProducts().get(0)).optString("type").equals(productType)) {
                found.add(purchase);
            }
        }
        answer(found, l::onQueryPurchasesResponse);
    }

    /**
     * This stub runs the flow whether or not a connection was made, unlike Play's client, which
     * answers SERVICE_DISCONNECTED when it is not ready.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        String productId = params.skuDetails != null ? params.skuDetails.getSku()
                : params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (owned.stream().anyMatch(p -> p.getProducts().get(0).equals(productId))) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        if (params.subscriptionUpdateParams != null) {
            owned.removeIf(p -> p.getPurchaseToken().equals(params.subscriptionUpdateParams.oldPurchaseToken));
        }
        orders++;
        Purchase purchase;
        try {
            purchase = new Purchase(new JSONObject().put("orderId", "GPA." + orders)
                    .put("packageName", activity.getPackageName()).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + orders).put("acknowledged", false).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }

    /**
     * Consumption here also goes ahead without a connection, while Play's client reports
     * SERVICE_DISCONNECTED to the listener in that case.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean consumed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        main.post(() -> l.onConsumeResponse(result(consumed
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    /** Play shows its message over the activity; nothing is declined here, so no action is needed. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params,
            InAppMessageResponseListener l) {
        Log.i("BillingClient", "showInAppMessages " + activity + " " + params);
        main.post(() -> l.onInAppMessageResponse(new InAppMessageResult()));
        return result(BillingResponseCode.OK);
    }

    private <T> void answer(List<T> found, BiConsumer<BillingResult, List<T>> to) {
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        List<T> list = ready ? found : new ArrayList<>();
        main.post(() -> to.accept(result, list));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    private static JSONObject find(String productId) {
        try {
            if (catalogue == null) {
                catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < catalogue.length(); i++) {
            if (catalogue.optJSONObject(i).optString("productId").equals(productId)) {
                return catalogue.optJSONObject(i);
            }
        }
        return null;
    }
}
