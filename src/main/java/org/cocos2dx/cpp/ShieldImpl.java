/*
 * Sets up the Shield SDK once as a process-wide singleton and passes its device result on to
 * native code. initialize registers a callback. On success, the callback sends the result's JSON
 * text through nativeShieldDeviceResultCallback. On failure it only logs, so native code gets no
 * call in that case.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.calveria.android.Shield;
import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldException;

import org.json.JSONObject;

public class ShieldImpl
{
    public static native void nativeShieldDeviceResultCallback(String result);

    public static void initialize(String token, String secretKey)
    {
        // Repeat calls are ignored, so the token, secret key and callback from the first
        // successful call stay in effect.
        if (isInitialized())
        {
            return;
        }

        Shield.setSingletonInstance(
                new Shield.Builder(AppActivity.getInstance(), token, secretKey)
                        .registerDeviceShieldCallback(
                                new ShieldCallback<JSONObject>() {
                                    public void onSuccess(JSONObject data) {
                                        ShieldImpl.onDeviceShieldCallbackSuccess(data);
                                    }
                                    public void onFailure(ShieldException exception) {
                                        ShieldImpl.onDeviceShieldCallbackFailure(exception);
                                    }
                                })
                        .build());
    }

    public static boolean isInitialized()
    {
        return Shield.isInitialized();
    }

    /**
     * Forwards the device result to native code as a JSON string; a success without a result
     * object, like a failure, sends nothing.
     */
    private static void onDeviceShieldCallbackSuccess(JSONObject data)
    {
        if (data != null)
        {
            Log.d("shieldCallbackSuccess", data.toString());
            nativeShieldDeviceResultCallback(data.toString());
        }
    }

    /**
     * Only writes to the log, and only when the exception carries a message; nothing is forwarded
     * to native code on this path.
     */
    private static void onDeviceShieldCallbackFailure(ShieldException error)
    {
        if (error != null && error.getMessage() != null)
        {
            Log.d("shieldCallbackFailure", error.getMessage());
        }
    }
}
