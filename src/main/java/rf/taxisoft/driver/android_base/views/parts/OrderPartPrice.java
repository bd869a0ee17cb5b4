/*
 * Shows an order's price with its currency sign, or a hidden-price label in its place, plus the
 * tariff name and description. fill reads everything from an Order and routes it through the
 * public setters, which callers may also use directly.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartPrice {
    private final TextView _price;
    private final TextView _priceUnit;
    private final TextView _priceHidden;
    private final TextView _tariff;
    private final TextView _tariffDesc;
    private final View _tariffContainer;

    public OrderPartPrice(View parent) {
        _tariffContainer = parent.findViewById(R.id.tarif);
        _tariff = parent.findViewById(R.id.orders_list_item_tariff);
        _tariffDesc = parent.findViewById(R.id.orders_list_item_tariff_desc);
        _price = parent.findViewById(R.id.orders_list_item_price);
        _priceUnit = parent.findViewById(R.id.orders_list_item_price_unit);
        _priceHidden = parent.findViewById(R.id.orders_list_item_price_hidden);
    }

    public void fill(Order order) {
        // For a hidden price only visibilities change, so the price views keep their old text but
        // are not shown.
        if (order.isHiddenPrice()) {
            setPriceHidden();
        } else {
            // Without a rate there is no currency, so the unit is empty; the same null check
            // guards the tariff name and description below.
            setPrice(OrderUtils.formatPrice(order.getPrice()), order.getRate() == null ? "" : order.getRate().currency().sign());
        }
        setTariff(order.getRate() == null ? "" : order.getRate().getName());
        setTariffDescription(order.getRate() == null ? "" : OrderUtils.getStringInfoTariff(order, _tariffContainer.getResources()));
    }

    public void setPrice(String price, String unit) {
        // Visibilities are reset on each call so a view that showed a hidden price before switches
        // back to the plain price.
        ViewUtils.setViewVisibility(_price, View.VISIBLE);
        ViewUtils.setViewVisibility(_priceUnit, View.VISIBLE);
        ViewUtils.setViewVisibility(_priceHidden, View.GONE);
        ViewUtils.setTextViewText(_price, price);
        ViewUtils.setTextViewText(_priceUnit, unit);
    }

    public void setPriceHidden() {
        // INVISIBLE keeps the space of the price and unit in the layout.
        ViewUtils.setViewVisibility(_price, View.INVISIBLE);
        ViewUtils.setViewVisibility(_priceUnit, View.INVISIBLE);
        ViewUtils.setViewVisibility(_priceHidden, View.VISIBLE);
    }

    public void setTariff(String tariff) {
        ViewUtils.setTextViewText(_tariff, tariff);
    }

    public void setTariffDescription(String description) {
        ViewUtils.setTextViewText(_tariffDesc, description);
    }

    public void setTariffVisible(boolean visible) {
        _tariffContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
