/*
 * Runs BillingManager against a BillingClient whose static fields choose whether purchases pay,
 * whether the product-details API is supported, what the next setup returns and what is owned.
 * start() clears the singleton by reflection and resets those fields. Each test, and each pass of
 * the two loop tests, therefore begins with a new manager and nothing owned. Results are read from
 * Game.calls and from the log lines written under the BillingClient, Adjust, FirebaseAnalytics,
 * AppEventsLogger and Crashlytics tags.
 */
package com.brasavex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.game.Game;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String[] COINS = {"coins_100"};
    /**
     * Two subscriptions reported under the one key VIP, so buying one replaces the other.
     */
    private static final String[] VIP = {"jk_vip_subscription_knight", "jk_vip_subscription_king"};
    /**
     * What a fetch publishes when no subscription is active; tests build the owned form by
     * replacing {} with a VIP token.
     */
    private static final String NO_SUBS = "publishEvent[eventStorePackageDetailsFetched, {\"SUCCESS\":true,\"SUB_TOKENS\":{}}]";
    private static final List<String> COINS_PRICE = Arrays.asList(
            "nativeUpdatePackageDetails[coins_100, price_amount, 0.99]",
            "nativeUpdatePackageDetails[coins_100, price_currency_code, USD]");
    private ActivityController<AppActivity> app;

    @Before
    public void start() throws Exception {
        // Drops the static singleton so the next activity setup builds a new manager.
        Field instance = BillingManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These static flags must be reset here because the loop tests call start() again partway
        // through.
        BillingClient.paid = false;
        BillingClient.productDetailsSupported = true;
        BillingClient.owned.clear();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        // Drops whatever the activity's setup reported so tests see only their own calls.
        Game.calls();
        Game.calls.clear();
    }

    /**
     * Fetches the coins and the given subscriptions and throws away the reports, so later
     * purchases find their products in the catalogue.
     */
    private void fetch(String[] subsIds) {
        BillingManager.queryProductDetails(COINS, subsIds);
        Game.calls();
        Game.calls.clear();
    }

    @Test
    public void theCataloguePricesReachTheGameOnTheProductDetailsAndSkuDetailsPaths() throws Exception {
        // One pass per API path, product details then SKU details, each starting from a reset
        // state.
        for (boolean productDetails : new boolean[] {true, false}) {
            start();
            BillingClient.productDetailsSupported = productDetails;
            // The unknown id yields no details call, and the fetch ends by publishing NO_SUBS
            // twice.
            BillingManager.queryProductDetails(new String[] {"coins_100", "unknown"}, new String[] {VIP[0]});

            assertEquals(Arrays.asList(COINS_PRICE.get(0), COINS_PRICE.get(1),
                    "nativeUpdatePackageDetails[jk_vip_subscription_knight, price_amount, 4.99]",
                    "nativeUpdatePackageDetails[jk_vip_subscription_knight, price_currency_code, USD]",
                    NO_SUBS, NO_SUBS), Game.calls());
        }
    }

    @Test
    public void anUnpaidPurchaseFailsForTheLastProduct() {
        fetch(new String[0]);
        // VIP[0] wasn't fetched, so the purchase doesn't start.
        assertFalse(BillingManager.startPurchase(VIP[0]));
        // It starts, but with paid false the game gets a response then a failure and nothing
        // becomes owned.
        assertTrue(BillingManager.startPurchase("coins_100"));

        assertEquals(Arrays.asList("publishStringEvent[eventPaymentResponse, coins_100]",
                "publishStringEvent[eventPaymentFailure, coins_100]"), Game.calls());
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void aPaidPurchaseIsVerifiedAgainWhenBoughtWhileOwnedThenFinishedWithRevenueFirstDeviceAndConsumeEvents() {
        // The user id later appears as user_id in both Adjust events.
        Cocos2dxHelper.setStringForKey("SK:user:pid", "p7");
        fetch(new String[0]);
        BillingClient.paid = true;
        assertTrue(BillingManager.startPurchase("coins_100"));
        List<String> calls = Game.calls();
        Purchase purchase = BillingClient.owned.get(0);
        String order = purchase.getOrderId();
        // A paid purchase goes to the game for verification with the order id, an empty field, the
        // token, the JSON, currency and price.
        assertEquals(Collections.singletonList("nativeVerifyPurchase[coins_100, " + order + ", , "
                + purchase.getPurchaseToken() + ", " + purchase.getOriginalJson() + ", USD, 0.99]"), calls);
        assertTrue(BillingManager.startPurchase("coins_100"));
        // Buying a product already owned sends the same verification twice, then publishes
        // NO_SUBS.
        assertEquals(Arrays.asList(calls.get(0), calls.get(0), NO_SUBS), Game.calls());

        // With all five flags true the finish logs revenue, first-device revenue and consume
        // events, and consumes the purchase.
        BillingManager.finishPurchase("coins_100", order, true, true, true, true, true);
        Game.calls();

        // The first-device event is sent with 0.0 and uses the order id prefixed with fd_ as its
        // order and txn_id.
        assertEquals(Arrays.asList("trackEvent azv004 0.99 USD order " + order + " {user_id=p7, txn_id=" + order + "}",
                "trackEvent srww47 0.0 USD order fd_" + order + " {user_id=p7, txn_id=fd_" + order + "}"), logs("Adjust"));
        String firebase = logs("FirebaseAnalytics").toString();
        assertTrue(firebase, firebase.matches("\\[logEvent iap_revenue_first_device .*txn_id=fd_" + order + ".*"
                + ", logEvent purchase_consumed .*order_id=" + order + ".*"));
        assertTrue(firebase.contains("revenue=0.99"));
        String facebook = logs("AppEventsLogger").toString();
        assertTrue(facebook, facebook.matches("\\[logPurchase 0.99 USD .*fb_iap_product_title=100 Coins.*"
                + ", logEvent purchase_consumed 0.99 .*"));
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void resumeRequeriesPurchasesAndANewSubscriptionReplacesItsGroupsActiveOneOnBothPaths() throws Exception {
        for (boolean productDetails : new boolean[] {true, false}) {
            start();
            BillingClient.productDetailsSupported = productDetails;
            fetch(VIP);
            BillingClient.paid = true;
            BillingManager.startPurchase("coins_100");
            BillingManager.startPurchase(VIP[0]);
            Game.calls();
            // Index 1 is the knight subscription because the coins were bought first.
            String knight = BillingClient.owned.get(1).getPurchaseToken();
            Game.calls.clear();
            // Pause and resume query purchases again. Both owned items are verified again and the
            // knight token is published under VIP.
            app.pause().resume();
            List<String> calls = Game.calls();
            assertEquals(3, calls.size());
            assertTrue(calls.get(0).startsWith("nativeVerifyPurchase[coins_100, "));
            assertTrue(calls.get(1).startsWith("nativeVerifyPurchase[jk_vip_subscription_knight, "));
            assertEquals(NO_SUBS.replace("{}", "{\"VIP\":\"" + knight + "\"}"), calls.get(2));

            Game.calls.clear();
            // King replaces knight in the same group: two items stay owned and index 1 becomes
            // king.
            BillingManager.startPurchase(VIP[1]);
            app.pause().resume();
            calls = Game.calls();

            assertEquals(2, BillingClient.owned.size());
            String king = BillingClient.owned.get(1).getPurchaseToken();
            assertEquals(4, calls.size());
            assertTrue(calls.get(0).startsWith("nativeVerifyPurchase[jk_vip_subscription_king, "));
            // King is verified twice, once for the purchase and once for the resume query.
            assertTrue(calls.get(2).startsWith("nativeVerifyPurchase[jk_vip_subscription_king, "));
            assertEquals(NO_SUBS.replace("{}", "{\"VIP\":\"" + king + "\"}"), calls.get(3));
        }
    }

    @Test
    public void setupResultsKeepDropOrRebuildAndThePendingQueueRunsOnce() {
        BillingManager manager = BillingManager.getInstance();
        manager.onDestroy();
        // With DEVELOPER_ERROR from setup the query reports nothing, and Crashlytics records an
        // IllegalStateException whose message starts with 5.
        BillingClient.nextSetupResponse = BillingResponseCode.DEVELOPER_ERROR;
        BillingManager.queryProductDetails(COINS, new String[0]);
        assertEquals(Collections.emptyList(), Game.calls());
        assertTrue(logs("Crashlytics").get(1).startsWith("recordException java.lang.IllegalStateException: 5 "));

        BillingClient first = manager.getBillingClient();
        // A disconnect on the next setup builds a new client, and the query that waited runs once,
        // reporting coin prices and NO_SUBS.
        BillingClient.nextSetupResponse = BillingResponseCode.SERVICE_DISCONNECTED;
        manager.onCreate();
        assertEquals(Arrays.asList(COINS_PRICE.get(0), COINS_PRICE.get(1), NO_SUBS), Game.calls());
        assertNotSame(first, manager.getBillingClient());

        Game.calls.clear();
        manager.onDestroy();
        // The query made while billing is unavailable still reports nothing after onCreate, even
        // though the new client is ready.
        BillingClient.nextSetupResponse = BillingResponseCode.BILLING_UNAVAILABLE;
        BillingManager.queryProductDetails(COINS, new String[0]);
        Game.calls();
        manager.onCreate();
        assertEquals(Collections.emptyList(), Game.calls());
        assertTrue(manager.getBillingClient().isReady());
    }

    @Test
    public void declinedPaymentsShowPlaysInAppMessageOverTheActivity() {
        BillingManager.checkAndShowDeclinedPayments();
        Game.calls();

        // The activity goes to showInAppMessages with the category list [2].
        assertEquals(Collections.singletonList("showInAppMessages " + app.get() + " categories [2]"), logs("BillingClient"));
    }

    /**
     * Messages logged under one tag, in order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(java.util.stream.Collectors.toList());
    }
}
