/*
 * Shows an order's addresses in a borderless popup with a close button and a change-route button
 * that opens the current order's address screen. show wraps the context in the dialog theme, uses
 * the view from init, and removes the window background and title. init inflates the layout, wires
 * both buttons, and fills the address list through OrderInfoPopup.initAddresses.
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

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.CircleButton;
import rf.taxisoft.driver.android_base.core.Order;

public class OrderAddressesPopup extends PopupViewBase {

    private Order _order;
    /**
     * When false, the change-route button is made INVISIBLE, so it keeps its space in the layout
     * but cannot be seen.
     */
    private boolean _editable;

    public OrderAddressesPopup(Order new_order, boolean editable) {
        super();
        _order = new_order;
        _editable = editable;
    }

    @Override
    protected Dialog show(final TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        builder.setCancelable(true);

        builder.setView(init(app, context));
        builder.setOnCancelListener(getDefaultCancelListener());
        final AlertDialog dialog = builder.create();
        // The transparent background lets the layout draw its own frame; the no-title feature is
        // requested after create but before the dialog is returned.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    protected View init(final TaxiSoftApp app, Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.order_popup_addresses, null);

        ((CircleButton) view.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {dismiss();}
        });


        View change_route = view.findViewById(R.id.change_route);
        change_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigates first, then dismisses the popup.
                app.getMainNavigationController().showCurrentOrderAdresses();
                dismiss();
            }
        });
        if(!_editable)
            change_route.setVisibility(View.INVISIBLE);

        OrderInfoPopup.initAddresses(view, _order, app, inflater);

        return view;
    }
}
