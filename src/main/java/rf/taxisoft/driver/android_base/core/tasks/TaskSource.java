/*
 * Task completed by hand rather than by running code: the owner calls setResult or setError, which
 * deliver to successors on the calling thread.
 */
package rf.taxisoft.driver.android_base.core.tasks;

public class TaskSource<TResult> extends TaskBase<Void,TResult> {

    public TaskSource()
    {
        super(true, null);
    }

    public TaskSource(TResult result)
    {
        super(true, null);
        setResult(result);
    }

    @Override
    protected TaskExecutorBase<Void> createExecutor() {
        // Throws on any attempt to run this task, so passing a TaskSource to Next or CancelNext as
        // a successor throws too.
        throw new RuntimeException("TaskSource cant be executed");
    }


    public void setResult(TResult result)
    {
        super.setResult(new TaskResult<TResult>(result));
    }

    public void setError(Exception ex)
    {
        super.setResult(new TaskResult<TResult>(ex));
    }
}
