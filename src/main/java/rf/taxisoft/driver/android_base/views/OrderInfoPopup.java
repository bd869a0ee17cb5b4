/*
 * Shows the active order's details in a borderless popup: its addresses, applied markups, and
 * buttons to close, cancel the order, open support, change the route, edit markups and switch the
 * tariff type. show builds the themed, title-less dialog around the view from init. init wires
 * each button to an action on TaxiSoftApp or its navigation controller followed by dismiss, then
 * sets visibility from the order state, the chat configuration and the order's hidden properties.
 * initAddresses takes a plain Order, which lets OrderAddressesPopup reuse it.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.utils.ChatConfig;

public class OrderInfoPopup extends PopupViewBase {

    private ActiveOrder _order;

    public OrderInfoPopup(ActiveOrder new_order) {
        super();
        _order = new_order;
    }

    @Override
    protected Dialog show(final TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        builder.setCancelable(true);

        builder.setView(init(app, context));
        builder.setOnCancelListener(getDefaultCancelListener());
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    protected View init(final TaxiSoftApp app, Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.order_popup, null);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.cancelOrder(_order);
                dismiss();
            }
        });

        View help = view.findViewById(R.id.help);
        // Support is shown only when chat is enabled; the SUPPORT_BUTTON check further down can
        // still hide it.
        help.setVisibility(ChatConfig.isEnabled(app) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.getMainNavigationController().showSupport(_order.getId());
                dismiss();
            }
        });

        view.findViewById(R.id.change_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.getMainNavigationController().showCurrentOrderAdresses();
                dismiss();
            }
        });
        // Before the Ride state route changes are unavailable; INVISIBLE keeps the button's space
        // in the layout.
        if(_order.getState().isLess(OrderState.Ride))
            view.findViewById(R.id.change_route).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.change_markups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.getMainNavigationController().showCurrentOrderMarkups();
                dismiss();
            }
        });

        View tariff = view.findViewById(R.id.order_popup_part_tariff);
        tariff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances to the next tariff type only if there is one, then closes the popup
                // either way.
                if(_order.getTariffType().getNext() != null) {
                    _order.setTariffType(_order.getTariffType().getNext());
                }
                dismiss();
            }
        });

        initAddresses(view, _order, app, inflater);
        initMarkups(view, _order, inflater);


        // Visible only if the state allows changing the tariff and a next type exists, e.g. a
        // tariff type whose getNext() is null hides the row.
        tariff.setVisibility(_order.getState().isAllowChangeTariffType() && _order.getTariffType().getNext() != null ? View.VISIBLE : View.GONE);

        // The hidden-property checks run last so they override the visibility set above, e.g. help
        // made VISIBLE by the chat setting still goes GONE when SUPPORT_BUTTON is hidden.
        if(_order.isHidden(Objects.OrderProperties.ORDER_CANCEL))
            view.findViewById(R.id.cancel).setVisibility(View.GONE);

        if(_order.isHidden(Objects.OrderProperties.SUPPORT_BUTTON))
            view.findViewById(R.id.help).setVisibility(View.GONE);

        if(_order.isHidden(Objects.OrderProperties.OPTIONS))
            view.findViewById(R.id.change_markups).setVisibility(View.GONE);
        return view;
    }

    /**
     * Adds one row per address: the pickup, when present, with the pick-up icon, then each
     * destination in order. The last destination gets the drop-off icon and the rest the middle
     * icon, e.g. with three destinations indices 0 and 1 get middle_circle and index 2 gets
     * drop_off_circle. The hidden-destination flag applies to every destination row but never to
     * the pickup.
     */
    public static void initAddresses(View view, Order order, TaxiSoftApp app, LayoutInflater inflater) {
        LinearLayout layout = view.findViewById(R.id.addresses);

        GeoAddress from = order.getFrom();
        if(from != null)
            layout.addView(inflateAddress(inflater, order.getFrom(), R.drawable.pick_up_circle, app, false));
        for(int i = 0; i < order.getTo().size(); i++) {
            layout.addView(inflateAddress(inflater, order.getTo().get(i), i == order.getTo().size() - 1 ? R.drawable.drop_off_circle : R.drawable.middle_circle, app, order.isHiddenDestination()));
        }
    }

    /**
     * A hidden row shows the hidden-destination string and makes the open button INVISIBLE without
     * a listener; otherwise the row shows the address name and its open button launches the
     * external navigator at the address location.
     */
    public static View inflateAddress(LayoutInflater inflater, GeoAddress geoAddress, int drawable, final TaxiSoftApp app, boolean hidden) {
        final GeoAddress address = geoAddress;
        View v = inflater.inflate(R.layout.order_popup_part_addresses_item, null);
        ((ImageView)v.findViewById(R.id.address_icon)).setImageResource(drawable);
        if(hidden) {
            ((TextView) v.findViewById(R.id.address)).setText(R.string.hidden_destination);
            v.findViewById(R.id.open_address).setVisibility(View.INVISIBLE);
        }
        else {
            ((TextView) v.findViewById(R.id.address)).setText(address.getName());
            v.findViewById(R.id.open_address).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.runExternalNavigator(address.getLocation());
                }
            });
        }
        return v;
    }

    /**
     * Adds one row with the markup name for each applied markup, reading them by position with
     * valueAt; a null order or no applied markups leaves the container untouched.
     */
    public static void initMarkups(View view, ActiveOrder order, LayoutInflater inflater) {
        if(order == null || order.getAppliedMarkups().size() == 0)
            return;
        LinearLayout layout = view.findViewById(R.id.markups);

        for(int i = 0; i < order.getAppliedMarkups().size(); i++) {
            Markup markup = order.getAppliedMarkups().valueAt(i);
            View v = inflater.inflate(R.layout.order_popup_part_markups_item, null);
            ((TextView)v.findViewById(R.id.markup)).setText(markup.getName());
            layout.addView(v);
        }
    }
}
