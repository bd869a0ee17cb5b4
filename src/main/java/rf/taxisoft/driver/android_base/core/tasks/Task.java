/*
 * Runs the runnable synchronously on whichever thread triggers execution, so a successor linked
 * with Next runs on the thread that set its predecessor's result.
 */
package rf.taxisoft.driver.android_base.core.tasks;

public class Task<TArg,TResult> extends TaskBase<TArg,TResult> {

    protected Task(TaskRunnable<TArg, TResult> runnable) {
        super(runnable);

    }

    @Override
    protected TaskExecutorBase<TArg> createExecutor() {
        return new TaskExecutorBase<TArg>() {
            @Override
            public void execute(TArg arg) {
                doExecute(arg);
            }
        };
    }
}
