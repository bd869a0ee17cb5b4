/*
 * Lets a list tell single from double item clicks when a double-click listener is set. In that
 * case each item click is handed as ListClickArgs to a DoubleTapHelper. A single tap from the
 * helper runs ListView's normal item click, and a double tap calls the double-click listener. With
 * no such listener, clicks go straight to ListView.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ListViewExt extends ListView {
    private AdapterView.OnItemClickListener _onDoubleClickItemListener;

    private DoubleTapHelper _doubleTapHelper = new DoubleTapHelper() {
        @Override
        public void onSingleTap(IClickArgs args) {
            if (args instanceof DoubleTapHelper.ListClickArgs) {
                DoubleTapHelper.ListClickArgs a = (ListClickArgs) args;
                // Calls ListView's own performItemClick; calling the overridden one here would
                // hand the click back to the helper again.
                ListViewExt.super.performItemClick(a.getView(), a.getPosition(), a.getId());
            }
        }

        @Override
        public void onDoubleTap(IClickArgs args) {
            if (args instanceof DoubleTapHelper.ListClickArgs) {
                DoubleTapHelper.ListClickArgs a = (ListClickArgs) args;
                ListViewExt.this.performItemDoubleClick(a.getView(), a.getPosition(), a.getId());
            }
        }
    };

    public ListViewExt(Context context) {
        super(context);
    }

    public ListViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDoubleItemClickListener(AdapterView.OnItemClickListener listener) {
        this._onDoubleClickItemListener = listener;
    }

    public boolean hasDoubleClickListener() {
        return _onDoubleClickItemListener != null;
    }

    /**
     * Does nothing when no double-click listener is set; the listener gets this list as the parent
     * view.
     */
    public void performItemDoubleClick(View view, int position, long id) {
        if (_onDoubleClickItemListener != null) {
            _onDoubleClickItemListener.onItemClick(ListViewExt.this, view, position, id);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (hasDoubleClickListener()) {
            // Returns whatever the helper reports for the click rather than ListView's result.
            return _doubleTapHelper.onClick(new DoubleTapHelper.ListClickArgs(view, position, id));
        } else {
            return super.performItemClick(view, position, id);
        }
    }
}
