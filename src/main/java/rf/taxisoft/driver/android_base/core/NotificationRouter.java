/*
 * Routes incoming notifications to subscribers by operation code. setNotificationSource chains a
 * handler onto a source task. Each successful result is looked up by its operation code and raised
 * on the Event of the matching connection, which checks the runtime type before casting. subscribe
 * creates at most one connection per code, and clean cancels and drops them all. The connection
 * map is guarded by the router's monitor.
 */
package rf.taxisoft.driver.android_base.core;

import java.util.HashMap;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.IResponse;
import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

/**
 * Диспетчер подписок на уведомления
 */

public class NotificationRouter {

    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * Keyed by the operation code derived from the subscribed notification class, giving one
     * connection, and so one Event, per code.
     */
    private HashMap<Short, NotificationRouterConnection<?>> _connections = new HashMap<>();

    private ITask<Void> _notificationSource;
    /**
     * Cancels the previously chained handler before chaining a new one, so two sources never feed
     * the router at once. Passing null only detaches the current source.
     */
    public void setNotificationSource(ITask<IResponse> _notificationSource) {
        ITask<Void> src = this._notificationSource;
        if(src != null) {
            src.cancel();
            this._notificationSource = null;
        }

        if(_notificationSource!= null) {
            this._notificationSource = _notificationSource.Next(new OnNotification());
        }
    }


    /**
     * Отключает все слушатели
     */
    public synchronized void clean() {
        // Clearing observers means tasks already handed out by subscribe stop receiving; later
        // subscribe calls build new connections.
        for(NotificationRouterConnection<?> connection: _connections.values()) {
            connection.cancel();
        }
        _connections.clear();
    }

    /**
     * Subscribers of the same class share one Event. A second class with the same operation code
     * receives the connection created for the first class. Returns null, after logging, if the
     * code cannot be derived.
     */
    public <TNotification extends IResponse> ITask<TNotification> subscribe(Class<TNotification> clazz) {
        try {
            Short operationCode = NotificationBase.getResponseOperationCode(clazz);

            NotificationRouterConnection<TNotification> connection;
            synchronized (this) {
                connection = (NotificationRouterConnection<TNotification>) _connections.get(operationCode);
                if(connection == null) {
                    connection = new NotificationRouterConnection<>(clazz);
                    _connections.put(operationCode,connection);
                }
            }

            return connection._event;
        } catch (Exception exc) {
            logger.error(exc, "subscribe error");
        }

        return null;
    }

    private void onNotification(IResponse notification) {
        Short code = notification.getOperationCode();

        NotificationRouterConnection<?> connection;
        synchronized (this) {
            connection = _connections.get(code);
        }

        // Raising happens outside the lock, so observer code runs without the router's monitor
        // held. A code with no subscriber is dropped silently.
        if(connection != null) {
            connection.raise(notification);
        }
    }

    class OnNotification extends TaskRunnable<TaskResult<IResponse>, Void> {
        @Override
        protected Void run(TaskResult<IResponse> input) throws Exception {
            // A failed result is logged with its exception and a null result is logged alone;
            // neither reaches any subscriber.
            if(!input.isComplete() || input.getResult() == null) {
                if(!input.isComplete())
                    logger.error(input.getException(), "recived notification with error ");
                else
                    logger.error("recived notification is null");
            } else {
                IResponse response =input.getResult();
                onNotification(response);
            }

            return null;
        }
    }

    class NotificationRouterConnection<TNotification extends IResponse> {
        private Event<TNotification> _event = new Event<>();
        private Class<TNotification> _notificationClass;
        public NotificationRouterConnection(final Class<TNotification> notificationClass) {
            _notificationClass = notificationClass;
        }

        public void cancel() {
            _event.clearObservers();
        }

        private void raise(final IResponse object) {
            final TNotification notification;

            // Guards the cast: a notification that is null or not of the connection's class is
            // logged and dropped.
            if (!_notificationClass.isInstance(object)) {
                logger.error("Cannot cast Notification object of type %s to %s",
                        object == null ? "Null" : object.getClass().getCanonicalName(),
                        _notificationClass.getCanonicalName());
                return;
            }

            notification = _notificationClass.cast(object);
            _event.raise(notification);
        }
    }
}
