// Stand-in for Play Integrity (Google Play services do the work and are not here): makes the
// IntegrityManager stand-in.
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
