/*
 * Runs a task's runnable on the thread of a given Android Handler. It runs inline if the caller is
 * already on that thread, and otherwise posts to the handler's queue.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import android.os.Handler;

public class HandlerTask<TArg,TResult> extends TaskBase<TArg,TResult> {

    protected final Handler _handler ;

    protected HandlerTask(Handler handler, TaskRunnable<TArg, TResult> runnable)
    {
        super(runnable);
        // A missing handler fails here at construction rather than later, when the task first
        // executes.
        if (handler == null)
            throw new IllegalArgumentException("handler is null");

        _handler = handler;

    }

    @Override
    protected TaskExecutorBase<TArg> createExecutor() {
        return new TaskExecutorBase<TArg>() {
            @Override
            public void execute(final TArg arg) {
                if (_handler.getLooper().getThread() == Thread.currentThread())
                    doExecute(arg);
                else
                    _handler.post(new Runnable() {
                        public void run() {
                            doExecute(arg);
                        }
                    });

            }
        };
    }
}
