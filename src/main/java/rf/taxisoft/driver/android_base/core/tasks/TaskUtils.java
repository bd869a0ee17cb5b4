/*
 * Static factories that build a WaitTask over tasks passed either as varargs or as a collection.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import java.util.Collection;

public class TaskUtils {
    public static <TResult> WaitTask<TResult> WaitAll(ITask<TResult>... tasks){
        return new WaitTask<TResult>(tasks);
    }

    public static <TResult> WaitTask<TResult> WaitAll(Collection<ITask<TResult>> results){
        return new WaitTask<TResult>(results);
    }
}
