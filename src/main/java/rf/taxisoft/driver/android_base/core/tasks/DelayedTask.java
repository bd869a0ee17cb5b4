/*
 * Runs a runnable once after a delay. The constructor schedules a TimerTask on one shared timer,
 * and when it fires, doExecute runs directly on the timer thread with the argument captured at
 * construction.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTask<TArg,TResult> extends TaskBase<TArg,TResult> {

    private static final Timer _timer;

    private final TArg _arg;
    private final TimerTask _timerTask;

    static {
        // One timer thread serves every delayed task, so a slow runnable holds back the others due
        // after it.
        _timer = new Timer("DELAYED_TASKS_TIMER");
    }

    public DelayedTask(long delay, TArg arg, TaskRunnable<TArg, TResult> runnable)
    {
        super(runnable);
        _arg = arg;
        _timerTask = new TimerTask() {
            @Override
            public void run() {
                getExecutor().execute(_arg);
            }
        };
        // Scheduling happens in the constructor, so the countdown starts as soon as the object
        // exists. The delay is in milliseconds, and Timer rejects a negative one.
        _timer.schedule(_timerTask, delay);
    }

    public DelayedTask(long delay, TaskRunnable<TArg, TResult> runnable)
    {
        this(delay, null, runnable);
    }

    public DelayedTask(long delay)
    {
        this(delay, new NullRunnable<TArg,TResult>());
    }

    @Override
    public void cancel() {
        // Only stops a run that hasn't fired yet; unlike the base cancel, it doesn't detach this
        // task from a predecessor.
        _timerTask.cancel();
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
