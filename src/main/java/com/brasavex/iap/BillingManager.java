/*
 * Wraps the Play Billing client in one shared instance that fetches product prices, launches
 * purchase flows, consumes purchases and reports revenue to Adjust, Facebook and Firebase. The
 * game calls static entry points. These wrap work in Runnables and hand them to runOnMainThread,
 * which holds them in mPendingService until the client connects; onBillingSetupFinished then runs
 * them. Product details arrive in onProductDetailsResponse or onSkuDetailsResponse, which fill the
 * detail maps, push prices to native code and call queryPurchases. Purchases go through
 * handlePurchase to nativeVerifyPurchase, and finishPurchase later consumes and tracks them. Most
 * paths choose between the ProductDetails API and the older SkuDetails API through
 * isProductDetailsFeatureSupported, and purchase launch and tracking need the detail maps to be
 * filled first.
 */
package com.brasavex.iap;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brasavex.models.Amount;
import com.brasavex.models.PurchaseInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.DeviceInfoInterface;
import org.cocos2dx.cpp.FacebookInterface;
import org.cocos2dx.cpp.FirebaseInterface;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for all five billing callbacks, so every async result comes back to
 * the same detail maps, token maps and pending queue.
 */
public class BillingManager implements PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener,
        ProductDetailsResponseListener, ConsumeResponseListener {

    /**
     * Null until createBillingClient runs while an AppActivity exists. onDestroy sets it back to
     * null, and the next runOnMainThread or reconnect then builds a fresh client.
     */
    private BillingClient mBillingClient = null;
    /**
     * Runnables waiting for a ready connection, in the order they were queued. Created on first
     * need. Drained and cleared after a successful setup; cleared without running when billing is
     * unavailable.
     */
    private List<Runnable> mPendingService = null;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BillingManager mInstance = null;
    /**
     * SKU id to SkuDetails, filled only on the legacy path. Null means no successful details
     * response has arrived yet, and onResumeCallQueryPurchases checks for that.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = null;
    /**
     * Product id to ProductDetails, filled by onProductDetailsResponse. Null until the first
     * successful response. Later responses add to the same map.
     */
    private Map<String, ProductDetails> mProductDetailsMap = null;
    /**
     * Product whose purchase flow was launched most recently. The empty string means no flow is
     * pending. It is cleared when that product's purchase or failure is seen, so a failure is
     * reported at most once.
     */
    private String mLastProductId = "";
    /**
     * Order ids passed to handlePurchase during this process, in every purchase state. Stays null
     * until the first purchase is handled.
     */
    private Set<String> mSessionOrders = null;
    private final String TAG = "BillingManager";
    /**
     * Read once when the instance is built, then attached to every Crashlytics report as a custom
     * key.
     */
    private final Boolean isLikelyEmulator = DeviceInfoInterface.isLikelyEmulator();

    /**
     * Group name to the product ids that replace each other. Buying one member while another
     * member's token is active starts a replacement flow instead of a second subscription.
     */
    private Map<String, List<String>> mSubscriptionGroups = new HashMap<String, List<String>>() {{
        put("VIP", new ArrayList<String>(Arrays.asList("jk_vip_subscription_knight","jk_vip_subscription_king")));
    }};
    /**
     * Group name to the purchase token of the owned subscription, filled by the subscription
     * listener in queryPurchases and cleared when that query returns a null list. Both launch
     * methods read it to decide on a replacement.
     */
    private Map<String, String> mSubscriptionGroupActiveToken = new HashMap<String, String>(mSubscriptionGroups.size());
    /**
     * Holds each purchase from the time consumeAsync is called until onConsumeResponse, which only
     * receives the token. An entry is removed only when an OK response for its token arrives.
     */
    private final Map<String, Purchase> mTokenToPurchaseMap = new HashMap<>();

    /**
     * Private so instances come only from getInstance.
     */
    private BillingManager() {
    }

    public static BillingManager getInstance() {
        if (mInstance == null) {
            mInstance = new BillingManager();
        }
        return mInstance;
    }

    public BillingClient getBillingClient() {
        return this.mBillingClient;
    }

    /**
     * Asks Play to show in-app messages of the given category. This goes through runOnMainThread,
     * so it waits for a connection if needed. The result callback is ignored, and the activity is
     * captured when the call is made, not when the request runs.
     */
    public static void checkAndShowDeclinedPayments() {
        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(2)
                .build();
        final AppActivity activity = AppActivity.getInstance();
        getInstance().runOnMainThread(() -> getInstance().mBillingClient.showInAppMessages(activity, inAppMessageParams, result -> { }), true);
    }

    /**
     * Requests prices for the given ids on the UI thread once connected. The null-client check
     * inside the Runnable covers onDestroy clearing the client between queueing and running.
     * Results arrive in onProductDetailsResponse or onSkuDetailsResponse.
     */
    public static void queryProductDetails(String[] inAppIds, String[] subsIds) {
        final Runnable runnableQueryProduct = () -> {
            if (BillingManager.getInstance().getBillingClient() == null) {
                return;
            }
            if (BillingManager.getInstance()
                    .isProductDetailsFeatureSupported()) {
                getInstance().queryProductDetailsAsync(inAppIds, subsIds);
            } else {
                getInstance().querySkuDetailsAsync(inAppIds, subsIds);
            }
        };
        getInstance().runOnMainThread(runnableQueryProduct, true);
    }

    public static void onResume() {
        getInstance().onResumeCallQueryPurchases();
    }

    //Returns TRUE if the product details have been fetched first
    public static boolean startPurchase(String productId) {
        if (getInstance().getBillingClient() == null) {
            return false;
        }
        final Runnable runnableStartPurchase;
        // isProductDetailsFeatureSupported dereferences the client, so it is reached only after
        // the null check above.
        if (getInstance().isProductDetailsFeatureSupported()) {
            if (getInstance().getProductDetails(productId) == null) {
                return false;
            }
            runnableStartPurchase = () -> getInstance().launchNewBillingFlow(productId);
        } else {
            if (getInstance().getSkuDetails(productId) == null) {
                return false;
            }
            runnableStartPurchase = () -> getInstance().launchBillingFlow(productId);
        }
        getInstance().runOnMainThread(runnableStartPurchase, true);
        return true;
    }

    /**
     * Queues consumption and tracking for a purchase the game has finished with, and returns true
     * right after queueing. The flags are passed unchanged into
     * postActionsAfterQueryPurchaseResponse, where they become a PurchaseInfo.
     */
    public static boolean finishPurchase(String productId, String orderId,
            boolean track,
            boolean isSuccess,
            boolean verifyResult,
            boolean isNewDevice, boolean isProductListFetched) {
        Runnable runnableConsume;
        if (getInstance().isProductDetailsFeatureSupported()) {
            runnableConsume = () -> getInstance().consumeAsyncNew(productId, track, isSuccess,
                    verifyResult, isNewDevice, isProductListFetched);
        } else {
            runnableConsume = () -> getInstance().consumeAsync(productId, track, isSuccess,
                    verifyResult, isNewDevice, isProductListFetched);
        }
        getInstance().runOnMainThread(runnableConsume, true);
        return true;
    }

    /**
     * Legacy path. Runs two independent queries of owned purchases. For in-app items whose first
     * SKU equals productId, it stores the purchase, consumes it and tracks it. Subscriptions with
     * a matching first SKU are only tracked, never consumed. Tracking runs right away and does not
     * wait for the consume result.
     */
    private void consumeAsync(String productId, boolean isTrack, boolean isSuccess,
            boolean verifyResult,
            boolean isNewDevice, boolean isProductListFetched) {
        //consume matching in-app purchases
        PurchasesResponseListener inAppPurchasesResponseListener = (billingResult, purchases) -> {
            if (purchases == null) {
                Log.d(TAG, "inAppPurchasesResponseListener: purchases are null");
                return;
            }
            for (Purchase item : purchases) {
                // Only the first SKU of each purchase is compared with productId.
                if (item.getSkus().get(0).equals(productId)) {
                    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                    consumeParams.setPurchaseToken(item.getPurchaseToken());
                    // Stored before consuming so that onConsumeResponse can map the returned token
                    // back to this purchase.
                    mTokenToPurchaseMap.put(item.getPurchaseToken(), item);
                    // The singleton is the ConsumeResponseListener, so the result arrives in
                    // onConsumeResponse.
                    mBillingClient.consumeAsync(consumeParams.build(), getInstance());
                    getInstance().postActionsAfterQueryPurchaseResponse(item, productId,isTrack,isSuccess,verifyResult,isNewDevice,isProductListFetched);
                }
            }
        };

        //post tracking actions for matching subscriptions
        PurchasesResponseListener subscriptionPurchasesResponseListener = (billingResult, purchases) -> {
            if (purchases == null) {
                Log.d(TAG, "subscriptionPurchasesResponseListener: purchases are null");
                return;
            }
            for (Purchase item : purchases) {
                if (item.getSkus().get(0).equals(productId)) {
                    getInstance().postActionsAfterQueryPurchaseResponse(item, productId,isTrack,isSuccess,verifyResult,isNewDevice,isProductListFetched);
                }
            }
        };
        // The string product types "inapp" and "subs" select the older queryPurchasesAsync
        // overload.
        mBillingClient.queryPurchasesAsync("inapp", inAppPurchasesResponseListener);
        mBillingClient.queryPurchasesAsync("subs", subscriptionPurchasesResponseListener);
    }

/**
 * Same flow as consumeAsync, but it matches on getProducts and builds QueryPurchasesParams for the
 * INAPP and SUBS queries.
 */
private void consumeAsyncNew(String productId, boolean isTrack, boolean isSuccess,
        boolean verifyResult,
        boolean isNewDevice, boolean isProductListFetched) {
    //consume matching in-app purchases
    PurchasesResponseListener inAppPurchasesResponseListener = (billingResult,
            purchases) -> {
        if (purchases == null) {
            Log.d(TAG, "inAppPurchasesResponseListener: purchases are null");
            return;
        }
        for (Purchase item : purchases) {
            if (item.getProducts().get(0).equals(productId)) {
                ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                consumeParams.setPurchaseToken(item.getPurchaseToken());
                mTokenToPurchaseMap.put(item.getPurchaseToken(), item);
                mBillingClient.consumeAsync(consumeParams.build(), getInstance());
                getInstance().postActionsAfterQueryPurchaseResponse(item, productId,isTrack,isSuccess,verifyResult,isNewDevice,isProductListFetched);
            }
        }
    };
    QueryPurchasesParams inAppQueryPurchaseParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
    mBillingClient.queryPurchasesAsync(inAppQueryPurchaseParams, inAppPurchasesResponseListener);

    //post tracking actions for matching subscriptions
    PurchasesResponseListener subscriptionPurchasesResponseListener = (billingResult,
            purchases) -> {
        if (purchases == null) {
            Log.d(TAG, "subscriptionPurchasesResponseListener: purchases are null");
            return;
        }
        for (Purchase item : purchases) {
            if (item.getProducts().get(0).equals(productId)) {
                getInstance().postActionsAfterQueryPurchaseResponse(item, productId,isTrack,isSuccess,verifyResult,isNewDevice,isProductListFetched);
            }
        }
    };
    QueryPurchasesParams subsQueryPurchaseParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
    mBillingClient.queryPurchasesAsync(subsQueryPurchaseParams, subscriptionPurchasesResponseListener);
}

    /**
     * Builds a PurchaseInfo from the cached details for productId and returns without tracking
     * when those details are missing. It sends an Adjust revenue event when isTrackAdjust() holds
     * and either isSuccess() or isVerified() holds. First-device purchases get a second,
     * zero-revenue event plus a Firebase event. A Facebook purchase is logged only when
     * isSuccess() holds.
     */
    private void postActionsAfterQueryPurchaseResponse(Purchase item, String productId,boolean isTrack,boolean isSuccess,
            boolean verifyResult,
            boolean isNewDevice, boolean isProductListFetched) {
        PurchaseInfo purchaseInfo;
        if (getInstance().isProductDetailsFeatureSupported()) {
            ProductDetails productDetails = getProductDetails(productId);
            if (productDetails == null){
                return;
            }
            Amount amount = getAmountFromProductDetails(productDetails);
            purchaseInfo = new PurchaseInfo(productId, item,isTrack, isSuccess, verifyResult, isNewDevice, isProductListFetched, amount.getCurrencyCode(), amount.getPrice(), productDetails.getTitle(), productDetails.getDescription(), productDetails.getProductType());
        } else {
            SkuDetails skuDetails = getSkuDetails(productId);
            if (skuDetails == null){
                return;
            }
            Amount amount = getAmountFromSKUDetails(skuDetails);
            purchaseInfo = new PurchaseInfo(productId, item,isTrack, isSuccess, verifyResult, isNewDevice, isProductListFetched, amount.getCurrencyCode(),amount.getPrice(), skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getType());
        }
        double priceValue = purchaseInfo.getPrice();
        String orderId = purchaseInfo.getPurchase().getOrderId();
        String currencyCode = purchaseInfo.getCurrencyCode();
        // Example: isSuccess() false and isVerified() true with Adjust tracking on. The Adjust
        // events are still sent, then the check below returns before the Facebook step.
        if (purchaseInfo.isTrackAdjust() && (purchaseInfo.isSuccess() || purchaseInfo.isVerified())) {
            trackAdjustEvent("azv004", priceValue, currencyCode, orderId);
            if (purchaseInfo.isFirstDevice()) {
                // The "fd_" prefix keeps this event's order id distinct from the order id of the
                // revenue event sent just above.
                String fdOrderId = "fd_" + orderId;
                // Revenue 0.0 marks the first-device purchase without counting its price a second
                // time.
                trackAdjustEvent("srww47", 0.0, currencyCode, fdOrderId);
                FirebaseInterface.logFrEvent("iap_revenue_first_device",
                        getInstance().createFirstDeviceEventParam(priceValue, fdOrderId, currencyCode));
            }
        }
        // Only purchases marked successful go on to Facebook logging.
        if (!purchaseInfo.isSuccess()) {
            return;
        }

        if (purchaseInfo.isTrackFacebook()){
            Bundle fbParams = createParamToLogPurchase(purchaseInfo.getPkgId(),
                    purchaseInfo.getPurchase(), purchaseInfo.getTitle(), purchaseInfo.getDescription(),
                    purchaseInfo.getProductType(), currencyCode);
            FacebookInterface.logPurchase(BigDecimal.valueOf(priceValue), currencyCode,
                    fbParams);
        }
    }

    /**
     * BigDecimal.valueOf(d).doubleValue() gives back the same double. Currency.getInstance throws
     * IllegalArgumentException for a code that is not ISO 4217 and otherwise returns the code
     * unchanged. The Bundle carries the same revenue under both "revenue" and "value".
     */
    private Bundle createFirstDeviceEventParam(double priceValue, String orderID,
            String currencyCode) {
        double revenueDouble = BigDecimal.valueOf(priceValue).doubleValue();
        Bundle bundle = new Bundle(4);
        bundle.putCharSequence("txn_id", orderID);
        bundle.putCharSequence("currency",
                Currency.getInstance(currencyCode).getCurrencyCode());
        bundle.putDouble("revenue", revenueDouble);
        bundle.putDouble("value", revenueDouble);
        return bundle;
    }

    /**
     * Sends the event with the purchase's revenue and currency. The order id is used both as the
     * Adjust order id and as a callback parameter. The user id comes from the Cocos2d-x key-value
     * store and is empty when the key is absent.
     */
    private void trackAdjustEvent(String tokenName, double priceValue, String currencyCode,
            String orderID) {
        AdjustEvent adjustEvent = new AdjustEvent(tokenName);
        adjustEvent.setRevenue(priceValue, currencyCode);
        adjustEvent.setOrderId(orderID);
        adjustEvent.addCallbackParameter("user_id",
                Cocos2dxHelper.getStringForKey("SK:user:pid", ""));
        adjustEvent.addCallbackParameter("txn_id", orderID);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Packs the purchase fields under Facebook IAP parameter keys. Purchase time is the
     * millisecond timestamp written as a string, and the Bundle is sized for the eight entries.
     */
    private Bundle createParamToLogPurchase(String productId, Purchase purchase, String title, String description, String productType, String currencyCode) {
        Bundle param = new Bundle(8);
        param.putCharSequence("fb_iap_product_id", productId);
        param.putCharSequence("fb_iap_purchase_time",
                String.valueOf(purchase.getPurchaseTime()));
        param.putCharSequence("fb_iap_purchase_token", purchase.getPurchaseToken());
        param.putCharSequence("fb_iap_package_name", purchase.getPackageName());
        param.putCharSequence("order_id", purchase.getOrderId());
        param.putCharSequence("fb_iap_product_title",
                title);
        param.putCharSequence("fb_iap_product_description",
                description);
        param.putCharSequence("fb_iap_product_type",
                productType);
        param.putCharSequence("fb_product_price_currency", currencyCode);
        return param;
    }

    /**
     * Legacy launch. Returns silently when there is no activity or no cached SkuDetails.
     * mLastProductId is set before launching so that onPurchasesUpdated can link a failure without
     * a purchase list to this product.
     */
    private void launchBillingFlow(String productId) {
        AppActivity gameActivity = AppActivity.getInstance();
        if (gameActivity == null) {
            return;
        }
        SkuDetails skuDetail = getSkuDetails(productId);
        if (skuDetail == null) {
            return;
        }
        mLastProductId = productId;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail).build();

        // Ids that are in no group give "". Example: buying jk_vip_subscription_king while the
        // "VIP" group has a token from knight finds that token and rebuilds the params below.
        String subscriptionGroup = getSubscriptionGroupFromPackageID(productId);
        String token = mSubscriptionGroupActiveToken.get(subscriptionGroup);
        if (token != null && !token.equals("")) {
            // The old token is replaced with IMMEDIATE_WITH_TIME_PRORATION. The builder is
            // rebuilt, so both the update params and the SkuDetails go into the final flowParams.
            BillingFlowParams.SubscriptionUpdateParams proration = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(token)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                    .build();
            flowParams = BillingFlowParams.newBuilder()
                    .setSubscriptionUpdateParams(proration)
                    .setSkuDetails(skuDetail).build();
        }
        mBillingClient.launchBillingFlow(gameActivity, flowParams);
    }

    /**
     * ProductDetails launch. Same guards and mLastProductId bookkeeping as launchBillingFlow. Only
     * subscriptions have offer details, so only they get an offer token and can become a
     * replacement of an active group token.
     */
    private void launchNewBillingFlow(String productId) {
        AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null) {
            return;
        }
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails == null) {
            return;
        }
        mLastProductId = productId;
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null) {
            // Always takes the first subscription offer; the offer list must not be empty here.
            productBuilder.setOfferToken(offers.get(0).getOfferToken());
            String subscriptionGroup = getSubscriptionGroupFromPackageID(productId);
            String purchaseToken = mSubscriptionGroupActiveToken.get(subscriptionGroup);
            if (purchaseToken != null && !purchaseToken.equals("")) {
                BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(purchaseToken)
                        .setReplaceProrationMode(BillingFlowParams.ProrationMode
                                .IMMEDIATE_WITH_TIME_PRORATION)
                        .build();
                builder.setSubscriptionUpdateParams(updateParams);
            }
        }
        // The flow buys exactly one product.
        builder.setProductDetailsParamsList(Collections.singletonList(productBuilder.build()));

        mBillingClient.launchBillingFlow(appActivity, builder.build());
    }

    /**
     * When the client is missing or not ready, the Runnable is queued and a connection is started,
     * on the UI thread if the flag is set. When the client is ready, the Runnable runs on the UI
     * thread or on the calling thread. Every call made while disconnected adds one Runnable and
     * calls createBillingClient again.
     */
    private void runOnMainThread(final Runnable runnable, boolean isRequiresUITread) {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            //Add to pending service if not ready
            if (mPendingService == null) {
                mPendingService = new ArrayList<>(1);
            }
            mPendingService.add(runnable);
            //Init client connection if not started
            if (isRequiresUITread) {
                Activity activity = AppActivity.getInstance();
                // With no activity, nothing starts a connection now. The Runnable stays queued
                // until a later connect succeeds.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        createBillingClient();
                    });
                }
            } else {
                createBillingClient();
            }
        } else {
            if (isRequiresUITread) {
                Activity activity = AppActivity.getInstance();
                // With a ready client but no activity, a UI-thread Runnable is not run and is not
                // queued either.
                if (activity != null) {
                    activity.runOnUiThread(runnable);
                }
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Builds the client and starts connecting when the host activity is created. Setup results
     * arrive in onBillingSetupFinished.
     */
    public void onCreate() {
        createBillingClient();
    }

    /**
     * Does nothing without an AppActivity. It reuses an existing client and starts a connection
     * only if that client is not ready. This instance is set as the purchases listener, so flow
     * results reach onPurchasesUpdated.
     */
    private void createBillingClient() {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }

        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity)
                    .setListener(this).enablePendingPurchases().build();
        }
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(this);
        }
    }

    /**
     * The client is set to null even when endConnection throws, so the next createBillingClient
     * builds a new one. The reconnect paths in the setup and disconnect callbacks also use this.
     */
    public void onDestroy() {
        if (mBillingClient != null) {
            try {
                mBillingClient.endConnection();
            } catch (Exception exception) {
                logToCrashlytics(exception);
            }
            mBillingClient = null;
        }
    }

    /**
     * Skips until a details response has filled one of the maps. Before that, the details
     * callbacks call queryPurchases themselves.
     */
    public void onResumeCallQueryPurchases() {
        if (mProductDetailsMap != null || mSkuDetailsMap != null) {
            queryPurchases();
        }
    }

    /**
     * Returns the live set of order ids, or null when no purchase has been handled yet.
     */
    public Set<String> getSessionOrders() {
        return mSessionOrders;
    }

    /**
     * Handles four cases. ITEM_ALREADY_OWNED queries purchases again to pick up the owned item. A
     * null list reports failure for mLastProductId. A non-OK result with purchases reports failure
     * for each of them. An OK result with purchases sends each one to handlePurchase. An OK result
     * with a null list takes the second branch and is reported as a failure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.d(TAG, "billingResult is null");
            return;
        }

        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        } else if (purchases == null) {
            Log.d(TAG, "purchases is null");
            // With no flow pending, nothing is published, so a repeated empty callback does not
            // send duplicate failure events.
            if (!mLastProductId.isEmpty()) {
                AppActivity.publishStringEvent("eventPaymentResponse", mLastProductId);
                AppActivity.publishStringEvent("eventPaymentFailure", mLastProductId);
                mLastProductId = "";
            }
        } else if (responseCode != BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                // The product id comes from getProducts, whichever API path is active.
                String sku = purchase.getProducts().get(0);
                if (sku.equals(mLastProductId)) {
                    mLastProductId = "";
                }
                AppActivity.publishStringEvent("eventPaymentResponse",
                        sku);
                AppActivity.publishStringEvent("eventPaymentFailure",
                        sku);
            }
        } else {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state are sent to native verification. When no details are
     * cached, price and currency stay 0.0 and "". The verification call is posted to the Cocos2d-x
     * GL thread with the purchase's order id, signature, token and raw JSON.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() ==
                Purchase.PurchaseState.PURCHASED) {
            Amount amount = new Amount(0.0,"");
            String sku;
            if (getInstance().isProductDetailsFeatureSupported()){
                sku = purchase.getProducts().get(0);
                // Clearing this stops a later callback without a purchase list from reporting this
                // completed purchase as a failure.
                if (sku.equals(mLastProductId)) {
                    mLastProductId = "";
                }
                ProductDetails productDetails = getProductDetails(sku);
                if (productDetails != null){
                    amount = getAmountFromProductDetails(productDetails);
                }
            } else {
                sku = purchase.getSkus().get(0);
                 if (sku.equals(mLastProductId)) {
                    mLastProductId = "";
                 }
                 SkuDetails skuDetails = getSkuDetails(sku);
                 if (skuDetails != null){
                     amount = getAmountFromSKUDetails(skuDetails);
                 }
            }
            final String finalSku = sku;
            final String currencyCode = amount.getCurrencyCode();
            final double price = amount.getPrice();
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    BillingManager.this.
                            nativeVerifyPurchase(finalSku, purchase.getOrderId(),
                                    purchase.getSignature(), purchase.getPurchaseToken(),
                                    purchase.getOriginalJson(), currencyCode, price);
                }
            });
        }
        // Every handled purchase adds its order id here, whatever its state. Any exception from
        // the add is swallowed.
        if (mSessionOrders == null) {
            mSessionOrders = new HashSet<String>(1);
        }
        try {
            mSessionOrders.add(purchase.getOrderId());
        } catch (Exception ignored) {

        }
    }

    /**
     * On failure, it logs the code, debug message, device details and install source to
     * Crashlytics. DEVELOPER_ERROR stops without retrying and keeps the queue. BILLING_UNAVAILABLE
     * drops the queue and stops. SERVICE_DISCONNECTED tears down the client before retrying. Other
     * codes retry with the same client on the UI thread. On success, the queued work runs in
     * order.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult == null) {
            Log.d(TAG, "billingResult is null");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            logToCrashlytics(new IllegalStateException(billingResult.getResponseCode() + " "
                    + billingResult.getDebugMessage()
                    + " device Build Details are: "
                    + DeviceInfoInterface.getDeviceInfo()
                    + " appInstallation Source is : " +
                    DeviceInfoInterface.getPackageInstallationSource(Cocos2dxHelper.getCocos2dxPackageName())));
            if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                //Developer error, do not retry
                return;
            } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                //Billing unavailable, drop the pending requests
                if (mPendingService != null) {
                    // The queued requests are dropped without running; nothing calls their callers
                    // back.
                    mPendingService.clear();
                }
                return;
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                //Service disconnected, reconnect with a new client
                onDestroy();
            }

            AppActivity gameActivity = AppActivity.getInstance();
            if (gameActivity != null) {
                gameActivity.runOnUiThread(() -> {
                    createBillingClient();
                });
            }
        } else if (mPendingService != null){
            //Service ready, run the pending requests
            for (Runnable pendingTask : mPendingService) {
                // Each queued Runnable runs directly on the thread delivering this callback,
                // including those queued with the UI-thread flag.
                pendingTask.run();
            }
            mPendingService.clear();
        }
    }

    /**
     * Replaces the dropped client with a new one and reconnects on the UI thread. Queued work
     * stays in mPendingService until that setup succeeds.
     */
    @Override
    public void onBillingServiceDisconnected() {
        onDestroy();

        AppActivity gameActivity = AppActivity.getInstance();
        if (gameActivity != null) {
            gameActivity.runOnUiThread(() -> {
                createBillingClient();
            });
        }
    }

    /**
     * Copies the id array into a list for the SkuDetails query; every id gets the same type.
     */
    private SkuDetailsParams buildSkuDetailsParams(String[] products, String productsType) {
        List<String> productList = new ArrayList<>(Arrays.asList(products));
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productList)
                .setType(productsType).build();
        return params;
    }

    /**
     * Builds one Product entry per id, all with the same type. Callers build the in-app list and
     * the subscription list separately.
     */
    private QueryProductDetailsParams buildQueryProductDetailsParams(String[] products, String productsType){
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String product : products){
             productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(productsType)
                            .build());
        }
        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        return productDetailsParams;
    }

    /**
     * Queries both purchase types. Every returned in-app purchase goes to handlePurchase, so owned
     * items that were not consumed are verified again. Subscriptions are handled only when not yet
     * acknowledged. Their tokens are stored by group and published as SUB_TOKENS with SUCCESS
     * true.
     */
    private void queryPurchases() {
        if (mBillingClient == null) {
            Log.d(TAG, "mBillingClient is null");
            return;
        }

        PurchasesResponseListener inAppPurchasesResponseListener = (billingResult, purchases) -> {
            if (purchases == null) {
                return;
            }
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        };
        QueryPurchasesParams inAppQueryPurchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mBillingClient.queryPurchasesAsync(inAppQueryPurchaseParams, inAppPurchasesResponseListener);

        PurchasesResponseListener subscriptionPurchasesResponseListener = (billingResult, purchases) -> {
            JSONObject subscriptionTokens = new JSONObject();
            // Example: an empty, non-null list leaves mSubscriptionGroupActiveToken unchanged and
            // publishes SUCCESS true with an empty SUB_TOKENS object. Only a null list clears the
            // stored tokens.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (!purchase.isAcknowledged()) {
                        handlePurchase(purchase);
                    }
                    String subscriptionGroup = getSubscriptionGroupFromPackageID(purchase.getProducts().get(0));
                    // When two owned subscriptions fall in the same group, the later one in the
                    // list overwrites the earlier token.
                    mSubscriptionGroupActiveToken.put(subscriptionGroup, purchase.getPurchaseToken());
                    try {
                        subscriptionTokens.put(subscriptionGroup, purchase.getPurchaseToken());
                    } catch (JSONException e) {
                        Log.e("subscriptionTokens put:", e.toString());
                    }
                }
            } else {
                mSubscriptionGroupActiveToken.clear();
            }
            // The store-details-fetched success event is published only from here, after the
            // subscription query returns.
            getInstance().publishStorePackageDetailsFetchedEvent(true,subscriptionTokens);
        };
        QueryPurchasesParams subsQueryPurchaseParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        mBillingClient.queryPurchasesAsync(subsQueryPurchaseParams, subscriptionPurchasesResponseListener);
    }

    /**
     * Each failure case publishes SUCCESS false without tokens. On success, it caches each
     * SkuDetails, sends price and currency to native code on the calling thread, and then queues
     * queryPurchases without the UI-thread flag.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.d(TAG, "onSkuDetailsResponse: billingResult is null");
            getInstance().publishStorePackageDetailsFetchedEvent(false,null);
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            getInstance().publishStorePackageDetailsFetchedEvent(false,null);
            return;
        }

        if (skuDetailsList == null) {
            Log.d(TAG, "onSkuDetailsResponse: skuDetailsList is null");
            getInstance().publishStorePackageDetailsFetchedEvent(false,null);
            return;
        }

        // The map is sized from the first response only. A second response, such as the
        // subscription query, adds to it.
        if (mSkuDetailsMap == null) {
            mSkuDetailsMap = new HashMap<>(skuDetailsList.size());
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);

            //Update product lists before querying purchases.
            Amount amount = getAmountFromSKUDetails(skuDetails);
            // Example: 4990000 micros becomes 4.99, which is sent as "4.99".
            nativeUpdatePackageDetails(skuDetails.getSku(), "price_amount", Double.toString(amount.getPrice()));
            nativeUpdatePackageDetails(skuDetails.getSku(), "price_currency_code", amount.getCurrencyCode());
        }

        final Runnable runnableQueryPurchases = () -> {
            getInstance().queryPurchases();
        };
        // querySkuDetailsAsync can issue two queries, and each response calls queryPurchases, so
        // the fetched event can be published twice.
        getInstance().runOnMainThread(runnableQueryPurchases, false);
    }

    /**
     * Same checks and caching as onSkuDetailsResponse. Here the native price updates are posted to
     * the GL thread, and then queryPurchases is queued on the calling thread.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult == null) {
            Log.d(TAG, "onProductDetailsResponse: billingResult is null");
            getInstance().publishStorePackageDetailsFetchedEvent(false,null);
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            getInstance().publishStorePackageDetailsFetchedEvent(false,null);
            return;
        }

        if (productDetailsList == null) {
            Log.d(TAG, "productDetailsList is null");
            getInstance().publishStorePackageDetailsFetchedEvent(false,null);
            return;
        }

        if (mProductDetailsMap == null){
            mProductDetailsMap = new HashMap<>(productDetailsList.size());
        }

        for (ProductDetails productDetails : productDetailsList) {
            mProductDetailsMap.put(productDetails.getProductId(), productDetails);
            // Each product gets its own GL-thread Runnable. The loop variable is effectively
            // final, so each Runnable keeps its own details.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Update product lists before querying purchases.
                    Amount amount = getAmountFromProductDetails(productDetails);
                    BillingManager.this.nativeUpdatePackageDetails(
                            productDetails.getProductId(), "price_amount",
                            Double.toString(amount.getPrice()));
                    BillingManager.this.nativeUpdatePackageDetails(
                            productDetails.getProductId(), "price_currency_code",
                            amount.getCurrencyCode());
                }
            });
        }

        final Runnable runnableQueryPurchases = new Runnable() {
            @Override
            public void run() {
                BillingManager.getInstance().queryPurchases();
            }
        };
        getInstance().runOnMainThread(runnableQueryPurchases, false);
    }

    /**
     * Only OK responses for tokens stored by consumeAsync or consumeAsyncNew are used. The entry
     * is removed, and a purchase_consumed event with product, time, order id, currency and revenue
     * goes to both Facebook and Firebase.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult == null) {
            Log.d(TAG, "billingResult is null");
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            return;
        }

        Purchase purchase = mTokenToPurchaseMap.get(purchaseToken);
        if (purchase == null) {
            return;
        }
        // The entry is removed before the details lookup, so it is gone even if the lookup below
        // returns early.
        mTokenToPurchaseMap.remove(purchaseToken);

        Bundle fbParam = new Bundle(5);
        fbParam.putCharSequence("product_id", purchase.getProducts().get(0));
        fbParam.putCharSequence("purchase_time",
                String.valueOf(purchase.getPurchaseTime()));
        fbParam.putCharSequence("order_id", purchase.getOrderId());
        double fbRevenue;
        if (getInstance().isProductDetailsFeatureSupported()){
            ProductDetails productDetails = getProductDetails(purchase.getProducts().get(0));
            if (productDetails == null){
                Log.d(TAG,"onConsumeResponse: productDetails is null");
                return;
            }
            Amount amount = getAmountFromProductDetails(productDetails);
            fbRevenue = BigDecimal.valueOf(amount.getPrice()).doubleValue();
            fbParam.putCharSequence("currency",
                    Currency.getInstance(amount.getCurrencyCode()).getCurrencyCode());
            fbParam.putDouble("revenue", fbRevenue);
        } else {
            // The legacy path looks up details by the first SKU; the other path uses the first
            // product id.
            SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails == null){
                Log.d(TAG, "onConsumeResponse: skuDetails is null");
                return;
            }
            Amount amount = getAmountFromSKUDetails(skuDetails);
            fbRevenue = BigDecimal.valueOf(amount.getPrice()).doubleValue();
            fbParam.putCharSequence("currency", Currency
                    .getInstance(amount.getCurrencyCode())
                    .getCurrencyCode());
            fbParam.putDouble("revenue", fbRevenue);
        }
        FacebookInterface.logFbEvent("purchase_consumed", fbRevenue, fbParam);
        FirebaseInterface.logFrEvent("purchase_consumed", fbParam);
    }

    /**
     * The in-app query is always issued, while the subscription query is issued only when
     * subscription ids are given. Both responses go to onProductDetailsResponse.
     */
    private void queryProductDetailsAsync(String[] inAppIds, String[] subsIds){
        QueryProductDetailsParams params = getInstance().buildQueryProductDetailsParams(inAppIds,
                          BillingClient.ProductType.INAPP);
        getInstance().mBillingClient.queryProductDetailsAsync(params, this);
        if (subsIds.length > 0) {
            QueryProductDetailsParams subsparams = getInstance().buildQueryProductDetailsParams(subsIds,
                              BillingClient.ProductType.SUBS);
            getInstance().mBillingClient.queryProductDetailsAsync(subsparams, this);
        }
    }

    /**
     * Legacy counterpart of queryProductDetailsAsync, with the same rule of always querying in-app
     * ids; both responses go to onSkuDetailsResponse.
     */
    private void querySkuDetailsAsync(String[] inAppIds, String[] subsIds) {
        SkuDetailsParams params = getInstance().buildSkuDetailsParams(inAppIds, BillingClient.SkuType.INAPP);
        getInstance().mBillingClient.querySkuDetailsAsync(params, this);
        if (subsIds.length > 0) {
            SkuDetailsParams subsparams = getInstance().buildSkuDetailsParams(subsIds, BillingClient.SkuType.SUBS);
            getInstance().mBillingClient.querySkuDetailsAsync(subsparams, this);
        }
    }

    /**
     * Tags the report with the emulator flag, then records it. Any exception from Crashlytics is
     * swallowed, so a logging failure never stops the caller.
     */
    private void logToCrashlytics(Exception e) {
        try {
            FirebaseCrashlytics.getInstance()
                    .setCustomKey("isLikelyEmulator", isLikelyEmulator);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ignored) {

        }
    }

    /**
     * Asks the client on every call, so the API choice can change between calls. The client must
     * be non-null. Only an OK response selects the ProductDetails path; any other code selects the
     * SkuDetails path.
     */
    private boolean isProductDetailsFeatureSupported(){
        final String PRODUCT_DETAILS = "fff";
        BillingResult billingResult = mBillingClient
                .isFeatureSupported(PRODUCT_DETAILS);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            Log.d(TAG,"isProductDetailsFeatureSupported true");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null both before any SKU details have arrived and for an id that is not cached.
     */
    private SkuDetails getSkuDetails(String sku) {
        if (mSkuDetailsMap == null){
            return null;
        }
        return mSkuDetailsMap.get(sku);
    }

    /**
     * Returns null both before any product details have arrived and for an id that is not cached.
     */
    private ProductDetails getProductDetails(String productID){
        if (mProductDetailsMap == null){
            return null;
        }
        return mProductDetailsMap.get(productID);
    }

    /**
     * For subscriptions, it uses the first pricing phase of the first offer. Example: 9990000
     * micros becomes 9.99 in that phase's currency. For a one-time product without offer details,
     * it returns 0.0 and "".
     */
    private Amount getAmountFromProductDetails(ProductDetails productDetails){
        if (isSubscriptionProduct(productDetails)){
            ProductDetails.PricingPhase pricePhase = productDetails.getSubscriptionOfferDetails()
                    .get(0)
                    .getPricingPhases()
                    .getPricingPhaseList()
                    .get(0);
            double price = pricePhase.getPriceAmountMicros() / 1000000.0;
            String currencyCode = pricePhase.getPriceCurrencyCode();
            return new Amount(price,currencyCode);
        }
        if (productDetails.getOneTimePurchaseOfferDetails() == null){
            return new Amount(0.0,"");
        }
        double price = productDetails.getOneTimePurchaseOfferDetails()
                .getPriceAmountMicros() / 1000000.0;
        String currencyCode =  productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        return new Amount(price,currencyCode);
    }

    /**
     * Converts micros to units, for example 990000 becomes 0.99, and pairs the result with the
     * SKU's currency code.
     */
    private Amount getAmountFromSKUDetails(SkuDetails skuDetails){
        double price = skuDetails.getPriceAmountMicros() / 1000000.0;
        String currencyCode = skuDetails.getPriceCurrencyCode();
        return new Amount(price,currencyCode);
    }

    /**
     * A product counts as a subscription exactly when it has subscription offer details.
     */
    private boolean isSubscriptionProduct(ProductDetails productDetails){
        if (productDetails.getSubscriptionOfferDetails() != null){
            return true;
        }
        return false;
    }

    /**
     * Returns the first group whose list contains the id, or "" when no group lists it.
     */
    private String getSubscriptionGroupFromPackageID(String packageID){
        for (Map.Entry<String, List<String>> entry : mSubscriptionGroups.entrySet() ) {
            if (entry.getValue().contains(packageID)){
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Publishes an object such as {"SUCCESS":false} or
     * {"SUCCESS":true,"SUB_TOKENS":{"VIP":token}}. If adding a field throws, the error is logged
     * and the partly built object is still published.
     */
    private void publishStorePackageDetailsFetchedEvent(boolean success, JSONObject subTokens){
        JSONObject billingDetails = new JSONObject();
        try {
            billingDetails.put("SUCCESS", success);
            if (subTokens != null){
                billingDetails.put("SUB_TOKENS", subTokens);
            }
        } catch (JSONException e) {
            Log.e("storeDetails put:", e.toString());
        }
        AppActivity.publishEvent("eventStorePackageDetailsFetched",
                            billingDetails.toString());
    }

    /**
     * Implemented in native code. handlePurchase calls it on the GL thread with the price and
     * currency from cached details, or 0.0 and "" when none are cached.
     */
    private native void nativeVerifyPurchase(String packageName, String orderId, String signature,
            String token, String purchaseData, String currencyCode, double price);

    /**
     * Implemented in native code. It receives one key/value pair per call; the details callbacks
     * send "price_amount" and "price_currency_code" for each product.
     */
    private native void nativeUpdatePackageDetails(String packageName, String key, String value);

}
