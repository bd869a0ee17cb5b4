package rf.taxisoft.driver.android_base.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;

/**
 * A notification for a dispatcher message that arrives while no screen of the app is visible; a
 * tap brings the app back, where the message popup waits.
 */
public final class MessageNotice {

    /** One id: a newer message replaces the older notice. */
    private static final int NOTIFICATION = 4101;

    private MessageNotice() {
    }

    /** Whether a screen of the app is visible now. */
    public static boolean appOnScreen() {
        try {
            Lifecycle.State state = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
            // INITIALIZED means the process lifecycle was never started (no startup provider);
            // the process importance answers then.
            if (state != Lifecycle.State.INITIALIZED)
                return state.isAtLeast(Lifecycle.State.STARTED);
        } catch (RuntimeException unknown) {
            // fall through
        }
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    public static void show(Context context, String text) {
        Intent open = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PushNotifier.post(context, context.getString(R.string.sheet_message_title),
                text == null ? "" : text, open, NOTIFICATION);
    }
}
