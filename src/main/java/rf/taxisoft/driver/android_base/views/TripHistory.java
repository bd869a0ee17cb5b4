/*
 * Navigation item whose view is the orders_list2 layout inflated with no parent view. It attaches
 * no behavior to that view, and handleBack always returns false.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;

public class TripHistory extends INavigationItem {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.orders_list2, null);
        init(contentView);
        return contentView;
    }

    private void init(View contentView) {

    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
