/*
 * Shows chat message pushes as notifications through the chat SDK. `roomOf` decides whether the
 * data is a chat message push. `handle` checks platform and permission gates, fills in the sender
 * and text from several fallbacks, and posts into a lazily created high-importance channel with a
 * tap intent for that room. `cancel` and `cancelAll` clear what `handle` posted, keyed by the room
 * id string. All SDK calls catch `RuntimeException` and only log it, so notification failures
 * never reach the push receiver.
 */
package rf.taxisoft.driver.android_base.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Map;

import one.sozv.chatkit.SozvMessageNotification;

import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.chats.CallTransport;
import rf.taxisoft.driver.android_base.chats.Chats;
import rf.taxisoft.driver.android_base.chats.NativeCalls;

/**
 * Chat message notifications posted through the chat SDK, and recognition of chat message pushes.
 */
public final class ChatPushes {

    private static final String TAG = "OGGOChats";
    /**
     * Package-visible so other push code can refer to the same channel id.
     */
    static final String CHANNEL = "chat_messages";

    private ChatPushes() {
    }

    /** Which room the notification addresses, or null when it is not a message of ours */
    public static String roomOf(Map<String, String> data) {
        if (data == null) {
            return null;
        }
        String room = clean(data.get("room_id"));
        String message = clean(data.get("message_id"));
        // Both ids must be present after `clean`, and the room must be all digits: "42" passes,
        // while "a1" or "-5" gives null.
        return room != null && message != null && room.matches("^\\d+$") ? room : null;
    }

    /** Posts the chat message notification; false when the push is not a supported chat message */
    public static boolean handle(Context context, Map<String, String> data, String title, String body) {
        String room = roomOf(data);
        // False here means the push is not treated as a chat message at all.
        if (room == null || !Chats.isSupported(context) || !CallTransport.sdk(context)) {
            return false;
        }
        // Returns true even though nothing is shown: the push was recognised and consumed, only
        // display is blocked.
        if (!PushNotifier.canPost(context)) {
            Log.i(TAG, "message push not shown: notifications are not allowed");
            return true;
        }
        try {
            // Sender name falls back from the payload to the push title to the app name; the text
            // falls back from the body to the payload content to a generic string.
            String sender = first(clean(data.get("sender_name")), clean(title), context.getString(R.string.app_name));
            String text = first(clean(body), clean(data.get("message_content")), context.getString(R.string.chats_new_message));
            int accent = ContextCompat.getColor(context, R.color.ui_accent);
            SozvMessageNotification.Spec spec = new SozvMessageNotification.Spec(
                    room, sender, new SozvMessageNotification.Message(sender, text, System.currentTimeMillis(), null, false),
                    false, null, accent, NativeCalls.language(context), R.drawable.ic_stat_push,
                    open(context, room), null, null, accent, "one.sozv.chatkit.messages", false,
                    Collections.emptyList(), null, null, null, Collections.emptyList(), null);
            // A false result is only logged; the method still reports the push as handled.
            if (!SozvMessageNotification.INSTANCE.post(context, ensureChannel(context), spec)) {
                Log.w(TAG, "message notification not posted room=" + room);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "message notification failed", e);
        }
        return true;
    }

    /** Removes the message notification of one room */
    public static void cancel(Context context, long roomId) {
        // Room ids of 0 or below are never valid posted rooms, so no SDK call is made.
        if (roomId <= 0) {
            return;
        }
        try {
            SozvMessageNotification.INSTANCE.cancel(context, String.valueOf(roomId));
        } catch (RuntimeException e) {
            Log.w(TAG, "message notification cancel failed", e);
        }
    }

    /** Removes all message notifications */
    public static void cancelAll(Context context) {
        try {
            SozvMessageNotification.INSTANCE.cancelAll(context);
        } catch (RuntimeException e) {
            Log.w(TAG, "message notifications cancel failed", e);
        }
    }

    private static PendingIntent open(Context context, String room) {
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("push_target", "chat")
                .putExtra("push_chat_room", room);
        // `FLAG_IMMUTABLE` exists only from API 23.
        int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        // A request code derived from the room gives each room its own pending intent, and
        // `FLAG_UPDATE_CURRENT` refreshes the extras when a room notifies again.
        return PendingIntent.getActivity(context, ("room:" + room).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
    }

    private static String ensureChannel(Context context) {
        // Channels do not exist before API 26, so the id is returned without creating anything.
        if (Build.VERSION.SDK_INT < 26) {
            return CHANNEL;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel only when missing, since the user controls its settings once it
        // exists.
        if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    context.getString(R.string.chats_messages_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.chats_messages_channel_detail));
            manager.createNotificationChannel(channel);
        }
        return CHANNEL;
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        // Reached only if every argument is null; the callers always pass a resource string last.
        return "";
    }

    /** Trims the value; empty strings and the literal "null" count as absent */
    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        // For example, "  null " and "   " both become null, and " 7 " becomes "7".
        return value.isEmpty() || "null".equals(value) ? null : value;
    }
}
