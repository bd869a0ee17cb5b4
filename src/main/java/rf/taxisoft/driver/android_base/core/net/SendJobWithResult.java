/*
 * Lets the result of a sent request reach a task the caller waits on. complete checks the answer's
 * class and sets either the result or an error, failed sets an error, and the finish flag, changed
 * under this object's lock, lets only the first of these reach the task.
 */
package rf.taxisoft.driver.android_base.core.net;

import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskSource;

/**
 * A request whose answer completes the task: with the response when it is a TResponse, with the
 * error otherwise. Only the first outcome counts.
 */
class SendJobWithResult<TResponse extends IResponse, TRequest extends IRequest> extends SendJob<TRequest> {
    private final Class<TResponse> _responseClass;
    private final TaskSource<TResponse> _task = new TaskSource<>();
    private boolean _finished = false;

    SendJobWithResult(TRequest request, int messageTime, Class<TResponse> responseClass) {
        super(request, messageTime);
        _responseClass = responseClass;
    }

    public ITask<TResponse> getTask() {
        return _task;
    }

    private synchronized boolean finish() {
        if (_finished)
            return false;
        _finished = true;
        return true;
    }

    @Override
    public void complete(Object response) {
        // A null answer, or one of another class such as an ErrorResponse for a job expecting a
        // different type, fails the task with a ClassCastException naming both classes.
        if (!_responseClass.isInstance(response)) {
            failed(new ClassCastException(String.format("%s: answer %s is not %s", getIdentity(),
                    response == null ? "null" : response.getClass().getSimpleName(),
                    _responseClass.getSimpleName())));
            return;
        }
        if (finish())
            _task.setResult(_responseClass.cast(response));
    }

    @Override
    public void failed(Exception ex) {
        if (finish())
            _task.setError(ex);
    }

    @Override
    public boolean hasResponse() {
        // Marks this job as one that waits for an answer after it is sent.
        return true;
    }
}
