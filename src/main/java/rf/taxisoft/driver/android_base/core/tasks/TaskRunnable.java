/*
 * Base for the work a task performs. run either returns a value or calls one of the set methods to
 * hand back a prepared TaskResult, another task or an error. runForResult wraps each call, records
 * which way it finished, and returns that record to doExecute.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import java.lang.ref.WeakReference;

import rf.taxisoft.driver.android_base.core.Logger.Logger;

public abstract   class TaskRunnable<TArg,TResult> {

    private static final Logger logger = Logger.getForCurrentClass();

    private TaskRunnableResult<TResult> _result = new TaskRunnableResult<TResult>();
    private WeakReference<ITask<TResult>> _currentTask;

    protected abstract TResult run(TArg arg)  throws Exception;

    protected ITask<TResult> getCurrentTask()
    {
        // Valid only during or after a runForResult call; before the first one, _currentTask is
        // null.
        return _currentTask.get();
    }

    protected TResult setResultFromTaskResult(TaskResult<TResult> taskResult)
    {
        if (taskResult == null)
            throw new  IllegalArgumentException("taskResult is null");

        _result.setResultFromTaskResult(taskResult);
        // Returns null so run can end with return setResultFromTaskResult(...); the null is
        // ignored because the record is no longer empty.
        return null;
    }

    protected void setResultFromTask(ITask<TResult> task)
    {
        if (task == null)
            throw new  IllegalArgumentException("task is null");

        // run must still return something afterwards; the returned value is ignored because the
        // record is no longer empty.
        _result.setResultFromTask(task);

    }

    protected TResult setError(Exception error)
    {
        if (error == null)
            throw new  IllegalArgumentException("exception is null");

        _result.setError(error);
        return null;
    }

    public TaskRunnableResult<TResult> runForResult(ITask<TResult> task,TArg arg)
    {
        _currentTask = new WeakReference<ITask<TResult>>(task);
        // A fresh record per call, so a runnable reused by a repeating task starts each run empty.
        _result = new TaskRunnableResult<TResult>();
        try
        {
            TResult result = run(arg);
            // A set method called during run takes precedence over the returned value.
            if (_result.isEmpty())
                _result.setResult(result);
        }
        catch (Exception ex)
        {
            logger.error(ex,"runForResult error");
            // A thrown exception replaces anything set before the throw and becomes an error
            // result.
            _result.setResultFromTaskResult(new TaskResult<TResult>(ex));
        }
        return _result;
    }
}
