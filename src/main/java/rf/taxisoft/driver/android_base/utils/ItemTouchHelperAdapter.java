/*
 * Callbacks for moving an item between positions and dismissing one.
 */
package rf.taxisoft.driver.android_base.utils;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
