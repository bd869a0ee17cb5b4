/*
 * Shows an order's promo price with its currency sign in a block of its own, which fill hides
 * whenever the price is hidden or the order has no promo price.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartPricePromo {
    private final TextView _price;
    private final TextView _priceUnit;
    private final View _container;

    public OrderPartPricePromo(View parent) {
        _container = parent.findViewById(R.id.order_promo_info_container);
        _price = parent.findViewById(R.id.order_part_promo_price);
        _priceUnit = parent.findViewById(R.id.order_part_promo_price_unit);
    }

    public void fill(Order order) {
        // A hidden price wins over a promo price, so fill never reveals an amount that the main
        // price block hides.
        if(!order.isHiddenPrice() && order.pricePromo() != null) {
            setPrice(OrderUtils.formatPrice(order.pricePromo().doubleValue()), order.getRate() == null ? "" : order.getRate().currency().sign());
            _container.setVisibility(View.VISIBLE);
        } else {
            _container.setVisibility(View.GONE);
        }
    }

    public void setPrice(String price, String unit) {
        ViewUtils.setTextViewText(_price, price);
        ViewUtils.setTextViewText(_priceUnit, unit);
    }
}
