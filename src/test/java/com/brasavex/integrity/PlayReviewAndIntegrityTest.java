/*
 * Checks in-app review and integrity calls made from the game side under Robolectric.
 * IntegrityManager.errorCode sets the error each token request gets, with 0 for success. The main
 * looper's clock is advanced so retries scheduled with delays can be counted one by one. Results
 * are read as Game.calls entries and as ReviewManager or Crashlytics log lines.
 */
package com.brasavex.integrity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brasavex.iar.InAppReviewManager;
import com.google.android.play.core.integrity.IntegrityManager;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.game.Game;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayReviewAndIntegrityTest {
    @Before
    public void start() {
        Game.calls.clear();
        // The error code is static, so each test starts it at success.
        IntegrityManager.errorCode = 0;
        Robolectric.buildActivity(AppActivity.class).setup();
        Game.calls();
        Game.calls.clear();
    }

    private static List<String> logs(String tag) {
        Game.calls();
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running anything scheduled up to that moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aReviewRequestLaunchesTheReviewFlow() {
        InAppReviewManager.requestReviewInfo();

        assertEquals(Arrays.asList("requestReviewFlow", "launchReviewFlow AppActivity"), logs("ReviewManager"));
    }

    @Test
    public void aLaunchBeforeAnyReviewInfoWaitsAndALaunchClearsTheInfo() {
        // Without review info this launch logs nothing at all.
        InAppReviewManager.launchReviewFlow();
        assertEquals(Collections.emptyList(), logs("ReviewManager"));

        InAppReviewManager.requestReviewInfo();
        Game.calls();
        InAppReviewManager.launchReviewFlow();

        // Over two launch calls and one request, only one launch is logged.
        assertEquals(Arrays.asList("requestReviewFlow", "launchReviewFlow AppActivity"), logs("ReviewManager"));
    }

    @Test
    public void integrityTokensReachTheGameAfterARetriedError() {
        // -8 is retried: the error is reported first, and after 1000 ms of looper time two
        // successful tokens have reached the game.
        IntegrityManager.errorCode = -8;
        IntegrityChecker.triggerIntegrityCheckFlow("flow-1");
        Game.calls();
        IntegrityManager.errorCode = 0;
        IntegrityChecker.triggerIntegrityCheckFlow("flow-2");
        Game.calls();
        idleFor(1000);

        assertEquals(Arrays.asList("nativeOnIntegrityCheckResult[false, -8]",
                "nativeOnIntegrityCheckResult[true, Zmxvdy0y]",
                "nativeOnIntegrityCheckResult[true, Zmxvdy0x]"), Game.calls());
    }

    @Test
    public void retryableCodesAreRetriedWithTheRetryerDelaysUntilMaxAttemptsOthersOnce() {
        // A retryable code: one report now, then one per retry.
        IntegrityManager.errorCode = -12;
        IntegrityChecker.triggerIntegrityCheckFlow("flow");
        assertEquals(1, Game.calls().size());
        // Retry delays of 1, 2, 4, 6 and 10 seconds; at each step nothing arrives a millisecond
        // early and one report arrives on time.
        for (long delay : new long[]{1000, 2000, 4000, 6000, 10000}) {
            int reported = Game.calls().size();
            idleFor(delay - 1);
            assertEquals(reported, Game.calls().size());
            idleFor(1);
            assertEquals(reported + 1, Game.calls().size());
        }
        // No further retries come after the fifth, leaving six reports in all.
        idleFor(60000);
        assertEquals(Collections.nCopies(6, "nativeOnIntegrityCheckResult[false, -12]"), Game.calls());

        Game.calls.clear();
        // -1 is not retried, so a minute of looper time brings only the first report.
        IntegrityManager.errorCode = -1;
        IntegrityChecker.triggerIntegrityCheckFlow("flow");
        idleFor(60000);
        assertEquals(Collections.singletonList("nativeOnIntegrityCheckResult[false, -1]"), Game.calls());
    }

    @Test
    public void anEmptyTokenGoesToCrashlyticsOnlyAndACheckBeforeInitFails() {
        // This call reports nothing to the game; instead Crashlytics records an exception at log
        // index 1.
        IntegrityChecker.triggerIntegrityCheckFlow("");
        assertEquals(Collections.emptyList(), Game.calls());
        assertEquals("recordException java.lang.Exception: integrity token empty", logs("Crashlytics").get(1));

        // With the static manager nulled, the check reports a failure with a not-initialized
        // message.
        ReflectionHelpers.setStaticField(IntegrityChecker.class, "integrityManager", null);
        IntegrityChecker.triggerIntegrityCheckFlow("flow");
        assertEquals(Collections.singletonList("nativeOnIntegrityCheckResult[false, integrity manager not initialized]"),
                Game.calls());
    }
}
