/*
 * Runs as a WorkManager job that turns the job's input Data into a shown notification. doWork asks
 * the inner NotificationDataHandler to map the input keys into a NotifData, and party messages
 * read different title and body keys. It then picks the large icon: a remote picture fetched by
 * sender id when one is present, or a bundled drawable otherwise. It builds an intent to
 * AppActivity that carries every input entry as an extra, and posts the notification on the
 * "friends" channel, keyed by the hash of the type string. A failed picture download fails the
 * job; an error while posting is printed and the job still succeeds.
 */
package com.brasavex.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.brasavex.chaupar.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.LocalNotificationReceiver;
import org.cocos2dx.lib.Cocos2dxHelper;

@Keep
public class SendNotifService extends Worker {
    private static final String TAG = "SendFONotifService";

    /**
     * Context captured at construction; used for resources, the intent and the notification
     * manager.
     */
    Context ctx;
    public SendNotifService(Context context, WorkerParameters params)
    {
        super(context, params);
        ctx = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "onRunJob: start");
        NotificationDataHandler notifDataHandler = new NotificationDataHandler();
        Data extrasData = getInputData();
        // Any NotifData field may be null, since Data.getString returns null for a missing key.
        NotifData notifData = notifDataHandler.getNotifData(extrasData);
        String type = notifData.getType();
        Bitmap bmp;
        String title = notifData.getTitle();
        String body = notifData.getBody();
        String snuid = notifData.getSnuid();
        // A non-empty sender id selects the remote picture; a null or empty id falls back to the
        // bundled icon.
        if (snuid!= null && !snuid.isEmpty()) {
            try {
                // If the system property notif.picture_url is set, it replaces the default
                // template; %s takes the sender id, e.g. id 42 gives
                // ".../42/picture?width=150&height=150".
                String imageUrl = String.format(System.getProperty("notif.picture_url", "https://graph.facebook.com/%s/picture?width=150&height=150"), snuid);
                URL url = new URL(imageUrl);
                // The connection is wrapped by Firebase Performance so this request is measured.
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, and that
                // null is passed on to getCircularBitmap.
                Bitmap imgBmp = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
                bmp = LocalNotificationReceiver.getCircularBitmap(imgBmp);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d(TAG, "onRunJob: end");
                // Either download failure ends the job as failed, so no notification is posted for
                // this run.
                return Result.failure();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "onRunJob: end");
                return Result.failure();
            }
        }
        else {
            // Without a sender id, the bundled ic_notif_big drawable becomes the large icon.
            bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notif_big);
        }
        try {
            Intent intent = new Intent(ctx, AppActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Map<String, Object> extras = extrasData.getKeyValueMap();

            // copy all input data into the intent extras
            for (Map.Entry mapElement : extras.entrySet()) {
                // Each value is cast to String; a non-string input value throws ClassCastException
                // here, the outer catch absorbs it, and no notification is shown.
                String key = (String) mapElement.getKey();
                String value = (String) mapElement.getValue();
                intent.putExtra(key, value);
            }
            // The type hash as request code gives notifications of one type the same PendingIntent
            // slot; a null type throws here and is caught below.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, type.hashCode(), intent, Cocos2dxHelper.getPendingIntentFlag());
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, "friends")
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setLargeIcon(bmp);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            // Using the same hash as notification id means a second notification of one type
            // replaces the first one on screen.
            notificationManager.notify(type.hashCode(), notificationBuilder.build());
        } catch (Exception e) {
            // Errors while building or posting are only printed; the job still reports success.
            e.printStackTrace();
        }
        Log.d(TAG, "onRunJob: end");
        return Result.success();
    }

    /**
     * As an inner class it needs an enclosing SendNotifService; doWork creates a fresh one on each
     * run.
     */
    public class NotificationDataHandler {
        public NotifData getNotifData(Data extras) {
            String subType = extras.getString("subType");
            String type = extras.getString("TY");
            String title = extras.getString("TI");
            String alert = extras.getString("alert");
            String snuid = extras.getString("SN");
           // For subType "party" the title and body come from alertTitle and alertBody instead of
           // TI and alert; type and sender id use the same keys either way.
           if ("party".equals(subType))
                return getPartyNotifData(extras);
            else return new NotifData(type, title, alert, snuid);
        }


        private NotifData getPartyNotifData(Data extras) {
            String type = extras.getString("TY");
            String title = extras.getString("alertTitle");
            String body = extras.getString("alertBody");
            String snuid = extras.getString("SN");
            return new NotifData(type, title, body, snuid);
        }
    }

    /**
     * Holds the four notification fields with no setters; any of them may be null.
     */
    public class NotifData{
        private String type;


        private String title;

        private  String body;

        private  String snuid;



        public NotifData(String type, String title, String body, String snuid) {
            this.type = type;
            this.title = title;
            this.body = body;
            this.snuid = snuid;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getSnuid() {
            return snuid;
        }

    }
}
