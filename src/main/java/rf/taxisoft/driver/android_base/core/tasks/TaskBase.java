/*
 * Core of the task chain: a task holds a runnable, a result and a set of successor executors. When
 * its executor runs, doExecute turns the runnable's outcome into a TaskResult. setResult then
 * stores it, wakes threads blocked in getResult, and hands it to each successor's executor, which
 * picks the thread that successor runs on. Next links a successor and gives it a weak
 * back-reference that cancel uses. Subclasses supply only createExecutor, choosing where doExecute
 * runs.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public abstract class TaskBase<TArg, TResult> implements ITask<TResult> {

    protected interface IExecutor<TArg> {
        void executeTask(TArg arg);
    }

    protected abstract TaskExecutorBase<TArg> createExecutor();

    private TaskRunnable<TArg,TResult> _runnable;
    /**
     * A HashSet, so registering the same executor twice keeps one entry, and delivery order among
     * successors is unspecified.
     */
    private HashSet<IExecutor<TaskResult<TResult>>> _nexts = new HashSet<IExecutor<TaskResult<TResult>>>();
    private TaskResult<TResult> _result;
    /**
     * Once true, successors stay registered after a delivery and receive every later result too.
     */
    private boolean _isMultiplyExecutable = false;
    /**
     * When true, a successor added after a result exists runs at once with that result instead of
     * waiting.
     */
    private boolean _isRunIfHasResult = true;
    private TaskExecutorBase<TArg> _executor;
    /**
     * Weak so a successor doesn't keep its predecessor alive; cancel does nothing once the
     * predecessor has been collected.
     */
    private WeakReference<TaskBase<?,?>> _previus;


    protected TaskBase(boolean runnableOptional, TaskRunnable<TArg,TResult> runnable) {
        if (!runnableOptional && runnable == null)
            throw new IllegalArgumentException("runnable");

        _runnable = runnable;
        _previus = new WeakReference<TaskBase<?, ?>>(null);

    }

    protected void setMultiplyExecutable(boolean value)
    {
        _isMultiplyExecutable = value;
        // Enabling repeated results turns off running late successors, and disabling turns it back
        // on. Any other combination needs a setRunIfHasResult call afterwards.
        _isRunIfHasResult = !value;
    }

    protected void setRunIfHasResult(boolean value)
    {
        _isRunIfHasResult = value;
    }


    protected final synchronized TaskExecutorBase<TArg> getExecutor()
    {
        // Created lazily and at most once per task. The lock makes concurrent first callers share
        // one executor, which matters because the pause state and the last argument live in it.
        if (_executor == null)
            _executor = createExecutor();

        return _executor;
    }

    protected TaskBase(TaskRunnable<TArg,TResult> runnable) {
        this(false, runnable);
    }

    /**
     * Per-task gate in front of execute: executeTask records the argument and runs unless paused.
     * restore replays the recorded argument whenever one was ever recorded, even one that already
     * ran before the pause.
     */
    protected abstract class TaskExecutorBase<TArg> implements IExecutor<TArg> {

        public synchronized void pause() {
            _isPaused = true;
        }

        public void restore() {
            boolean isExecuted;
            synchronized (this) {
                _isPaused = false;
                isExecuted = _isExecuted;
            }
            // execute is called outside the lock, so a slow or reentrant execute doesn't hold the
            // executor's monitor.
            if (isExecuted)
                execute(_arg);
        }

        private TArg _arg;
        private boolean _isPaused = false;
        private boolean _isExecuted = false;

        @Override
        public void executeTask(TArg arg) {
            synchronized (this) {
                // Stored even while paused so restore can deliver it; if several calls arrive
                // during a pause, only the last argument survives.
                _arg = arg;
                _isExecuted = true;
                if (_isPaused)
                    return;
            }
            execute(arg);
        }

        protected abstract void execute(TArg arg);
    }
    /**
     * Successor used when a runnable defers to another task; it copies that task's result into
     * this one.
     */
    private class ResultReturner extends TaskRunnable<TaskResult<TResult>,Void>
    {
        @Override
        protected Void run(TaskResult<TResult> arg) {
            setResult(arg);
            return null;
        }
    }

    protected final void doExecute(TArg arg)
    {
        TaskRunnableResult<TResult> runnableResult = null;
        Exception ex = null;
        try {
            // runForResult catches exceptions thrown by run, so this catch mostly sees the
            // empty-result check below.
            runnableResult = _runnable.runForResult(this,arg);
            if (runnableResult == null || runnableResult.isEmpty()) {
                throw new RuntimeException("TaskRunnable return null or empty result");
            }
        } catch (Exception e) {
            ex = e;
        }
        // Chooses by how the runnable finished. A plain value or error is wrapped, and a ready
        // TaskResult passes through as is. A deferred task gets a ResultReturner chained on, so
        // this task's result is set later on whatever thread that task finishes on.
        if (ex != null)
            setResult(new TaskResult<TResult>(ex));
        else if (runnableResult.isFromResult())
            setResult(new TaskResult<TResult>(runnableResult.getResult()));
        else if (runnableResult.isFromTaskResult())
            setResult(runnableResult.getTaskResult());
        else if (runnableResult.isFromTask())
            runnableResult.getTask().Next(new ResultReturner());
        else if (runnableResult.isFromError())
            setResult(new TaskResult<TResult>(runnableResult.getError()));
    }

    protected final void setResult(TaskResult<TResult> result)
    {
        IExecutor<TaskResult<TResult>>[] nexts;
        synchronized (this) {
            _result = result;
            notifyAll();
            // Snapshot under the lock so successors run outside it, and registrations made from
            // inside a successor don't disturb the array being walked.
            nexts = this._nexts.toArray(new IExecutor[this._nexts.size()]);
        }
        doNextsExecute(nexts,_result);
        // Single-shot tasks drop their successors after one delivery, so a second setResult
        // reaches no one.
        if (!_isMultiplyExecutable)
            _nexts.clear();
    }

    /**
     * Successors run synchronously here on the caller's thread, each through its own executor;
     * Event overrides this to deliver on a background thread.
     */
    protected void doNextsExecute(IExecutor<TaskResult<TResult>> [] nexts, TaskResult<TResult> result)
    {
        for (IExecutor<TaskResult<TResult>> next: nexts)
            next.executeTask(result);
    }


    protected final void addNext(IExecutor<TaskResult<TResult>> runnable)
    {
        boolean exc;
        synchronized (this) {
            // If a result exists and late running is enabled, the successor runs now on this
            // thread and is not registered. Otherwise it waits for the next setResult.
            exc = (_isRunIfHasResult && _result != null);
            if (!exc)
                _nexts.add(runnable);
        }
        if (exc)
            runnable.executeTask(_result);
    }

    protected final synchronized boolean removeNext(IExecutor<TaskResult<TResult>> runnable)
    {
        return _nexts.remove(runnable);
    }

    protected final void clearNexts()
    {
        _nexts.clear();
    }

    public void cancel()
    {
        // Detaches this task from its predecessor so it won't receive that result; a run already
        // in progress is not stopped. A task with no predecessor ignores the call.
        TaskBase task = _previus.get();
        if (task != null)
            task.CancelNext(this);
    }
    public boolean hasResult()
    {
        synchronized (this) {
            return _result != null;
        }
    }

    public TaskResult<TResult> getResult()throws InterruptedException
    {
        TaskResult<TResult> result;
        synchronized (this) {
            if (_result == null) {
                // Waits on this task's monitor, which setResult releases with notifyAll.
                wait();
            }
            result = this._result;
        }
        return result;
    }

    @Override
    public <TNewResult> ITask<TNewResult> Next(final TaskBase<TaskResult<TResult>, TNewResult> task) {
        if (task == null)
            throw new IllegalArgumentException("task is null");

        this.addNext(task.getExecutor());
        // The successor inherits repeat mode. addNext runs first, so a successor executed
        // immediately runs before its mode is copied.
        task._isMultiplyExecutable = _isMultiplyExecutable;
        // Back-reference for cancel. Returning the successor lets calls chain, e.g.
        // Run(r1).Next(r2).NextOnUI(r3).
        task._previus = new WeakReference<TaskBase<?, ?>>(this);
        return task;
    }

    @Override
    public <TNewResult> boolean CancelNext(final TaskBase<TaskResult<TResult>, TNewResult> task)
    {
        // Matches by the executor, which getExecutor creates once per task, so the same task
        // object given to Next must be passed.
        return removeNext(task.getExecutor());
    }

    @Override
    public <TNewResult> ITask<TNewResult> Next(final TaskRunnable<TaskResult<TResult>, TNewResult> runnable) {
        return Next(new Task<TaskResult<TResult>, TNewResult>(runnable));
    }

    @Override
    public <TNewResult> ITask<TNewResult> NextAsync(final TaskRunnable<TaskResult<TResult>, TNewResult> runnable) {
        return Next(new AsyncTask<TaskResult<TResult>, TNewResult>(runnable));
    }

    @Override
    public <TNewResult> ITask<TNewResult> NextOnHandler(Handler handler, TaskRunnable<TaskResult<TResult>, TNewResult> runnable) {
        return Next(new HandlerTask<TaskResult<TResult>, TNewResult>(handler, runnable));
    }

    @Override
    public <TNewResult> ITask<TNewResult> NextOnUI(TaskRunnable<TaskResult<TResult>, TNewResult> runnable) {
        return Next(new UITask<TaskResult<TResult>, TNewResult>(runnable));
    }
}
