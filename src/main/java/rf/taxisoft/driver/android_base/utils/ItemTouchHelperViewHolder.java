/*
 * Callbacks for an item becoming selected and for clearing that state.
 */
package rf.taxisoft.driver.android_base.utils;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();


    void onItemClear();
}
