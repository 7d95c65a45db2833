/*
 * Drives VoiceChat against a local VoiceChatServer from inside a Robolectric-built AppActivity,
 * and checks what reached the game through Game.calls(). Before each test, the activity is set up,
 * the calls made during launch are read and discarded, and the server starts on a free port. After
 * each test, VoiceChat is stopped, the calls are read again, and only then is the server stopped.
 * Asynchronous results are never awaited on a callback. Instead, await and awaitCalls poll until a
 * condition holds, and each check on the game's calls waits for the expected count first. The
 * other tests cover the microphone permission flow and the foreground service's notification.
 */
package com.brasavex.voicechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.VoiceChatForegroundService;
import org.cocos2dx.game.Game;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import server.voicechat.VoiceChatServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    /**
     * Prefixes of the strings Game records for boolean events. Tests append "true]" or "false]" so
     * that a whole recorded call is matched.
     */
    private static final String CONNECT = "publishBoolEvent[eventVoiceChatConnect, ";
    private static final String MIC = "publishBoolEvent[eventVoiceChatMicToggled, ";
    /**
     * Credentials must match the server's for a token to be issued. The failure test passes
     * "wrong" in place of this value.
     */
    private static final String SECRET = "the-secret-of-forty-nine-characters-for-voicechat";
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own server.
     */
    private final VoiceChatServer server = new VoiceChatServer("OPENVIDUAPP", SECRET);
    private ActivityController<AppActivity> app;
    private String address;

    @Before
    public void start() throws Exception {
        // Clearing before setup leaves only the launch's own calls in the list. Those are then
        // read and cleared, so each test's assertions see only what its own steps produced.
        Game.calls.clear();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        Game.calls();
        Game.calls.clear();
        // Port 0 lets the server pick any free port. The returned address is what VoiceChat.start
        // is given.
        address = server.start(0);
    }

    @After
    public void end() throws Exception {
        // Stops any session a test left open before the server goes away.
        VoiceChat.stop();
        Game.calls();
        server.stop();
    }

    /**
     * Polls every 50 ms for at most 200 rounds, about ten seconds. The final assertion turns a
     * timeout into a test failure instead of a silent return.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for at least count calls and then returns a fresh read. Exact-list assertions on the
     * result therefore also catch calls beyond count.
     */
    private static List<String> awaitCalls(int count) throws InterruptedException {
        await(() -> Game.calls().size() >= count);
        return Game.calls();
    }

    /**
     * A join must produce exactly two calls in this order: the mic state false, then connect true.
     */
    private void join() throws InterruptedException {
        VoiceChat.start("room1", address, "OPENVIDUAPP", SECRET, "player1", "Player One");
        assertEquals(List.of(MIC + "false]", CONNECT + "true]"), awaitCalls(2));
    }

    @Test
    public void aJoinTakesATokenOpensTheSessionAndStartsMuted() throws Exception {
        join();

        assertTrue(VoiceChat.isConnected());
        assertFalse(VoiceChat.isMicUnmuted());
        // The server sees one participant in room1, the local player.
        assertEquals(1, server.participants("room1").size());
        // The join switches the platform audio mode to in-communication. The stop test checks that
        // it goes back to normal.
        AudioManager audio = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void toggleMicUnmutesAndTellsTheGame() throws Exception {
        join();
        VoiceChat.toggleMic();

        // Index 2 is the first call after the two made by the join.
        assertEquals(MIC + "true]", awaitCalls(3).get(2));
        assertTrue(VoiceChat.isMicUnmuted());
    }

    @Test
    public void aSecondParticipantIsHeardMutedLocallyAndGoneWhenItLeaves() throws Exception {
        join();
        // The second participant joins through the server. The client learns of it asynchronously,
        // so its local state is polled until it reads 1.
        VoiceChatServer.Peer peer = server.join("room1", "player2");
        await(() -> VoiceChat.getRemoteParticipantLocalState(peer.id) == 1);

        // toggleRemoteParticipant returns the new local state, so the peer at 1 toggles to 0.
        assertEquals(0, VoiceChat.toggleRemoteParticipant(peer.id));
        assertEquals(0, VoiceChat.getRemoteParticipantLocalState(peer.id));
        // The all-participants switch sets the state directly: true gives 1, false gives 0.
        VoiceChat.muteUnmuteAllRemoteParticipant(true);
        assertEquals(1, VoiceChat.getRemoteParticipantLocalState(peer.id));
        VoiceChat.muteUnmuteAllRemoteParticipant(false);
        assertEquals(0, VoiceChat.getRemoteParticipantLocalState(peer.id));
        // An id the session doesn't know gives -1 rather than an exception.
        assertEquals(-1, VoiceChat.toggleRemoteParticipant("con_nobody"));

        peer.leave();
        // Once the peer leaves, its state reads -1, the same as an unknown id.
        await(() -> VoiceChat.getRemoteParticipantLocalState(peer.id) == -1);
        // Only the join's two calls reached the game, so a peer's arrival and departure are not
        // published.
        assertEquals(2, Game.calls().size());
    }

    @Test
    public void aSecondStartOrStopLeavesTheSessionAndStopPutsTheAudioBack() throws Exception {
        join();
        // A second start without a stop. Calls 3 and 4 must repeat the join pair, and room1 must
        // empty, showing that start leaves the earlier session first.
        VoiceChat.start("room2", address, "OPENVIDUAPP", SECRET, "player1", "Player One");
        assertEquals(List.of(MIC + "false]", CONNECT + "true]"), awaitCalls(4).subList(2, 4));
        await(() -> server.participants("room1").isEmpty());
        VoiceChat.stop();
        await(() -> server.participants("room2").isEmpty());

        assertFalse(VoiceChat.isConnected());
        // The stop publishes nothing, so the count stays at the four calls from the two joins.
        assertEquals(4, Game.calls().size());
        AudioManager audio = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void micPermissionIsAskedAndItsGrantFromTheSettingsIsPublishedOnResume() {
        // Before any request the permission is denied and may still be asked for. Once asked,
        // canAskForMicPermission turns false.
        assertTrue(VoiceChat.canAskForMicPermission());
        assertTrue(VoiceChat.isPermissionDenied());
        VoiceChat.askForMicPermission();
        // Robolectric records the permission request, and the first requested permission must be
        // RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(VoiceChat.canAskForMicPermission());

        VoiceChat.openAppSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
        // The grant is made as if from the settings screen. The pause and resume then make the
        // activity re-check and publish eventVoiceChatEnabled, which is the only call.
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.pause().resume();

        assertTrue(VoiceChat.hasRequiredPermissions());
        // Only the record-audio permission was granted, so the phone call permission still reads
        // false.
        assertFalse(VoiceChat.hasPhoneCallPermission());
        assertEquals(List.of("publishEvent[eventVoiceChatEnabled, ]"), Game.calls());
    }

    @Test
    public void theForegroundServiceShowsItsNotificationUntilStopped() {
        // The static start only sends an intent. Robolectric doesn't run services by itself, so
        // the service is built from the recorded intent and started by hand.
        VoiceChatForegroundService.startForegroundService("Voice chat", "voice");
        ServiceController<VoiceChatForegroundService> service = Robolectric.buildService(VoiceChatForegroundService.class,
                shadowOf(app.get().getApplication()).getNextStartedService()).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Voice chat", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("voice", notification.getChannelId());
        // Stopping is observed as a recorded stop request naming the service's class. The
        // foreground state ends only when the service is destroyed.
        VoiceChatForegroundService.stopForegroundService();
        assertEquals(VoiceChatForegroundService.class.getName(),
                shadowOf(app.get().getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void wrongCredentialsOrNoTokenEndInConnectFalseWithoutASocket() throws Exception {
        // A wrong secret yields one connect false. A room the server has no token for yields a
        // second one.
        VoiceChat.start("room1", address, "OPENVIDUAPP", "wrong", "player1", "Player One");
        assertEquals(List.of(CONNECT + "false]"), awaitCalls(1));
        VoiceChat.start("no room", address, "OPENVIDUAPP", SECRET, "player1", "Player One");
        assertEquals(List.of(CONNECT + "false]", CONNECT + "false]"), awaitCalls(2));

        // Neither failure left a participant on the server, so both ended before a session was
        // opened.
        assertTrue(server.participants("room1").isEmpty());
        assertTrue(server.participants("no room").isEmpty());
    }

    @Test
    public void aTokenAfterStopPublishesNothingAndADroppedSocketPublishesFalse() throws Exception {
        // The latch holds the token response until after VoiceChat.stop has run.
        CountDownLatch stopped = new CountDownLatch(1);
        // This server delays every dispatch until the latch opens or ten seconds pass, then
        // answers normally.
        VoiceChatServer late = new VoiceChatServer("OPENVIDUAPP", "secret") {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    stopped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.dispatch(request);
            }
        };
        // Order matters here: start, stop, and only then release the response, so the token
        // arrives after teardown.
        VoiceChat.start("room1", late.start(0), "OPENVIDUAPP", "secret", "player1", "Player One");
        VoiceChat.stop();
        stopped.countDown();
        // The log line confirms that the late response was handled, which it was with no audio
        // manager left. Only after that can the empty call list be trusted.
        await(() -> ShadowLog.getLogsForTag("SessionController").stream().anyMatch(l -> l.msg.equals("audio manager null on response")));
        late.stop();
        assertEquals(List.of(), Game.calls());

        // A normal join follows on the main server. Stopping that server drops the open socket,
        // which must publish connect false as the third call.
        join();
        server.stop();
        assertEquals(CONNECT + "false]", awaitCalls(3).get(2));
    }

    @Test
    public void anIntentWithoutTitleOrChannelStartsNoServiceAndAStopBeforeTheServiceRanStillStopsIt() {
        // A blank title or a null channel sends no start intent, and a stop with nothing started
        // sends no stop intent.
        for (String[] extras : new String[][]{{" ", "voice"}, {"Voice chat", null}}) {
            VoiceChatForegroundService.startForegroundService(extras[0], extras[1]);
            assertNull(shadowOf(app.get().getApplication()).getNextStartedService());
        }
        VoiceChatForegroundService.stopForegroundService();
        assertNull(shadowOf(app.get().getApplication()).getNextStoppedService());

        // The stop comes before the service has run. When the service is then started it still
        // posts its notification, but it stops itself.
        VoiceChatForegroundService.startForegroundService("Voice chat", "voice");
        VoiceChatForegroundService.stopForegroundService();
        ServiceController<VoiceChatForegroundService> service = Robolectric.buildService(VoiceChatForegroundService.class,
                shadowOf(app.get().getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
