// Part of the C++ game's stand-in: receives BillingManager's native calls (instance natives).
package org.cocos2dx.game;

import com.brasavex.iap.BillingManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BillingManager.class)
public class ShadowBillingManager {
    @Implementation
    protected void nativeVerifyPurchase(String packageName, String orderId, String signature,
            String token, String purchaseData, String currencyCode, double price) {
        Game.record("nativeVerifyPurchase", packageName, orderId, signature, token, purchaseData, currencyCode, price);
    }

    @Implementation
    protected void nativeUpdatePackageDetails(String packageName, String key, String value) {
        Game.record("nativeUpdatePackageDetails", packageName, key, value);
    }
}
