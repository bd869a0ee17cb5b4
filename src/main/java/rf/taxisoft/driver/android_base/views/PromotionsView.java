/*
 * Navigation screen that only inflates its layout: init does nothing with the view, and handleBack
 * always returns false.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;

// Placeholder screen.
public class PromotionsView extends INavigationItem {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout params on the XML root are not applied.
        View view = inflater.inflate(R.layout.frg_promotions_view, null);
        init(view);
        return view;
    }

    private void init(View view) {
    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
