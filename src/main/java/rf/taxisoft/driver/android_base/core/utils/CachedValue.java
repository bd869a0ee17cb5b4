/*
 * Caches the result of an asynchronous loader and reloads it when the result is older than a
 * timeout or when a reload is forced. get wraps the check in a task. A stale or forced read calls
 * update, which starts the loader and chains a step that stamps the load time only on success. The
 * caller's task then takes its outcome from that loader task rather than from its own return
 * value. Times are elapsed-realtime milliseconds.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.os.SystemClock;

import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class CachedValue<T> {

    public interface ILoader<T> {
        ITask<T> load();
    }

    private ITask<T> _valueTask;
    private long _setTime;
    private final ILoader<T> _loader;
    private final int _loseRelevant;

    public CachedValue(int loseRelevantTime, ILoader<T> loader) {
        _setTime = 0;
        _loader = loader;
        _loseRelevant = loseRelevantTime;
    }

    public boolean isLoseRelevant() {
        long now = getTime();
        // Example: with a timeout of 5000, a value stamped at 10000 and read at 14000 has age 4000
        // and is still relevant. A value never stamped has time 0 and is stale once uptime passes
        // the timeout.
        return getTime() - _setTime >= _loseRelevant;
    }

    public ITask<T> get() {
        return get(false);
    }

    public ITask<T> get(final boolean forseReload) {
        return TaskFactory.Run(new TaskRunnable<Object, T>() {
            @Override
            protected T run(Object input) throws Exception {
                if (isLoseRelevant() || forseReload) {
                    update();
                }
                setResultFromTask(_valueTask);
                return null;
            }
        });
    }

    private long getTime() {
        return SystemClock.elapsedRealtime();
    }

    private ITask<T> update() {
        // Cleared first so the value stays stale until this load succeeds; a failed load leaves it
        // at 0, and the next get loads again.
        _setTime = 0;
        _valueTask = _loader.load().Next(new TaskRunnable<TaskResult<T>, T>() {
            @Override
            protected T run(TaskResult<T> value) throws Exception {
                if (!value.isComplete()) {
                    setResultFromTaskResult(value);
                    return null;
                }
                _setTime = getTime();
                return value.getResult();
            }
        });
        return _valueTask;
    }
}
