/*
 * Shows the end-of-trip receipt for the app's current order and lets the driver close the order.
 * onCreateView looks up the receipt widgets and wires the buttons and the checkbox. onStart
 * subscribes to changes of the current order and onStop cancels that subscription; each change,
 * like each checkbox toggle, reruns updateViews, which refills every receipt line from the order's
 * prices, rate, markups and discount. Closing the order runs from the success button, or from a
 * successful cashless payment, into onSuccess. onSuccess may first ask for a client rating and
 * then calls finish, which passes the rating and the checkbox state to the order.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.PaymentInfo;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

/**
 * The widget fields are assigned only in onCreateView; onStart, which follows it in the fragment
 * lifecycle, is the first caller of updateViews.
 */
public class DepFinishOrderView extends INavigationItem
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflated without a parent, so the caller attaches the returned root and the XML root's
        // layout params are not resolved against container.
        View root = inflater.inflate(R.layout.frg_finish_order_view, null);

        _btnSuccess = (Button) root.findViewById(R.id.frg_finish_order_view_btn_success);
        // Kept local because only its click listener is needed after this.
        Button _btnFailed = (Button) root.findViewById(R.id.frg_finish_order_view_btn_failed);
        _btnCashLess = (Button) root.findViewById(R.id.frg_finish_order_view_btn_cashless);

        _company = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_company);
        _user = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_user);
        _time = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_time);
        _tariff = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_tariff);
        _path = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_path);
        _pathCost = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_path_cost);
        _wait = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_wait);
        _waitCost = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_wait_cost);

        _markupsContainer = (LinearLayout) root.findViewById(R.id.frg_finish_order_view_receipt_markups);
        _markupsText = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_text_markups);

        _discountContainer = root.findViewById(R.id.frg_finish_order_view_receipt_discount_container);
        _discount = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_discount);
        _discountCost = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_discount_cost);

        _totalCost = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_total);

        _markupsGlobalContainer = root.findViewById(R.id.frg_finish_order_view_receipt_markups_container);

        _extCity = root.findViewById(R.id.frg_finish_order_view_receipt_path_ext_city);
        _extCityPath = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_path_ext_city_path);
        _extCityCost = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_path_ext_city_cost);

        _extOut = root.findViewById(R.id.frg_finish_order_view_receipt_path_ext_out_of_city);
        _extOutPath = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_path_ext_out_of_city_path);
        _extOutCost = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_path_ext_out_of_city_cost);

        _pathMin = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_path_min);

        _pileup = root.findViewById(R.id.frg_finish_order_view_receipt_pileup_time);
        _pileupTime = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_pileup_time_value);
        _pileupCost = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_pileup_time_cost);

        _byTimeValue = (TextView) root.findViewById(R.id.frg_finish_order_view_receipt_time_value);

        // Checkbox that shows the order's payment message; its ticked state gates both finishing
        // buttons and is passed to order.finish.
        _paymentMessage = (CheckBox) root.findViewById(R.id.frg_finish_order_view_payment_message);

        _btnSuccess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cashless flow ends in onSuccess too, so both ways of closing the order share
                // the rating step and finish.
                onSuccess(TaxiSoftApp.getApp(DepFinishOrderView.this));
            }
        });

        _btnFailed.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFailed();
            }
        });

        _btnCashLess.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cashLess();
            }
        });

        _paymentMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateViews also keeps the cashless button to the company setting.
                updateViews();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribes on the UI thread to the current order's event, so each order update redraws
        // the receipt; the handle is kept so onStop can cancel it.
        _orderUpdated = TaxiSoftApp.getApp(this).getCurrentOrder().getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
            @Override
            protected Void run(TaskResult<ActiveOrder> value) throws Exception {
                updateViews();
                return null;
            }
        });

        // Fills the receipt from the current value right away instead of waiting for an event.
        updateViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling stops redraws of a stopped view; clearing the handle makes a repeated onStop
        // do nothing.
        if(_orderUpdated != null) {
            _orderUpdated.cancel();
            _orderUpdated = null;
        }
    }

    /**
     * Starts the cashless payment flow for the current order through the app, using the hosting
     * activity.
     */
    private void cashLess(){
        final TaxiSoftApp app = TaxiSoftApp.getApp(this);
        app.acceptCashlessForCurrentOrder(getActivity(), new ISuccesPayListener() {
            @Override
            public void onSuccessPay(PaymentInfo pi) {
                ActiveOrder order = app.getCurrentOrder().getValue();
                // The order is read again when payment completes, since it may have changed or be
                // gone by then; the order is closed only when setPaymentInfo returns true,
                // otherwise nothing more happens.
                if(order != null && order.setPaymentInfo(pi))
                    onSuccess(app);
            }
        });
    }

    /**
     * Rebuilds the whole receipt from the current order; with no app or no current order it
     * returns without touching any widget, leaving the last shown values.
     */
    private void updateViews(){
        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        if(app == null)
            return;

        ActiveOrder order = app.getCurrentOrder().getValue();
        if(order == null)
            return;

        // Cashless counts as allowed only when company settings are loaded and allow it; missing
        // settings mean not allowed.
        boolean cashless = app.getCompanySettings().getValue() != null && app.getCompanySettings().getValue().allowCashless();

        // Also disabled once the order is already cashless.
        _btnCashLess.setEnabled(cashless && !order.isCashless());

        Settings settings = app.getCompanySettings().getValue();
        // Company line stays empty while settings are not loaded.
        String company = "";
        if (settings != null)
            company = settings.getCompanyName();
        _company.setText(company);
        // By-time tariffs show the duration in its own line and put the time cost in the time
        // line; otherwise the time line holds the duration itself.
        if(order.getPrices().isByTime()){
            _byTimeValue.setVisibility(View.VISIBLE);
            _byTimeValue.setText(OrderUtils.formatSecondsToDurationString(order.getPrices().getTime()));
            _time.setText(String.format("%.0f р", order.getPrices().getTimeCost()));
        } else {
            _byTimeValue.setVisibility(View.GONE);
            _time.setText(OrderUtils.formatSecondsToDurationString(order.getPrices().getTime()));
        }
        _tariff.setText(String.format("«%s»", order.getRate().getName()));
        // Distance arrives in meters, e.g. 12345 m becomes 12.345 km and is shown as "12.3 км".
        _path.setText(String.format("%.1f км", metersToKm(order.getPrices().getDistance())));

        // With out-of-city support the single path cost is hidden and replaced by separate in-city
        // and out-of-city lines; without it those two rows are hidden.
        if(order.getPrices().isSupportOutOfCity()){
            _pathCost.setVisibility(View.GONE);
            _extCity.setVisibility(View.VISIBLE);
            _extOut.setVisibility(View.VISIBLE);

            _extCityPath.setText(String.format("%.1f км", metersToKm(order.getPrices().getPathInCity())));
            _extCityCost.setText(String.format("%.0f р", order.getPrices().getPathInCityCost()));

            _extOutPath.setText(String.format("%.1f км", metersToKm(order.getPrices().getPathOutOfCity())));
            _extOutCost.setText(String.format("%.0f р", order.getPrices().getPathOutOfCityCost()));
        } else {
            _pathCost.setVisibility(View.VISIBLE);
            _pathCost.setText(String.format("%.0f р", order.getPrices().getPathCost()));

            _extCity.setVisibility(View.GONE);
            _extOut.setVisibility(View.GONE);
        }

        if(order.getRate().hasPileup()){
            _pileup.setVisibility(View.VISIBLE);

            _pileupTime.setText(OrderUtils.formatSecondsToDurationString(order.getPrices().getPileupTime()));
            _pileupCost.setText(String.format("%.0f р", order.getPrices().getPileupCost()));
        } else {
            _pileup.setVisibility(View.GONE);
        }

        // A negative wait time is shown as a zero duration; the wait cost is shown as given.
        double waitTime = Math.max(0, order.getPrices().getWaitTime());
        _wait.setText(OrderUtils.formatSecondsToDurationString(waitTime));
        _waitCost.setText(String.format("%.0f р", order.getPrices().getWaitCost()));

        SparseArray<Markup> markups = order.getAppliedMarkups();

        if(markups == null || markups.size() == 0){
            _markupsGlobalContainer.setVisibility(View.GONE);
        } else {
            _markupsGlobalContainer.setVisibility(View.VISIBLE);
            // Old rows are removed first so repeated updates do not stack duplicate markup rows.
            _markupsContainer.removeAllViews();
            for(int i = 0; i< markups.size(); i++){
                // One row per applied markup, priced against this order, e.g. a markup whose
                // getPrice returns 50 shows "50 р".
                View v = View.inflate(getActivity(), R.layout.frg_finish_order_view_receipt_markup, null);
                ((TextView) v.findViewById(R.id.frg_finish_order_view_receipt_markup_name)).setText(markups.valueAt(i).getName());
                ((TextView) v.findViewById(R.id.frg_finish_order_view_receipt_markup_cost)).setText(
                        String.format("%.0f р", markups.valueAt(i).getPrice(order))
                );
                _markupsContainer.addView(v);
            }
        }

        // The discount row is hidden only when the discount is exactly 0, though its texts are
        // still filled; e.g. a discount of 10 with a sum of 35 shows "-10%" and "-35 р".
        _discountContainer.setVisibility(order.getDiscount() != 0 ? View.VISIBLE : View.GONE);
        _discount.setText(String.format("-%.0f%%", order.getDiscount()));
        _discountCost.setText(String.format("-%.0f р", order.getPrices().getDiscountSum()));

        // The total is the order's own price, not a sum of the lines computed here.
        _totalCost.setText(String.format("%.0f р", order.getPrice()));

        // With no payment message, the success button is enabled and the cashless button follows
        // the company setting. With a message, they also follow the checkbox, whose ticked state
        // carries over between updates.
        if(order.getPaymentMessage() == null) {
            _paymentMessage.setVisibility(View.GONE);
            _btnCashLess.setEnabled(cashless && !order.isCashless());
            _btnSuccess.setEnabled(true);
        }
        else {
            _paymentMessage.setVisibility(View.VISIBLE);
            _paymentMessage.setText(order.getPaymentMessage());

            _btnCashLess.setEnabled(cashless && !order.isCashless() && _paymentMessage.isChecked());
            _btnSuccess.setEnabled(_paymentMessage.isChecked());
        }
    }

    private static double metersToKm(double meters){
        return meters / 1000;
    }

    /**
     * Returns when there is no current order. When settings require a client rating and the
     * order's client id is not 0, it shows a rating dialog and finishes only after a rating is
     * picked; otherwise it finishes at once with rating 0.
     */
    private void onSuccess(TaxiSoftApp app){
        ActiveOrder order = app.getCurrentOrder().getValue();
        if(order == null)
            return;

        Settings settings = app.getCompanySettings().getValue();
        if(settings != null && settings.isNeedClientRating() && order.getClientId() != 0) {
            RatingDialog ratingDialog = new RatingDialog();
            ratingDialog.setListener(new RatingDialog.IRatingListener() {
                @Override
                public void ratingSelected(float rating) {
                    finish(rating, app);
                }
            });
            app.addPopupView(ratingDialog);
        } else
            finish(0.0f, app);
    }

    /**
     * Reads the current order again because the rating dialog may call this later; the checkbox
     * state is passed even while the checkbox is hidden.
     */
    private void finish(float rating, TaxiSoftApp app){
        ActiveOrder order = app.getCurrentOrder().getValue();
        if(order == null)
            return;

        order.finish(rating, _paymentMessage.isChecked());
    }

    private void onFailed(){

    }

    private Button _btnSuccess;
    private Button _btnCashLess;

    private TextView _company;
    private TextView _user;
    private TextView _time;
    private TextView _tariff;

    private TextView _path;
    private TextView _pathCost;

    private TextView _wait;
    private TextView _waitCost;

    private TextView _discount;
    private TextView _discountCost;
    private View _discountContainer;

    private TextView _totalCost;

    private LinearLayout _markupsContainer;
    private TextView _markupsText;
    private View _markupsGlobalContainer;

    private View _extCity;
    private TextView _extCityPath;
    private TextView _extCityCost;

    private View _extOut;
    private TextView _extOutPath;
    private TextView _extOutCost;

    private TextView _pathMin;

    private View _pileup;
    private TextView _pileupTime;
    private TextView _pileupCost;

    private TextView _byTimeValue;

    private CheckBox _paymentMessage;

    /**
     * Handle of the order-update subscription; non-null only between onStart and onStop.
     */
    private ITask<Void> _orderUpdated;

    @Override
    public int getViewMode() {
        return -1;
    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
