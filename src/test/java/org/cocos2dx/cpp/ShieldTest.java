/*
 * Runs the game's ShieldImpl and the Shield SDK classes against a local ShieldServer, which
 * records each request body in received. Setup points the SDK at that server and at loopback time
 * hosts through system properties, launches the activity, and clears Shield's static instance by
 * reflection. deviceResult is the shared path: set the device id, forget the instance, initialize,
 * and require exactly one device-result call to reach the game. The later tests reach into the
 * SDK's signature generator, config store and monitor directly.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.calveria.android.Shield;
import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldException;
import com.calveria.android.cache.SecurityMonitor;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.request.Fetcher;
import com.calveria.android.request.ShieldConfigRequest;
import com.calveria.android.shieldsignature.ShieldSignatureGenerator;
import com.calveria.android.store.ShieldInfoStore;

import org.cocos2dx.game.Game;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.ShieldServer;

@RunWith(RobolectricTestRunner.class)
public class ShieldTest {
    /**
     * The token and secret the server accepts. Any other secret is refused.
     */
    private static final String TOKEN = "game-token";
    private static final String SECRET = "game-secret";
    private ShieldServer server;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        Game.calls.clear();
        server = new ShieldServer(TOKEN, SECRET);
        // Set before the activity starts, so that anything the launch reads already sees the local
        // server.
        System.setProperty(Shield.SERVER_URL_PROPERTY, server.url());
        System.setProperty("shield.ntp.hosts", "127.0.0.1");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Game.calls();
        Game.calls.clear();
        // Clears Shield's instance for every test. A second initialize while an instance exists is
        // ignored, as the refusal test shows.
        forgetShield();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Writes null into Shield's private static instance field so that the next initialize builds a
     * new one.
     */
    private static void forgetShield() throws Exception {
        Field instance = Shield.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Up to 500 rounds of 20 ms, about ten seconds, reading the game's calls each round. The final
     * assertion fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Game.calls();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The game's initialize on a device with this id: the device result that reached the game. */
    private String deviceResult(String deviceId) throws Exception {
        // The id is written to the secure ANDROID_ID setting. The first test shows it arriving at
        // the server as advertisingId.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        forgetShield();
        Game.calls.clear();
        ShieldImpl.initialize(TOKEN, SECRET);
        await(() -> !Game.calls().isEmpty());
        List<String> calls = Game.calls();
        assertEquals(1, calls.size());
        // The one call must be the device-result callback carrying a JSON object that starts with
        // deviceId.
        assertTrue(calls.get(0).startsWith("nativeShieldDeviceResultCallback[{\"deviceId\":"));
        return calls.get(0);
    }

    @Test
    public void eachDevicesResultReachesTheGameAndTheSameDeviceGetsTheSameOne() throws Exception {
        String first = deviceResult("device-a");
        String other = deviceResult("device-b");
        String again = deviceResult("device-a");

        // The same device id gives an identical result string, and a different id gives a
        // different one.
        assertEquals(first, again);
        assertNotEquals(first, other);
        assertEquals("device-b", server.received.get(1).getString("advertisingId"));
    }

    @Test
    public void sendDeviceSignatureSendsTheDataAgainSigned() throws Exception {
        String result = deviceResult("device-a");
        // Reuses the instance made by deviceResult. The second call must equal the first result,
        // and the second request names the screen.
        Shield.getInstance().sendDeviceSignature("lobby");
        await(() -> Game.calls().size() == 2);

        assertEquals(result, Game.calls().get(1));
        assertEquals("lobby", server.received.get(1).getString("screen"));
    }

    @Test
    public void aWrongSecretIsRefusedAndARepeatedInitializeIsIgnored() throws Exception {
        // The refusal is seen only in the failure log tag. The repeat initialize keeps the same
        // instance, reaches neither the game nor the server, and the refused request was never
        // recorded.
        ShieldImpl.initialize(TOKEN, "wrong-secret");
        await(() -> !ShadowLog.getLogsForTag("shieldCallbackFailure").isEmpty());
        Shield shield = Shield.getInstance();
        ShieldImpl.initialize(TOKEN, SECRET);

        assertSame(shield, Shield.getInstance());
        assertTrue(Game.calls().isEmpty());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void anHttpErrorKeepsItsBodyAndTheSignatureFollowsSaltAndTime() throws Exception {
        // With the generator's static key cleared by reflection, the signature is the empty
        // string.
        Field key = ShieldSignatureGenerator.class.getDeclaredField("secretKey");
        key.setAccessible(true);
        key.set(null, null); // no initialize yet
        assertEquals("", ShieldSignatureGenerator.getShieldSignature("a").getSignature());
        AtomicReference<ShieldException> failure = new AtomicReference<>();
        // A builder with a wrong secret captures the failure directly. It is an HTTP kind and
        // carries the server's error body.
        new Shield.Builder(activity, TOKEN, "wrong-secret").registerDeviceShieldCallback(new ShieldCallback<JSONObject>() {
            public void onSuccess(JSONObject result) {
            }

            public void onFailure(ShieldException exception) {
                failure.set(exception);
            }
        }).build();
        await(() -> failure.get() != null);
        assertEquals(ShieldException.Kind.HTTP, failure.get().kind);
        assertEquals("{\"error\":\"bad signature\"}", failure.get().body);

        // Different input gives a different signature. After both the real and the Looper clocks
        // advance, the same input also signs differently, so time enters the signature.
        String salted = ShieldSignatureGenerator.getShieldSignature("a").getSignature();
        assertNotEquals(salted, ShieldSignatureGenerator.getShieldSignature("b").getSignature());
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); // the NTP clock, once synced, runs on SystemClock
        assertNotEquals(salted, ShieldSignatureGenerator.getShieldSignature("a").getSignature());
    }

    @Test
    public void theServedConfigIsStoredInTheSdksPreferences() throws Exception {
        // The served config is written into the "shield" preferences by the initialize below.
        server.config = "{\"isEnabled\":true,\"version\":4,\"hosts\":[\"127.0.0.1\"],\"isAltered\":true}";
        deviceResult("device-a");

        // The preference keys are hidden strings (all ""), so the last value written stays.
        assertEquals(Collections.singletonMap("", true),
                activity.getSharedPreferences("shield", Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void eachCollectorsPartReachesTheServerAndOneThatThrowsLeavesTheOthersIn() throws Exception {
        deviceResult("device-a");

        // The first request has exactly these 13 parts. The device part is empty and root's paths
        // check is false.
        JSONObject data = server.received.get(0);
        for (String part : new String[] {"screen", "advertisingId", "appSetId", "signatures", "threats", "jiagu",
                "virtualSpace", "emulator", "root", "device", "storage", "sources", "monitor"}) {
            assertTrue(part, data.has(part));
        }
        assertEquals(13, data.length());
        assertEquals(0, data.getJSONObject("device").length());
        assertEquals(false, data.getJSONObject("root").getBoolean("paths"));
        // JsonStore needs a key from the native library, which is not loaded.
        assertEquals(UnsatisfiedLinkError.class, ShadowLog.getLogsForTag("Shield").stream()
                .filter(log -> "app".equals(log.msg)).findFirst().get().throwable.getClass());
    }

    @Test
    public void anAppOnAdoptedStorageIsNoVirtualSpace() throws Exception {
        // A data directory under /mnt/expand, where adopted storage lives. It must be reported as
        // not a virtual space, with the directory alongside: [false, dir].
        String dataDir = "/mnt/expand/6f1c2a3b-8d4e-4f5a-9b6c-7d8e9f0a1b2c/user/0/" + activity.getPackageName();
        activity.getApplicationInfo().dataDir = dataDir;
        deviceResult("device-a");

        assertEquals("[false," + JSONObject.quote(dataDir) + "]", server.received.get(0).getJSONArray("virtualSpace").toString());
    }

    @Test
    public void aConfigErrorGivesTheDefaultsClearPrefsEmptiesAndTheMonitorWaitsForTheLibrary() throws Exception {
        // Initializes the signer directly, since this test builds the config store without Shield.
        ShieldSignatureGenerator.initialize(activity, SECRET);
        SharedPreferences prefs = activity.getSharedPreferences("shield", Context.MODE_PRIVATE);
        AtomicReference<Object> map = new AtomicReference<>();
        ShieldCallback<Map<String, String>> callback = new ShieldCallback<Map<String, String>>() {
            public void onSuccess(Map<String, String> result) {
                map.set(result);
            }

            public void onFailure(ShieldException exception) {
                map.set(exception);
            }
        };
        // A URL without a scheme fails before any response and reaches the callback as a
        // ShieldException.
        new ShieldInfoStore(new ShieldConfigRequest("127.0.0.1/config", TOKEN), new Fetcher(), prefs).fetchInfo(callback);
        assertTrue(map.get() instanceof ShieldException);
        // A 503 gives a default map of one empty key with an empty value. It logs an error whose
        // exception body is "{}" and writes nothing to the preferences.
        server.configStatus = 503;
        new ShieldInfoStore(new ShieldConfigRequest(server.url() + "/config", TOKEN), new Fetcher(), prefs).fetchInfo(callback);
        assertEquals(Collections.singletonMap("", ""), map.get());
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("Shield").get(ShadowLog.getLogsForTag("Shield").size() - 1);
        assertEquals(Log.ERROR, error.type);
        assertEquals("{}", ((ShieldException) error.throwable).body);
        assertTrue(prefs.getAll().isEmpty());

        // A 200 response gives the stored value "false" under the empty key. clearPrefs removes it
        // again.
        server.configStatus = 200;
        ShieldInfoStore store = new ShieldInfoStore(new ShieldConfigRequest(server.url() + "/config", TOKEN), new Fetcher(), prefs);
        store.fetchInfo(callback);
        assertEquals(Collections.singletonMap("", "false"), map.get());
        store.clearPrefs();
        assertTrue(prefs.getAll().isEmpty());

        // A monitor started and stopped without the native library collects nothing. It leaves no
        // thread with an empty name.
        SecurityMonitor monitor = new SecurityMonitor(new NativeUtils());
        monitor.startMonitoring(null);
        monitor.stopMonitoring();
        assertTrue(monitor.collectKeyValues().isEmpty());
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().isEmpty()));
    }
}
