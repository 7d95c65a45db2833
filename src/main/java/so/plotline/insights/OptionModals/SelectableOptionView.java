/*
 * A tappable row for one answer option, padded by 12dp, holding its icon when it has one and its
 * themed text. Every tap goes through onTap, which subclasses override to change what a tap does.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.R;

/** An option row: its icon when it has one (size in dp), then its text. A tap reports the option. */
public class SelectableOptionView extends LinearLayout {
    private final String optionId;
    private final OnSelectListener listener;

    public interface OnSelectListener {
        void onSelect(String optionId);
    }

    public SelectableOptionView(Context context, String optionId, String optionText, String iconUrl,
                                int iconSize, OnSelectListener listener) {
        super(context);
        this.optionId = optionId;
        this.listener = listener;
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) FlowViewUtils.dpToPx(12);
        setPadding(padding, padding, padding, padding);
        // iconUrl must be non-null; an empty string, which Question gives for a missing URL, means
        // the row has only its text.
        if (!iconUrl.isEmpty()) {
            ImageView icon = new ImageView(context);
            // iconSize is in dp: 24 at density 3.0 gives a 72-pixel square, fixed before the image
            // arrives.
            int size = (int) FlowViewUtils.dpToPx(iconSize);
            addView(icon, new LayoutParams(size, size));
            // The image loads on its own thread and is set later; the view's size is already set,
            // so the row doesn't change size when it arrives.
            FlowViewUtils.loadImage(iconUrl, context, icon);
        }
        TextView text = new TextView(context);
        text.setText(optionText);
        // Option text uses the theme's title colour, else plotline_title.
        text.setTextColor(StyleHelper.getColor(context, StyleHelper.KEY_TITLE, R.color.plotline_title));
        addView(text);
        // Goes through onTap so that a subclass's override handles the tap.
        setOnClickListener(v -> onTap());
    }

    protected void onTap() {
        // Needs a non-null listener; a subclass that passes null, as QuizOptionView does, must
        // override this method.
        listener.onSelect(optionId);
    }

    public String getOptionId() {
        return optionId;
    }
}
