/*
 * Runs the survey flow end to end under Robolectric against a MockWebServer that SurveyServer
 * starts from stubs/plotline/studies.json. PlotlineSurvey.init and startSurvey trigger studies;
 * the tests then wait for the dialog by polling and idling the main looper, tap its views, and
 * read the server's requests in arrival order. The server and the AppActivity are made fresh
 * before each test, and the server is shut down after it, so a test's first request is its own
 * study fetch. One test builds the question views directly, and one drives the floating button
 * that a test user gets.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PlotlineSurvey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Modal.MultiChoiceMultiCorrectView;
import so.plotline.insights.Modal.SingleChoiceView;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.NetworkClient;
import so.plotline.server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class PlotlineTest {
    private MockWebServer server;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        server = SurveyServer.start(new File("stubs/plotline/studies.json"));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void aTriggeredStudyShowsItsQuestionsAndTheServerGetsTheAnswers() throws Exception {
        PlotlineSurvey.init("game-key", "player-1");
        PlotlineSurvey.startSurvey("round_end", "{\"round\":3}", "es");
        Dialog dialog = awaitDialog();

        // The first question answers on a single tap and moves on. On the multi-choice question
        // after it, options 0 and 2 are picked and finish sends them.
        option(dialog, 0).performClick();
        option(dialog, 0).performClick();
        option(dialog, 2).performClick();
        dialog.findViewById(R.id.finish_button).performClick();

        assertFalse(dialog.isShowing());
        // The study fetch carries the key and token given to init as query parameters.
        assertEquals("/studies?appKey=game-key&token=player-1", next().getPath());
        JSONObject first = answer();
        // Each answer is its own request. It carries the study, the question, the options, and the
        // locale and event passed to startSurvey. Its properties are parsed from JSON, so round
        // comes back as 3.
        assertEquals("after-round fun [\"yes\"] es round_end 3", first.getString("studyId") + " "
                + first.getString("questionId") + " " + first.getJSONArray("optionIds") + " "
                + first.getString("locale") + " " + first.getString("event") + " "
                + first.getJSONObject("properties").getInt("round"));
        assertEquals("[\"quick\",\"team\"]", answer().getJSONArray("optionIds").toString());
    }

    @Test
    public void startSurveySkipsAnEmptyEventAndBadPropertiesAndTakesOnlyArOrEs() throws Exception {
        PlotlineSurvey.init("game-key", "player-2");
        PlotlineSurvey.startSurvey("other_event", "", "es");
        PlotlineSurvey.startSurvey("", "", "ar");
        PlotlineSurvey.startSurvey("round_end", "{bad", "ar");
        PlotlineSurvey.startSurvey("round_end", "", "fr");
        Dialog dialog = awaitDialog();
        // Closing without answering still sends an answer, marked closed and with no option ids.
        dialog.findViewById(R.id.close_button).performClick();

        assertFalse(dialog.isShowing());
        // Drops the study fetch so that the next request read is the answer.
        next();
        JSONObject closed = answer();
        assertEquals("fun true [] es", closed.getString("questionId") + " " + closed.getBoolean("closed")
                + " " + closed.getJSONArray("optionIds") + " " + closed.getString("locale"));
        // No call here gives usable properties, so the answer carries an empty object.
        assertEquals("{}", closed.getJSONObject("properties").toString());
    }

    @Test
    public void aStudyTriggeredWhileOneIsOnScreenDoesNotReplaceIt() throws Exception {
        PlotlineSurvey.init("game-key", "player-3");
        PlotlineSurvey.startSurvey("round_end", "", "es");
        Dialog dialog = awaitDialog();
        PlotlineSurvey.startSurvey("level_up", "", "es");
        // Blocks until a task queued on NetworkClient after the second trigger has run, then
        // drains the main looper, so anything that trigger posts is done before the checks below.
        CountDownLatch triggered = new CountDownLatch(1);
        NetworkClient.execute(triggered::countDown);
        assertTrue(triggered.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        option(dialog, 0).performClick();
        option(dialog, 1).performClick();
        dialog.findViewById(R.id.finish_button).performClick();

        assertFalse(dialog.isShowing());
        // Only the first dialog was ever shown; the level_up trigger did not add one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        next();
        // Both answers, read in order, belong to the study that was already on screen.
        assertEquals("after-round after-round", answer().getString("studyId") + " " + answer().getString("studyId"));
    }

    @Test
    public void theQuestionViewsListGoodOptionsGateFinishAndShowProgress() throws Exception {
        // Four entries: a with text, b with text and an icon served by the mock server, c without
        // text, and a bare string.
        JSONArray options = new JSONArray("[{\"optionId\":\"a\",\"optionText\":\"A\"},"
                + "{\"optionId\":\"b\",\"optionText\":\"B\",\"icon\":{\"url\":\"" + server.url("/b.png") + "\",\"size\":24}},"
                + "{\"optionId\":\"c\"},\"not an option\"]");
        Question single = new Question(new JSONObject().put("questionId", "q1").put("options", options));
        Question multi = new Question(new JSONObject().put("questionId", "q2").put("type", "multi")
                .put("hasFinishButton", true).put("options", options));
        List<String> heard = new ArrayList<>();
        SingleChoiceView singleView = new SingleChoiceView(activity, 0, Arrays.asList(single),
                (id, index, closed, ids) -> heard.add(id + index + closed + ids), false);
        MultiChoiceMultiCorrectView multiView = new MultiChoiceMultiCorrectView(activity, 1,
                Arrays.asList(single, multi, single), (id, index, closed, ids) -> heard.add(id + index + closed + ids), true);

        ViewGroup singleOptions = singleView.findViewById(R.id.options_layout);
        // Only a and b become rows, since c has no text and the string is not an object. The row
        // with an icon has two children and the plain row has one.
        assertEquals(2, singleOptions.getChildCount());
        assertEquals(1, ((ViewGroup) singleOptions.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) singleOptions.getChildAt(1)).getChildCount());
        // Both bars show 50, one for the first of one question and the other for the second of
        // three.
        assertEquals(50, ((ProgressBar) singleView.findViewById(R.id.progressbar)).getProgress());
        assertEquals(50, ((ProgressBar) multiView.findViewById(R.id.progressbar)).getProgress());

        ViewGroup multiOptions = multiView.findViewById(R.id.options_layout);
        View finish = multiView.findViewById(R.id.finish_button);
        // Finish stays disabled while no option is selected: picking b enables it and picking b
        // again disables it.
        assertFalse(finish.isEnabled());
        multiOptions.getChildAt(1).performClick();
        assertTrue(finish.isEnabled());
        multiOptions.getChildAt(1).performClick();
        assertFalse(finish.isEnabled());
        // With a picked, finish reports question q2 at index 1, not closed, with ids [a]. The
        // single-choice view reports b on the tap itself, with no finish step.
        multiOptions.getChildAt(0).performClick();
        finish.performClick();
        singleOptions.getChildAt(1).performClick();

        assertEquals(Arrays.asList("q21false[a]", "q10false[b]"), heard);
    }

    @Test
    public void aTestUserGetsTheFloatingButtonThatDragsAndEndsTheSession() throws Exception {
        PlotlineSurvey.init("game-key", "tester-1");
        // Init with this token shows the floating button without any event being triggered.
        await(() -> FloatingButtonDialog.hasInstance() && FloatingButtonDialog.current.isShowing());
        FloatingButtonDialog button = FloatingButtonDialog.current;
        assertTrue(button.isShowing());
        WindowManager.LayoutParams before = button.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, before.width);
        int x = before.x;
        int y = before.y;
        assertTrue(button.container.getHeight() > 0);
        // The button starts vertically centred, at half the screen height less half its own
        // height.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels / 2 - button.container.getHeight() / 2, y);

        View root = button.container.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A press at (100,100) dragged to (130,160) moves the window by the same 30 and 60 pixels.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100, 100}, {MotionEvent.ACTION_MOVE, 130, 160},
                {MotionEvent.ACTION_UP, 130, 160}}) {
            button.onTouch(root, MotionEvent.obtain(now, now, e[0], e[1], e[2], 0));
        }
        assertEquals(x + 30, button.getWindow().getAttributes().x);
        assertEquals(y + 60, button.getWindow().getAttributes().y);

        button.findViewById(R.id.plotlinefloatingbutton_cancel_button).performClick();
        assertFalse(button.isShowing());
        // The first request is the study fetch. The second is the session end, with the key and
        // token sent as a JSON body.
        next();
        RecordedRequest end = next();
        assertEquals("/test-session/end {\"appKey\":\"game-key\",\"token\":\"tester-1\"}",
                end.getPath() + " " + end.getBody().readUtf8());
    }

    /**
     * Returns the most recent dialog Robolectric has seen, once any exists.
     */
    private Dialog awaitDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Polls up to 200 times, 25 ms apart, so about five seconds in all. Each round idles the main
     * looper so that posted UI work and callbacks run. The final check fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View option(Dialog dialog, int index) {
        return ((ViewGroup) dialog.findViewById(R.id.options_layout)).getChildAt(index);
    }

    /**
     * Waits up to five seconds for the server's next request in arrival order, and gives null if
     * none comes.
     */
    private RecordedRequest next() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /**
     * Reads the next request, requires it to be an /answers call, and parses its body as JSON.
     */
    private JSONObject answer() throws Exception {
        RecordedRequest request = next();
        assertEquals("/answers", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }
}
