/*
 * Launches AppActivity under Robolectric and checks what the launch wires up, along with several
 * bridges between platform events and the game. Each test begins after the launch's calls to the
 * game have been read and cleared. Game-facing results are read from Game.calls(), and platform
 * effects from Robolectric shadows and ShadowLog. Config values come from the bundled config file
 * unless a test writes a downloaded one or resets ConfigController's static state.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.brasavex.logger.CrashlyticsLogger;

import org.cocos2dx.game.Game;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppActivity activity;

    @Before
    public void start() {
        Game.calls.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Game.calls();
        Game.calls.clear();
    }

    @Test
    public void launchHandsTheActivityToTheEngineAndLoadsTheBundledConfig() {
        // The launched activity is registered both as AppActivity's instance and as the engine
        // helper's activity.
        assertSame(activity, AppActivity.getInstance());
        assertSame(activity, Cocos2dxHelper.getActivity());
        // These values come from the bundled config. The two account IDs are chosen by the boolean
        // argument.
        assertEquals("http://127.0.0.1:8085/publish", ConfigController.getSharedController().getPublishUrl());
        assertEquals("TEST-ACCOUNT-ID", ConfigController.getCleverTapAccountID(true));
        assertEquals("LIVE-ACCOUNT-ID", ConfigController.getCleverTapAccountID(false));
        assertEquals("eu1", ConfigController.getCleverTapRegion());
        assertFalse(ConfigController.getSharedController().isCmpIntegrationBypassed());
    }

    @Test
    public void aDownloadedConfigWinsOverTheBundledOneAndMissingKeysFallBack() throws Exception {
        // A downloaded config is stored as Base64 of its JSON in baseConfig.json under the files
        // directory. The init call then re-reads it from there.
        String json = "{\"publish_url\":\"http://127.0.0.1:9/second\",\"cmp_integration_bypass\":true}";
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "baseConfig.json"))) {
            writer.write(Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        }
        ConfigController.getSharedController().init(activity.getFilesDir().getAbsolutePath(), activity);

        // Keys present in the download override the bundled values.
        assertEquals("http://127.0.0.1:9/second", ConfigController.getSharedController().getPublishUrl());
        assertTrue(ConfigController.getSharedController().isCmpIntegrationBypassed());
        // Keys the download lacks are taken from the bundled config.
        assertEquals("HELPSHIFT_APP_ID_PLACEHOLDER", ConfigController.getSharedController().getHelpshiftAppId());
        assertEquals("helpdesk.example", ConfigController.getSharedController().getHelpshiftDomain());
        // Some lookups still yield empty or null. Notification info for id 1, which the
        // notification tests show being served, reads null after this init.
        assertEquals("", ConfigController.getCleverTapToken(false));
        assertNull(ConfigController.getSharedController().getNotifInfo(1));
    }

    @Test
    public void aChangeOfNetworkTypeIsPublishedOncePerChange() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Three broadcasts are sent, the second repeating the type of the first. Only two events
        // result, so a broadcast with no change of type publishes nothing.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        for (int type : types) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The receiver runs on the main looper, so the looper is idled before the next
            // broadcast.
            shadowOf(activity.getMainLooper()).idle();
        }

        assertEquals(Collections.nCopies(2, "publishEvent[eventConnectionTypeChange, ]"), Game.calls());
    }

    @Test
    public void aCopiedCodeIsPastedBackToTheGameAndAnEmptyOneIsNotCopied() {
        // A blank code is not copied, and the clipboard stays empty. The calls it made are read
        // and discarded.
        CopyCodeImpl.copyCode("  ");
        Game.calls();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());

        CopyCodeImpl.copyCode("INV-42");
        // getCode reads the clipboard back and sends the text to the game as nativeOnGetCode.
        CopyCodeImpl.getCode();

        assertEquals(Collections.singletonList("nativeOnGetCode[INV-42]"), Game.calls());
    }

    @Test
    public void anAdjustEventCarriesItsParametersAsCallbackParameters() {
        // A JSON object's fields become callback parameters. A string that isn't JSON gives an
        // empty map but is still tracked.
        AdjustInterface.trackEvent("tok1", "{\"level\":3,\"mode\":\"quick\"}");
        AdjustInterface.trackEvent("tok2", "not json");
        Game.calls();

        assertEquals("trackEvent tok1 {mode=quick, level=3}", ShadowLog.getLogsForTag("Adjust").get(0).msg);
        assertEquals("trackEvent tok2 {}", ShadowLog.getLogsForTag("Adjust").get(1).msg);
    }

    @Test
    public void crashLogsReachCrashlytics() {
        // Each logger call is checked by what it writes under the Crashlytics log tag: debug logs
        // the tag and message, and error records the exception.
        CrashlyticsLogger.debug("Tag", "hello");
        CrashlyticsLogger.error("Tag", "boom", new IllegalStateException("bad"));

        assertEquals("log Tag: hello", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
        assertEquals("recordException java.lang.IllegalStateException: bad",
                ShadowLog.getLogsForTag("Crashlytics").get(1).msg);
    }

    @Test
    public void aLocalNotificationShowsTheConfiguredTextForItsId() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent broadcast = new Intent(activity, LocalNotificationReceiver.class);
        // Id 7 has no configured text, so no notification is posted.
        activity.sendBroadcast(broadcast.putExtra(LocalNotificationReceiver.EXTRA_NOTIFICATION_ID, 7));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());

        // putExtra overwrites the id on the same intent, so the second broadcast asks for id 1.
        activity.sendBroadcast(broadcast.putExtra(LocalNotificationReceiver.EXTRA_NOTIFICATION_ID, 1));
        shadowOf(activity.getMainLooper()).idle();

        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Your game is waiting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and finish your round.", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aBroadcastThatStartsTheProcessShowsItsConfiguredNotification() {
        // Clearing the controller's static instance and cached config simulates a process started
        // by the broadcast alone. The receiver must then load the config itself through the
        // application context.
        ReflectionHelpers.setStaticField(ConfigController.class, "globalInstance", null);
        ReflectionHelpers.setStaticField(ConfigController.class, "_baseConfigJSON", null);
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class).putExtra(LocalNotificationReceiver.EXTRA_NOTIFICATION_ID, 1));
        shadowOf(app.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Your game is waiting", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
