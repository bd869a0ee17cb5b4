package rf.taxisoft.driver.android_base.push;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;

/**
 * The notification for pushes that no call or chat handler claims. A tap opens MainActivity with
 * the push data as extras plus the target found by {@link PushNavigation}, so the app opens that
 * screen.
 */
public final class PushNotifier {

    private static final String TAG = "PushNotifier";
    static final String CHANNEL = "trips";

    /** Notification ids: each push gets its own, so one does not replace another. */
    private static final AtomicInteger ids = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) + 5000);

    private PushNotifier() {
    }

    /** Whether the app may post notifications (the runtime permission from Android 13). */
    public static boolean canPost(Context context) {
        if (Build.VERSION.SDK_INT < 33) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Creates the push channel once; later runs keep the user's settings of it. */
    public static String ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return CHANNEL;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    context.getString(R.string.push_channel_trips), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.push_channel_trips_description));
            manager.createNotificationChannel(channel);
        }
        return CHANNEL;
    }

    /** Posts the push; a push without any text is not shown. */
    public static void show(Context context, String title, String body, Map<String, String> data) {
        if ((title == null || title.isEmpty()) && (body == null || body.isEmpty())) {
            Log.i(TAG, "push without text not shown");
            return;
        }
        Intent open = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (data != null)
            for (Map.Entry<String, String> e : data.entrySet())
                if (e.getKey() != null && e.getValue() != null) open.putExtra(e.getKey(), e.getValue());
        PushNavigation.Target target = PushNavigation.targetOf(data);
        if (target == PushNavigation.Target.TRIPS)
            open.putExtra(PushNavigation.EXTRA_TARGET, "trips");
        else if (target == PushNavigation.Target.CHAT) {
            open.putExtra(PushNavigation.EXTRA_TARGET, "chat");
            open.putExtra(PushNavigation.EXTRA_CHAT_ROOM, PushNavigation.chatRoom(data));
        }
        post(context, title == null || title.isEmpty() ? context.getString(R.string.app_name) : title,
                body, open, ids.incrementAndGet());
    }

    /** Posts one notification on the push channel; a tap starts {@code open}. */
    static boolean post(Context context, String title, String text, Intent open, int id) {
        if (!canPost(context)) {
            Log.i(TAG, "notification not shown: notifications are not allowed");
            return false;
        }
        try {
            int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent tap = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ensureChannel(context))
                    .setSmallIcon(R.drawable.ic_stat_push)
                    .setColor(ContextCompat.getColor(context, R.color.ui_accent))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(tap);
            NotificationManagerCompat.from(context).notify(id, builder.build());
            return true;
        } catch (RuntimeException e) {
            // SecurityException included: the permission can be taken away at any moment.
            Log.w(TAG, "notification failed", e);
            return false;
        }
    }
}
