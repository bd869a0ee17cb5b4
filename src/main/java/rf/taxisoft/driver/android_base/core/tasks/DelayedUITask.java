/*
 * Delayed task whose runnable runs on the main thread. The inherited timer fires the delay, and
 * the executor here hands doExecute to a handler bound to the main looper.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class DelayedUITask<TArg,TResult> extends DelayedTask<TArg,TResult> {

    private static Handler _uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Exposes the same main-thread handler to subclasses; the executor itself reads the static
     * field.
     */
    protected final  Handler _handler = _uiHandler;
    public DelayedUITask(long delay) {
        super(delay);
    }

    public DelayedUITask(long delay, TArg arg, TaskRunnable<TArg, TResult> runnable) {
        super(delay, arg, runnable);
    }

    public DelayedUITask(long delay, TaskRunnable<TArg, TResult> runnable) {
        super(delay, runnable);
    }

    @Override
    protected TaskExecutorBase<TArg> createExecutor() {
        return new TaskExecutorBase<TArg>() {
            @Override
            public void execute(final TArg arg) {
                // Runs inline when already on the main thread; a call from the timer thread is
                // always posted to the main queue instead.
                if (_uiHandler.getLooper().getThread() == Thread.currentThread())
                    doExecute(arg);
                else
                    _uiHandler.post(new Runnable() {
                        public void run() {
                            doExecute(arg);
                        }
                    });

            }
        };
    }
}
