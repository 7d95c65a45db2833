/*
 * Exercises Cocos2dxOkHttpDownloader against a MockWebServer whose dispatcher returns each path as
 * the body, holds "/wait" paths until the gate latch opens, and answers "/missing" with 404. Tasks
 * report to the game as nativeOnProgress and nativeOnFinish calls, which carry the downloader id
 * first and the task id second. Tasks finish on other threads, so calls are awaited by their count
 * of finishes and compared sorted. The last test shadows OkHttp's system DNS to check how
 * DnsSelector orders addresses.
 */
package org.cocos2dx.lib;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.game.Game;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxOkHttpDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Opened by a test or in stop, so that dispatcher threads held on "/wait" end before the
     * server shuts down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        Game.calls.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
        Game.calls();
        Game.calls.clear();
        // Serves each path as its body; "/wait/..." answers once the gate opens, "/missing" is a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().startsWith("/wait")) {
                    gate.await(20, SECONDS);
                }
                return request.getPath().equals("/missing") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(request.getPath());
            }
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        gate.countDown();
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Returns as soon as count finish calls are seen. After 200 rounds of 50 ms it returns
     * whatever arrived, so the assertion shows what is missing.
     */
    private static List<String> awaitFinishes(int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<String> calls = Game.calls();
            if (calls.stream().filter(c -> c.startsWith("nativeOnFinish")).count() >= count) {
                return calls;
            }
            Thread.sleep(50);
        }
        return Game.calls();
    }

    private static List<String> sorted(List<String> calls) {
        return calls.stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void twoDownloadsRunAtOnceToMemoryAndToAFileAndAThirdWaits() throws Exception {
        // Downloader id 1 heads every call, and ".tmp" is the suffix of the file written during
        // download. The last argument allows two tasks at once, as the third task's request shows.
        Cocos2dxOkHttpDownloader downloader = Cocos2dxOkHttpDownloader.createDownloader(1, 10, ".tmp", 2);
        String path = folder.getRoot() + "/new/b.txt";
        // An empty path downloads to memory, so the finish carries the body. A file task finishes
        // with null data and leaves the body in the file.
        Cocos2dxOkHttpDownloader.createTask(downloader, 11, url("/wait/a"), "");
        Cocos2dxOkHttpDownloader.createTask(downloader, 12, url("/wait/b"), path);
        Cocos2dxOkHttpDownloader.createTask(downloader, 13, url("/c"), "");
        server.takeRequest(5, SECONDS);
        server.takeRequest(5, SECONDS);
        // The first two requests arrive. The third doesn't within 300 ms because both slots are
        // held by "/wait" tasks.
        assertNull(server.takeRequest(300, MILLISECONDS));

        gate.countDown();
        List<String> calls = awaitFinishes(3);

        // Progress reports the received bytes and totals: "/wait/a" is 7 bytes, giving 7, 7, 7,
        // and "/c" is 2 bytes, giving 2, 2, 2. Missing folders on the file path were created.
        assertEquals(Arrays.asList("nativeOnFinish[1, 11, 0, null, /wait/a]", "nativeOnFinish[1, 12, 0, null, null]",
                "nativeOnFinish[1, 13, 0, null, /c]", "nativeOnProgress[1, 11, 7, 7, 7]",
                "nativeOnProgress[1, 12, 7, 7, 7]", "nativeOnProgress[1, 13, 2, 2, 2]"), sorted(calls));
        assertEquals("/wait/b", new String(Files.readAllBytes(new File(path).toPath())));
        // The temporary ".tmp" file is gone once the download is done.
        assertFalse(new File(path + ".tmp").exists());
    }

    @Test
    public void failuresFinishWithAnErrorAndAFinishedTaskFinishesOnce() throws Exception {
        Cocos2dxOkHttpDownloader downloader = Cocos2dxOkHttpDownloader.createDownloader(2, 0, ".tmp", 4);
        File notAFolder = folder.newFile("file");
        Cocos2dxOkHttpDownloader.createTask(downloader, 21, url("/missing"), "");
        // A path under a regular file can't be created, so the task fails before any request with
        // the "Can't create DownloadTask" message.
        Cocos2dxOkHttpDownloader.createTask(downloader, 22, url("/x"), notAFolder + "/x.txt");
        awaitFinishes(2);
        // A second finish for a task that already finished adds no call.
        downloader.onFinish(21, 0, null, null);

        // A 404 finishes with the HTTP code and the status text.
        assertEquals(Arrays.asList("nativeOnFinish[2, 21, 404, HTTP 404 Client Error, null]",
                "nativeOnFinish[2, 22, 0, Can't create DownloadTask for " + url("/x") + ", null]"), sorted(Game.calls()));
    }

    @Test
    public void cancelStopsTheRunningCalls() throws Exception {
        Cocos2dxOkHttpDownloader downloader = Cocos2dxOkHttpDownloader.createDownloader(3, 10, ".tmp", 2);
        Cocos2dxOkHttpDownloader.createTask(downloader, 31, url("/wait/a"), "");
        Cocos2dxOkHttpDownloader.createTask(downloader, 32, url("/wait/b"), "");
        server.takeRequest(5, SECONDS);
        server.takeRequest(5, SECONDS);
        // Cancelling makes both running calls finish with code 0 and a java exception message. No
        // other call reaches the game.
        Cocos2dxOkHttpDownloader.cancelAllRequests(downloader);

        List<String> calls = awaitFinishes(2);
        assertEquals(calls.toString(), 2, calls.size());
        for (String call : calls) {
            assertTrue(call, call.matches("nativeOnFinish\\[3, 3[12], 0, java\\..+, null]"));
        }
    }

    /** The system's DNS answer for any host: IPv6 and IPv4 addresses mixed. */
    @Implements(className = "okhttp3.Dns$Companion$DnsSystem", isInAndroidSdk = false)
    public static class ShadowSystemDns {
        @Implementation
        protected List<InetAddress> lookup(String host) throws Exception {
            // Five addresses, three IPv6 and two IPv4, in mixed order.
            return Arrays.asList(InetAddress.getByName("::1"), InetAddress.getByName("10.0.0.1"),
                    InetAddress.getByName("::2"), InetAddress.getByName("::3"), InetAddress.getByName("10.0.0.2"));
        }
    }

    @Test
    @Config(shadows = ShadowSystemDns.class)
    public void dnsSelectorAlternatesTheFamiliesIpv4First() throws Exception {
        // The result starts with IPv4 and then alternates families. The extra IPv6 address goes
        // last, and each family keeps its own order.
        assertEquals(Arrays.asList(InetAddress.getByName("10.0.0.1"), InetAddress.getByName("::1"),
                InetAddress.getByName("10.0.0.2"), InetAddress.getByName("::2"), InetAddress.getByName("::3")),
                new DnsSelector().lookup("dual.test"));
    }
}
