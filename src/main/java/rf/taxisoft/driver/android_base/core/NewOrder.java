/*
 * Holds an order offered to the driver while a repeating task counts its remaining time down. When
 * the count reaches zero or below, the order is rejected with cause 1. Rejecting by hand sends
 * cause 0, and confirming hands the order to the core. Every path ends in close(), which flags the
 * offer as finished, cancels the timer and removes the offer from the core by order id.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.RejectOrderRequest;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class NewOrder {

    private final TaxiCore _core;
    private final Order _order;

    private final IntervalTask<Void, Void> _timeoutTimer;

    /**
     * Set by close() on every ending, including confirm and reject, not only when time runs out.
     */
    private boolean _isTimeout = false;

    public boolean isTimeout() {
        return _isTimeout;
    }

    /**
     * Remaining ticks, decremented once per timer run, so a start value of 3 leads to rejection on
     * the third run.
     */
    private int _timeout;
    public int getLost() {
        return _timeout;
    }

    public Order getOrder() {
        return _order;
    }

    public ITask<Void> getTimeoutEvent() {
        return _timeoutTimer;
    }

    public NewOrder(Order order, int timeout, TaxiCore core) {
        _timeout = timeout;
        _core = core;
        _order = order;

        _timeoutTimer = new IntervalTask<>(999L, new TimeoutRunnable());
    }

    public void reject() {
        reject(0);
    }

    private void reject(int cause) {
        RejectOrderRequest orderRequest = new RejectOrderRequest(_order.getId(), cause);
        _core.send(orderRequest);
        close();
    }

    public void confirm() {
        _core.confirmOrder(_order);
        close();
    }

    private void close() {
        _isTimeout = true;
        _timeoutTimer.cancel();
        _core.removeNewOrder(_order.getId());
    }

    class TimeoutRunnable extends TaskRunnable<Void, Void> {
        @Override
        protected Void run(Void input) throws Exception {
            _timeout--;
            if (_timeout <= 0) {
                reject(1);
            }
            return null;
        }
    }

}
