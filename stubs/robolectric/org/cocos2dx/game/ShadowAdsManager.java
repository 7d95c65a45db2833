// Part of the C++ game's stand-in: receives AdsManager's native calls (GBInterstitialAd, GBRewardedAd
// and GBBannerAd reach the game through them).
package org.cocos2dx.game;

import com.brasavex.ads.AdsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdsManager.class)
public class ShadowAdsManager {
    @Implementation
    protected static void nativeOnAdLoadRequested(String source, int adType, String adUnit, boolean isPreload) {
        Game.record("nativeOnAdLoadRequested", source, adType, adUnit, isPreload);
    }

    @Implementation
    protected static void nativeOnAdLoaded(String source, int adType, String adUnit, boolean isPreload) {
        Game.record("nativeOnAdLoaded", source, adType, adUnit, isPreload);
    }

    @Implementation
    protected static void nativeOnAdLoadFailed(String source, int adType, String adUnit, boolean isPreload, int code, String reason) {
        Game.record("nativeOnAdLoadFailed", source, adType, adUnit, isPreload, code, reason);
    }

    @Implementation
    protected static void nativeOnAdShowFailed(String source, int adType, String adUnit, int code, String description) {
        Game.record("nativeOnAdShowFailed", source, adType, adUnit, code, description);
    }

    @Implementation
    protected static void nativeOnAdShown(String source, int adType, String adUnit) {
        Game.record("nativeOnAdShown", source, adType, adUnit);
    }

    @Implementation
    protected static void sendBQData(String eventName, String eventValue, String adActionType, String nativeAdType, String adSource) {
        Game.record("sendBQData", eventName, eventValue, adActionType, nativeAdType, adSource);
    }

    @Implementation
    protected static void nativeOnAdWatchCancelled(String source, int adType, String adUnit) {
        Game.record("nativeOnAdWatchCancelled", source, adType, adUnit);
    }

    @Implementation
    protected static void nativeOnWatchResult(String source, String adData, int ecpm) {
        Game.record("nativeOnWatchResult", source, adData, ecpm);
    }

    @Implementation
    protected static void nativeOnWatchSuccess() {
        Game.record("nativeOnWatchSuccess");
    }

    @Implementation
    protected static void nativeOnInterstitialAdFail(String source, int adType) {
        Game.record("nativeOnInterstitialAdFail", source, adType);
    }

    @Implementation
    protected static void nativeOnInterstitialAdSuccess(int adType) {
        Game.record("nativeOnInterstitialAdSuccess", adType);
    }

    @Implementation
    protected static void nativeOnRewardedAdFailedToLoad(int type, String source) {
        Game.record("nativeOnRewardedAdFailedToLoad", type, source);
    }
}
