/*
 * Test screen that fills an ActionMenu2 with timed "select car" items, where picking an item
 * rebuilds the menu. Menu ids run 3 - i, so with count 3 the ids are 3, 2 and 1. Picking id 1 sets
 * count to 1 and leaves a single item with id 3; picking 3 restores three items.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.ActionMenu2;

public class TestFragment extends FixedFragment implements ActionMenu2.OnMenuItemClickListener {

    private ActionMenu2 _menu;
    private int count = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root params are not resolved against a
        // container.
        var v = inflater.inflate(R.layout.frg_test, null);

        _menu = (ActionMenu2) v.findViewById(R.id.fam);
        _menu.setOnMenuItemClickListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu is rebuilt on every start, using the current count.
        updateState();
    }

    private void updateState() {
        // Clears the old items before re-adding, so the items do not pile up.
        _menu.clearMenu();
        _menu.setTimer();
        _menu.setTimerTime(30);
        for(int i = 0; i < count; ++i){
            _menu.addMenuItem(3 - i, getString(R.string.home_select_car), true, R.drawable.select_car).green();
        }
    }

    @Override
    public void onMenuItemClick(ActionMenu2 bar, int id) {
        // Closes the menu before the rebuild; the clicked id becomes the new item count.
        _menu.close();
        count = id;
        updateState();
    }
}
