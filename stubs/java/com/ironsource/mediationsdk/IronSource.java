// Stand-in for ironSource's mediation SDK (ironSource's back end is not here): the consent flag is
// written to the log under the tag "IronSource".
package com.ironsource.mediationsdk;

import android.util.Log;

public class IronSource {
    public static void setConsent(boolean consent) {
        Log.i("IronSource", "setConsent " + consent);
    }
}
