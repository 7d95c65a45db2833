// Stand-in for the Google Mobile Ads SDK (see MobileAds): what its InterstitialAd and RewardedAd share.
// A load answers with an ad for the requested unit; a show reports, on the main thread, shown, the
// paid impression, the reward (rewarded ads) and dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback callback = new FullScreenContentCallback() {};
    private OnPaidEventListener paidListener;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <AdT extends FullScreenAd> void answer(AdT ad, AdLoadCallback<AdT> callback) {
        MobileAds.answer(() -> callback.onAdLoaded(ad), callback::onAdFailedToLoad);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    protected void present(Runnable reward) {
        MobileAds.post(() -> {
            callback.onAdShowedFullScreenContent();
            if (paidListener != null) {
                paidListener.onPaidEvent(AdValue.IMPRESSION);
            }
            reward.run();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
