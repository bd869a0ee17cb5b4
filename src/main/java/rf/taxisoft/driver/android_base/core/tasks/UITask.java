/*
 * Gives HandlerTask one Handler on the main looper, created once for the class and shared by every
 * UITask instance.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class UITask<TArg, TResult> extends HandlerTask<TArg, TResult> {
    private static Handler _uiHandler = new Handler(Looper.getMainLooper());

    protected UITask(TaskRunnable<TArg, TResult> runnable) {
        super(_uiHandler, runnable);
    }
}
