/*
 * Shows a titled timer value in an order view, with optional highlighting and two fixed colour
 * schemes. setTitle takes a string resource id, setValue sets text and highlight together, and the
 * theme methods recolour the container, title and value.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.HighlightTextView;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartTimer {
    private final HighlightTextView _timerValue;
    private final TextView _timerTitle;
    private final View _timerContainer;

    public OrderPartTimer(View parent) {
        _timerContainer = parent.findViewById(R.id.orders_list_item_block_time);
        _timerTitle = parent.findViewById(R.id.orders_list_item_block_time_title);
        _timerValue = parent.findViewById(R.id.orders_list_item_block_time_value);
    }

    public void setTitle(int id) {
        _timerTitle.setText(id);
    }

    public void setValue(String time, boolean highlight) {
        ViewUtils.setTextViewText(_timerValue, time);
        // Highlight is set on every call, so passing false clears a highlight left from an earlier
        // value.
        _timerValue.setHighlighted(highlight);
    }

    public void setVisible(boolean visible) {
        _timerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLightTheme() {
        int backgroundColor=0xFFF1F2F6;
        int textColorTitle = 0xFF9F9F9F;
        // Only this colour comes from resources; the background and title colours here and all
        // three in setDarkTheme are fixed ARGB constants.
        int textColor = _timerValue.getResources().getColor(R.color.timer_highlighted);
        _timerContainer.setBackgroundColor(backgroundColor);
        _timerTitle.setTextColor(textColorTitle);
        _timerValue.setTextColor(textColor);
    }

    public void setDarkTheme() {
        int backgroundColor=0xFF000000;
        int textColorTitle = 0xFF9F9F9C;
        int textColor = 0xFFFF874C;
        _timerContainer.setBackgroundColor(backgroundColor);
        _timerTitle.setTextColor(textColorTitle);
        _timerValue.setTextColor(textColor);
    }
}
