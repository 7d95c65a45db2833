/*
 * Robolectric tests of the ad flow the game activity drives: consent, preloading, interstitial and
 * rewarded pools, load retries, the fill-failure fallback and banners. Each test checks the
 * ordered calls that reached the game, narrowed by name prefix, together with the messages under
 * consent and partner log tags. Before each test the activity is built afresh and AdsManager's
 * static ads and fields are reset by reflection, so no test sees another's state. The static flags
 * MobileAds.noFill and ConsentInformation.inEea set whether loads fill and whether the user is in
 * the EEA.
 */
package com.brasavex.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.ump.ConsentInformation;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ConfigController;
import org.cocos2dx.game.Game;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The four ad units the tests expect: rewarded, in-game static interstitial, game-end
     * interstitial and banner.
     */
    private static final String REWARDED = "ca-app-pub-0000000000000000/0000000001";
    private static final String STATIC = "ca-app-pub-0000000000000000/0000000002";
    private static final String END = "ca-app-pub-0000000000000000/0000000003";
    private static final String BANNER = "ca-app-pub-0000000000000000/0000000004";
    private AppActivity activity;

    /** The game's process starts afresh for each test: AdsManager's ads and flags are new to match. */
    @SuppressWarnings("unchecked")
    @Before
    public void start() throws Exception {
        // The flags go back to filling and outside the EEA before the activity starts, since its
        // setup may already request ads.
        Game.calls.clear();
        MobileAds.noFill = false;
        ConsentInformation.inEea = false;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Waits for what setup sent, then drops it, so every test's lists start empty.
        Game.calls();
        Game.calls.clear();
        ((Map<String, GBRewardedAd>) field("mRewardedAds").get(null)).replaceAll(
                (key, ad) -> new GBRewardedAd(ad.adUnit, ad.smartSegmentEnabled, ad.preload));
        ((Map<String, GBInterstitialAd>) field("mInterstitialsAds").get(null)).replaceAll(
                (key, ad) -> new GBInterstitialAd(ad.adUnit, ad.smartSegmentEnabled, ad.videoEnabled, ad.preload));
        // No banner and no consent information carry over, so banner and privacy checks start from
        // nothing.
        field("currentBannerAd").set(null, null);
        field("consentInformation").set(null, null);
    }

    /**
     * Reflective access to AdsManager's private static fields; get(null) and set(null, ...) work
     * because the fields are static.
     */
    private static Field field(String name) throws Exception {
        Field field = AdsManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Clears the run-once flag so initAdsManager goes through its start-up again, then waits until
     * its calls have reached the game.
     */
    private static void startAds() throws Exception {
        ((AtomicBoolean) field("isMobileAdsInitializeCalled").get(null)).set(false);
        AdsManager.initAdsManager();
        Game.calls();
    }

    /** What reached the game, after it has all arrived, whose names start with one of these. */
    private static List<String> game(String... prefixes) {
        // Keeps the order of arrival, so tests can compare exact sequences.
        return Game.calls().stream().filter(c -> asList(prefixes).stream().anyMatch(c::startsWith))
                .collect(Collectors.toList());
    }

    private static String requested(String source, int adType, String adUnit) {
        // A load request as the game receives it: source, ad type (0 rewarded, 1 interstitial, 2
        // banner in these tests), ad unit and a trailing false.
        return "nativeOnAdLoadRequested[" + source + ", " + adType + ", " + adUnit + ", false]";
    }

    private static String last(List<String> list) {
        // Throws on an empty list, which fails the test when nothing of that kind was logged or
        // sent.
        return list.get(list.size() - 1);
    }

    private static String lastLog(String tag) {
        // The newest message under the tag, since ShadowLog keeps every message of the test.
        return last(ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList()));
    }

    @Test
    public void adsStartAfterConsentPreloadTheGameEndAndRewardBoxAdsAndStoreTheAdvertisingId() throws Exception {
        startAds();

        String gameEnd = requested("gameEnd", 1, END), rewardBox = requested("", 0, REWARDED);
        // Start-up preloads two game-end interstitials, then three reward-box ads, and all five
        // loads succeed.
        assertEquals(asList(gameEnd, gameEnd, rewardBox, rewardBox, rewardBox), game("nativeOnAdLoadRequested"));
        assertEquals(5, game("nativeOnAdLoaded").size());
        // The last rewarded update carries 3, matching the three reward-box loads.
        assertEquals("publishIntEvent[eventRewardedAdUpdate, 3]", last(game("publishIntEvent[eventRewardedAdUpdate")));
        // Outside the EEA each partner tag shows consent given.
        assertEquals("setHasUserConsent true", lastLog("AppLovin"));
        assertEquals("setConsent true", lastLog("IronSource"));
        assertEquals("commit {gdpr.consent=true}", lastLog("UnityAds"));
        // The advertising ID is stored off the main thread, so this polls up to 100 times at 20ms,
        // about 2 seconds, idling the main looper each round so posted work runs.
        for (int i = 0; i < 100 && Cocos2dxHelper.getStringForKey("SK:user:idfa", null) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(),
                Cocos2dxHelper.getStringForKey("SK:user:idfa", null));
    }

    @Test
    public void privacyOptionsAreRequiredOnlyOnceUmpSaysSoAndOnlyThenTheirFormShows() throws Exception {
        // Before ads start there is no consent information, so the form isn't required and only
        // the "not required" line is logged.
        AdsManager.showPrivacyOptionsForm();
        Game.calls();
        assertFalse(AdsManager.isPrivacyOptionsRequired());
        assertEquals("3: Privacy options form is not required.", lastLog("AdsManager"));

        // In the EEA, starting ads makes privacy options required, and the form then shows.
        ConsentInformation.inEea = true;
        startAds();
        assertTrue(AdsManager.isPrivacyOptionsRequired());
        AdsManager.showPrivacyOptionsForm();
        Game.calls();

        assertEquals("privacy options form shown", lastLog("UMP"));
        // That earlier line is the only one under the AdsManager tag, so the second show logged
        // nothing there.
        assertEquals(1, ShadowLog.getLogsForTag("AdsManager").size());
    }

    @Test
    public void inTheEeaPartnersGetTheConsentFormsAnswerOverTheEuFlag() throws Exception {
        ConsentInformation.inEea = true;
        // The game's EU flag is true, yet the partners get consent true: the consent form's answer
        // is what they receive.
        activity.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putBoolean("SK::user::inEU", true).commit();
        startAds();

        assertEquals("consent form shown", lastLog("UMP"));
        assertEquals("setHasUserConsent true", lastLog("AppLovin"));
        assertEquals("setConsent true", lastLog("IronSource"));
        assertEquals("commit {gdpr.consent=true}", lastLog("UnityAds"));
    }

    @Test
    public void theCmpBypassSkipsUmpAndPartnersGetTheEuFlag() throws Exception {
        String json = "{\"cmp_integration_bypass\":true}";
        // The base config is stored Base64-encoded; this one turns on cmp_integration_bypass, and
        // init reads it from the files directory.
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "baseConfig.json"))) {
            writer.write(Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        }
        ConfigController.getSharedController().init(activity.getFilesDir().getAbsolutePath(), activity);
        ConsentInformation.inEea = true;
        SharedPreferences gamePrefs = activity.getSharedPreferences("Cocos2dxPrefsFile", 0);
        // With the bypass each partner consent is the inverse of the game's EU flag: true gives
        // setHasUserConsent false, false gives true.
        for (boolean inEu : new boolean[] {true, false}) {
            gamePrefs.edit().putBoolean("SK::user::inEU", inEu).commit();
            startAds();
            assertEquals("setHasUserConsent " + !inEu, lastLog("AppLovin"));
        }
        // UMP logs nothing, and privacy options stay not required even in the EEA.
        assertTrue(ShadowLog.getLogsForTag("UMP").isEmpty());
        assertFalse(AdsManager.isPrivacyOptionsRequired());
    }

    @Test
    public void anInterstitialPlayWithAnEmptyPoolFailsAndLoadsThenTwoAdsPlayInARow() {
        // Three game-end plays with nothing loaded beforehand.
        for (int i = 0; i < 3; i++) {
            AdsManager.playInterstitialAd("menu", AdsManager.InterstitialAdType.GameEnd.ordinal());
            Game.calls();
        }

        String requested = requested("menu", 1, END);
        String loaded = "nativeOnAdLoaded[menu, 1, " + END + ", false]";
        String shown = "nativeOnAdShown[menu, 1, " + END + "]";
        // The first play finds the pool empty, so two loads are requested and the play fails with
        // 3; both loads arrive. Each later play shows one ad, requests a replacement, succeeds
        // with 3, and the replacement loads.
        assertEquals(asList(requested, requested, "nativeOnInterstitialAdFail[menu, 3]", loaded, loaded,
                shown, requested, "nativeOnInterstitialAdSuccess[3]", loaded,
                shown, requested, "nativeOnInterstitialAdSuccess[3]", loaded), game("nativeOn"));
        // Each shown ad reports revenue of 0.002 USD once, so two shows give two reports.
        assertEquals(2, game("sendBQData[revenue_ad, 0.002, 1, interstitial, USD,AdMob Network").size());
        assertEquals(2, game("sendBQData[ad_close, , , interstitial, menu]").size());
        assertEquals("trackAdRevenue admob_sdk 0.002 USD", lastLog("Adjust"));
        assertEquals("publishIntEvent[eventInterstitialAdUpdate, 2]", last(game("publishIntEvent[eventInterstitialAdUpdate")));
    }

    @Test
    public void interstitialTypesShareTheGameEndPoolExceptInGameStaticAndNonPayersShareTheRewardBox() {
        for (AdsManager.InterstitialAdType type : AdsManager.InterstitialAdType.values()) {
            AdsManager.playInterstitialAd(type.name(), type.ordinal());
            Game.calls();
        }
        AdsManager.loadRewardedAdNonPayerList();

        String experiment = requested("GameEndExperiment", 1, END), rewardBox = requested("", 0, REWARDED);
        assertEquals(asList(experiment, experiment, "nativeOnInterstitialAdFail[GameEndExperiment, 0]",
                requested("InGameStatic", 1, STATIC), "nativeOnInterstitialAdFail[InGameStatic, 1]",
                "nativeOnAdShown[AdFillFailure, 1, " + END + "]", requested("AdFillFailure", 1, END),
                "nativeOnInterstitialAdSuccess[2]", "nativeOnAdShown[GameEnd, 1, " + END + "]",
                requested("GameEnd", 1, END), "nativeOnInterstitialAdSuccess[3]", rewardBox, rewardBox, rewardBox),
                game("nativeOnAdLoadRequested", "nativeOnInterstitialAd", "nativeOnAdShown"));
    }

    @Test
    public void interstitialLoadsAreRetriedOnlyWhileThePoolIsEmptyAndAtMostTwice() {
        // With no fill, one play and 18 minutes of main-looper time in 6-minute steps give six
        // requests and six no-fill failures in all.
        MobileAds.noFill = true;
        AdsManager.playInterstitialAd("menu", AdsManager.InterstitialAdType.GameEnd.ordinal());
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        }
        assertEquals(6, game("nativeOnAdLoadRequested").size());
        assertEquals(6, game("nativeOnAdLoadFailed[menu, 1, " + END + ", false, 3, No fill.]").size());

        MobileAds.noFill = false;
        AdsManager.playInterstitialAd("menu", AdsManager.InterstitialAdType.GameEnd.ordinal());
        Game.calls();
        MobileAds.noFill = true;
        AdsManager.playInterstitialAd("menu", AdsManager.InterstitialAdType.GameEnd.ordinal());
        Game.calls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // The filled play requests two ads, fails and gets both; the no-fill play shows one and
        // requests one replacement, which fails. An ad is still pooled, so six more minutes bring
        // no retry: 6 + 2 + 1 = 9.
        assertEquals(9, game("nativeOnAdLoadRequested").size());
    }

    @Test
    public void aRewardedPlayWithAnEmptyPoolWaitsForTheNextLoadAndRewardsOnce() {
        // No startAds here: the play itself waits for a load, then shows the ad and rewards once.
        AdsManager.playAd("box", AdsManager.RewardedAdType.RewardBox.ordinal());

        assertEquals(asList("nativeOnAdShown[box, 0, " + REWARDED + "]", "nativeOnWatchSuccess[]",
                "nativeOnWatchResult[success, box, 0]"), game("nativeOnAdShown", "nativeOnWatch"));
        assertEquals(4, game("nativeOnAdLoaded[box, 0, " + REWARDED + ", false]").size());
        // ad_close is sent once, for the single ad shown.
        assertEquals(1, game("sendBQData[ad_close, , , rewarded, box]").size());
        assertEquals("publishIntEvent[eventRewardedAdUpdate, 3]", last(game("publishIntEvent[eventRewardedAdUpdate")));
    }

    @Test
    public void aSecondPlayBeforeTheFirstAdAppearsIsRefused() throws Exception {
        startAds();
        Game.calls.clear();
        // The four plays go in without waiting. The second interstitial play is refused with a
        // fail before the first ad appears, and the second rewarded play adds nothing, so one ad
        // of each kind shows.
        for (int i = 0; i < 2; i++) {
            AdsManager.playInterstitialAd("menu", AdsManager.InterstitialAdType.GameEnd.ordinal());
            AdsManager.playAd("box", AdsManager.RewardedAdType.RewardBox.ordinal());
        }

        assertEquals(asList("nativeOnInterstitialAdFail[menu, 3]", "nativeOnAdShown[menu, 1, " + END + "]",
                "nativeOnInterstitialAdSuccess[3]", "nativeOnAdShown[box, 0, " + REWARDED + "]", "nativeOnWatchSuccess[]",
                "nativeOnWatchResult[success, box, 0]"), game("nativeOnAdShown", "nativeOnInterstitialAd", "nativeOnWatch"));
    }

    @Test
    public void aRewardedFillFailurePlaysTheFillFailureInterstitialAndTellsTheGameOnlyWhenItCannot() {
        MobileAds.noFill = true;
        AdsManager.playAd("box", 0);
        // With no fill and nothing else to show, the game hears that the rewarded load failed.
        assertEquals(asList("nativeOnRewardedAdFailedToLoad[0, box]"), game("nativeOnRewardedAdFailedToLoad"));

        Game.calls.clear();
        AdsManager.playAd("box", 0);
        // Clearing the pending request cancels the waiting play: the game hears a watch cancel,
        // with no failure and no show.
        AdsManager.clearPendingRequest(0);
        AdsManager.clearPendingRequest(0);
        MobileAds.noFill = false;
        assertEquals(asList("nativeOnAdWatchCancelled[box, 0, " + REWARDED + "]"),
                game("nativeOnAdWatchCancelled", "nativeOnRewardedAdFailedToLoad", "nativeOnAdShown"));

        Game.calls.clear();
        MobileAds.noFill = true;
        // This no-fill play shows the game-end interstitial instead, as type 1, and the game hears
        // no rewarded failure.
        AdsManager.playAd("box", 0);
        assertEquals(asList("nativeOnAdShown[box, 1, " + END + "]", "nativeOnInterstitialAdSuccess[2]"),
                game("nativeOnRewardedAdFailedToLoad", "nativeOnAdShown", "nativeOnInterstitialAd"));
    }

    @Test
    public void aBannerLoadsShowsHidesAndGoesAndANewOneDestroysTheOld() {
        AdsManager.loadBannerAd("Lobby");
        // Two loads in a row; only the InGameTop banner is reported loaded, and it alone reports
        // revenue.
        AdsManager.loadBannerAd(AdsManager.InGameTop);

        assertEquals(asList("nativeOnAdLoaded[InGameTop, 2, " + BANNER + ", false]"), game("nativeOnAd"));
        assertEquals(1, game("sendBQData[revenue_ad, 0.002, 1, banner, USD,AdMob Network").size());
        assertTrue(AdsManager.getBannerAdHeight() > 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is the last child added to the activity's content view.
        View banner = content.getChildAt(content.getChildCount() - 1);
        AdsManager.hideBannerAd();
        Game.calls();
        assertEquals(View.GONE, banner.getVisibility());
        AdsManager.showBannerAd();
        Game.calls();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AdsManager.destroyBannerAd();
        // Destroying the banner drops its height to zero.
        assertEquals(0f, AdsManager.getBannerAdHeight(), 0f);
    }
}
