/*
 * Tagged record of how one run of a TaskRunnable finished: the type says which single field is
 * meaningful. Each setter switches the type, so the last setter called wins. doExecute reads the
 * type to decide whether to wrap a value, pass a TaskResult through, wait on another task or wrap
 * an error.
 */
package rf.taxisoft.driver.android_base.core.tasks;

class TaskRunnableResult<TResult> {

    enum TaskRunnableResultType  {
        Empty,
        Result,
        FromTaskResult,
        FromTask,
        FromError
    }

    /**
     * Fields for earlier types aren't cleared when the type changes, so only the getter matching
     * the current type is meaningful.
     */
    private TaskRunnableResultType _type;
    private TResult _result;
    private TaskResult<TResult> _taskResult;
    private ITask<TResult> _task;
    private Exception _ex;

    public TaskRunnableResult()
    {
        // Stays empty until a setter runs. runForResult fills it after run returns, so a null
        // return counts as a value, not as empty.
        _type = TaskRunnableResultType.Empty;
    }


    public void setResult(TResult result)
    {
        _type = TaskRunnableResultType.Result;
        // A null value is valid here and becomes a complete TaskResult holding null.
        _result = result;
    }

    public void setResultFromTaskResult(TaskResult<TResult> taskResult )
    {
        _type = TaskRunnableResultType.FromTaskResult;
        _taskResult = taskResult;
    }

    public void setResultFromTask(ITask<TResult> task )
    {
        _type = TaskRunnableResultType.FromTask;
        _task = task;
    }

    public void setError(Exception exception )
    {
        _type = TaskRunnableResultType.FromError;
        // doExecute wraps this into an error TaskResult, the same outcome as run throwing the
        // exception.
        _ex = exception;
    }

    public boolean isEmpty()
    {
        return TaskRunnableResultType.Empty == _type;
    }

    public boolean isFromResult()
    {
        return TaskRunnableResultType.Result == _type;
    }

    public boolean isFromTaskResult()
    {
        return TaskRunnableResultType.FromTaskResult == _type;
    }

    public boolean isFromTask()
    {
        return TaskRunnableResultType.FromTask == _type;
    }

    public boolean isFromError()
    {
        return TaskRunnableResultType.FromError == _type;
    }

    public TResult getResult()
    {
        return _result;
    }

    public TaskResult<TResult> getTaskResult()
    {
        return _taskResult;
    }

    public ITask<TResult> getTask()
    {
        return _task;
    }

    public Exception getError()
    {
        return _ex;
    }
}
