package rf.taxisoft.driver.android_base.chats;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import one.sozv.chatkit.call.SozvTenantCall;

/**
 * Служебная активность для запроса разрешений на звонок (микрофон, камера,
 * уведомления). Показывается и поверх заблокированного экрана; итог
 * возвращается через {@link Result}.
 */
public class NativeCallStartActivity extends Activity
{
  /**
   * Request code for this activity's permission dialog; onRequestPermissionsResult ignores any
   * other code.
   */
  private static final int PERMISSIONS = 42;

  private static final String TAG = "AppCalls";

  /** Ответ вызвавшему: есть ли разрешение на микрофон. */
  public interface Result
  {
    /**
     * started is true right away when nothing is missing; otherwise it reports only whether the
     * microphone was granted, not the camera or notifications.
     */
    void done(boolean started);
  }

  /** Ожидающий запрос разрешений. */
  private static final class Ask
  {
    final boolean video;
    final Result result;

    Ask(boolean video, Result result)
    {
      this.video = video;
      this.result = result;
    }
  }

  // Запрос, который заберёт onCreate() запущенной активности.
  private static volatile Ask pending;

  /** Последняя возобновлённая активность, кроме этой и трамплина звонка. */
  private static WeakReference<Activity> resumed;

  public static void install(final Application app)
  {
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
    {
      @Override
      public void onActivityResumed(Activity activity)
      {
        // This screen and the call trampoline are skipped, so resumed keeps pointing at the screen
        // underneath while they are shown.
        if (activity instanceof NativeCallStartActivity)
          return;
        if (activity instanceof IncomingCallTrampoline)
          return;
        resumed = new WeakReference<>(activity);
      }

      @Override
      public void onActivityPaused(Activity activity)
      {
        // Cleared only when the recorded activity itself pauses, so a pause of any other activity
        // leaves the reference alone.
        if (resumed != null && resumed.get() == activity)
          resumed = null;
      }

      @Override public void onActivityCreated(Activity a, Bundle s)    {}
      @Override public void onActivityStarted(Activity a)              {}
      @Override public void onActivityStopped(Activity a)              {}
      @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
      @Override public void onActivityDestroyed(Activity a)            {}
    });
  }

  /** Активность на переднем плане либо null, если её нет или она закрывается. */
  static Activity resumedActivity()
  {
    Activity a = resumed == null ? null : resumed.get();
    // A finishing or destroyed activity counts as no foreground activity.
    if (a == null || a.isFinishing() || a.isDestroyed())
      return null;
    return a;
  }

  /**
   * Запросить недостающие разрешения на звонок. Если всё уже выдано —
   * сразу {@code done(true)}; иначе открывается эта активность, и по её
   * итогу {@code done()} получает, выдан ли микрофон. Ранее ожидавший
   * запрос сразу получает текущее состояние разрешения.
   */
  public static void askMicrophone(Context context, boolean video,
                                   Result result)
  {
    if (NativeCalls.missing(context, video).length == 0)
    {
      result.done(true);
      return;
    }

    // At most one request waits at a time. The displaced caller still gets exactly one done(),
    // with the current microphone state.
    Ask dropped = pending;
    pending = new Ask(video, result);
    if (dropped != null) // новый запрос вытесняет ожидавший
      dropped.result.done(SozvTenantCall.hasMicrophonePermission(context));

    Intent intent = new Intent(context, NativeCallStartActivity.class);
    if (!(context instanceof Activity))
      // запуск не из Activity требует новой задачи
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      context.startActivity(intent);
    }
    catch (RuntimeException e)
    {
      // Экран не открылся — ответить вызвавшему сразу, иначе колбэк не придёт.
      Log.w(TAG, "permission screen failed", e);
      // pending is cleared so that no later onCreate() picks up a request that has already been
      // answered here.
      Ask a = pending;
      pending = null;
      if (a != null)
        a.result.done(SozvTenantCall.hasMicrophonePermission(context));
    }
  }


  private Ask ask;

  private boolean answered;

  @Override
  protected void onCreate(Bundle state)
  {
    super.onCreate(state);

    // Показываться поверх экрана блокировки и включать экран.
    if (Build.VERSION.SDK_INT >= 27)
    {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    else //noinspection deprecation
    getWindow().addFlags(WindowManager.LayoutParams
      .FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams
      .FLAG_TURN_SCREEN_ON);

    // The request is taken and cleared, so only one activity instance can deliver it; a second
    // launch finds null and finishes.
    ask = pending;
    pending = null;

    if (ask == null)
    {
      // Запущена без ожидающего запроса — делать нечего.
      finish();
      return;
    }

    KeyguardManager kgm = (KeyguardManager)
      getSystemService(KEYGUARD_SERVICE);

    // Экран заблокирован: сначала просим снять блокировку, затем
    // запрашиваем разрешения; отмена снятия считается отказом.
    if (Build.VERSION.SDK_INT >= 26 && kgm != null && kgm.isKeyguardLocked())
    {
      kgm.requestDismissKeyguard(this,
        new KeyguardManager.KeyguardDismissCallback()
        {
          @Override
          public void onDismissSucceeded()
          {
            request();
          }

          @Override
          public void onDismissError()
          {
            // A dismiss error still goes on to the permission request; only an explicit cancel
            // counts as refusal.
            request();
          }

          @Override
          public void onDismissCancelled()
          {
            answer(false);
          }
        });
    }
    else
      request();
  }

  /** Запросить недостающие разрешения; ответ придёт в
   * {@link #onRequestPermissionsResult}. */
  private void request()
  {
    // The keyguard callback can arrive after the request was answered or the activity started
    // finishing.
    if (ask == null || isFinishing())
      return;

    String[] wanted = NativeCalls.missing(this, ask.video);
    if (wanted.length == 0)
    {
      answer(true);   // всё уже выдано
      return;
    }

    ActivityCompat.requestPermissions(this, wanted, PERMISSIONS);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] types,
                                         int[] results)
  {
    super.onRequestPermissionsResult(code, types, results);
    if (code != PERMISSIONS)
      return;
    // Итог берём у системы, а не из массива результатов.
    answer(SozvTenantCall.hasMicrophonePermission(this));
  }

  private void answer(boolean started)
  {
    // answered and onDestroy() together make sure the caller's done() runs exactly once.
    if (answered)
      return;
    answered = true;

    Ask a = ask;
    ask = null;

    finish();
    overridePendingTransition(0, 0); // закрыться без анимации

    if (a != null)
      a.result.done(started);
  }

  /*
   * Закрыта без ответа — сообщить вызвавшему текущее состояние разрешения.
   */
  @Override
  protected void onDestroy()
  {
    // Destroyed without an answer, for example by Back or by the system; the caller must still get
    // its callback.
    if (!answered && ask != null)
    {
      answered = true;

      boolean granted = SozvTenantCall.hasMicrophonePermission(this);
      Ask a = ask;
      ask = null;

      a.result.done(granted);
    }
    super.onDestroy();
  }
}
