/*
 * Shows an order's comment text, hiding its whole block when there is none.
 */
package rf.taxisoft.driver.android_base.views.parts;

import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class OrderPartComment {
    private final TextView _comment;
    private final View _container;

    public OrderPartComment(View parent) {
        _container = parent.findViewById(R.id.orders_list_item_block_comment);
        _comment = parent.findViewById(R.id.orders_list_item_block_comment_value);
    }

    public void setComment(String comment) {
        // On null or empty the text view is not cleared, only its container is hidden; a later
        // non-empty comment overwrites the old text.
        if(comment == null || comment.isEmpty()) {
            _container.setVisibility(View.GONE);
        } else {
            _container.setVisibility(View.VISIBLE);
            ViewUtils.setTextViewText(_comment, comment);
        }
    }
}
