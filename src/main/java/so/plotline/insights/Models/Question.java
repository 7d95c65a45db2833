/*
 * Builds a question from one server object with JSONObject's opt getters, so an absent key yields
 * a default instead of throwing: empty strings, false, zero, "single" and "Finish".
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

/** One question of a study, as the server sends it. */
public class Question {
    public final String questionId;
    /** "single" (one tap answers) or "multi" (several options, then finish). */
    public final String type;
    public final String title;
    public final String description;
    public final String buttonText;
    public final boolean hasFinishButton;
    public final boolean hideClose;
    public final String imageUrl;
    public final int imageWidth;
    /**
     * Never null: a missing or non-array "options" becomes an empty array, so callers can loop
     * over it without a check.
     */
    public final JSONArray optionsJson;

    public Question(JSONObject json) {
        questionId = json.optString("questionId");
        // Plotline shows the multi-choice view only for "multi"; this default and any other value
        // get the single-choice view.
        type = json.optString("type", "single");
        title = json.optString("title");
        description = json.optString("description");
        buttonText = json.optString("buttonText", "Finish");
        hasFinishButton = json.optBoolean("hasFinishButton");
        hideClose = json.optBoolean("hideClose");
        imageUrl = json.optString("imageUrl");
        imageWidth = json.optInt("imageWidth");
        JSONArray options = json.optJSONArray("options");
        optionsJson = options != null ? options : new JSONArray();
    }
}
