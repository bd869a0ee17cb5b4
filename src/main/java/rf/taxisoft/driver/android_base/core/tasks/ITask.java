/*
 * Public contract of a task: chain a successor that receives this task's TaskResult and runs
 * inline, on the pool, on a handler or on the UI thread. Callers can also detach a task and read
 * its result by polling or by blocking.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import android.os.Handler;

public interface ITask<TResult> {

    <TNewResult> ITask<TNewResult> Next(TaskBase<TaskResult<TResult>,TNewResult> runnable);
    <TNewResult> boolean CancelNext(TaskBase<TaskResult<TResult>,TNewResult> task);
    <TNewResult> ITask<TNewResult> Next(TaskRunnable<TaskResult<TResult>, TNewResult> runnable);
    <TNewResult> ITask<TNewResult> NextAsync(TaskRunnable<TaskResult<TResult>, TNewResult> runnable);
    <TNewResult> ITask<TNewResult> NextOnHandler(Handler handler, TaskRunnable<TaskResult<TResult>, TNewResult> runnable);
    <TNewResult> ITask<TNewResult> NextOnUI(TaskRunnable<TaskResult<TResult>, TNewResult> runnable);
    void cancel();
    boolean hasResult();
    /**
     * Blocks until a result is set; the returned TaskResult carries either a value or an
     * exception, which isComplete tells apart.
     */
    TaskResult<TResult> getResult() throws InterruptedException;
}
