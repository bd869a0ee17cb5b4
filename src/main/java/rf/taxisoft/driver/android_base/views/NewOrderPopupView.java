/*
 * Shows a dialog offering a new order to the driver, with pickup, destinations, comment, client,
 * time, price and a countdown of the remaining time, and lets the driver accept or reject it. The
 * constructor chains updateState onto the order's timeout event with NextOnUI, and onDismiss
 * cancels that chained task so it stops once the popup is gone. show builds the dialog and an
 * OrderHolder that caches the inflated child views. updateState later reuses that holder to
 * refresh the countdown, or closes the dialog once the order has timed out. Accepting confirms the
 * order and opens the main activity; the negative button and cancelling both reject it.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.NewOrder;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class NewOrderPopupView extends PopupViewBase
{
    /**
     * The offered order; its timeout state and remaining time drive both show and updateState.
     */
    private final NewOrder _order;
    /**
     * Set by show; stays null if show never ran or returned early, which updateState checks.
     */
    private AlertDialog _dialog;
    /**
     * Created in show and dropped by updateState if updating the timer ever throws.
     */
    private OrderHolder _holder;
    /**
     * Task returned by NextOnUI, kept only so onDismiss can cancel it.
     */
    private final ITask<Void> _onTimeoutHandler;

    public NewOrderPopupView(NewOrder order) {
        super();
        _order = order;
        // Each time the timeout event fires, updateState runs; it copes with running before show,
        // since _dialog and _holder may still be null.
        _onTimeoutHandler = _order.getTimeoutEvent().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> values) throws Exception {
                updateState();
                return null;
            }
        });
    }

    @Override
    protected void onDismiss() {
        _onTimeoutHandler.cancel();
    }

    @Override
    protected Dialog show(final TaxiSoftApp app, Context context) {
        // An order that has already timed out is never shown: the popup dismisses itself and
        // returns no dialog.
        if (_order == null || _order.isTimeout()) {
            dismiss();
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.new_order_title);
        // Cancelable, so the back key reaches the cancel listener below, which rejects the order
        // just like the negative button.
        builder.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.new_order_popup_view, null);
        _holder = new OrderHolder(view);
        _holder.fill(context, _order.getOrder());
        // Seeds the countdown at once rather than waiting for the first timeout event.
        _holder.updateTime(_order.getLost());
        builder.setView(view);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                _order.reject();
                dismiss();
            }
        });

        builder.setPositiveButton(R.string.new_order_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                // Confirms first, then brings up the main activity, then dismisses the popup.
                _order.confirm();
                app.showMainActivity();
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.new_order_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                _order.reject();
                dismiss();
            }
        });
        _dialog = builder.create();

        return _dialog;
    }

    private void updateState() {
        // On timeout both the popup and the Android dialog are closed; _dialog is null if show
        // never built one.
        if(_order.isTimeout()) {
            dismiss();
            if (_dialog != null)
                _dialog.dismiss();
            return;
        }
        // If updating the timer throws, the holder is dropped so later events skip the update
        // instead of failing again.
        if(_holder != null){
            try {
                _holder.updateTime(_order.getLost());
            }
            catch (Exception e){
                _holder = null;
            }
        }
    }

    /**
     * Looks up the popup's child views by id once, so fill and updateTime can set text without
     * searching the layout again.
     */
    public class OrderHolder {
        private TextView _timer;
        private TextView _from;
        private TextView _to;
        private TextView _comment;
        private TextView _client;
        private View _commentContainer;
        private View _clientContainer;
        private TextView _price;
        private View _priceContainer;
        private TextView _time;

        public OrderHolder(View view) {
            _timer = (TextView) view.findViewById(R.id.new_order_popup_view_timer);
            _from = (TextView) view.findViewById(R.id.new_order_popup_view_from);
            _to = (TextView) view.findViewById(R.id.new_order_popup_view_to);
            _client = (TextView) view.findViewById(R.id.new_order_popup_view_client);
            _clientContainer = view.findViewById(R.id.new_order_popup_view_client_container);
            _comment = (TextView) view.findViewById(R.id.new_order_popup_view_comment);
            _commentContainer = view.findViewById(R.id.new_order_popup_view_comment_container);
            _price = (TextView) view.findViewById(R.id.new_order_popup_view_price);
            _priceContainer = view.findViewById(R.id.new_order_popup_view_price_container);
            _time = (TextView) view.findViewById(R.id.new_order_popup_view_time);
        }

        /**
         * The argument is formatted as a count of seconds, as passed from getLost.
         */
        public void updateTime(int order) {
            _timer.setText(OrderUtils.formatSecondsToDurationString(order));
        }

        public void fill(Context context, Order order) {
            // Without a pickup address the curb string is shown instead.
            if (order.getFrom() == null) {
                _from.setText(R.string.curb);
            } else {
                _from.setText(order.getFrom().getName());
            }
            // A hidden destination shows a placeholder; otherwise the destinations are formatted,
            // with the free-route string passed in for formatToAddresses to use.
            if (order.isHiddenDestination())
                _to.setText(R.string.hidden_destination);
            else
                _to.setText(order.formatToAddresses(context.getResources().getString(R.string.free_route)));

            // The comment and client rows go GONE when the value is null or empty, so they take no
            // space.
            if(order.getComment() != null && !order.getComment().isEmpty()){
                _commentContainer.setVisibility(View.VISIBLE);
                _comment.setText(order.getComment());
            }
            else{
                _commentContainer.setVisibility(View.GONE);
            }
            if(order.getClientName() != null && !order.getClientName().isEmpty()){
                _clientContainer.setVisibility(View.VISIBLE);
                _client.setText(order.getClientName());
            }
            else{
                _clientContainer.setVisibility(View.GONE);
            }
            // Preliminary orders show date and time; all others show only the time.
            if(order.isPreliminary())
                _time.setText(order.getTime().toString(OrderUtils.getDateTimeFormatter()));
            else
                _time.setText(order.getTime().toString(OrderUtils.getTimeFormatter()));

            // A price of exactly 0.0 hides the whole price row. A nonzero price shows either the
            // hidden-price string or the formatted amount, with a null currency when the order has
            // no rate.
            if(0.0 == order.getPrice()){
                _priceContainer.setVisibility(View.GONE);
            } else {
                _priceContainer.setVisibility(View.VISIBLE);
                if(order.isHiddenPrice()){
                    _price.setText(R.string.hidden_price);
                } else {
                    _price.setText(OrderUtils.formatPrice(order.getPrice(), order.getRate() == null ? null : order.getRate().currency()));
                }
            }
        }
    }
}
