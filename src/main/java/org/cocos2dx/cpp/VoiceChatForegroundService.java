package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brasavex.chaupar.R;
import com.brasavex.logger.CrashlyticsLogger;
import com.brasavex.utils.StringUtils;
import com.brasavex.voicechat.VoiceChat;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Foreground service that keeps voice chat running behind a notification. It is started and
 * stopped only through the static helpers at the bottom.
 */
public class VoiceChatForegroundService extends Service {
    private static final String TAG = VoiceChatForegroundService.class.getName();
    /**
     * True from a successful onStartCommand until onDestroy. It lets stopForegroundService skip
     * stopService when the service never went foreground.
     */
    private static boolean isStarted = false;
    /**
     * Set by a stop that comes before the service went foreground; onStartCommand then stops it
     * right after startForeground.
     */
    private static boolean isStopPending = false;

    private static final String TITLE = "title";
    private static final String CHANNEL_ID = "channelID";

    @Override
    public IBinder onBind(Intent intent) {
        CrashlyticsLogger.debug(TAG, "onBind triggered");
        return null;
    }

    @Override
    public void onCreate() {
        CrashlyticsLogger.debug(TAG, "onCreate triggered");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        CrashlyticsLogger.debug(TAG, "onDestroy triggered");
        // STOP_FOREGROUND_REMOVE needs API 24; older versions use the boolean overload, and both
        // remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        CrashlyticsLogger.debug(TAG, "stopForeground complete");

        isStarted = false;
        super.onDestroy();
        CrashlyticsLogger.debug(TAG, "service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CrashlyticsLogger.debug(TAG, "onStartCommand triggered");

        // The system passes a null intent when it recreates a START_STICKY service after its
        // process was killed. Without the title and channel extras no notification can be built,
        // so the service stops.
        if (intent == null) {
            CrashlyticsLogger.debug(TAG, "intent is null, destroying service");
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!canStartServiceForIntent(intent)) {
            CrashlyticsLogger.debug(TAG, "cannot start service for passed intent, destoying");
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification notification = createNotification(intent);
        boolean hasPermissions = VoiceChat.hasRequiredPermissions();

        // On Android 14 and above without the required permissions, the service
        // is started with the media playback type; otherwise without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !hasPermissions) {
            CrashlyticsLogger.debug(TAG, "starting service with media playback type");
            // The same notification id is used in both branches, so only one notification ever
            // belongs to this service.
            startForeground(
                    716676,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            //noinspection deprecation
            startForeground(716676, notification);
        }
        // Set only after startForeground, so stopForegroundService acts only on a service that
        // actually went foreground.
        isStarted = true;
        if (isStopPending) {
            isStopPending = false;
            stopSelf();
        }

        CrashlyticsLogger.debug(TAG, "service started");
        // START_STICKY makes the system recreate the service after a kill; that restart arrives
        // with a null intent, handled above.
        return START_STICKY;
    }

    /**
     * Requires a live activity and a non-empty title on every version, plus a channel id from
     * Android 8. startForegroundService checks it before starting, so the service is not started
     * for an intent it would refuse.
     */
    private static Boolean canStartServiceForIntent(Intent intent) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return false;
        }

        String channelID = intent.getStringExtra(CHANNEL_ID);
        String title = intent.getStringExtra(TITLE);

        CrashlyticsLogger.debug(TAG, String.format("title: %s, channelId: %s", title, channelID));

        // starting from Oreo (26), notifications need a channel id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && StringUtils.isEmpty(channelID)) {
            return false;
        }

        if (StringUtils.isEmpty(title)) {
            return false;
        }

        return true;
    }

    private Notification createNotification(Intent intent) {
        String contentTitle = intent.getStringExtra(TITLE);
        String channelID = intent.getStringExtra(CHANNEL_ID);

        Intent notificationIntent = new Intent(this, AppActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                Cocos2dxHelper.getPendingIntentFlag()
        );

        // the notification is only marked ongoing below Android 13
        boolean isOngoing = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
        // From Android 8 the builder is tied to the channel from the intent; older versions use
        // the channel-less builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(this, channelID)
                .setOngoing(isOngoing)
                .setSilent(true)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle(contentTitle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
        } else {
            //noinspection deprecation
            return new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setSilent(true)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle(contentTitle)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
        }
    }

    /**
     * No-op without an activity or for an intent the service would refuse. ContextCompat calls
     * startForegroundService on Android 8+ and startService below it.
     */
    public static void startForegroundService(String title, String channelId) {
        CrashlyticsLogger.debug(TAG, "start foreground service");

        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, VoiceChatForegroundService.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(CHANNEL_ID, channelId);
        if (!canStartServiceForIntent(intent)) {
            return;
        }

        isStopPending = false;
        ContextCompat.startForegroundService(activity, intent);
    }

    public static void stopForegroundService() {
        CrashlyticsLogger.debug(TAG, "stop foreground service");

        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }

        // A service that has not reached startForeground yet may not be stopped from outside (the
        // system would take it for one that failed to go foreground): it stops itself once it has.
        if (!isStarted) {
            CrashlyticsLogger.debug(TAG, "service not started, returning");
            isStopPending = true;
            return;
        }

        Intent intent = new Intent(activity, VoiceChatForegroundService.class);
        activity.stopService(intent);
    }
}
