/*
 * Turns a push payload into a full-screen incoming-call notification. handle cleans the data,
 * checks that it looks like a call and that no call is already active, and derives a title with
 * caller. It then builds three PendingIntents from one IncomingCallActivity intent and posts them
 * under the fixed NOTIFICATION_ID. ensureChannel runs before notify so the channel exists on API
 * 26 and later; older versions set the ringtone on the notification itself.
 */
package rf.taxisoft.driver.android_base.chats;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rf.taxisoft.driver.android_base.R;

/**
 * Уведомление о входящем звонке из push-данных: полноэкранное, с кнопками
 * «отклонить» и «ответить», ведущими в {@link IncomingCallActivity}.
 */
public final class OwnIncomingCalls
{
  /** Канал уведомлений о входящих звонках. */
  static final String CHANNEL = "incoming_calls";

  /**
   * Only one incoming-call notification exists at a time: a new notify with this id replaces the
   * old one, and cancel removes it by the same id.
   */
  static final int NOTIFICATION_ID = 7301;

  // Сколько звонит уведомление (API 26+).
  private static final long RING_MS = 45_000L;

  private OwnIncomingCalls()
  {
  }

  /**
   * Показать уведомление, если push — входящий звонок и другой звонок
   * не идёт. {@code true}, если уведомление показано.
   */
  public static boolean handle(Context context, Map<String, String> data,
                               String fallbackTitle, String fallbackText)
  {
    // With no data, the push is not treated as a call.
    if (data == null)
      return false;

    // Cleaning comes first so that blank or "null" values count as absent in isCall and caller.
    // For example, a payload whose only room key is room_id="null" is not a call.
    data = clean(data);

    if (!isCall(data))
      return false;

    if (!Chats.isSupported(context))
      return false;

    // Звонок уже идёт — второй поверх не показываем.
    if (CallActivity.isActive() || NativeCalls.isActive())
      return false;

    String title = caller(context, data, fallbackTitle, fallbackText);
    // Blank push text falls back to the generic incoming-call string; the title comes from caller.
    String text = fallbackText == null || fallbackText.isEmpty()
      ? context.getString(R.string.chats_incoming_call) : fallbackText;

    Intent open = IncomingCallActivity.intent(context, data, title);

    // Request codes 1, 2 and 3 keep the three PendingIntents apart. Intent matching ignores
    // extras, so with one shared code the system would return a single PendingIntent, and
    // FLAG_UPDATE_CURRENT would overwrite its extras.
    PendingIntent screen = PendingIntent.getActivity(
      context, 1, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent
        .FLAG_IMMUTABLE);
    // accept and decline are copies of open that differ only by a boolean extra.
    PendingIntent accept = PendingIntent.getActivity(
      context, 2, new Intent(open).putExtra("accept", true),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent
        .FLAG_IMMUTABLE);
    PendingIntent decline = PendingIntent.getActivity(
      context, 3, new Intent(open).putExtra("decline", true),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent
        .FLAG_IMMUTABLE);

    NotificationManager nm = (NotificationManager)
      context.getSystemService(Context.NOTIFICATION_SERVICE);
    ensureChannel(context, nm);

    // The channel constructor is used from API 26; older builders take sound and priority per
    // notification.
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ?
      new Notification.Builder(context, CHANNEL) :
      new Notification.Builder(context);

    b           .setSmallIcon(R.drawable.ic_chat_call)
      .setContentTitle(title)
      .setContentText(text)

      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(Notification.PRIORITY_MAX)

      .setVisibility(Notification.VISIBILITY_PUBLIC)

      .setOngoing(true)
      .setAutoCancel(true)
      .setContentIntent(screen)
      .setFullScreenIntent(screen, true);

    // From API 26 the notification is removed after RING_MS (45 s) and the sound comes from the
    // channel. Before 26 no timeout is set.
    if (Build.VERSION.SDK_INT >= 26)
    {
      b.setTimeoutAfter(RING_MS);
    }
    else
    {
      // до API 26 звук задаётся уведомлению, а не каналу
      b.setSound(RingtoneManager.getDefaultUri(RingtoneManager
        .TYPE_RINGTONE));
    }

    // Decline is added before answer, so it comes first among the actions.
    b.addAction(new Notification.Action.Builder(null,
      context.getString(R.string.chats_incoming_decline), decline)
      .build());
    b.addAction(new Notification.Action.Builder(null,
      context.getString(R.string.chats_incoming_answer), accept)
      .build());

    Notification n = b.build();
    // повторять звук, пока уведомление не убрано
    n.flags |= Notification.FLAG_INSISTENT;

    // Posting with the fixed id replaces any incoming-call notification already shown.
    nm.notify(NOTIFICATION_ID, n);

    return true;
  }

  /** Убрать уведомление о входящем звонке. */
  static void cancel(Context context)
  {
    NotificationManager nm = (NotificationManager)
      context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(NOTIFICATION_ID);
  }

  /**
   * Похожи ли push-данные на входящий звонок: режим «call» или «hybrid»,
   * не сообщение и есть данные комнаты.
   */
  static boolean isCall(Map<String, String> data)
  {
    // Example: mode "hybrid", no message_id and room_token "x" gives true. The same data plus any
    // message_id gives false.
    String mode = data.get("communication_mode");
    if (!"call".equals(mode) && !"hybrid".equals(mode))
      return false;

    if (data.containsKey("message_id"))
      return false;

    return isValue(data.get("room_direct_url"))
      || isValue(data.get("room_id"))
      || isValue(data.get("room_token"));
  }

  /** Копия данных без пустых значений и строк «null». */
  static Map<String, String> clean(Map<String, String> data)
  {
    // The input map is left unchanged; kept values stay untrimmed here and are trimmed where they
    // are read.
    Map<String, String> cleaned = new HashMap<>();
    for (Map.Entry<String, String> e : data.entrySet())
    {
      String value = e.getValue();
      if (!isValue(value) || "null".equals(value.trim()))
        continue;
      cleaned.put(e.getKey(), value);
    }
    return cleaned;
  }

  /** Имя звонящего: из данных, по роли инициатора, из заголовка push
   * или общая подпись. */
  static String caller(Context context, Map<String, String> data,
                       String fallbackTitle, String fallbackText)
  {
    // The first non-blank key in this order wins and is trimmed. Then comes the initiator role,
    // then fallbackTitle, then the generic string.
    String[] names = {"initiator_name", "caller_name",
      "counterparty_name"};
    for (String k : names)
    {
      if (isValue(data.get(k)))
        return data.get(k).trim();
    }

    String role = initiator(context, data.get("initiator_role"));
    if (role != null)
      return role;

    if (isValue(fallbackTitle))
      return fallbackTitle.trim();
    return context.getString(R.string.chats_incoming_call);
  }

  /** Название роли инициатора с заглавной буквы либо {@code null}. */
  private static String initiator(Context context, String role)
  {
    String who = null;
    // Only client, agent and admin are mapped; any other role or null gives null, and caller moves
    // on to the push title.
    if ("client".equals(role))
      who = "passenger";

    // администратор и агент показываются одинаково — как поддержка
    else if ("agent".equals(role) || "admin".equals(role))
      who = "support";

    if (who == null)
      return null;

    // An empty role name gives null. Otherwise the first character is upper-cased in the default
    // locale, for example "support" becomes "Support".
    String name = Chats.role(context, who);
    if (name.isEmpty())
      return null;
    return name.substring(0, 1).toUpperCase(Locale.getDefault())
      + name.substring(1);
  }

  private static boolean isValue(String s)
  {
    return s != null && !s.trim().isEmpty();
  }

  private static void ensureChannel(Context context, NotificationManager nm)
  {
    if (Build.VERSION.SDK_INT < 26)
      return;

    // An existing channel is returned early. Android does not let an app change a channel's sound
    // or importance after creation, so edits below reach only new installs.
    if (nm.getNotificationChannel(CHANNEL) != null)
      return;

    NotificationChannel c = new NotificationChannel(CHANNEL,
      context.getString(R.string.chats_incoming_channel),
      NotificationManager.IMPORTANCE_HIGH);
    c.setDescription(context.getString(
      R.string.chats_incoming_channel_detail));
    c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
    c.enableVibration(true);
    // The pattern starts at once, then vibrates 800 ms, pauses 600 ms, vibrates 800 ms and pauses
    // 600 ms.
    c.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
    nm.createNotificationChannel(c);
  }
}
