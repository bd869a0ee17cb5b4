/*
 * Adds up markup prices for an order. prepare zeroes the total before a new round, and each
 * process call adds that markup's price for the order.
 */
package rf.taxisoft.driver.android_base.core.tariff;

import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.taximeter.IMarkupProcessor;

public class MarkupProcessor implements IMarkupProcessor<ActiveOrder>{

    private double _total;

    public double getTotal(){return _total;}

    @Override
    public void prepare() {
        _total = 0;
    }

    @Override
    public void process(Markup markup, ActiveOrder point) {
        _total += markup.getPrice(point);
    }
}
