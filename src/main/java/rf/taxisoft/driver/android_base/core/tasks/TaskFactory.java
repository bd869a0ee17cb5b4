/*
 * Entry points that start a task at once with a given argument and return it for chaining. Each
 * wraps the runnable in a task type that fixes the thread it runs on: the caller's, the pool, a
 * handler, the UI thread or a timer. Overloads without an argument pass null.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import android.os.Handler;

public class TaskFactory {

    private static <TArg,TResult> ITask<TResult> RunTask(TArg arg, TaskBase<TArg,TResult> task)
    {
        // Calls execute rather than executeTask, so the argument isn't recorded for pause and
        // restore.
        return Wrapper.RunTask(arg,task);

    }

    public static <T> ITask<T> ReturnAsTask(T obj)
    {
        // ResultTask returns its argument, so this yields a completed task holding obj that
        // successors can chain onto.
        return RunTask(obj, new ResultTask<T>());
    }

    public static <TArg,TResult> ITask<TResult> Run(TArg arg, TaskRunnable<TArg,TResult> runnable) {

        // Runs on the calling thread, so the result is set before this returns unless the runnable
        // defers to another task.
        return RunTask(arg, new Task<TArg,TResult>(runnable));
    }

    public static <TArg,TResult> ITask<TResult> Run(TaskRunnable<TArg,TResult> runnable) {

        return Run(null,runnable);
    }

    public static <TArg,TResult> ITask<TResult> RunAsync(TArg arg, TaskRunnable<TArg,TResult> runnable) {

        // Returns before the runnable runs; the result arrives later on a pool thread.
        return RunTask(arg, new AsyncTask<TArg,TResult>(runnable));
    }

    public static <TArg,TResult> ITask<TResult> RunAsync(TaskRunnable<TArg,TResult> runnable) {

        return RunAsync(null,runnable);
    }

    public static <TArg,TResult> ITask<TResult> RunOnHandler(Handler handler,TArg arg, TaskRunnable<TArg,TResult> runnable) {

        return RunTask(arg, new HandlerTask<TArg,TResult>(handler,runnable));
    }

    public static <TArg,TResult> ITask<TResult> RunOnHandler(Handler handler,TaskRunnable<TArg,TResult> runnable) {

        return RunOnHandler(handler,null,runnable);
    }

    public static <TArg,TResult> ITask<TResult> RunOnUI(TArg arg,TaskRunnable<TArg,TResult> runnable) {

        return RunTask(arg, new UITask<TArg,TResult>(runnable));
    }

    public static <TArg,TResult> ITask<TResult> RunOnUI(TaskRunnable<TArg,TResult> runnable) {

        return RunOnUI(null,runnable);
    }


    public static <TArg,TResult> ITask<TResult> runDelayed(long delay, TArg arg, TaskRunnable<TArg,TResult> runnable) {

        // DelayedTask schedules itself in its constructor, so creating it is enough to start the
        // delay.
        return new DelayedTask<TArg, TResult>(delay,arg,runnable);
    }

    public static <TResult> ITask<TResult> runDelayed(long delay, TaskRunnable<Void,TResult> runnable) {

        // The argument type is Void here, so the runnable always receives null.
        return runDelayed(delay, null, runnable);
    }

    static class ResultTask<T> extends Task<T,T> {

        protected ResultTask() {
            super(new Runnable<T>());
        }

        static class Runnable<T> extends TaskRunnable<T,T> {

            @Override
            protected T run(T arg) throws Exception {
                return arg;
            }
        }

    }

    static class Wrapper extends TaskBase<Void,Void> {

        protected Wrapper(TaskRunnable<Void, Void> runnable) {
            super(runnable);
        }

        private static <TArg,TResult> ITask<TResult> RunTask(TArg arg, TaskBase<TArg,TResult> task)
        {
            // The task's own executor decides the thread; for a plain Task, doExecute completes
            // inside this call.
            task.getExecutor().execute(arg);
            return task;
        }

        @Override
        protected TaskExecutorBase<Void> createExecutor() {
            // Wrapper is never executed; the class is used here only through its static RunTask.
            return null;
        }
    }
}
