/*
 * On each broadcast it reads the notification id from the intent and looks up its title and body
 * in the shared ConfigController. It then posts a notification that reopens AppActivity carrying
 * the same id. If the first lookup finds nothing, it loads the config itself once and tries again.
 * getCircularBitmap is a separate helper that centers a bitmap and crops it to a circle.
 */
package org.cocos2dx.cpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brasavex.chaupar.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Shows the local notification that baseConfig.json's NOTIFICATION entry describes for the id that
 * the broadcast names.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATION_ID = "notifID";
    private static final String CHANNEL_ID = "local";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra gives -1, which is looked up like any other id.
        int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        ConfigController controller = ConfigController.getSharedController();
        JSONObject info = controller.getNotifInfo(id);
        if (info == null) {
            // A broadcast that started the process comes before AppActivity has loaded the config.
            controller.init(context.getFilesDir().getAbsolutePath(), context);
            info = controller.getNotifInfo(id);
        }
        // No entry even after loading means the id has no notification, and the broadcast is
        // ignored.
        if (info == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created here too, so it exists even when AppActivity never ran in this
        // process.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));

        Intent open = new Intent(context, AppActivity.class);
        open.putExtra(EXTRA_NOTIFICATION_ID, id);
        // Using the id as request code keeps a separate PendingIntent per notification. With one
        // shared code, the extras of an earlier intent could be reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open, Cocos2dxHelper.getPendingIntentFlag());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notif_big))
                .setContentTitle(info.optString("title"))
                .setContentText(info.optString("body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Crops a bitmap to the circle inscribed in its smaller side.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle already covers the output, so the
        // circle must be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source square is centered on the longer side. For example, a 200x100 bitmap gives
        // size 100, left 50 and top 0, so columns 50 to 149 are used.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
