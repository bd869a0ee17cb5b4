/*
 * Shows a server-sent question to the driver and sends back the answer the driver picks. show
 * chooses between a sheet (when the shifts API reports itself available) and an AlertDialog built
 * from an inflated layout through Holder. Both list the answers and, when the question carries an
 * order, show its route, time and price. A task chained to the question's tick event calls
 * updateState on each tick, which refreshes the countdown in whichever view exists and closes
 * everything once the question times out. A pick from either view goes through onItemClick, and
 * onDismiss cancels the tick task.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Question;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public class ServerQuestionPopup extends PopupViewBase
        implements AdapterView.OnItemClickListener {

    /**
     * Caches the views of the question_view layout, so fill runs once and updateTime can refresh
     * the countdown on every tick without new lookups.
     */
    private class Holder {
        private TextView _qtext;
        private TextView _timer;
        private ListView _answers;
        private View _order;
        private TextView _from;
        private TextView _to;
        private TextView _client;
        private View _clientContainer;
        private TextView _comment;
        private View _commentContainer;
        private TextView _price;
        private View _priceContainer;
        private TextView _time;


        public Holder(View view) {
            _qtext = view.findViewById(R.id.popup_view_text);
            _timer = view.findViewById(R.id.popup_view_time);
            _answers = view.findViewById(R.id.popup_view_list);
            _order = view.findViewById(R.id.popup_view_order);
            _from = view.findViewById(R.id.new_order_popup_view_from);
            _to = view.findViewById(R.id.new_order_popup_view_to);
            _client = view.findViewById(R.id.new_order_popup_view_client);
            _clientContainer = view.findViewById(R.id.new_order_popup_view_client_container);
            _comment = view.findViewById(R.id.new_order_popup_view_comment);
            _commentContainer = view.findViewById(R.id.new_order_popup_view_comment_container);
            _price = view.findViewById(R.id.new_order_popup_view_price);
            _priceContainer = view.findViewById(R.id.new_order_popup_view_price_container);
            _time = view.findViewById(R.id.new_order_popup_view_time);
        }

        public void updateTime(int lost) {

            _timer.setText(OrderUtils.formatSecondsToDurationString(lost));
        }

        /**
         * Timer and order block are made INVISIBLE rather than GONE when absent, so they keep
         * their space in the layout. Answer titles are copied in list order, so the row position
         * the adapter reports equals the index into getAnswers that onItemClick uses.
         */
        public void fill(Question q, Context context, AdapterView.OnItemClickListener listener) {

            _timer.setVisibility(q.hasTimeout() ? View.VISIBLE : View.INVISIBLE);
            _order.setVisibility(q.hasOrder() ? View.VISIBLE : View.INVISIBLE);

            if (q.hasOrder()) {
                fillOrder(context, q.getOrder());
            }

            _qtext.setText(q.getText());

            String list[] = new String[q.getAnswers().size()];
            for (int i = 0; i < q.getAnswers().size(); i++) {

                list[i] = q.getAnswers().get(i).getTitle();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, R.layout.server_question_answer, list
            );

            _answers.setAdapter(adapter);
            _answers.setOnItemClickListener(listener);
        }

        /**
         * A missing pickup or a hidden destination falls back to a string resource. The comment
         * and client rows are hidden when their text is null or empty, and the price row when the
         * price is exactly 0.0.
         */
        public void fillOrder(Context c, Order order) {

            if (order.getFrom() == null) {
                _from.setText(R.string.curb);
            } else {

                _from.setText(order.getFrom().getName());
            }

            if (order.isHiddenDestination()) {
                _to.setText(R.string.hidden_destination);
            } else {

                String to = order.formatToAddresses(c.getResources().getString(R.string.free_route));

                _to.setText(to);
            }

            if (order.getComment() != null && !order.getComment().isEmpty()) {
                _commentContainer.setVisibility(View.VISIBLE);
                _comment.setText(order.getComment());

            } else {

                _commentContainer.setVisibility(View.GONE);
            }

            if (order.getClientName() != null && !order.getClientName().isEmpty()) {
                _clientContainer.setVisibility(View.VISIBLE);
                _client.setText(order.getClientName());

            } else {

                _clientContainer.setVisibility(View.GONE);
            }

            // Preliminary orders show date and time; others show only the time.
            if (order.isPreliminary()) {
                _time.setText(order.getTime().toString(OrderUtils.getDateTimeFormatter()));
            } else {
                _time.setText(order.getTime().toString(OrderUtils.getTimeFormatter()));
            }

            if (0.0 == order.getPrice()) {
                _priceContainer.setVisibility(View.GONE);
            } else {
                _priceContainer.setVisibility(View.VISIBLE);
                // Double.toString keeps the fraction, so a price of 200 shows as "200.0" here,
                // unlike on the sheet path.
                _price.setText(Double.toString(order.getPrice()));
            }
        }
    }

    /**
     * _holder and _dialog belong to the AlertDialog path, and _sheet and _sheetTimer to the sheet
     * path; updateState null-checks each of them.
     */
    private final Question _q;
    private final ITask<Void> _onTickHandler;
    private Holder _holder;
    private AlertDialog _dialog;
    private Dialog _sheet;
    private TextView _sheetTimer;


    public ServerQuestionPopup(Question q) {
        _q = q;

        // The tick subscription is made in the constructor, before any view exists, so updateState
        // has to cope with null views; onDismiss cancels it.
        _onTickHandler = q.getTickEvent()
                .NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                    @Override
                    protected Void run(TaskResult<Void> value) throws Exception {

                        updateState();
                        return null;
                    }
                });
    }

    @Override
    protected Dialog show(final TaxiSoftApp app, Context c) {

        // A missing or already expired question is not shown: the popup dismisses itself and
        // returns null instead of a dialog.
        if (null == _q || _q.isTimeout()) {

            dismiss();
            return null;
        }

        if (ShiftsApi.isAvailable(c)) {
            return sheet(c);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder.setTitle(_q.getTitle());
        // Not cancelable, so the driver has to pick an answer or wait for the timeout.
        builder.setCancelable(false);

        builder.setOnCancelListener(getDefaultCancelListener());


        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.question_view, null);

        _holder = new Holder(layout);
        _holder.fill(_q, c, this);
        // Sets the countdown at once, so it is correct before the first tick arrives.
        _holder.updateTime(_q.timeLost());

        builder.setView(layout);
        _dialog = builder.create();

        return _dialog;
    }

    private Dialog sheet(Context c) {

        // Uses the question's title when it is non-empty, otherwise a generic sheet title.
        SystemSheet head = new SystemSheet(c)
                .head(R.drawable.ic_ui_chat, Ui.PURPLE_SOFT,
                        _q.getTitle() != null && !_q.getTitle().isEmpty()
                                ? _q.getTitle()
                                : c.getString(R.string.sheet_question_title),
                        c.getString(R.string.brand_name));

        if (_q.hasOrder()) {
            Order o = _q.getOrder();
            String from = o.getFrom() == null ? c.getString(R.string.curb) : o.getFrom().getName();
            String to = o.isHiddenDestination()
                    ? c.getString(R.string.hidden_destination)
                    : o.formatToAddresses(c.getString(R.string.free_route));

            String time = o.isPreliminary()
                    ? o.getTime().toString(OrderUtils.getDateTimeFormatter())
                    : o.getTime().toString(OrderUtils.getTimeFormatter());

            if (0.0 != o.getPrice()) {
                // DecimalFormat "0.##" drops needless decimals: 200.0 gives "200", 150.5 gives
                // "150.5" and 99.999 rounds to "100".
                time += " · " + new DecimalFormat("0.##").format(o.getPrice());
            }

            head.row(R.drawable.ic_ui_route, Ui.ORANGE,
                    from + " → " + to, time, null);
        }

        head.text(_q.getText());

        if (_q.hasTimeout()) {
            // The label starts empty; updateSheetTimer fills it right after build and again on
            // each tick.
            _sheetTimer = Ui.oneLine(c, "", 12f, Ui.GRAY, false);
            _sheetTimer.setPadding(Ui.dp(c, 4), 0, 0, 0);
            head.view(_sheetTimer);
        }

        for (int i = 0; i < _q.getAnswers().size(); i++) {
            final int idx = i;
            // Each row passes its own index to onItemClick with null views, so both paths share
            // one answer handler and its bounds check; idx is a final copy so the lambda can
            // capture it.
            head.row(0, 0, _q.getAnswers().get(i).getTitle(), null,
                    () -> onItemClick(null, null, idx, 0));
        }
        head.cancelable(false);

        // Clearing _holder stops updateState from writing to a Holder left over from an earlier
        // AlertDialog show.
        _holder = null;
        _sheet = head.build();
        updateSheetTimer();
        return _sheet;
    }

    /**
     * Does nothing when _sheetTimer was never created, as on the AlertDialog path or for a
     * question without a timeout.
     */
    private void updateSheetTimer() {
        if (_sheetTimer != null) {
            _sheetTimer.setText(_sheetTimer.getContext().getString(
                    R.string.sheet_question_time_left,
                    OrderUtils.formatSecondsToDurationString(_q.timeLost())));
        }
    }

    @Override
    protected void onDismiss() {
        _onTickHandler.cancel();
    }


    private void updateState() {

        // On timeout the popup dismisses itself and also closes directly whichever dialog exists.
        if (_q.isTimeout()) {

            dismiss();
            if (_dialog != null) _dialog.dismiss();
            if (_sheet != null) _sheet.dismiss();
            return;
        }

        updateSheetTimer();

        if (_holder != null) {

            // A failed update drops the holder, so later ticks skip it and only the timeout check
            // keeps running.
            try {
                _holder.updateTime(_q.timeLost());

            } catch (Exception e) {

                _holder = null;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Out-of-range indexes are ignored, so a stray index never reaches getAnswers().get.
        if (i < 0 || i >= _q.getAnswers().size()) {
            return;
        }
        // Sends the chosen answer through the question before the popup closes.
        _q.answer(_q.getAnswers().get(i));
        dismiss();
    }
}
