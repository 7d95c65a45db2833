// Stand-in for the Google Mobile Ads SDK's MobileAds (Google's ad network is not here): initialize
// calls back on the main thread, and every ad request of the other stand-ins is answered there too,
// with an ad or, while a test has set noFill, with a "no fill" error.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.function.Consumer;

public class MobileAds {
    /** Set by tests: while true, every ad request fails with no fill. */
    public static boolean noFill = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void answer(Runnable loaded, Consumer<LoadAdError> failed) {
        boolean fill = !noFill;
        post(() -> {
            if (fill) {
                loaded.run();
            } else {
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }
}
