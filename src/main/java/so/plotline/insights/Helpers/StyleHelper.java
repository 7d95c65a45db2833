/*
 * Resolves the colours of the study on screen and applies them to drawables and progress bars.
 * Plotline.show replaces the shared static theme before building a study's first view, so every
 * getColor afterwards reads that study's values. A key the theme lacks falls back to the resource
 * colour the caller passes.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/** The study's colours: its "theme" (keys below, "#RRGGBB" values), else the plotline_ colours. */
public class StyleHelper {
    public static final String KEY_BACKGROUND = "background";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PROGRESS_VALUE = "progressValue";
    public static final String KEY_PROGRESS_BACKGROUND = "progressBackground";
    public static final String KEY_BUTTON_BACKGROUND = "buttonBackground";
    public static final String KEY_BUTTON_TEXT = "buttonText";

    /**
     * Shared by every view; it starts empty, so before any study is shown each lookup falls back
     * to resources.
     */
    public static JSONObject theme = new JSONObject();

    public static int getColor(Context context, String key, int colorRes) {
        // optString gives an empty string for a missing key, which picks the resource colour; a
        // value that Color.parseColor can't read throws IllegalArgumentException.
        String color = theme.optString(key);
        return color.isEmpty() ? ContextCompat.getColor(context, colorRes) : Color.parseColor(color);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state, so the tint doesn't carry over to other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setTint(color);
        return drawable;
    }

    public static void setProgressColor(ProgressBar progressBar, int color) {
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setProgressBackgroundColor(ProgressBar progressBar, int color) {
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }
}
