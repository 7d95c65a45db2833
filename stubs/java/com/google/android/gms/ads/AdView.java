// Stand-in for the Google Mobile Ads SDK's AdView (see MobileAds): a banner view that takes its ad
// size, answers a load on the main thread (loaded, then the paid impression, or no fill) and stops
// answering once destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private final ResponseInfo responseInfo = new ResponseInfo();
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener = new AdListener() {};
    private OnPaidEventListener paidListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        // The request and unit id are ignored here, while the real SDK throws
        // IllegalStateException when the size or unit id is unset before loading.
        MobileAds.answer(() -> {
            if (!destroyed) {
                adListener.onAdLoaded();
                if (paidListener != null) {
                    paidListener.onPaidEvent(AdValue.IMPRESSION);
                }
            }
        }, error -> {
            if (!destroyed) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    /**
     * This body is empty, while the real view pauses its extra work, such as refreshing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
    }
}
