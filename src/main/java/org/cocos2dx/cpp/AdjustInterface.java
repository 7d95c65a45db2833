/*
 * Forwards an analytics event, given as a token plus an optional JSON string of parameters, to the
 * Adjust SDK. The JSON is flattened into string callback parameters. When an AppActivity instance
 * exists, the event is built and sent on the UI thread; otherwise it is sent directly on the
 * calling thread.
 */
package org.cocos2dx.cpp;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.util.Map;

import org.json.JSONObject;

public class AdjustInterface {
    public static void trackEvent(final String eventToken, final String params) {
        Map<String, Object> paramsMap = null;

        try {
            // A malformed params string is caught here and leaves paramsMap null, so the event is
            // still tracked, only without callback parameters.
            paramsMap = EMHelpers.jsonToMap(new JSONObject(params));
        } catch (Exception e) {
            // do nothing
        }

        // The anonymous Runnable can only capture effectively final locals, so the map is copied
        // into one.
        final Map<String, Object> paramsFinal = paramsMap;

        final AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            AdjustEvent geniusAdjustEvent = new AdjustEvent(eventToken);
            if (paramsMap != null) {
                for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                    // Every value is stringified, e.g. a number 5 is sent as "5".
                    geniusAdjustEvent.addCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            Adjust.trackEvent(geniusAdjustEvent);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AdjustEvent geniusAdjustEvent = new AdjustEvent(eventToken);
                if (paramsFinal != null) {
                    for (Map.Entry<String, Object> entry : paramsFinal.entrySet()) {
                        geniusAdjustEvent.addCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }

                Adjust.trackEvent(geniusAdjustEvent);
            }
        });
    }

    public native static void nativeOnAdjustEventTrackSuccess(String trackedEventToken);
}
