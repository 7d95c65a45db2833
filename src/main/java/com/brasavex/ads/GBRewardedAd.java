/*
 * Keeps a pool of loaded AdMob rewarded ads for one ad unit and shows them on request. Unlike the
 * interstitial pool, a play request against an empty pool is remembered in `pending`. The next
 * successful load then shows the ad immediately, while a final failed load reports the failure
 * through onRewardedAdFailedToLoad. Loads and shows run on the UI thread, and callbacks report to
 * native code and analytics. The outcome of a show reaches native code through nativeOnWatchResult
 * ("success" on dismissal, "fail" on show failure), separately from the reward callback.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class GBRewardedAd {
    public String adUnit;
    public ArrayList<RewardedAd> ads;
    /**
     * Count of issued load requests whose callback has not yet arrived.
     */
    public int loading = 0;
    /**
     * Delayed reloads used since the last successful load; at most 2, reset to 0 on a load.
     */
    public int retry = 0;
    /**
     * Target pool size; any preload_num of 1 or less leaves it at 1.
     */
    public int preload = 1;
    /**
     * Set by playAd when the pool is empty; cleared either when a load succeeds and the deferred
     * show runs, or when the last outstanding load fails.
     */
    public boolean pending = false;
    public boolean showing = false;
    public boolean smartSegmentEnabled;

    public String TAG;
    public String source;
    AdsManager.RewardedAdType placement;

    public GBRewardedAd(String _adUnit, boolean segmentEnabled, int preload_num) {
        adUnit = _adUnit;
        if (preload_num > 1)
            preload = preload_num;
        ads = new ArrayList<>(preload);
        smartSegmentEnabled = segmentEnabled;
        TAG = "GBRewardedAd_" + segmentEnabled;
        source = "";
    }

    public void preloadAd() {
        Log.d(TAG, "preloadAd");
        // Only pooled ads are counted; in-flight loads are not subtracted, e.g. preload 2 with an
        // empty pool starts two loads.
        for (int i = ads.size(); i < preload; ++i) {
            loadAd();
        }
    }

    private void loadAd() {
        final AppActivity context = AppActivity.getInstance();
        // No activity means no request and no change to `loading`.
        if (context == null) return;
        context.runOnUiThread(() -> {
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(final RewardedAd rewardedAd) {
                    ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                    Log.d(TAG, "onAdLoaded " + rewardedAd.getAdUnitId() + " " + responseInfo.getResponseId() + " " + responseInfo.getMediationAdapterClassName());
                    ads.add(rewardedAd);
                    --loading;
                    retry = 0;
                    AdsManager.updateAdCount();
                    // A play request that found the pool empty is served here: the ad just added
                    // is shown through playAd with the stored placement and source.
                    if (pending) {
                        pending = false;
                        playAd(placement, source);
                    }
                    AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, pending);
                }

                @Override
                public void onAdFailedToLoad(final LoadAdError loadAdError) {
                    // Handle the error.
                    Log.d(TAG, "onAdFailedToLoad: " + loadAdError.toString());
                    --loading;
                    // Failure is escalated only once the last outstanding request has ended. For
                    // example, an empty pool with preload 2 starts two loads; the first failure
                    // leaves loading at 1 and reports nothing, and the second reports once.
                    if (loading == 0) {
                        if (ads.size() == 0 && retry < 2) {
                            ++retry;
                            // make sure to run on main thread by using Handler
                            final Handler handler = new Handler(Looper.getMainLooper());
                            // Runs after 360000 ms (six minutes); preloadAd takes no source, so
                            // later callbacks keep using the current source field.
                            handler.postDelayed(GBRewardedAd.this::preloadAd, 360000);
                        }
                        AdsManager.onRewardedAdFailedToLoad(placement, pending, source);
                        pending = false;
                    }
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, pending, loadAdError.getCode(), loadAdError.getMessage()));
                    AdsManager.sendBQData("adLoad_error", "", "","rewarded", source);
                }
            };
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(context, adUnit, adRequest, adLoadCallback);
            // The in-flight counter is raised only inside the UI runnable, after the load call is
            // issued.
            ++loading;
            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadRequested(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, pending));
        });
    }

    /**
     * Reference comparison; an ad not in the pool is only logged.
     */
    private void removeAd(final RewardedAd ad) {
        Iterator it = ads.iterator();
        while(it.hasNext()) {
            if (it.next() == ad) {
                it.remove();
                AdsManager.updateAdCount();
                return;
            }
        }
        Log.e(TAG, "removeAd not found");
    }

    /**
     * Ignored while an ad is being shown. Otherwise shows the oldest pooled ad, or marks the request
     * pending and starts loading when the pool is empty.
     */
    public void playAd(AdsManager.RewardedAdType _placement, String _source) {
        Log.d(TAG, "playAd");
        if (showing) {
            Log.e(TAG, "playAd already showing");
            return;
        }
        placement = _placement;
        source = _source;
        Iterator<RewardedAd> it = ads.iterator();
        if (it.hasNext()) {
            // The ad stays pooled until dismissal or show failure removes it; `showing` blocks a
            // second play meanwhile.
            showAd(it.next());
        } else {
            // The pending flag is set before loading starts so the onAdLoaded callback sees it.
            pending = true;
            preloadAd();
        }
    }

    private void showAd(final RewardedAd rAd) {
        AppActivity context = AppActivity.getInstance();
        if (context == null) return;
        // Set before scheduling the show, so a playAd arriving before the UI runnable is ignored.
        showing = true;
        context.runOnUiThread(() -> {
            rAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Log.d(TAG, "onAdClicked");
                    AdsManager.sendBQData("ad_click", "", "click", "rewarded", source);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.d(TAG, "onAdFailedToShowFullScreenContent: " + adError.toString());
                    showing = false;
                    // Removing first lets preloadAd see the smaller pool and load a replacement.
                    removeAd(rAd);
                    preloadAd();
                    // Both native notifications run in one runNative call, with the watch result
                    // first.
                    AppActivity.runNative(() -> {
                        AdsManager.nativeOnWatchResult("fail", source, AdsManager.AdType.RewardedAd.ordinal());
                        AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, adError.getCode(), adError.getMessage());
                    });
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "onAdShowedFullScreenContent");
                    showing = true;
                    AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit));
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d(TAG, "onAdDismissedFullScreenContent");
                    showing = false;
                    // Same remove-then-refill order as on failure; the watch result here is
                    // "success" regardless of whether a reward was earned.
                    removeAd(rAd);
                    preloadAd();
                    AppActivity.runNative(() -> AdsManager.nativeOnWatchResult("success", source, AdsManager.AdType.RewardedAd.ordinal()));
                    AdsManager.sendBQData("ad_close", "", "", "rewarded", source);
                }
            });

            rAd.setOnPaidEventListener(adValue -> {
                Log.d(TAG, "onPaidEvent");
                Bundle params = new Bundle();
                params.putLong("valuemicros", adValue.getValueMicros());
                params.putString("currency", adValue.getCurrencyCode());
                params.putString("precision", String.valueOf(adValue.getPrecisionType()));
                // Unlike the interstitial path, the network parameter here is the literal
                // "AdsManager".
                params.putString("network", "AdsManager");
                params.putString("adunitid", adUnit);
                String name = adValue.getCurrencyCode();
                AdapterResponseInfo loadedAdapterResponse = rAd.getResponseInfo().getLoadedAdapterResponseInfo();
                if (loadedAdapterResponse != null) {
                    String adSourceName = loadedAdapterResponse.getAdSourceName();
                    String adSourceId = loadedAdapterResponse.getAdSourceId();
                    String adSourceInstanceName = loadedAdapterResponse.getAdSourceInstanceName();
                    String adSourceInstanceId = loadedAdapterResponse.getAdSourceInstanceId();
                    // The label takes the form
                    // currency,adSourceName,adSourceId,adSourceInstanceName,adSourceInstanceId,source
                    // when adapter info exists; it goes to sendBQData only, not to the Firebase
                    // bundle.
                    name = name.concat(",").concat(adSourceName).concat(",").concat(adSourceId).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId).concat(",").concat(source);
                }
                FirebaseInterface.logFrEvent("paid_ad_impression", params);
                // Micros to currency units, e.g. 250000 becomes 0.25, which is then sent to
                // BigQuery data and Adjust.
                Double revenue = adValue.getValueMicros() / 1000000.0;
                AdsManager.sendBQData("revenue_ad", revenue.toString(), String.valueOf(adValue.getPrecisionType()), "rewarded", name);
                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                adRevenue.setRevenue(revenue, adValue.getCurrencyCode());
                Adjust.trackAdRevenue(adRevenue);
            });

            // The reward listener fires nativeOnWatchSuccess when a reward is earned, separately
            // from the dismissal callback that reports the watch result.
            rAd.show(context, rewardItem -> AppActivity.runNative(AdsManager::nativeOnWatchSuccess));
        });
    }
}
