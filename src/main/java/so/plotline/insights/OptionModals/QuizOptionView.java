/*
 * An option that toggles its own selected state instead of reporting a single choice. It passes no
 * listener to its parent, and its onTap replaces the parent's, which is the one that would call
 * that listener.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import so.plotline.insights.Modal.MultiChoiceMultiCorrectView;
import so.plotline.insights.R;

/** An option of a multiple-choice question: a tap toggles it, then calls the finish callback if any. */
public class QuizOptionView extends SelectableOptionView {
    private final MultiChoiceMultiCorrectView.FinishCallback finishCallback;

    public QuizOptionView(Context context, String optionId, String optionText, String iconUrl,
                          int iconSize, MultiChoiceMultiCorrectView.FinishCallback finishCallback) {
        super(context, optionId, optionText, iconUrl, iconSize, null);
        this.finishCallback = finishCallback;
    }

    @Override
    protected void onTap() {
        setSelected(!isSelected());
        // Selected rows take the plotline_option_selected colour; deselected ones go transparent.
        setBackgroundColor(isSelected() ? ContextCompat.getColor(getContext(), R.color.plotline_option_selected) : Color.TRANSPARENT);
        // The callback is optional; it runs after the state changes, so it can read the new
        // isSelected of every option.
        if (finishCallback != null) {
            finishCallback.onSelectionChanged();
        }
    }
}
