/*
 * Helpers for the survey views: screen size in pixels from the activity's display metrics, dp to
 * pixel conversion from the system's density, and a background image loader that hands the decoded
 * bitmap back to the view's thread.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FlowViewUtils {
    private static final String TAG = "Plotline";

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Uses the system density rather than an activity's, so it works without a context; 12dp at
     * density 2.0 gives 24.0, and callers cast to int, which drops any fraction.
     */
    public static float dpToPx(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Downloads the image on a thread of its own and shows it when it arrives. */
    public static void loadImage(String url, Context context, ImageView view) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it can't decode, which leaves the view with
                // no image; view.post moves setImageBitmap onto the view's UI thread, since views
                // may only be changed there.
                view.post(() -> view.setImageBitmap(bitmap));
            } catch (IOException e) {
                Log.w(TAG, "loadImage " + url, e);
            }
        }).start();
    }
}
