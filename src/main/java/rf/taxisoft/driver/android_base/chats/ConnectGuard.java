/*
 * Watches a native call after it has been answered and ends it if it does not connect in time.
 * watch posts a check to one shared main-thread Handler every 3 s. A check stops once the runtime
 * no longer reports the call as active, or once the current call screen shows that call as
 * connected. Otherwise it reposts itself until 45 s after watch was called, then ends the call and
 * shows a toast. Each watch call runs its own independent chain of checks.
 */
package rf.taxisoft.driver.android_base.chats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import one.sozv.chatkit.call.NativeCallScreenSnapshot;
import one.sozv.chatkit.call.NativeCallScreenStore;
import one.sozv.chatkit.call.SozvCallRuntime;
import one.sozv.chatkit.call.SozvTenantCall;

import rf.taxisoft.driver.android_base.R;

/**
 * Сторож нативного звонка после ответа: если за {@link #CONNECT_TIMEOUT_MS} звонок не
 * перешёл в «соединено», он завершается, а пользователю показывается сообщение.
 */
final class ConnectGuard {

    /**
     * Counted from the moment watch is called. With 3 s checks, the check at about 45 s finds the
     * deadline reached and ends the call.
     */
    static final long CONNECT_TIMEOUT_MS = 45_000;
    static final long CHECK_EVERY_MS = 3_000;

    private static final String TAG = "DriverChats";
    private static final Handler main = new Handler(Looper.getMainLooper());

    private ConnectGuard() { }

    /** Проверяет звонок {@code callId} каждые {@link #CHECK_EVERY_MS}; без id ничего не делает.
     *  Звонок уже завершён — проверка прекращается. */
    static void watch(Context ctx, String callId) {
        if (callId == null || callId.isEmpty()) return;
        // The Runnable may live for up to 45 s, so it holds the application context rather than
        // the caller's Activity; the toast also uses it.
        Context app = ctx.getApplicationContext();
        // elapsedRealtime is monotonic, so changes to the wall clock do not move the deadline.
        long deadline = SystemClock.elapsedRealtime() + CONNECT_TIMEOUT_MS;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The call has already ended or was dropped, so the chain stops without
                    // reposting.
                    if (!SozvCallRuntime.INSTANCE.hasActiveCall(callId)) return;
                    if (connected(callId)) return;   // соединились — проверять больше нечего
                    if (SystemClock.elapsedRealtime() < deadline) {
                        // Reposts this same Runnable; the deadline captured above stays fixed
                        // across repeats.
                        main.postDelayed(this, CHECK_EVERY_MS);
                        return;
                    }
                    Log.i(TAG, "call not connected in "
                            + (CONNECT_TIMEOUT_MS / 1000) + " s after the answer — ending callId=" + callId);
                    SozvTenantCall.end();
                    Toast.makeText(app, R.string.chats_call_not_connected, Toast.LENGTH_LONG).show();
                } catch (RuntimeException e) {
                    Log.w(TAG, "connect guard", e);
                }
            }
        }, CHECK_EVERY_MS);
    }

    private static boolean connected(String callId) {
        // Only a snapshot for this exact callId counts. A connected screen belonging to another
        // call is treated as not connected.
        NativeCallScreenSnapshot now = NativeCallScreenStore.INSTANCE.current();
        return now != null && callId.equals(now.getCallId()) && now.isConnected();
    }
}
