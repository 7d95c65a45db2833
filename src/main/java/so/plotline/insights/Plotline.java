/*
 * Entry point of the survey flow. Loading studies and matching events run on NetworkClient's
 * single thread; building dialogs and handling answers run on the main thread through mainHandler.
 * The single executor gives the order this needs: init queues the load, and a track queued
 * afterwards sees the loaded studies. Each answer is sent with the session keys and the study's
 * context, then either the next question replaces the dialog's content or the dialog is dismissed.
 */
package so.plotline.insights;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.EventTracker;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Listeners.ChoiceListener;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Modal.MultiChoiceMultiCorrectView;
import so.plotline.insights.Modal.SingleChoiceView;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.NetworkClient;

/**
 * Surveys. init loads the app's studies for the user; track shows, once a session, the first study
 * whose "trigger" is the event: one question at a time in a dialog, each answer sent back, and
 * close ends it. A test user gets the floating button.
 */
public class Plotline implements ChoiceListener {
    private static final String TAG = "Plotline";
    /**
     * Replaced by each init; track copies it to a local, so work already queued keeps the instance
     * it started with.
     */
    private static Plotline instance;
    /**
     * Static, so it survives a new init; sent with every answer.
     */
    private static String locale = "en";

    private final Context context;
    private final String token;
    private final String key;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty until loadStudies succeeds, so a track run while it is empty or after a failed load
     * matches nothing.
     */
    private JSONArray studies = new JSONArray();
    private Boolean isTestUser = Boolean.FALSE;

    // The study on screen, on the main thread
    private Dialog dialog;
    private String studyId;
    private List<Question> questions;
    private String event;
    private JSONObject properties;

    private Plotline(Context context, String token, String key) {
        this.context = context;
        this.token = token;
        this.key = key;
    }

    /** token names the user, key the app. */
    public static void init(Context context, String token, String key) {
        Plotline plotline = new Plotline(context, token, key);
        instance = plotline;
        // Forgets which studies were shown, so after a new init each study can show once more.
        EventTracker.getInstance().reset();
        // Queued rather than run here, since getStudies blocks on the network.
        NetworkClient.execute(plotline::loadStudies);
    }

    public static Plotline getInstance() {
        return instance;
    }

    public static void setLocale(String language) {
        locale = language;
    }

    public static void track(String event, JSONObject properties) {
        Plotline plotline = instance;
        if (plotline == null) {
            Log.w(TAG, "track before init: " + event);
            return;
        }
        // queued after the studies' load
        NetworkClient.execute(() -> plotline.trigger(event, properties));
    }

    public void setIsTestUser(Boolean isTestUser) {
        this.isTestUser = isTestUser;
        // Only true shows the floating button; false just records the flag.
        if (isTestUser) {
            FloatingButtonDialog.newInstance(context).show();
        }
    }

    public Map<String, Object> session() {
        // A new map on each call, so onAnswer can add its keys without touching any other caller's
        // map.
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("appKey", key);
        session.put("token", token);
        return session;
    }

    private void loadStudies() {
        try {
            JSONObject response = NetworkClient.getStudies(key, token);
            // getJSONArray throws if "studies" is missing, which leaves the earlier array in
            // place.
            studies = response.getJSONArray("studies");
            if (response.optBoolean("testUser")) {
                // The floating button is UI, so the flag is set on the main thread.
                mainHandler.post(() -> setIsTestUser(Boolean.TRUE));
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "studies not loaded", e);
        }
    }

    private void trigger(String event, JSONObject properties) {
        // Studies are checked in array order and only the first match is posted. markShown records
        // the study here, before show runs, so it is never shown again this session even when show
        // then gives up.
        for (int i = 0; i < studies.length(); i++) {
            JSONObject study = studies.optJSONObject(i);
            if (study != null && event.equals(study.optString("trigger"))
                    && EventTracker.getInstance().markShown(study.optString("studyId"))) {
                mainHandler.post(() -> show(study, event, properties));
                return;
            }
        }
    }

    private void show(JSONObject study, String event, JSONObject properties) {
        List<Question> list = new ArrayList<>();
        JSONArray items = study.optJSONArray("questions");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optJSONObject(i) != null) {
                list.add(new Question(items.optJSONObject(i)));
            }
        }
        // A study with no readable questions, or one arriving while another dialog is showing, is
        // dropped; it stays marked as shown.
        if (list.isEmpty() || (dialog != null && dialog.isShowing())) {
            return;
        }
        JSONObject theme = study.optJSONObject("theme");
        // Set before any question view is built, so their colours come from this study's theme, or
        // from resources when it has none.
        StyleHelper.theme = theme != null ? theme : new JSONObject();
        studyId = study.optString("studyId");
        questions = list;
        this.event = event;
        this.properties = properties;
        dialog = new Dialog(context);
        // Content is set before show, so the dialog opens on the first question.
        showQuestion(0);
        dialog.show();
    }

    private void showQuestion(int index) {
        // With three questions, indexes 0 and 1 have more steps and index 2 doesn't.
        boolean hasMoreSteps = index < questions.size() - 1;
        dialog.setContentView("multi".equals(questions.get(index).type)
                ? new MultiChoiceMultiCorrectView(context, index, questions, this, hasMoreSteps)
                : new SingleChoiceView(context, index, questions, this, hasMoreSteps));
    }

    @Override
    public void onAnswer(String questionId, Integer index, boolean closed, List<String> optionIds) {
        Map<String, Object> answer = session();
        answer.put("studyId", studyId);
        answer.put("questionId", questionId);
        answer.put("closed", closed);
        answer.put("optionIds", optionIds);
        answer.put("locale", locale);
        answer.put("testUser", isTestUser);
        answer.put("event", event);
        answer.put("properties", properties);
        // Queued behind any network work already pending; the dialog changes without waiting for
        // it.
        NetworkClient.sendAnswer(answer);
        // A close ends the study at once; otherwise the last answer ends it too, for example index
        // 2 of three questions since 2 + 1 >= 3.
        if (closed || index + 1 >= questions.size()) {
            dialog.dismiss();
        } else {
            showQuestion(index + 1);
        }
    }
}
