/*
 * Gathers the results of several tasks into one set-valued result. Each constructor records how
 * many tasks it was given and registers itself with each of them through Next, so every finished
 * task feeds its TaskResult into this task's executor. The executor adds that result to the set
 * and counts the call, and once the count reaches the total, setResult publishes the whole set.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class WaitTask<TResult> extends TaskBase<TaskResult<TResult>, HashSet<TaskResult<TResult>>>{

    private AtomicInteger _signaled;
    private final int _total;

    private HashSet<TaskResult<TResult>> _results;

    protected WaitTask(Collection<ITask<TResult>> results){
        super(true, null);
        _signaled = new AtomicInteger(0);
        _results = new HashSet<TaskResult<TResult>>();
        _total = results.size();
        for (ITask<TResult> tasks : results){
            tasks.Next(this);
        }

    }

    protected WaitTask(ITask<TResult>... tasks){
        super(true, null);
        _signaled = new AtomicInteger(0);
        _results = new HashSet<TaskResult<TResult>>();
        _total = tasks.length;
        for (ITask<TResult> task : tasks){
            task.Next(this);
        }

    }


    @Override
    protected TaskExecutorBase<TaskResult<TResult>> createExecutor() {
        return new TaskExecutorBase<TaskResult<TResult>>() {
            @Override
            public void execute(TaskResult<TResult> taskResult) {
                synchronized (this) {
                    _results.add(taskResult);
                }
                // With three tasks, the third call raises the count to 3 and triggers setResult;
                // results that are equal under HashSet rules become one entry, but each call still
                // counts.
                if (_total <= _signaled.incrementAndGet()){
                    setResult(new TaskResult<HashSet<TaskResult<TResult>>>(_results));
                }
            }
        };
    }
}
