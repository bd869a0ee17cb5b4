/*
 * Outcome of a task: either a value or an exception, with isComplete telling which. A null value
 * with no exception still counts as complete.
 */
package rf.taxisoft.driver.android_base.core.tasks;

public class TaskResult<TResult> {

    private Exception _exception;
    private TResult _result;

    public TaskResult(TResult result)
    {
        _result = result;
    }

    public TaskResult(Exception exception)
    {
        _exception = exception;
    }

    public TaskResult(TaskResult<TResult> taskResult)
    {
        _result = taskResult._result;
        _exception = taskResult._exception;
    }


    public boolean isComplete()
    {
        return _exception == null;
    }

    public Exception getException()
    {
        return _exception;
    }

    public TResult getResult()
    {
        return  _result;
    }
}
