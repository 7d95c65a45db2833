/*
 * Drives the app under Robolectric through several paths: remote config fetches, push messages
 * handled by the service the manifest declares, notification work run by WorkManager, stats posts
 * to a MockWebServer, and CleverTap login and in-app calls. Each test starts a fresh AppActivity.
 * Its remote config is read from a temp JSON file named by the firebase.remoteconfig.url property,
 * and sender pictures come from the mock server through the notif.picture_url template. Game.calls
 * records what reaches the game and ShadowLog keeps what the libraries log, so assertions read
 * those two. Notification checks wait on notifWork, which runs WorkManager to the end first.
 */
package com.brasavex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.cocos2dx.cpp.AndroidProcess;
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
    /**
     * Started in start() and shut down in stop(); its host and port fill the picture URL template
     * and, through publishToServer, the publish URL.
     */
    private final MockWebServer server = new MockWebServer();
    private AppActivity activity;
    private NotificationManager notifications;
    /**
     * Temp file read as the fetched remote config; a test overwrites it to change what the next
     * activity start fetches.
     */
    private File fetched;

    @Before
    public void start() throws Exception {
        // Static state outlives a test, so the recorded game calls and the cached remote config
        // string are reset before the activity starts.
        Game.calls.clear();
        RemoteConfig.mRemoteConfigString = "";
        fetched = File.createTempFile("remoteconfig", ".json");
        Files.write(fetched.toPath(), "{\"login_skip\":\"true\",\"interstitial_ads\":\"true\"}".getBytes());
        // Must be set before the activity is built, because activity setup fetches the remote
        // config from this URL.
        System.setProperty("firebase.remoteconfig.url", fetched.toURI().toString());
        // Paired with AndroidProcess.end() in stop().
        AndroidProcess.start();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        notifications = activity.getSystemService(NotificationManager.class);
        server.start();
        // The %s is filled with the SN extra of a push, so SN s2 requests /s2/picture, as the
        // missing-picture test asserts.
        System.setProperty("notif.picture_url", "http://" + server.getHostName() + ":" + server.getPort() + "/%s/picture");
    }

    @After
    public void stop() throws Exception {
        // Clearing both keeps later tests in the same JVM from reading this test's temp file or a
        // server port that is already shut down.
        System.clearProperty("firebase.remoteconfig.url");
        System.clearProperty("notif.picture_url");
        server.shutdown();
        AndroidProcess.end();
    }

    /**
     * Writes baseConfig.json as Base64 of a JSON whose publish_url points at the mock server's
     * /publish, then re-inits ConfigController from the files directory so stats posts reach that
     * path.
     */
    private void publishToServer() throws Exception {
        String json = "{\"publish_url\":\"" + server.url("/publish") + "\"}";
        Files.write(new File(activity.getFilesDir(), "baseConfig.json").toPath(), Base64.encode(json.getBytes(), Base64.DEFAULT));
        ConfigController.getSharedController().init(activity.getFilesDir().getAbsolutePath(), activity);
    }

    /** A push message started on the service that the manifest declares for the messaging event. */
    private void push(String... keysAndValues) throws Exception {
        // The action is resolved through the package manager rather than by naming a class, so the
        // test uses whichever service the manifest binds to the messaging event.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // keysAndValues must have even length; an odd count makes the last key read past the array
        // and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            event.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        String service = activity.getPackageManager().resolveService(event, 0).serviceInfo.name;
        // startCommand(0, 1) passes no flags and start id 1, delivering the built intent with its
        // extras to the service.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), event).create().startCommand(0, 1);
    }

    /** The notification work's end states, once WorkManager has run all the work. */
    private List<WorkInfo.State> notifWork() throws Exception {
        WorkManager work = WorkManager.getInstance(activity);
        // Work still waiting, running or blocked; the loop below ends once none is left.
        WorkQuery unfinished = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED);
        // At most 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds. Work
        // that needs the main looper or time can finish, and if it never does the method returns
        // the states found then rather than hanging.
        for (int i = 0; i < 500 && !work.getWorkInfos(unfinished).get().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // WorkManager tags each request with its worker class name, so this reads only
        // SendNotifService work, whether started by a push or enqueued directly.
        List<WorkInfo> infos = work.getWorkInfosByTag(SendNotifService.class.getName()).get();
        WorkInfo.State[] states = new WorkInfo.State[infos.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = infos.get(i).getState();
        }
        // Sorted in the enum's declaration order, so SUCCEEDED comes before FAILED whatever order
        // the work finished in.
        Arrays.sort(states);
        return Arrays.asList(states);
    }

    @Test
    public void remoteConfigIsFetchedAtEachStartAndSentToTheGame() throws Exception {
        // Game.calls was cleared before the activity started, so the expected list covers what
        // setup and this call sent together.
        RemoteConfig.getRemoteConfig();

        // The file held only two keys, both strings; the game gets login_skip as boolean true plus
        // six further keys with values the file lacks.
        String json = "{\"login_skip\":true,\"interstitial_ads\":\"true\",\"regional_dau_experiment\":\"false\","
                + "\"auto_guest_login\":\"false\",\"facebook_login_bypass\":\"false\",\"facebook_fetch_email\":\"true\","
                + "\"facebook_device_login\":\"false\",\"http_login_allowed\":\"true\"}";
        assertEquals(Arrays.asList("publishStringEvent[eventFetchRemoteConfig, " + json + "]",
                "nativeOnFetchRemoteConfig[" + json + "]"), Game.calls());

        Game.calls.clear();
        // Adds auto_guest_login true. The second activity start must fetch again and publish only
        // the event, with that one key changed, and no nativeOnFetchRemoteConfig.
        Files.write(fetched.toPath(), "{\"login_skip\":\"true\",\"interstitial_ads\":\"true\",\"auto_guest_login\":\"true\"}".getBytes());
        Robolectric.buildActivity(AppActivity.class).setup();
        String next = json.replace("\"auto_guest_login\":\"false", "\"auto_guest_login\":\"true");
        assertEquals(Arrays.asList("publishStringEvent[eventFetchRemoteConfig, " + next + "]"), Game.calls());
    }

    @Test
    public void twoPushesShowTheirNotificationsEachOpeningItsOwnMessageAndPostTheirImpressions() throws Exception {
        publishToServer();
        // A real PNG is served so the party notification ends up with a large icon.
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notif_big.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only s1's picture exists; every other path, including /publish, gets an empty
                // default response.
                return request.getPath().equals("/s1/picture") ? new MockResponse().setBody(new Buffer().write(picture)) : new MockResponse();
            }
        });
        // Stats posts carry this id as u=u7; the stats test shows that without an id nothing is
        // posted.
        Cocos2dxHelper.setStringForKey("SK:user:pid", "u7");

        // The invite push has no SN, so no picture is requested. The party push's TI and alert are
        // placeholders, and its alertTitle and alertBody become the shown title and text.
        push("TY", "invite", "TI", "Hi", "alert", "Join my table");
        push("subType", "party", "TY", "party", "TI", "-", "alert", "-", "alertTitle", "Party", "alertBody", "Table 4", "SN", "s1");

        assertEquals(Arrays.asList(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), notifWork());
        assertNotNull(notifications.getNotificationChannel("friends"));
        // Each notification's id is the hashCode of its TY, so the two types don't replace each
        // other.
        Notification invite = shadowOf(notifications).getNotification("invite".hashCode());
        Notification party = shadowOf(notifications).getNotification("party".hashCode());
        assertEquals("friends", invite.getChannelId());
        assertEquals("Hi", invite.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join my table", invite.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Party", party.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Table 4", party.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(party.getLargeIcon());
        for (String type : Arrays.asList("invite", "party")) {
            // Each tap opens AppActivity carrying its own TY, so the pending intents of the two
            // notifications don't share extras.
            Intent tap = shadowOf(shadowOf(notifications).getNotification(type.hashCode()).contentIntent).getSavedIntent();
            assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(type, tap.getStringExtra("TY"));
        }
        List<String> posts = new ArrayList<>();
        // Takes every request the server recorded, including picture fetches, and keeps only
        // bodies sent to /publish.
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest request = server.takeRequest();
            if (request.getPath().equals("/publish")) {
                // Trailing digits are removed from the end of each body before the comparison.
                posts.add(request.getBody().readUtf8().replaceAll("\\d+$", ""));
            }
        }
        // Sorted because the two notification workers may post in either order.
        Collections.sort(posts);
        // Both posts report an impression with null in the slot where a CL value goes, since
        // neither push had CL.
        assertEquals(Arrays.asList("u=u7&o=1&c=5&e=notif_new:impression:invite:null:::::",
                "u=u7&o=1&c=5&e=notif_new:impression:party:null:::::"), posts);
    }

    @Test
    public void aMissingSenderPictureFailsAndInputThatIsNotTextShowsNothing() throws Exception {
        // The single queued 404 answers the s2 picture request.
        server.enqueue(new MockResponse().setResponseCode(404));

        // Of this push and the directly enqueued work below, one ends SUCCEEDED and one FAILED,
        // and neither posts a notification.
        push("TY", "friend", "TI", "Hey", "SN", "s2");
        // Bypasses the messaging service and gives the worker input holding an int beside TY.
        WorkManager.getInstance(activity).enqueue(new OneTimeWorkRequest.Builder(SendNotifService.class)
                .setInputData(new Data.Builder().putString("TY", "count").putInt("n", 3).build()).build());

        assertEquals(Arrays.asList(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED), notifWork());
        assertEquals("/s2/picture", server.takeRequest().getPath());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void statsAreSentOnlyWithAUserIdAndCardsAreBlockedEvents() throws Exception {
        publishToServer();
        // One response for the single post this test expects.
        server.enqueue(new MockResponse());

        // No user id is set yet, so this first gift push posts no stats.
        push("TY", "gift", "CL", "card9");
        notifWork();
        Cocos2dxHelper.setStringForKey("SK:user:pid", "u8");
        push("TY", "gift", "CL", "card9");
        notifWork();

        // One request in total shows only the push made after the user id was set reached
        // /publish.
        assertEquals(1, server.getRequestCount());
        String body = server.takeRequest().getBody().readUtf8();
        // A push with a CL value is posted as blocked rather than as an impression, with card9 in
        // the CL slot.
        assertTrue(body, body.startsWith("u=u8&o=1&c=5&e=notif_new:blocked:gift:card9:::::"));
    }

    @Test
    public void cleverTapTakesTheLoginEventsAndShowsInAppsOnlyWhenResumed() {
        // The new token goes on to CleverTap, checked below in the CleverTap log at index 5.
        Robolectric.setupService(PushMessagingService.class).onNewToken("token-1");
        Game.calls();
        Game.calls.clear();

        // The login and the event reach only CleverTap's log, not the game, as the empty list next
        // shows.
        CleverTapInterface.onUserLogin("{\"id\":7}");
        CleverTapInterface.recordEvent("game_end", "{\"score\":12}");
        assertEquals(Arrays.asList(), Game.calls());
        // Resuming lets an in-app show, and the game hears before-show then closed, after which
        // nothing is displaying.
        CleverTapInterface.resumeInAppNotifications();

        assertEquals(Arrays.asList("publishInAppNotifBeforeShow[]", "publishInAppNotifClosed[]"), Game.calls());
        assertFalse(CleverTapInterface.isCleverTapInAppDisplaying());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CleverTap");
        // Indexes follow the order of CleverTap log lines since the activity started; any new log
        // call before these shifts them. Both JSON arguments appear logged as maps.
        assertEquals("changeCredentials LIVE-ACCOUNT-ID live-token eu1", logs.get(1).msg);
        assertEquals("pushFcmRegistrationId token-1 true", logs.get(5).msg);
        assertEquals("onUserLogin {id=7}", logs.get(6).msg);
        assertEquals("pushEvent game_end {score=12}", logs.get(7).msg);
        // Adjust gets the CleverTap id as a session partner parameter.
        assertTrue(ShadowLog.getLogsForTag("Adjust").get(0).msg.startsWith("addSessionPartnerParameter clevertapId __"));
    }
}
