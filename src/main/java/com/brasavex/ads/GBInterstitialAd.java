/*
 * Keeps a pool of loaded AdMob interstitial ads for one ad unit, topped up to `preload` entries,
 * and shows them one at a time. preloadAd starts one load per missing slot, and each load runs on
 * the UI thread. Each load result updates the pool and the in-flight `loading` counter, then is
 * reported to native code through AppActivity.runNative. playAd takes the first pooled ad, marks
 * `showing` and attaches full-screen callbacks. Dismissal or show failure removes that ad and
 * refills the pool, while paid events are sent to Firebase, sendBQData and Adjust.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class GBInterstitialAd {
    public String adUnit;
    public ArrayList<InterstitialAd> ads;
    /**
     * Number of load requests still awaiting a callback: incremented in loadAd after
     * InterstitialAd.load and decremented in both load callbacks.
     */
    public int loading = 0;
    /**
     * Delayed reloads scheduled since the last successful load; capped at 2 by onAdFailedToLoad
     * and reset to 0 by onAdLoaded.
     */
    public int retry = 0;
    /**
     * Target pool size; stays 1 unless the constructor receives a value above 1, so 0 or a
     * negative preload_num still gives 1.
     */
    public int preload = 1;
    /**
     * True from the moment a show is scheduled until dismissal or show failure; while set, playAd
     * refuses to show.
     */
    public boolean showing = false;
    public boolean smartSegmentEnabled;
    public boolean videoEnabled;

    public String TAG;
    public String source;
    AdsManager.InterstitialAdType placement;

    public GBInterstitialAd (String _adUnit, boolean segmentEnabled, boolean youTube, int preload_num) {
        adUnit = _adUnit;
        if (preload_num > 1)
            preload = preload_num;
        ads = new ArrayList<>(preload);
        smartSegmentEnabled = segmentEnabled;
        videoEnabled = youTube;
        // The log tag encodes both flags, e.g. segmentEnabled true and youTube false give
        // "GBInterstitialAd_true_false".
        TAG = "GBInterstitialAd_" + segmentEnabled + "_" + youTube;
        source = "";
    }

    public void preloadAd(String _source) {
        Log.d(TAG, "preload");
        // Stored source is reused by every later callback and delayed reload until the next
        // preloadAd or playAd call overwrites it.
        source = _source;
        // The gap is measured against ads.size() only, without subtracting loads still in flight.
        // For example, with preload 3 and one pooled ad, two loads start.
        for (int i = ads.size(); i < preload; ++i) {
            loadAd();
        }
    }

    private void loadAd() {
        final AppActivity context = AppActivity.getInstance();
        // Without a live activity nothing is requested and `loading` is left unchanged.
        if (context == null) return;
        context.runOnUiThread(() -> {
            InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(final InterstitialAd ad) {
                    ResponseInfo responseInfo = ad.getResponseInfo();
                    Log.d(TAG, "onAdLoaded " + ad.getAdUnitId() + " " + responseInfo.getResponseId() + " " + responseInfo.getMediationAdapterClassName());
                    ads.add(ad);
                    // This callback releases its slot in the in-flight count; it also clears the
                    // retry budget so a later run of failures gets two delayed reloads again.
                    --loading;
                    retry = 0;
                    AdsManager.updateAdCount();
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, false));
                }

                @Override
                public void onAdFailedToLoad(final LoadAdError loadAdError) {
                    // Handle the error.
                    Log.d(TAG, "onAdFailedToLoad");
                    --loading;
                    // A reload is scheduled only when this was the last outstanding request, the
                    // pool is still empty and fewer than two retries were used. With two
                    // consecutive failed rounds, retry reaches 2, and a third failed round
                    // schedules nothing.
                    if (loading == 0 && ads.size() == 0 && retry < 2) {
                        ++retry;
                        // make sure to run on main thread by using Handler
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // The delay is 360000 ms, i.e. six minutes; the runnable reads the source
                        // field when it fires, not when it was posted.
                        handler.postDelayed(() -> preloadAd(source), 360000);
                    }
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, false, loadAdError.getCode(), loadAdError.getMessage()));
                    AdsManager.sendBQData("adLoad_error", "", "", "interstitial", source);
                }
            };
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, adUnit, adRequest, adLoadCallback);
            // The counter is raised only inside the UI runnable, after the load call has been
            // issued.
            ++loading;
            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadRequested(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, false));
        });
    }

    /**
     * Matches by reference, so only the exact ad object handed to showAd is removed. A missing ad
     * is logged and the pool is left as it was.
     */
    private void removeAd(final InterstitialAd ad) {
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
     * Returns false when an ad is being shown or the pool is empty. The empty case also starts
     * loading, so a later call can succeed.
     */
    public boolean playAd(String source, AdsManager.InterstitialAdType _placement) {
        Log.d(TAG, "playAd");
        if (showing) {
            Log.e(TAG, "playAd already showing");
            return false;
        }
        placement = _placement;
        this.source = source;
        Iterator<InterstitialAd> it = ads.iterator();
        if (it.hasNext()) {
            // The ad stays in the pool during the show and leaves only on dismissal or failure.
            // True here means the show was scheduled, not that it appeared; false comes only from
            // a missing activity.
            return showAd(it.next());
        } else {
            // An empty pool starts loads using the new source, so a later playAd can find an ad.
            preloadAd(source);
            return false;
        }
    }

    private boolean showAd(final InterstitialAd iAd) {
        AppActivity context = AppActivity.getInstance();
        // Returning before `showing` is set leaves the object ready for another playAd.
        if (context == null) return false;
        showing = true;
        context.runOnUiThread(() -> {
            iAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Log.d(TAG, "onAdClicked");
                    AdsManager.sendBQData("ad_click", "", "click", "interstitial", source);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.d(TAG, "onAdFailedToShowFullScreenContent : " + adError.toString());
                    showing = false;
                    // The ad is removed before preloadAd so ads.size() no longer counts it and a
                    // replacement load is started.
                    removeAd(iAd);
                    preloadAd(source);
                    // The placement recorded by the last playAd is reported to AdsManager.
                    AdsManager.onInterstitialAdFail(source, placement);
                    AppActivity.runNative(() -> AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, adError.getCode(), adError.getMessage()));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "onAdShowedFullScreenContent");
                    // `showing` is set when the show is scheduled, so a second play before
                    // this is refused; it is false again on dismiss or show failure.
                    showing = true;
                    AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit));
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d(TAG, "onAdDismissedFullScreenContent");
                    showing = false;
                    // Same remove-then-refill order as the show-failure path, so the pool returns
                    // to its target size.
                    removeAd(iAd);
                    preloadAd(source);
                    AdsManager.onInterstitialAdSuccess(placement);
                    AdsManager.sendBQData("ad_close", "", "", "interstitial", source);
                }
            });
            iAd.setOnPaidEventListener(adValue -> {
                Log.d(TAG, "onPaidEvent");

                Bundle params = new Bundle();
                params.putLong("valuemicros", adValue.getValueMicros());
                params.putString("currency", adValue.getCurrencyCode());
                params.putString("precision", String.valueOf(adValue.getPrecisionType()));
                params.putString("network", "interstitial");
                params.putString("adunitid", adUnit);
                FirebaseInterface.logFrEvent("paid_ad_impression", params);
                // Micros are converted to currency units, e.g. 1500000 becomes 1.5.
                Double revenue = adValue.getValueMicros() / 1000000.0;
                String name = adValue.getCurrencyCode();
                AdapterResponseInfo loadedAdapterResponse = iAd.getResponseInfo().getLoadedAdapterResponseInfo();
                if (loadedAdapterResponse != null) {
                    String adSourceName = loadedAdapterResponse.getAdSourceName();
                    String adSourceId = loadedAdapterResponse.getAdSourceId();
                    String adSourceInstanceName = loadedAdapterResponse.getAdSourceInstanceName();
                    String adSourceInstanceId = loadedAdapterResponse.getAdSourceInstanceId();
                    // The label becomes
                    // currency,adSourceName,adSourceId,adSourceInstanceName,adSourceInstanceId,source
                    // when adapter info is present, otherwise just the currency code.
                    name = name.concat(",").concat(adSourceName).concat(",").concat(adSourceId).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId).concat(",").concat(source);
                }
                AdsManager.sendBQData("revenue_ad", revenue.toString(), String.valueOf(adValue.getPrecisionType()), "interstitial", name);
                // The same converted revenue and currency code are also reported to Adjust.
                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                adRevenue.setRevenue(revenue, adValue.getCurrencyCode());
                Adjust.trackAdRevenue(adRevenue);
            });
            // Showing happens on the UI thread after all listeners are attached, so no callback
            // can be missed.
            iAd.show(context);
        });
        return true;
    }
}
