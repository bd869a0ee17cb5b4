/*
 * Runs a runnable repeatedly at a fixed rate on a shared timer thread, starting at once. Each tick
 * calls doExecute with the same argument and sends the new result to every successor.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import java.util.Timer;
import java.util.TimerTask;

public class IntervalTask<TArg,TResult> extends TaskBase<TArg,TResult> {

    private static final Timer _timer;

    private final TArg _arg;
    private final TimerTask _timerTask;
    static {
        _timer = new Timer("INTERVAL_TASKS_TIMER");
    }

    public IntervalTask(long period, TArg arg, TaskRunnable<TArg, TResult> runnable)
    {
        super(runnable);
        // Keeps successors registered after each tick; otherwise setResult would drop them after
        // the first delivery.
        super.setMultiplyExecutable(true);
        // Successors added between ticks wait for the next tick rather than getting the previous
        // result. setMultiplyExecutable(true) already sets this, so the call restates it.
        super.setRunIfHasResult(false);
        _arg = arg;
        _timerTask = new TimerTask() {
            @Override
            public void run() {
                getExecutor().execute(_arg);
            }
        };
        // With zero initial delay, the first run happens as soon as the timer thread is free. The
        // period is in milliseconds and must be positive. Fixed-rate scheduling runs late ticks in
        // quick succession to catch up.
        _timer.scheduleAtFixedRate(_timerTask, 0, period);
    }

    public IntervalTask(long period, TaskRunnable<TArg, TResult> runnable)
    {
        this(period, null, runnable);
    }

    public IntervalTask(long period)
    {
        this(period, null, new NullRunnable<TArg, TResult>());
    }

    @Override
    public void cancel() {
        // Stops future ticks; a tick already running completes.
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
