/*
 * Reports a notification event for the locally stored player to a publish endpoint as a
 * WorkManager task. It reads a type and a card value from the work's input data and the player id
 * from the Cocos2dx shared preferences. It then builds a form-style body and POSTs it to the URL
 * supplied by ConfigController. Every path returns success, so send failures are only logged and
 * the work is not retried.
 */
package com.brasavex.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.cocos2dx.cpp.ConfigController;
import org.cocos2dx.lib.Cocos2dxHelper;

public class PNStatsService extends Worker {
    private static final String TAG = "PNStatsService";

    public PNStatsService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final StringBuilder doc = new StringBuilder();

        Log.d(TAG, "onRunJob: start");

        Data jobData = getInputData();

        String type = jobData.getString("TY");
        String card = jobData.getString("CL");
        String event = "impression";
        // A non-empty card value marks the event as "blocked"; a null or empty one leaves it as
        // "impression".
        if (card != null && !card.isEmpty()) {
            event = "blocked";
        }

        SharedPreferences _prefs = getApplicationContext().getSharedPreferences(
                "Cocos2dxPrefsFile", Context.MODE_PRIVATE);

        String uid = "";
        try {
            uid = _prefs.getString("SK:user:pid", "");
        } catch (Exception e) {
            // Reached when getString throws, for example when the stored value is not a String;
            // the raw map entry is stringified instead.
            Map<String, ?> map = _prefs.getAll();
            uid = map.get("SK:user:pid").toString();
        }

        // Without a player id nothing is sent, and returning success keeps WorkManager from
        // scheduling a retry.
        if(uid == null || uid.isEmpty()){
            Log.d(TAG, "onRunJob: userId is empty");
            return Result.success();
        }

        Integer version = 1;
        String event_name = "notif:";
        if(Cocos2dxHelper.getCocos2dxPackageName().contentEquals("com.gameberry.jackaroo.card.board.game")){
             event_name = "notif_new:";
        }
        Integer product = 5;

        doc.append("u=");
        doc.append(uid);

        doc.append("&o=");
        doc.append(version);

        doc.append("&c=");
        doc.append(product);

        //event data
        doc.append("&e=");
        // With event "blocked", type "daily" and card "x", the e field becomes
        // "notif:blocked:daily:x:::::" followed by the timestamp, five colons in total after the
        // card.
        doc.append(event_name);
        doc.append(event + ":");
        doc.append(type + ":");
        doc.append(card + ":");
        doc.append("::::");

        // Whole seconds since the Unix epoch, not milliseconds.
        long tsLong = System.currentTimeMillis() / 1000;
        doc.append(tsLong);

        HttpURLConnection conn = null;
        try {
            ConfigController cc = ConfigController.getSharedController();
            // now publish the events to the server
            URL url = new URL(cc.getPublishUrl());
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.connect();

            OutputStream os = conn.getOutputStream();
            os.write(doc.toString().getBytes());
            os.flush();
            os.close();

            // Check response code
            int responseCode = conn.getResponseCode();
            // HttpURLConnection returns -1 only when the reply is not valid HTTP; ordinary error
            // status codes pass here without a log.
            if(responseCode == -1) {
                Log.d(TAG, "onRunJob: HTTP request failed " + conn.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnecting also closes the body's stream when writing or reading threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.d(TAG, "onRunJob: end");
        return Result.success();
    }

}
