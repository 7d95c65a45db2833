package com.brasavex.firebase;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Receives the push messages: a data message is handed to SendNotifService (the notification) and
 * PNStatsService (its stats event); a new token is stored for CleverTapInterface.initCleverTap.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data.isEmpty()) {
            return;
        }
        Data input = new Data.Builder().putAll(new HashMap<String, Object>(data)).build();
        WorkManager.getInstance(this).enqueue(Arrays.asList(
                new OneTimeWorkRequest.Builder(SendNotifService.class).setInputData(input).build(),
                new OneTimeWorkRequest.Builder(PNStatsService.class).setInputData(input).build()));
    }

    @Override
    public void onNewToken(String token) {
        Cocos2dxHelper.setStringForKey("SK:user:deviceToken", token);
    }
}
