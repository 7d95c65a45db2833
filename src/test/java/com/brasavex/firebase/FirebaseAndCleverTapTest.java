package com.brasavex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CleverTapInterface;
import org.cocos2dx.cpp.ConfigController;
import org.cocos2dx.game.Game;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAndCleverTapTest {
    private final MockWebServer server = new MockWebServer();
    private AppActivity activity;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        Game.calls.clear();
        RemoteConfig.mRemoteConfigString = "";
        File fetched = File.createTempFile("remoteconfig", ".json");
        Files.write(fetched.toPath(), "{\"login_skip\":\"true\",\"interstitial_ads\":\"true\"}".getBytes());
        System.setProperty("firebase.remoteconfig.url", fetched.toURI().toString());
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        notifications = activity.getSystemService(NotificationManager.class);
        server.start();
        // WorkManager as work-testing sets it up: in-memory database, work run at once
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(activity.getApplicationContext(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("firebase.remoteconfig.url");
        System.clearProperty("notif.picture_url");
        server.shutdown();
    }

    private void publishToServer() throws Exception {
        String json = "{\"publish_url\":\"" + server.url("/publish") + "\"}";
        Files.write(new File(activity.getFilesDir(), "baseConfig.json").toPath(), Base64.encode(json.getBytes(), Base64.DEFAULT));
        ConfigController.getSharedController().init(activity.getFilesDir().getAbsolutePath(), activity);
    }

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo.State> notifWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(activity).getWorkInfosByTag(SendNotifService.class.getName()).get();
        WorkInfo.State[] states = new WorkInfo.State[infos.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = infos.get(i).getState();
        }
        Arrays.sort(states);
        return Arrays.asList(states);
    }

    @Test
    public void remoteConfigIsFetchedAtStartAndSentToTheGame() {
        RemoteConfig.getRemoteConfig();

        String json = "{\"login_skip\":true,\"interstitial_ads\":\"true\",\"regional_dau_experiment\":\"false\","
                + "\"auto_guest_login\":\"false\",\"facebook_login_bypass\":\"false\",\"facebook_fetch_email\":\"true\","
                + "\"facebook_device_login\":\"false\",\"http_login_allowed\":\"true\"}";
        assertEquals(Arrays.asList("publishStringEvent[eventFetchRemoteConfig, " + json + "]",
                "nativeOnFetchRemoteConfig[" + json + "]"), Game.calls());
    }

    @Test
    public void aPushMessageShowsItsNotificationAndPostsItsImpression() throws Exception {
        publishToServer();
        server.enqueue(new MockResponse());
        Cocos2dxHelper.setStringForKey("SK:user:pid", "u7");

        push("TY", "invite", "TI", "Hi", "alert", "Join my table");

        assertNotNull(notifications.getNotificationChannel("friends"));
        Notification notification = shadowOf(notifications).getNotification("invite".hashCode());
        assertEquals("friends", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join my table", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("invite", tap.getStringExtra("TY"));
        String body = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.matches("u=u7&o=1&c=5&e=notif_new:impression:invite:null:::::\\d+"));
    }

    @Test
    public void partyTextSenderPictureAndInputRules() throws Exception {
        System.setProperty("notif.picture_url", "http://" + server.getHostName() + ":" + server.getPort() + "/%s/picture");
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notif_big.png")))));
        server.enqueue(new MockResponse().setResponseCode(404));

        push("subType", "party", "TY", "party", "TI", "-", "alert", "-", "alertTitle", "Party", "alertBody", "Table 4", "SN", "s1");
        push("TY", "friend", "TI", "Hey", "SN", "s2");
        WorkManager.getInstance(activity).enqueue(new OneTimeWorkRequest.Builder(SendNotifService.class)
                .setInputData(new Data.Builder().putString("TY", "count").putInt("n", 3).build()).build());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("/s1/picture", server.takeRequest().getPath());
        assertEquals("/s2/picture", server.takeRequest().getPath());
        Notification party = shadowOf(notifications).getNotification("party".hashCode());
        assertEquals("Party", party.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Table 4", party.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(party.getLargeIcon());
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(Arrays.asList(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED), notifWork());
    }

    @Test
    public void statsAreSentOnlyWithAUserIdAndCardsAreBlockedEvents() throws Exception {
        publishToServer();
        server.enqueue(new MockResponse());

        push("TY", "gift", "CL", "card9");
        Cocos2dxHelper.setStringForKey("SK:user:pid", "u8");
        push("TY", "gift", "CL", "card9");

        assertEquals(1, server.getRequestCount());
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.startsWith("u=u8&o=1&c=5&e=notif_new:blocked:gift:card9:::::"));
    }

    @Test
    public void cleverTapTakesTheLoginEventsAndShowsInAppsOnlyWhenResumed() {
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-1");
        Game.calls();
        Game.calls.clear();

        CleverTapInterface.onUserLogin("{\"id\":7}");
        CleverTapInterface.recordEvent("game_end", "{\"score\":12}");
        assertEquals(Arrays.asList(), Game.calls());
        CleverTapInterface.resumeInAppNotifications();

        assertEquals(Arrays.asList("publishInAppNotifBeforeShow[]", "publishInAppNotifClosed[]"), Game.calls());
        assertFalse(CleverTapInterface.isCleverTapInAppDisplaying());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CleverTap");
        assertEquals("changeCredentials LIVE-ACCOUNT-ID live-token eu1", logs.get(1).msg);
        assertEquals("pushFcmRegistrationId token-1 true", logs.get(5).msg);
        assertEquals("onUserLogin {id=7}", logs.get(6).msg);
        assertEquals("pushEvent game_end {score=12}", logs.get(7).msg);
        assertTrue(ShadowLog.getLogsForTag("Adjust").get(0).msg.startsWith("addSessionPartnerParameter clevertapId __"));
    }
}
