package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Models.Question;

public class TextHelper {
    /** Studies here carry no video: the video loader is hidden. */
    public static void setupStudyVideo(Context context, LinearLayout content, ImageView loader, Question question) {
        loader.setVisibility(View.GONE);
    }

    /** Colour, and size by type: titles 18sp bold, buttons 16sp bold, the rest 14sp. */
    public static void applyTextStyle(TextView view, String text, int color, String type) {
        view.setTextColor(color);
        boolean bold = type.equals("TEXT_TYPE_TITLE") || type.equals("TEXT_TYPE_BUTTON_TEXT");
        view.setTextSize(type.equals("TEXT_TYPE_TITLE") ? 18 : bold ? 16 : 14);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static CharSequence getQuestionText(Context context, Question question) {
        return question.title;
    }

    public static void setButtonEnabled(TextView button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.5f);
    }
}
