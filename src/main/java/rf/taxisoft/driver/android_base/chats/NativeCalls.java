/*
 * Starts and connects calls through the SozvTenantCall native screen, and CallTransport.sdk
 * decides which of two paths is used. Both paths parse the room link with SozvRoomLink.parse and
 * build SDK arguments with args. They then ask NativeCallStartActivity.askMicrophone for
 * permissions and call present only from its callback, so the screen appears after the permission
 * step ends. Without the SDK transport, each failure falls back to CallActivity; with it, failures
 * return false or show a toast. The dial and connect pair shows a dialing screen first and
 * attaches it to a room later, calling endDialing when connecting fails.
 */
package rf.taxisoft.driver.android_base.chats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import one.sozv.chatkit.call.SozvTenantCall;
import one.sozv.chatkit.call.SozvTenantCallArgs;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiLanguage;

/**
 * Звонки через нативный экран tenant-kit SDK; без SDK-транспорта — с
 * запасным вариантом на {@link CallActivity}.
 */
public final class NativeCalls
{
  private static final String TAG = "AppChats";

  // Исходы connect().
  static final int CONNECTED = 0, CANCELLED = 1, FAILED = 2;

  private NativeCalls()
  {
  }

  /** Идёт ли сейчас нативный звонок. */
  public static boolean isActive()
  {
    try
    {
      // Because of the short-circuit, SozvTenantCall is not called below API 24. Catching
      // Throwable rather than Exception also covers Errors, such as classes that fail to load.
      return Build.VERSION.SDK_INT >= 24
        && SozvTenantCall.isActive();
    }
    catch (Throwable ignored)
    {
      // SDK недоступен — считаем, что звонка нет.
      return false;
    }
  }

  /**
   * Открыть звонок по room-ссылке. {@code true}, если запуск начат
   * (запрос разрешений и показ экрана идут дальше асинхронно).
   */
  static boolean start(Context context, String url, String token,
                       Chats.Contact with, boolean video, boolean caller,
                       Runnable once)
  {
    // Same as the full overload with finished set to null.
    return start(context, url, token, with, video, caller, once, null);
  }

  /**
   * То же, с дополнительным колбэком {@code finished}, передаваемым SDK.
   */
  static boolean start(Context context, String url, String token,
                       Chats.Contact with, boolean video, boolean caller,
                       Runnable once, Runnable finished)
  {
    // When the SDK transport is off, startOwn handles the whole call and has its own CallActivity
    // fallbacks.
    if (!CallTransport.sdk(context))
      return startOwn(context, url, token, with, video, caller, once, finished);

    // This path has no fallback: an old API, an unparsable link or null args make start return
    // false, and the caller must handle that.
    if (Build.VERSION.SDK_INT < 24)
      return false;

    SozvRoomLink link = SozvRoomLink.parse(url, token);
    if (link == null)
    {
      Log.w(TAG, "native call: not a Sozv room link");
      return false;
    }

    SozvTenantCallArgs args = args(context, link, with, video, caller, null);
    if (args == null)
      return false;

    // The callback runs after the asynchronous permission step, so the toasts use the application
    // context, which outlives an activity passed in as context.
    Context app = context.getApplicationContext();

    // Без микрофона звонок не открывается.
    NativeCallStartActivity.askMicrophone(context, video, ok -> {
      // Here a denied microphone stops the call. start has already returned true, so the user
      // learns of it only from this toast.
      if (!ok)
      {
        Toast.makeText(app, R.string.chats_call_no_mic, Toast.LENGTH_LONG)
          .show();
        return;
      }

      if (!present(context, args, once, finished))
        Toast.makeText(app, R.string.chats_room_failed, Toast.LENGTH_LONG)
          .show();
    });

    // true means only that the permission step has begun, not that the screen was shown.
    return true;
  }

  /**
   * Вариант {@link #start} без SDK-транспорта: где нативный экран
   * недоступен или не поднялся — открывается {@link CallActivity}.
   */
  private static boolean startOwn(Context context, String url, String token,
                                  Chats.Contact with, boolean video,
                                  boolean caller, Runnable once,
                                  Runnable finished)
  {
    // Each early failure opens CallActivity with the original url, and its result is returned as
    // startOwn's result.
    if (Build.VERSION.SDK_INT < 24)
      return CallActivity.start(context, url, with, video);

    SozvRoomLink link = SozvRoomLink.parse(url, token);
    if (link == null)
    {
      Log.w(TAG, "native call: not a Sozv room link, WebView fallback");
      return CallActivity.start(context, url, with, video);
    }

    SozvTenantCallArgs args = args(context, link, with, video, caller, null);
    if (args == null)
      return CallActivity.start(context, url, with, video);

    Context app = context.getApplicationContext();

    // Unlike start, a denied microphone only warns. present is tried anyway, and CallActivity
    // opens if it fails.
    NativeCallStartActivity.askMicrophone(context, video, ok -> {
      // Без микрофона только предупреждаем — звонок всё равно открывается.
      if (!ok)
        Toast.makeText(app, R.string.chats_call_allow_mic, Toast.LENGTH_LONG)
          .show();
      if (!present(context, args, once, finished))
        CallActivity.start(context, url, with, video);
    });
    return true;
  }

  /** Показать нативный экран звонка; {@code false}, если SDK упал. */
  private static boolean present(Context context, SozvTenantCallArgs args,
                                 Runnable once, Runnable finished)
  {
    try
    {
      // The id returned by present is handed to ConnectGuard.watch only when args say this side is
      // not the caller.
      String id = SozvTenantCall.present(context, args, once, finished);

      // Входящий звонок — следить за подключением.
      if (!args.isCaller())
        ConnectGuard.watch(context, id);
      return true;
    }
    catch (Throwable e)
    {
      Log.w(TAG, "native call failed", e);
      // After a failure the SDK's end is still attempted. Any error from it is swallowed, so the
      // method still returns false.
      try
      {
       SozvTenantCall.end();
      }
      catch (Throwable ignored)
      {
      }
    }

    return false;
  }

  /** Разрешения, нужные для звонка и ещё не выданные. */
  static String[] missing(Context context, boolean video)
  {
    // RECORD_AUDIO is always checked, CAMERA only for video, and POST_NOTIFICATIONS only from API
    // 33. For example, with video false on API 34, microphone granted and notifications denied,
    // the result is [POST_NOTIFICATIONS]. An empty array lets askMicrophone answer true without
    // opening its screen.
    List<String> list = new ArrayList<>();
    addIfMissing(context, list, "android.permission.RECORD_AUDIO");
    if (video)
      addIfMissing(context, list, "android.permission.CAMERA");
    if (Build.VERSION.SDK_INT >= 33)
      addIfMissing(context, list, "android.permission.POST_NOTIFICATIONS");
    return list.toArray(new String[0]);
  }

  private static void addIfMissing(Context context, List<String> list,
                                   String permission)
  {
    if (ContextCompat.checkSelfPermission(context, permission)
      != PackageManager.PERMISSION_GRANTED)
      list.add(permission);
  }

  /** Показать экран набора; id звонка либо {@code null}, если не вышло. */
  static String dial(Context context, Chats.Contact with, boolean video,
                     Runnable hangup)
  {
    // Returns null when the transport is off, the API is below 24, or any step throws.
    if (!CallTransport.sdk(context) || Build.VERSION.SDK_INT < 24)
      return null;

    try
    {
      // The same look keys as args, without room fields, because there is no room yet.
      Map<String, Object> map = new HashMap<>();
      map.put("contactName", with.shownName(context));
      map.put("isVideo", video);
      map.put("isDarkTheme", Ui.DARK);
      map.put("locale", language(context));
      map.put("accentColor", ContextCompat.getColor(context,
        R.color.ui_accent));
      if (with.avatarUrl != null)
        map.put("contactAvatarUrl", with.avatarUrl);
      return SozvTenantCall.presentDialing(context, map, hangup);
    }
    catch (Throwable e)
    {
      Log.w(TAG, "dialing screen failed", e);
      return null;
    }
  }

  /** Подключить экран набора {@code callId} к комнате; один из
   * {@link #CONNECTED}, {@link #CANCELLED}, {@link #FAILED}. */
  static int connect(Context context, String callId, String url,
                     String token, Chats.Contact with, boolean video,
                     Runnable once, Runnable finished)
  {
    // A null link short-circuits, so args is built only for a parsed link. caller is passed as
    // true, so role falls back to "caller" when the link has none.
    SozvRoomLink link = SozvRoomLink.parse(url, token);
    SozvTenantCallArgs args = link == null ? null
      : args(context, link, with, video, true, null);
    if (args == null)
    {
      Log.w(TAG, "dialing: not a Sozv room link");
      // A FAILED result always ends the dialing call first, so the caller does not have to.
      endDialing(callId);
      return FAILED;
    }

    String id;
    try
    {
      id = SozvTenantCall.connectDialing(context, callId, args, once,
        finished);
    }
    catch (Throwable e)
    {
      Log.w(TAG, "dialing: connect failed", e);
      endDialing(callId);
      return FAILED;
    }

    // A null id counts as CANCELLED, and the dialing call is not ended here.
    return id == null ? CANCELLED : CONNECTED;
  }

  /** Завершить звонок, если текущий — это {@code callId}. */
  static void endDialing(String callId)
  {
    try
    {
      // Comparing from callId's side copes with a null current id. A null callId ends nothing, and
      // neither does a different current call.
      if (callId != null && callId.equals(SozvTenantCall.getCurrentCallId()))
        SozvTenantCall.end();
    }
    catch (Throwable ignored)
    {
    }
  }

  /** Аргументы звонка для SDK из разобранной room-ссылки. */
  static SozvTenantCallArgs args(Context context, SozvRoomLink link,
                                 Chats.Contact with, boolean video,
                                 boolean caller, String subtitle)
  {
    Map<String, Object> map = new HashMap<>();
    map.put("apiBaseUrl", link.origin);
    map.put("roomToken", link.roomToken);
    map.put("participantToken", link.participantToken);
    // роль из ссылки, иначе по направлению звонка
    map.put("role", link.role != null ? link.role
      : caller ? "caller" : "callee");
    map.put("contactName", with.shownName(context));
    map.put("isVideo", video);

    map.put("isDarkTheme", Ui.DARK);
    map.put("locale", language(context));
    map.put("accentColor", ContextCompat.getColor(context,
      R.color.ui_accent));

    if (with.avatarUrl != null)
      map.put("contactAvatarUrl", with.avatarUrl);

    // The subtitle is trimmed, and a blank one is left out. The calls in this class pass null, so
    // the key is unset for them.
    if (subtitle != null && !subtitle.trim().isEmpty())
      map.put("subtitle", subtitle.trim());

    // start and startOwn treat a null result from here as failure.
    return SozvTenantCallArgs.fromMap(map);
  }

  /** Язык интерфейса приложения, иначе — системный. */
  public static String language(Context context)
  {
    // A RuntimeException or a null result from UiLanguage falls back to the system locale. Only
    // the language code is returned, for example "ru" for ru_RU.
    Locale locale = null;
    try { locale = UiLanguage.locale(context); }
    catch (RuntimeException ignored) {}
    if (locale == null)
      locale = Locale.getDefault();
    return locale.getLanguage();
  }
}
