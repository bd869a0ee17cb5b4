/*
 * Observable value with no runnable: callers push values or errors through raise and raiseError,
 * and each call hands the result to every registered observer on one shared background thread.
 * Observers attach through the Next methods. With the default constructor they stay registered
 * across raises, and an observer added late is not given the last value.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Event<TResult> extends TaskBase<Void,TResult> {

    private static ThreadPoolExecutor _defaultExecutor;

    static {
        // A single worker thread with a FIFO queue delivers raises in the order they were
        // submitted.
        _defaultExecutor = new ThreadPoolExecutor(1, 1, 4000L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public Event()
    {
        // Passing true makes the runnable optional, so null is accepted.
        super(true, null);
        setMultiplyExecutable(true);
    }

    public Event(boolean multiplyExecutable)
    {
        super(true, null);
        setMultiplyExecutable(multiplyExecutable);
    }

    public Event(boolean multiplyExecutable, boolean runIfHasResult)
    {
        super(true, null);
        setMultiplyExecutable(multiplyExecutable);
        // Must come after setMultiplyExecutable, because that call overwrites runIfHasResult with
        // the opposite of its own argument.
        setRunIfHasResult(runIfHasResult);
    }

    public void raise(TResult value)
    {
        setResult(new TaskResult<TResult>(value));
    }

    public void raiseError(Exception exception)
    {
        setResult(new TaskResult<TResult>(exception));
    }

    public void clearObservers()
    {
        this.clearNexts();
    }

   @Override
    protected TaskExecutorBase<Void> createExecutor() {
        return null;
    }

    @Override
    protected void doNextsExecute(final IExecutor<TaskResult<TResult> > [] nexts, final TaskResult<TResult> arg)
    {
        _defaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // nexts is a snapshot taken under the lock in setResult, so observers added while
                // this runs are reached only by a later raise.
                for(IExecutor executor : nexts)
                    executor.executeTask(arg);
            }
        });
    }

}
