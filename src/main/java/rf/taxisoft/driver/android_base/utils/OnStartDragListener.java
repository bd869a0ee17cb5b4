/*
 * Callback that receives the RecyclerView view holder whose drag should start.
 */
package rf.taxisoft.driver.android_base.utils;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
