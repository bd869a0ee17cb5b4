/*
 * Holds one value and raises an event when it is replaced by a different one or when the held
 * value itself reports a change. setValue and update swap the value under the object's lock and
 * move a change observer from the old value to the new one when either implements
 * IObservableValue. Readers get a view that only delegates back to this object.
 */
package rf.taxisoft.driver.android_base.core.utils;

import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class WatchableValue<T> {

    public static interface IObservableValue {
        void setObserver(IObserver observer);
        void removeObserver(IObserver observer);
    }

    public static interface IObserver {
        void changed();
    }

    class SimpleReader implements IReader<T> {

        @Override
        public T getValue() {
            return WatchableValue.this.getValue();
        }

        @Override
        public ITask<T> getEvent() {
            return WatchableValue.this.getEvent();
        }

        @Override
        public boolean hasValue() {
            return WatchableValue.this.hasValue();
        }

        @Override
        @Deprecated
        public ITask<T> getEventAndValue() {
            // Subscribes to later changes first and then raises the current value, so the returned
            // event gets the present value followed by each new one.
            final Event<T> val = new Event<T>(true, true);
            getEvent().Next(new TaskRunnable<TaskResult<T>, Void>() {
                @Override
                protected Void run(TaskResult<T> arg) throws Exception {
                    val.raise(arg.getResult());
                    return null;
                }
            });
            val.raise(getValue());
            return val;
        }
    }

    public interface IReader<T> {
        T getValue();
        ITask<T> getEvent();

        boolean hasValue();

        ITask<T> getEventAndValue();
    }

    public interface IUpdater<T> {
        T update(T currValue);
        boolean hasForceRaiseChanged();
    }

    private IReader<T> _reader = new SimpleReader();

    private T _value;
    private Event<T> _event = new Event<T>(true);
    private IEqualityChecker<T> _equalityChecker;

    /**
     * Attached to values that implement IObservableValue; their change notice raises the event
     * again with whatever value is held at that moment.
     */
    private IObserver _observer = new IObserver() {
        @Override
        public void changed() {
            valueChanged();
        }
    };

    public WatchableValue(){}

    public WatchableValue(T initValue) {
        this();
        // No equality checker exists yet, so a non-null initial value differs from null by
        // reference and raises the event at once; null raises nothing.
        setValue(initValue);
    }

    public IReader<T> getReader() {
        return _reader;
    }

    public void setEqualityChecker(IEqualityChecker<T> checker) {
        _equalityChecker = checker;
    }

    public void setValue(T value) {
        setValue(value, false);
    }

    public synchronized T getValue() {
        return _value;
    }

    public ITask<T> getEvent() {
        return _event;
    }

    public synchronized boolean hasValue() {
        return _value != null;
    }

    public void update(IUpdater<T> updater) {
        synchronized (this) {
            // The new value is computed and stored under one lock, so the updater never works on a
            // stale value; because setValue runs inside this block, the event is raised while the
            // lock is still held.
            setValue(updater.update(_value), updater.hasForceRaiseChanged());
        }
    }

    private void valueChanged() {
        _event.raise(getValue());
    }

    private boolean isValueEquals(T value) {
        if (_equalityChecker == null) {
            return _value == value;
        }

        return _equalityChecker.isValueEquals(_value, value);
    }

    private void setValue(T value, boolean forceRaise) {
        boolean fire = false;
        // Detaching before attaching matters when the same observable is set again: it stays
        // observed rather than ending up detached.
        synchronized (this) {
            if (_value != null && _value instanceof IObservableValue) {
                ((IObservableValue)_value).removeObserver(_observer);
            }
            if (value != null && value instanceof IObservableValue) {
                ((IObservableValue)value).setObserver(_observer);
            }
            // Without a checker the test is reference identity, so an equal but distinct object
            // still fires; forceRaise fires even for the same value.
            fire = !isValueEquals(value) || forceRaise;
            _value = value;
        }
        if (fire) {
            _event.raise(value);
        }
    }

    public interface IEqualityChecker<T> {
        boolean isValueEquals(T oldValue, T newValue);
    }
}
