/*
 * Offers to open an external navigator when an active order reaches the drive to the client or the
 * ride to the destination. TryShow picks the leg from the order state. The ShowTo methods then
 * queue this popup, start the navigator directly, or do nothing, based on two stored settings per
 * leg: ask first, and navigate automatically. Both buttons of the popup save its two switches back
 * to UiSettings, so the choice also decides what happens next time.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.views.parts.OrderPartRoute;

public class AutoNavOfferPopup extends PopupViewBase {

    private TextView _action;
    private TextView _details;
    private OrderPartRoute _route;
    private SwitchButton _ask;
    private SwitchButton _always;

    private UiSettings _uiSettings;
    /**
     * True for the drive to the client, false for the destination. It picks the texts and the pair
     * of settings that init reads and saveSettings writes.
     */
    private boolean _modeToClient;
    private ActiveOrder _order;

    public AutoNavOfferPopup(boolean modeToClient, ActiveOrder order) {
        _modeToClient = modeToClient;
        _order = order;
    }

    /**
     * A null order is ignored. Left leads to the client offer and Ride to the destination offer,
     * and any other state shows nothing.
     */
    public static void TryShow(TaxiSoftApp app, ActiveOrder order) {

        if (order == null) {
            return;
        }

        if (order.getState() == OrderState.Left) {
            ShowToClient(app, order);
        } else if (order.getState() == OrderState.Ride) {
            ShowToDestination(app, order);
        }

    }

    public static void ShowToClient(TaxiSoftApp app, ActiveOrder order) {
        if (order.getFrom() == null) {
            return;
        }

        UiSettings settings = new UiSettings(app);

        // The ask setting is checked first. Only when asking is off does the auto setting start
        // the navigator without a popup, and with both off nothing happens.
        if (settings.autonavToClientQuestion()) {
            app.addPopupView(new AutoNavOfferPopup(true, order));
        } else if (settings.autonavToClient()) {
            app.runExternalNavigator(order);
        }
    }

    public static void ShowToDestination(TaxiSoftApp app, ActiveOrder order) {
        // Requires at least one destination address, just as ShowToClient requires a pickup
        // address.
        if (!order.hasToAddresses()) {
            return;
        }

        UiSettings settings = new UiSettings(app);

        if (settings.autonavToDestinationQuestion()) {
            app.addPopupView(new AutoNavOfferPopup(false, order));
        } else if (settings.autonavToDestination()) {
            app.runExternalNavigator(order);
        }
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        builder.setCancelable(true);
        builder.setView(init(app, context));
        builder.setOnCancelListener(getDefaultCancelListener());

        AlertDialog dialog = builder.create();

        // The transparent window background lets the inflated layout's own background and shape
        // show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    protected View init(TaxiSoftApp app, Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View custom = inflater.inflate(R.layout.auto_nav_offer_popup, null);

        _uiSettings = new UiSettings(context);

        _action = (TextView) custom.findViewById(R.id.action);
        _details = (TextView) custom.findViewById(R.id.details);
        _route = new OrderPartRoute(custom);
        _always = (SwitchButton) custom.findViewById(R.id.always);
        _ask = (SwitchButton) custom.findViewById(R.id.ask);

        // The route view's own open control is hidden, so the run button is the only way to start
        // navigation from this popup.
        _route.setOpenVisible(false);

        // Cancel also saves the switches, so turning off the question takes effect even when the
        // driver declines.
        custom.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                dismiss();
            }
        });

        custom.findViewById(R.id.run).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                app.runExternalNavigator(_order);
                dismiss();
            }
        });

        if (_modeToClient) {
            _action.setText(R.string.autonav_client_action);
            _details.setText(R.string.autonav_client_details);
            // The ask switch is stored inverted: when it is checked, the question is not shown
            // again. For example, a question setting of true leaves the switch unchecked.
            _ask.setChecked(!_uiSettings.autonavToClientQuestion());
            _always.setChecked(_uiSettings.autonavToClient());
        } else {
            _action.setText(R.string.autonav_destination_action);
            _details.setText(R.string.autonav_destination_details);
            _ask.setChecked(!_uiSettings.autonavToDestinationQuestion());
            _always.setChecked(_uiSettings.autonavToDestination());
        }

        _route.fill(_order);

        return custom;
    }

    /**
     * Writes the reverse of init's mapping. Checking both switches makes the next ShowTo call
     * start the navigator directly with no popup.
     */
    private void saveSettings() {
        if (_modeToClient) {
            _uiSettings.autonavToClientQuestion(!_ask.isChecked());
            _uiSettings.autonavToClient(_always.isChecked());
        } else {
            _uiSettings.autonavToDestinationQuestion(!_ask.isChecked());
            _uiSettings.autonavToDestination(_always.isChecked());
        }
    }
}
