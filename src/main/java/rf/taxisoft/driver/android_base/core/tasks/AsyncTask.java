/*
 * Runs a task's runnable on a shared pool of worker threads. The caller of execute returns at
 * once, and doExecute sets the result and feeds successors on a pool thread.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTask<TArg,TResult> extends TaskBase<TArg,TResult> {

    private static final ThreadPoolExecutor _defaultExecutor;

    static {
        // Four core and four maximum threads with an unbounded queue, so extra submissions wait in
        // line instead of adding threads. Core threads don't time out by default, so the
        // keep-alive value has no effect.
        _defaultExecutor = new ThreadPoolExecutor(4, 4, 4000L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    protected AsyncTask(TaskRunnable<TArg, TResult> runnable) {
        super(runnable);
    }

    @Override
    protected TaskExecutorBase<TArg> createExecutor() {
        return new TaskExecutorBase<TArg>() {
            @Override
            public void execute(final TArg arg) {
                _defaultExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        doExecute(arg);
                    }
                });
            }
        };
    }
}
