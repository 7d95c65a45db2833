/*
 * Watches connectivity broadcasts and publishes "eventConnectionTypeChange" only when the
 * connection type changes. It remembers the last type in mConnectionType. For example, wifi then
 * wifi publishes once; wifi then mobile publishes again; losing the network publishes once and
 * resets the type to unknown, and a second disconnect publishes nothing.
 */
package com.brasavex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.cpp.AppActivity;

public class NetworkReceiver extends BroadcastReceiver {
    private final int TYPE_UNKNOWN = -2;
    /**
     * Per receiver instance, so a newly registered receiver reports its first connected type as a
     * change.
     */
    private int mConnectionType = TYPE_UNKNOWN;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            int type = activeNetwork.getType();
            // Connected types other than the three listed leave the stored type as it is and
            // publish nothing.
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIFI:
                case -1:
                    if (mConnectionType != type) {
                        mConnectionType = type;
                        AppActivity.publishNetworkEvent("eventConnectionTypeChange", "");
                    }
                    break;
            }
        } else if (mConnectionType != TYPE_UNKNOWN) {
            mConnectionType = TYPE_UNKNOWN;
            AppActivity.publishNetworkEvent("eventConnectionTypeChange", "");
        }
    }
}
