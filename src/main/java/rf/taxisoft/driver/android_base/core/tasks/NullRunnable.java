/*
 * Runnable that ignores its argument and yields null, for tasks used only for their timing.
 */
package rf.taxisoft.driver.android_base.core.tasks;

public class NullRunnable<TArg,TResult> extends TaskRunnable<TArg, TResult> {
    @Override
    protected TResult run(TArg arg) throws Exception {
        return null;
    }
}
