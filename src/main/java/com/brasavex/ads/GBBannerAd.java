/*
 * Wraps one adaptive banner AdView placed at the top of the activity. loadAd adds the view on the
 * UI thread and waits for its first global layout before sizing it and requesting an ad, since the
 * width the adaptive size needs is known only then. The listener passes load, failure and open
 * events to native code and sends analytics rows; paid events also report revenue to Adjust.
 * hideAd, showAd and destroyAd post their work to the UI thread and rely on adView having been
 * created by loadAd.
 */
package com.brasavex.ads;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;

import org.cocos2dx.cpp.AppActivity;

public class GBBannerAd {

    public enum AdPosition {
        Top,
    }

    private String TAG = "GBBannerAd";
    private AdView adView;
    private GBBannerAd.AdPosition adPosition;
    private String source;
    private String adUnit;
    /**
     * Global layout fires many times, so this flag limits sizing and the ad request to the first
     * pass.
     */
    private Boolean initialLayoutComplete = false;

    public GBBannerAd(String source, String adUnit) {
        this.source = source;
        // Every source currently resolves to Top.
        this.adPosition = getBannerAdPosition(source);
        this.adUnit = adUnit;
    }

    public void loadAd() {
        AppActivity activity = AppActivity.getInstance();
        if (null == activity) {
            return;
        }

        activity.runOnUiThread(() -> {
            RelativeLayout.LayoutParams params = getParams(this.adPosition);

            // adView is created inside the UI-thread runnable, so it stays null until that
            // runnable has run.
            adView = new AdView(AppActivity.getInstance().getApplicationContext());
            AppActivity.getInstance().addContentView(adView, params);

            AdListener adListener = new AdListener() {
                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClicked");
                    AdsManager.sendBQData("ad_click","","click","banner",source);
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed");
                    AdsManager.sendBQData("ad_close","","","banner",source);
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded");
                    // The paid-event listener is set only when an ad has loaded, so revenue is
                    // reported only for loaded ads.
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.BannerAd.ordinal(), adUnit,false));
                    adView.setOnPaidEventListener(adValue -> {
                        Log.d(TAG, "onPaidEvent");
                        // Converts micros to currency units: 1,500,000 micros gives 1.5.
                        Double revenue =  adValue.getValueMicros()/1000000.0;
                        String currency = adValue.getCurrencyCode();
                        AdapterResponseInfo responseInfo  = adView.getResponseInfo().getLoadedAdapterResponseInfo();
                        if(responseInfo!=null) {
                            String name = responseInfo.getAdSourceName();
                            String id = responseInfo.getAdSourceId();
                            String adSourceInstanceName = responseInfo.getAdSourceInstanceName();
                            String adSourceInstanceId = responseInfo.getAdSourceInstanceId();
                            // When adapter info exists, the currency field becomes a comma-joined
                            // row: currency code, source name, source id, instance name, instance
                            // id and the banner source.
                            currency = currency.concat(",").concat(name).concat(",").concat(id).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId)
                                    .concat(",").concat(source);
                        }
                        // The precision type is sent as the string of its int value.
                        AdsManager.sendBQData("revenue_ad",revenue.toString(),String.valueOf(adValue.getPrecisionType()),"banner",currency);

                        AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                        adRevenue.setRevenue(revenue, adValue.getCurrencyCode());
                        Adjust.trackAdRevenue(adRevenue);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(TAG, "onAdFailedToLoad: "+loadAdError.toString());
                    // Sends the error code and message to native code, then writes an adLoad_error
                    // analytics row.
                    AppActivity.runNative(()->AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.BannerAd.ordinal(), adUnit,false, loadAdError.getCode(), loadAdError.getMessage()));
                    AdsManager.sendBQData("adLoad_error","","","banner",source);
                }

                @Override
                public void onAdOpened() {
                    Log.d(TAG, "onAdOpened");
                    AppActivity.runNative(()->AdsManager.nativeOnAdShown(source, AdsManager.AdType.BannerAd.ordinal(), adUnit));
                }
            };

            // This is needed because not all layouts and/or device screens have been initialized yet.
            adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Later layout passes fall through, so a view that is resized or laid out
                    // again is never reloaded.
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true;

                        // The adaptive size depends on the usable width of the device.
                        AdSize adSize = getAdSize();

                        // Set the size and ad unit ID on the AdView, then load it.
                        adView.setAdSize(adSize);
                        // The size and unit ID are set before loadAd, since the request needs
                        // both.
                        adView.setAdUnitId(adUnit);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                        adView.setAdListener(adListener);
                    }
                }
            });
        });

    }

    /**
     * Uses the view's own width once it is laid out, or else the window width; pixels divided by
     * density give dp, so 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        float width = adView.getWidth();

        if (width == 0) {
            width = getScreenWidth();
        }

        int adWidth = (int) (width / AppActivity.getInstance().getResources().getDisplayMetrics().density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                AppActivity.getInstance().getApplicationContext(), adWidth);
    }

    private RelativeLayout.LayoutParams getParams(AdPosition position) {
        switch (position) {
            case Top:
                // Full width, height wrapped to the banner, anchored to the top of the parent.
                RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                topParams.addRule(RelativeLayout.CENTER_VERTICAL);
                return topParams;
            default:
                return null;
        }
    }

    /**
     * Pauses the view and sets it to GONE so it takes no layout space; adView must already exist.
     */
    public void hideAd() {
        AppActivity activity = AppActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.pause();
                adView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resumes the view and makes it visible again, undoing hideAd.
     */
    public void showAd() {
         AppActivity activity = AppActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.resume();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * hideAd's runnable is queued before the destroy runnable, so on the UI thread the view is
     * paused and hidden before it is destroyed.
     */
    public void destroyAd() {
        hideAd();

        AppActivity activity = AppActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.destroy();
            }
        });
    }

    /**
     * Reads the height without switching to the UI thread; it is 0 until the view is laid out, and
     * is divided by density to get dp.
     */
    public float getAdHeight() {
        float adHeight = 0.0f;

        if (null != adView) {
            adHeight = adView.getHeight();
            adHeight /= AppActivity.getInstance().getApplicationContext().getResources().getDisplayMetrics().density; // convert to dp
        }

        return adHeight;
    }

    private static AdPosition getBannerAdPosition(String source) {
        switch (source){
            case AdsManager.InGameTop:
                return AdPosition.Top;
            default: {
                return AdPosition.Top;
            }
        }
    }

    /**
     * From API 30 (R) it uses the current window bounds; older versions fall back to widthPixels
     * from the display metrics.
     */
    private float getScreenWidth() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {

            WindowManager windowManager = AppActivity.getInstance().getWindowManager();
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            return bounds.width();
        } else {
            return AppActivity.getInstance().getResources().getDisplayMetrics().widthPixels;
        }
    }
}
