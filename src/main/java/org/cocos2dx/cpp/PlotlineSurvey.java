/*
 * Connects native calls to the Plotline SDK. init sets it up with the app activity. startSurvey
 * turns an event name and an optional JSON string of properties into one Plotline.track call.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

public class PlotlineSurvey
{
    private static final String TAG = "PlotlineSurvey";
    /**
     * Read once, when the class is first initialized, so it keeps whatever instance AppActivity
     * held at that moment.
     */
    private static final AppActivity context = AppActivity.getInstance();

    public static void init(String key, String token)
    {
        // The SDK takes the token before the key, which is the reverse of this method's parameter
        // order.
        Plotline.init(context, token, key);
    }

    public static void startSurvey(String eventName, String eventProperties, String language)
    {
        if (eventName.isEmpty())
            return;

        JSONObject parsedEventProperties = new JSONObject();

        if (!eventProperties.isEmpty())
        {
            try
            {
                parsedEventProperties = new JSONObject(eventProperties);
            }
            catch (JSONException error)
            {
                Log.d(TAG, "PlotlineSurvey::startSurvey", error);
                // Malformed properties drop the whole event; it is not tracked with empty
                // properties instead.
                return;
            }
        }

        // Only "ar" and "es" change the locale; any other value leaves the previous locale in
        // place.
        if (language.equals("ar") || language.equals("es"))
            Plotline.setLocale(language);

        Plotline.track(eventName, parsedEventProperties);
    }
}
