/*
 * Delivers a task's argument to doExecute on the main thread, but can hold that delivery while
 * paused. execute records the latest argument and marks that it was called; if paused it stops
 * there, otherwise it runs doExecute. restore clears the pause and, if execute was ever called,
 * calls execute again with the recorded argument. The paused and executed flags are read and
 * written under the task's monitor, so pause, restore and execute can come from different threads.
 */
package rf.taxisoft.driver.android_base.core.tasks;

import android.os.Handler;
import android.os.Looper;

class UITaskPausable<TContainer, TArg, TResult> extends TaskBase<TArg, TResult> {
    private static Handler _uiHandler = new Handler(Looper.getMainLooper());
    private boolean _isPaused;
    private boolean _isExecuted;
    private TArg _arg;

    public synchronized void pause(){
        _isPaused = true;
    }

    public void restore(final TContainer container){
        boolean isExecuted;
        synchronized (this){
            _isPaused = false;
            isExecuted = _isExecuted;
        }

        if (isExecuted){
            getExecutor().execute(_arg);
        }
    }

    protected UITaskPausable( TaskRunnable<TArg, TResult> runnable) {
        super(runnable);
        _isPaused = false;
        _isExecuted = false;
    }

    @Override
    protected TaskExecutorBase<TArg> createExecutor() {
        return new TaskExecutorBase<TArg>() {
            @Override
            public void execute(final TArg arg) {
                _arg = arg;
                synchronized (UITaskPausable.this) {
                    _isExecuted = true;
                    if (_isPaused){
                        return;
                    }
                }

                // Runs inline when already on the main looper's thread, avoiding a posting delay;
                // from any other thread the call is queued on the shared main Handler.
                if (_uiHandler.getLooper().getThread() == Thread.currentThread()) {
                    doExecute(arg);
                } else {
                    _uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doExecute(arg);
                        }
                    });
                }
            }
        };
    }
}
