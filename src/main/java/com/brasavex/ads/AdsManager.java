/*
 * Sets up, shows and tracks ads for the game. initAdsManager either starts ads right away or runs
 * the consent flow first. init runs at most once: it pushes one consent value to the mediation
 * partners, initializes Mobile Ads, preloads a game-end interstitial and a reward-box rewarded ad,
 * and reads the advertising ID in the background. Native code asks for ads by passing enum
 * ordinals, which map to pooled GBRewardedAd and GBInterstitialAd entries kept in static maps
 * under short string keys. Results go back to native code through callbacks, mostly posted through
 * AppActivity.runNative, and a single banner is held in currentBannerAd.
 */
package com.brasavex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.brasavex.chaupar.BuildConfig;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ConfigController;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AdsManager {
    public static final boolean USE_TEST_ADS = false;
    public static final String ADS_LINK = "ca-app-pub-0000000000000000/0000000001";
    public static final String TEST_ADS_LINK = "ca-app-pub-3940256099942544/5224354917";
    /**
     * Set to true by the first init call and never reset, so SDK initialization and the first
     * preloads happen at most once per process.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private static final String ADS_MANAGER_TAG = "AdsManager";
    /**
     * Holds one entry under key "0" (getRewardedAdsKey(false)); getGBRewardedAd turns a
     * RewardedAdType into a key of this form.
     */
    private static final HashMap<String, GBRewardedAd> mRewardedAds = new HashMap<String, GBRewardedAd>() {{
        put(getRewardedAdsKey(false), new GBRewardedAd(ADS_LINK, false, 3));
    }};

    /**
     * Keyed by getInterstitialAdsKey: "00" is reached by InGameStatic, and "01" by GameEnd,
     * AdFillFailure and a non-experiment GameEndExperiment.
     */
    private static final HashMap<String, GBInterstitialAd> mInterstitialsAds = new HashMap<String, GBInterstitialAd>() {{
        put(getInterstitialAdsKey(false,false), new GBInterstitialAd("ca-app-pub-0000000000000000/0000000002",false,false, 1));
        put(getInterstitialAdsKey(false,true), new GBInterstitialAd("ca-app-pub-0000000000000000/0000000003",false,true, 2));
    }};

    /**
     * Returns false until initWithConsent has fetched consent information, so it can be called
     * before init without a null check.
     */
    public static boolean isPrivacyOptionsRequired() {
        return consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Does nothing when no activity exists; the form is shown on the UI thread and any form error
     * is only logged.
     */
    public static void showPrivacyOptionsForm() {
        AppActivity activity = AppActivity.getInstance();
        if (null == activity) {
            return;
        }

        activity.runOnUiThread(() -> {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
               if (formError != null) {
                   Log.w(ADS_MANAGER_TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
               }
            });
        });
    }

    /**
     * The one live banner: loadBannerAd replaces it, destroyBannerAd clears it, and show, hide and
     * height do nothing while it is null.
     */
    private static GBBannerAd currentBannerAd;

    /**
     * Ordinals of these enums cross the native boundary as ints, so reordering constants changes
     * what native code sends and receives.
     */
    public enum AdType {
        RewardedAd,
        InterstitialAd,
        BannerAd
    }

    /**
     * Native code passes an ordinal that is turned back into a constant with values()[adType], so
     * the order must stay in step with the native side.
     */
    public enum InterstitialAdType {
        GameEndExperiment,
        InGameStatic,
        AdFillFailure,
        GameEnd,
    }

    public enum RewardedAdType {
        RewardBox,
        GameEndNonPayer
    }

    /**
     * If the config controller reports that the consent-management integration is bypassed, ads
     * start at once; otherwise they wait for the consent flow.
     */
    public static void initAdsManager() {
        AppActivity activity = AppActivity.getInstance();

        if (null == activity) {
            return;
        }

        if (ConfigController.getSharedController().isCmpIntegrationBypassed()) {
            init(activity);
        } else {
            initWithConsent(activity);
        }
    }

    /**
     * Set only by initWithConsent; it stays null on the bypass path, which makes
     * isPrivacyOptionsRequired return false.
     */
    private static ConsentInformation consentInformation = null;

    /**
     * init can be reached twice here, from the form callback and from the check at the end, and
     * the atomic guard in init turns the later call into a no-op.
     */
    public static void initWithConsent(AppActivity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity,
                            formError -> {
                                if (formError != null) {
                                    Log.w(ADS_MANAGER_TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                }

                                // Ads start only if consent allows requests once the form has
                                // closed; a form error is logged but still reaches this check.
                                if (consentInformation.canRequestAds()) {
                                    init(activity);
                                }
                            }
                    );
                },
                requestConsentError -> {
                    // A failed update is not retried; the check after the request can still start
                    // ads from consent stored earlier.
                    Log.w(ADS_MANAGER_TAG, String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                });

        // Runs right after the asynchronous request is sent, so it sees the consent stored by an
        // earlier session and lets a returning user start ads without waiting.
        if (consentInformation.canRequestAds()) {
            init(activity);
        }
    }

    /**
     * Works out one boolean and gives it to the AppLovin, IronSource and Unity Ads consent
     * settings; init calls it before MobileAds.initialize, so the adapters start with the value
     * already set.
     */
    private static void giveConsentToMediationPartners() {
        AppActivity activity = AppActivity.getInstance();
        if (null == activity) {
            return;
        }

        Context appContext = activity.getApplicationContext();
        final String prefName = "Cocos2dxPrefsFile";
        SharedPreferences prefs = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        boolean inEU = false;

        try {
            // A value stored under this key with another type makes getBoolean throw; the
            // exception is logged and inEU stays false.
            inEU = prefs.getBoolean("SK::user::inEU", false);
        } catch (Exception e) {
            Log.d(ADS_MANAGER_TAG, e.getMessage());
        }

        final String MOBILE_ADS_IAB_VENDOR_CONSENT_EU_TCF_SAMPLE_KEY = "IABTCF_PurposeConsents";
        // Reads the IAB TCF purpose-consent string from the default shared preferences; it is
        // empty when no consent platform has written it.
        String googleConsents = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(MOBILE_ADS_IAB_VENDOR_CONSENT_EU_TCF_SAMPLE_KEY, "");

        // A stored TCF purpose consent string takes precedence over the EU flag.
        boolean applovinIronPrivacyFlagValue = !inEU;

        // A non-empty TCF string overrides the EU flag, and only its first character counts:
        // "10110" gives true, "01111" gives false. With no string, a non-EU user gets true and an
        // EU user gets false.
        if (!googleConsents.isEmpty()) {
            applovinIronPrivacyFlagValue = googleConsents.charAt(0) == '1';
        }

        AppLovinPrivacySettings.setHasUserConsent(applovinIronPrivacyFlagValue, activity.getApplicationContext());
        IronSource.setConsent(applovinIronPrivacyFlagValue);

        // Unity Ads receives the same value through its metadata, which applies only once commit
        // is called.
        MetaData metaData = new MetaData(activity.getApplicationContext());
        metaData.set("gdpr.consent", applovinIronPrivacyFlagValue);
        metaData.commit();
    }

    /**
     * getAndSet makes repeated or concurrent calls from both consent paths initialize only once.
     */
    public static void init(AppActivity activity) {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        giveConsentToMediationPartners();
        MobileAds.initialize(activity,
                initializationStatus -> {
                    // These preloads run only after Mobile Ads reports it is initialized; GameEnd
                    // here is the source string "gameEnd", not the enum constant.
                    getGBInterstitialAd(InterstitialAdType.GameEnd).preloadAd(GameEnd);
                    getGBRewardedAd(RewardedAdType.RewardBox).preloadAd();
                }
        );

        // Runs alongside SDK initialization on a thread of its own.
        loadGAID();
    }

    /**
     * Native callbacks; adType is an AdType ordinal.
     */
    public static native void nativeOnAdLoadRequested(String source, int adType,String adUnit, boolean isPreload);

    public static native void nativeOnAdLoaded(String source, int adType, String adUnit, boolean isPreload);

    public static native void nativeOnAdLoadFailed(String source, int adType, String adUnit, boolean isPreload, int code, String reason);

    public static native void nativeOnAdShowFailed(String source, int adType,String adUnit, int code, String description);

    public static native void nativeOnAdShown(String source, int adType,String adUnit);

    public static native void sendBQData(String eventName, String eventValue, String adActionType, String nativeAdType, String ad_source);

    public static native void nativeOnAdWatchCancelled(String source, int adType,String adUnit);

    public static native void nativeOnWatchResult(String source, String adData,int ecpm);

    public static native void nativeOnWatchSuccess();

    /**
     * adType is an InterstitialAdType ordinal; a value out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void loadInterstitialAd(String source, int adType) {
        getGBInterstitialAd(InterstitialAdType.values()[adType]).preloadAd(source);
    }

    /**
     * If the pooled ad reports it could not play, native code is told of the failure at once.
     */
    public static void playInterstitialAd(String source,int adType) {
        InterstitialAdType adTypeE = InterstitialAdType.values()[adType];
        GBInterstitialAd ad = getGBInterstitialAd(adTypeE);

        boolean playedAd = ad.playAd(source, adTypeE);
        if (!playedAd) {
            onInterstitialAdFail(source, adTypeE);
        }
    }

    /**
     * The native callback is posted through AppActivity.runNative rather than called on the
     * current thread.
     */
    public static void onInterstitialAdFail(String source, InterstitialAdType adType){
        AppActivity.runNative(() -> nativeOnInterstitialAdFail(source,adType.ordinal()));
    }

    public static void onInterstitialAdSuccess( InterstitialAdType adType){
        AppActivity.runNative(() -> nativeOnInterstitialAdSuccess(adType.ordinal()));
    }


    private static native void nativeOnInterstitialAdFail(String source,int adType);
    private static native void nativeOnInterstitialAdSuccess(int adType);

    /**
     * No failure callback is sent from here; any result of the rewarded playAd call is not
     * checked.
     */
    public static void playAd(String source, int adType) {
        RewardedAdType adTypeE = RewardedAdType.values()[adType];
        GBRewardedAd ad = getGBRewardedAd(adTypeE);

        ad.playAd(adTypeE ,source);
    }

    /**
     * Any earlier banner is destroyed first, so only one banner view is tracked; the ad unit
     * depends on the source and the package name.
     */
    public static void loadBannerAd(String source){
        if (null != currentBannerAd) {
            currentBannerAd.destroyAd();
        }

        String adUnit = getBannerAdUnit(source);

        currentBannerAd = new GBBannerAd(source, adUnit);
        currentBannerAd.loadAd();
    }

    public static void hideBannerAd(){
        if (null != currentBannerAd) {
            currentBannerAd.hideAd();
        }
    }

    public static void showBannerAd(){
        if (null != currentBannerAd) {
            currentBannerAd.showAd();
        }
    }

    /**
     * Clearing the reference turns later show, hide and height calls into no-ops.
     */
    public static void destroyBannerAd(){
        if (null != currentBannerAd) {
            currentBannerAd.destroyAd();
            currentBannerAd = null;
        }
    }

    /**
     * Returns 0 while no banner exists; otherwise the banner's height in dp, which is 0 until the
     * view has been laid out.
     */
    public static float getBannerAdHeight(){
        float adHeight = 0.0f;
        if (null != currentBannerAd) {
            return currentBannerAd.getAdHeight();
        }

        return adHeight;
    }

    public static void loadRewardedAdNonPayerList() {
        getGBRewardedAd(RewardedAdType.GameEndNonPayer).preloadAd();
    }
    private static native void nativeOnRewardedAdFailedToLoad(int type, String source);
    /**
     * With isDefault the ad-fill-failure interstitial is played at once, and native code is told
     * only if that also fails; without it the interstitial is just preloaded for later.
     */
    public static void onRewardedAdFailedToLoad(RewardedAdType type, boolean isDefault, String source){
        if (isDefault) {
            InterstitialAdType adType = InterstitialAdType.AdFillFailure;
            GBInterstitialAd ad = getGBInterstitialAd(adType);
            boolean playedAd = ad.playAd(source, adType);

            Log.d(ADS_MANAGER_TAG,"ad fill failure: " + source + playedAd + type.toString());

            if (!playedAd) {
                AppActivity.runNative(() -> nativeOnRewardedAdFailedToLoad(type.ordinal(), source));
            }
        } else {
            getGBInterstitialAd(InterstitialAdType.AdFillFailure).preloadAd(source);
        }
    }

    /**
     * Acts only if a watch request is pending: the flag is cleared and native code gets a
     * cancellation carrying the ad's stored source and unit.
     */
    public static void clearPendingRequest(int adType){
        GBRewardedAd ad = getGBRewardedAd(RewardedAdType.values()[adType]);
        if (ad.pending){
            ad.pending = false;
            nativeOnAdWatchCancelled(ad.source,AdType.RewardedAd.ordinal(), ad.adUnit);
        }
    }

    /**
     * Sends the pool sizes of the reward-box, non-payer and ad-fill-failure entries to the game as
     * three int events on the UI thread.
     */
    public static void updateAdCount(){
        AppActivity activity = AppActivity.getInstance();
        if (null == activity) {
            return;
        }

        activity.runOnUiThread(()->{
            AppActivity.publishIntEvent("eventRewardedAdUpdate", getGBRewardedAd(RewardedAdType.RewardBox).ads.size());
            AppActivity.publishIntEvent("eventRewardedAdNonPayerUpdate", getGBRewardedAd(RewardedAdType.GameEndNonPayer).ads.size());
            AppActivity.publishIntEvent("eventInterstitialAdUpdate",getGBInterstitialAd(InterstitialAdType.AdFillFailure).ads.size());
        });
    }

    /**
     * getAdvertisingIdInfo blocks, so it runs on a new thread; the ID is stored on the UI thread
     * only when it is non-empty, and any exception leaves the stored value unchanged.
     */
    private static void loadGAID() {
        new Thread(() -> {
            try {
                final AppActivity activity = AppActivity.getInstance();

                if (null == activity) {
                    return;
                }

                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                if (null != idInfo) {
                    final String advertId = idInfo.getId();

                    if (null != advertId && !advertId.isEmpty()) {
                        activity.runOnUiThread(() -> {
                            Cocos2dxHelper.setStringForKey("SK:user:idfa", advertId);
                        });
                    }
                }
            } catch (Exception e){}
        }).start();
    }

    /**
     * "0" for payers and "1" for non-payers.
     */
    private static String getRewardedAdsKey(boolean isNonPayer) {
        return !isNonPayer ? "0" : "1";
    }

    /**
     * Two characters, the experiment flag followed by the game-end flag: (false, true) gives "01".
     */
    private static String getInterstitialAdsKey(boolean isGameEndExperiment, boolean isGameEnd) {
        return  (isGameEndExperiment ? "1" : "0") + (!isGameEnd ? "0" : "1");
    }

    /**
     * Banner source names; GameEnd is also the preload source that init passes.
     */
    public static final String InGameTop = "InGameTop";
    public static final String GameEnd = "gameEnd";

    /**
     * Only InGameTop can get the alternate unit, when the running package name differs from the
     * build's application ID; every other source gets the default unit.
     */
    private static String getBannerAdUnit(String source) {
        switch (source){
            case InGameTop: {
                String adUnit = "ca-app-pub-0000000000000000/0000000004";
                if (!Cocos2dxHelper.getCocos2dxPackageName().contentEquals(BuildConfig.APPLICATION_ID)) {
                    adUnit = "ca-app-pub-0000000000000000/0000000005";
                }

                return adUnit;
            }
            default: {
                return "ca-app-pub-0000000000000000/0000000004";
            }
        }

    }

    /**
     * GameEndNonPayer uses the non-payer key only when the package name differs from
     * BuildConfig.APPLICATION_ID; otherwise it shares the RewardBox entry under "0".
     */
    private static GBRewardedAd getGBRewardedAd(RewardedAdType adType) {
        boolean isNonPayer = false;

        switch (adType) {
            case RewardBox:
                break;
            case GameEndNonPayer:
                isNonPayer = !Cocos2dxHelper.getCocos2dxPackageName().contentEquals(BuildConfig.APPLICATION_ID);
                break;
            default:
                break;
        }

        String key = getRewardedAdsKey(isNonPayer);
        return mRewardedAds.get(key);
    }

    /**
     * InGameStatic gives (false, false), key "00"; GameEnd and AdFillFailure give "01";
     * GameEndExperiment gives "01" when the package matches the application ID and "11" when it
     * does not.
     */
    private static GBInterstitialAd getGBInterstitialAd(InterstitialAdType adType) {
        boolean isGameEndExperiment = false;
        boolean isGameEnd = true;

        switch (adType) {
            case GameEndExperiment:
                isGameEndExperiment = !Cocos2dxHelper.getCocos2dxPackageName().contentEquals(BuildConfig.APPLICATION_ID);
                break;
            case GameEnd:
            case AdFillFailure:
                break;
            default:
                isGameEnd = false;
                break;
        }

        String key = getInterstitialAdsKey(isGameEndExperiment, isGameEnd);
        return mInterstitialsAds.get(key);
    }
}
