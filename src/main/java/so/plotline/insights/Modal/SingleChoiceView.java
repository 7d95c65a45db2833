/*
 * Builds one question screen where tapping a single option answers at once. Like the multi-correct
 * view, it copies the question's option JSON, styles the screen with StyleHelper colours, and
 * shows either a question image or a study video. Each SelectableOptionView, though, gets a
 * callback that reports its own id straight to the ChoiceListener. There is no finish button: the
 * close icon reports true with an empty list, and an option tap reports false with a one-element
 * list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.TextHelper;
import so.plotline.insights.Listeners.ChoiceListener;
import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.SelectableOptionView;
import so.plotline.insights.R;

public class SingleChoiceView extends LinearLayout {
    public Integer index;
    public List<JSONObject> options;
    public Question question;
    public ChoiceListener listener;

    public SingleChoiceView(Context context, Integer index, List<Question> questions,
                            ChoiceListener listener, Boolean hasMoreSteps) {
        super(context);
        this.listener = listener;
        this.index = index;
        question = questions.get(index);

        options = new ArrayList<>();
        for (int i = 0; i < question.optionsJson.length(); i++) {
            try {
                // Entries that are not JSON objects are skipped after the error is printed.
                options.add(question.optionsJson.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);

        LinearLayout quesLayout = findViewById(R.id
                .plotline_multi_choice_single_correct_layout);
        int layoutBgColor = StyleHelper.getColor(getContext(), StyleHelper.KEY_BACKGROUND, R
                .color.plotline_background);
        quesLayout.setBackgroundColor(layoutBgColor);

        ImageView close = findViewById(R.id.close_button);
        // Closing answers with true and no selected ids.
        close.setOnClickListener(v ->
                listener.onAnswer(question.questionId, index, true, new ArrayList<>())
        );

        int textColor = StyleHelper.getColor(getContext(), StyleHelper.KEY_DESCRIPTION, R.color.plotline_description);

        Drawable closeDrawable = StyleHelper.getTintedDrawable(getContext(), R
                .drawable.plotline_ic_close, textColor);
        close.setImageDrawable(closeDrawable);

        if (question.hideClose) {
            close.setVisibility(View.GONE);
        }

        ImageView imageView = findViewById(R.id.question_image);
        final String imageUrl = question.imageUrl;

        // Without an image URL, the study-video area is set up in its place.
        if (imageUrl == null || imageUrl.isEmpty()) {
            imageView.setVisibility(View.GONE);
            LinearLayout llContent = findViewById(R.id.ll_content);
            ImageView ivStudy = findViewById(R.id.study_video_loader);
            TextHelper.setupStudyVideo(context, llContent, ivStudy, question);
        } else {
            int width = (int) FlowViewUtils.dpToPx(question.imageWidth);
            // A width of zero or less keeps the layout's own width.
            if (width > 0) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = width;
            }
            FlowViewUtils.loadImage(question.imageUrl, context, imageView);
            imageView.setVisibility(View.VISIBLE);
        }

        LinearLayout optionsLayout = findViewById(R.id.options_layout);

        TextView titleView = findViewById(R.id.question_text);
        int titleColor = StyleHelper.getColor(getContext(), StyleHelper.KEY_TITLE, R.color.plotline_title);
        TextHelper.applyTextStyle(titleView, question.title, titleColor, "TEXT_TYPE_TITLE");

        titleView.setText(TextHelper.getQuestionText(context, question));

        TextView descriptionView = findViewById(R.id.description_text);
        TextHelper.applyTextStyle(descriptionView, question.description, textColor, "TEXT_TYPE_DESCRIPTION");

        // An empty description hides the view instead of leaving blank space.
        if (question.description.equals("")) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(question.description);
        }

        TextView plotlineTag = findViewById(R.id.plotline);
        plotlineTag.setTextColor(textColor);
        // The branding tag stays visible only when hasMoreSteps is false.
        if (hasMoreSteps) {
            plotlineTag.setVisibility(GONE);
        }

        for (JSONObject option : options) {
            try {
                JSONObject icon = null;
                // An option whose icon is absent or JSON null gets an empty URL and size 0.
                if (option.has("icon") && !option.isNull("icon")) {
                    icon = option.getJSONObject("icon");
                }

                String iconUrl = (icon != null) ? icon.getString("url") : "";
                int iconSize = (icon != null) ? icon.getInt("size") : 0;
                // A missing "optionId" or "optionText" throws, and that option is left out of the
                // layout.
                String optionId = option.getString("optionId");
                String optionText = option.getString("optionText");

                // The tapped option's id is wrapped in a one-item list; e.g. tapping option "b"
                // reports ["b"] with false.
                SelectableOptionView v = new SelectableOptionView(context, optionId, optionText,
                        iconUrl, iconSize, id -> {
                        List<String> opts = new ArrayList<>();
                        opts.add(id);
                        listener.onAnswer(question.questionId, index, false, opts);
                    });
                optionsLayout.addView(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        ProgressBar progressBar = findViewById(R.id.progressbar);

        int progressColor = StyleHelper.getColor(getContext(), StyleHelper.KEY_PROGRESS_VALUE, R.color.plotline_progress_value);
        int progressBg = StyleHelper.getColor(getContext(), StyleHelper.KEY_PROGRESS_BACKGROUND, R.color.plotline_progress_background);
        StyleHelper.setProgressColor(progressBar, progressColor);
        StyleHelper.setProgressBackgroundColor(progressBar, progressBg);

        // E.g. index 0 of 4 questions gives 100 / 5 = 20; dividing by the size plus one keeps the
        // bar short of full on the last question.
        int progress = (index + 1) * 100 / (questions.size() + 1);

        progressBar.setProgress(progress);
    }
}
