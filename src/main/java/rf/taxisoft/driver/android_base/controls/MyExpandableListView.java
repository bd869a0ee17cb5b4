/*
 * Extends the stock expandable list with two behaviours: each group's expanded or collapsed state
 * survives data changes and instance-state saves, and a child item can take a double tap. The
 * state map is keyed by group id and filled from wrapped expand and collapse callbacks. It is
 * re-applied on the next handler turn whenever the adapter changes, the adapter reports new or
 * invalid data, or state is restored. When a double-click listener is set, child clicks go through
 * a DoubleTapHelper, which replays them either as a normal item click or as a double click.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class MyExpandableListView extends ExpandableListView {

    /**
     * Stays registered only with the current adapter; setAdapter moves it, so notifications from
     * an adapter that was swapped out no longer re-apply states.
     */
    private DataObserver _observer = new DataObserver();
    private OnGroupCollapseListener _collapseListener;
    private OnGroupExpandListener _expandListener;
    /**
     * When set, child clicks are sent through tap detection instead of straight to the item click
     * handling.
     */
    private OnChildClickListener _itemDoubleClickListener;

    //default for group state
    private boolean _expandValue = false;
    //holds group expanded states
    private SparseBooleanArray _states = new SparseBooleanArray();

    /**
     * Created with the no-argument constructor, so posts run on the looper of the thread that
     * built the view.
     */
    private Handler _handler = new Handler();

    public MyExpandableListView(Context context) {
        super(context);
        init();
    }

    public MyExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
        return new MyExpandableListViewSavedState(superState, _states);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Any other state type, including the stock list's own, goes straight to super, and the
        // stored group states are left as they are.
        if (!( state instanceof MyExpandableListViewSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        MyExpandableListViewSavedState savedState = (MyExpandableListViewSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The restored map replaces the live one whole, then dataUpdated re-applies it once the
        // adapter can answer group ids.
        _states = savedState.getStates();
        dataUpdated();
    }

    //public ---
    public void setOnDoubleItemClickListener(OnChildClickListener l) {
        _itemDoubleClickListener = l;
    }

    public boolean hasDoubleClickListener() {
        return _itemDoubleClickListener != null;
    }

    /**
     * Converts the flat list position to a packed position, then splits it into group and child
     * indexes for the listener. A missing listener makes this a no-op.
     */
    public void performItemDoubleClick(View view, int position, long id) {

        OnChildClickListener listener = _itemDoubleClickListener;

        long packedId = getExpandableListPosition(position);
        int groupIndex = getPackedPositionGroup(packedId);
        int childIndex = getPackedPositionChild(packedId);

        if (listener != null) {
            listener.onChildClick(this, view, groupIndex, childIndex, id);
        }
    }

    
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (hasDoubleClickListener()) {
            // The id is read as a packed position, so group headers fall through to the normal
            // click path below.
            int packedPositionType = getPackedPositionType(id);

            // only child items are routed through the double tap detection
            if (packedPositionType == PACKED_POSITION_TYPE_CHILD)   {
                // The helper's result becomes this method's return value; the real click is
                // replayed later through onSingleTap or onDoubleTap.
                return _doubleTapHelper.onClick(new DoubleTapHelper.ListClickArgs(view, position, id));
            }
        }
        return super.performItemClick(view, position, id);
    }


    @Override
    public void setAdapter(ExpandableListAdapter adapter) {

        // The observer is unregistered before the swap so the outgoing adapter's notifications no
        // longer trigger a re-apply.
        if (getExpandableListAdapter() != null)
            getExpandableListAdapter().unregisterDataSetObserver(_observer);

        super.setAdapter(adapter);

        if (adapter != null)
            adapter.registerDataSetObserver(_observer);
        dataUpdated();
    }

    @Override
    public void setOnGroupCollapseListener(OnGroupCollapseListener onGroupCollapseListener) {
        // Only stores the caller's listener; the listener installed in init stays on the base
        // class, so state tracking keeps working whatever the caller sets.
        _collapseListener = onGroupCollapseListener;
    }

    @Override
    public void setOnGroupExpandListener(OnGroupExpandListener onGroupExpandListener) {
        _expandListener = onGroupExpandListener;
    }

    //private ---
    private void init() {

        // Calls super directly, because the overridden setters only store a delegate and would
        // never reach the base class.
        super.setOnGroupCollapseListener(new OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                MyExpandableListView.this.onCollase(groupPosition);
            }
        });

        super.setOnGroupExpandListener(new OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                MyExpandableListView.this.onExpand(groupPosition);
            }
        });
    }

    private void onCollase(int groupPosition) {
        if (_collapseListener != null)
            _collapseListener.onGroupCollapse(groupPosition);

        // A collapsed group is stored as the opposite of _expandValue, which is true with the
        // current default.
        if (getExpandableListAdapter() != null)
            _states.put((int) getExpandableListAdapter().getGroupId(groupPosition), !_expandValue);
    }

    private void onExpand(int groupPosition) {
        if (_expandListener != null)
            _expandListener.onGroupExpand(groupPosition);

        if (getExpandableListAdapter() != null)
            _states.put((int) getExpandableListAdapter().getGroupId(groupPosition), _expandValue);
    }

    private void dataUpdated() {

        // Deferred to the next handler turn so that super.setAdapter or the adapter's notification
        // finishes before groups are expanded or collapsed.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                dataUpdatedInternal();
            }
        });
    }

    private void dataUpdatedInternal() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter == null)
            return;

        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++)
            if (_states.get((int) adapter.getGroupId(i)) == _expandValue)
                expandGroup(i);
            else
                collapseGroup(i);
    }

    private DoubleTapHelper _doubleTapHelper = new DoubleTapHelper() {
        @Override
        public void onSingleTap(IClickArgs args) {

            if (args instanceof ListClickArgs) {
                ListClickArgs listArgs = (ListClickArgs) args;
                // Calls the base class directly; calling this view's own performItemClick would
                // send the click back through the helper.
                MyExpandableListView.super.performItemClick(
                        listArgs.getView(),
                        listArgs.getPosition(),
                        listArgs.getId());
            }
        }

        @Override
        public void onDoubleTap(IClickArgs args) {

            if (args instanceof ListClickArgs) {
                ListClickArgs listArgs = (ListClickArgs) args;
                performItemDoubleClick(
                        listArgs.getView(),
                        listArgs.getPosition(),
                        listArgs.getId());
            }
        }
    };

    private class DataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            dataUpdated();
        }

        @Override
        public void onInvalidated() {
            dataUpdated();
        }
    }

    /**
     * Adds the group-state map to the parent's saved state. The parcel constructor reads the map
     * after super, in the same order writeToParcel wrote it.
     */
    protected static class MyExpandableListViewSavedState extends BaseSavedState {

        private SparseBooleanArray _states;

        //constructors ---
        public MyExpandableListViewSavedState(Parcelable superState, SparseBooleanArray states) {
            super(superState);
            _states = states;
        }

        public MyExpandableListViewSavedState(Parcelable superState) {
            this(superState, null);
        }

        //public ---
        public SparseBooleanArray getStates() {
            return _states;
        }

        //private ---
        private MyExpandableListViewSavedState(Parcel in) {
            super(in);
            _states = in.readSparseBooleanArray();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseBooleanArray(_states);
        }

        /**
         * Lets the platform rebuild the saved state from a parcel; it goes through the private
         * parcel constructor.
         */
        public static final Creator<MyExpandableListViewSavedState> CREATOR = new Creator<MyExpandableListViewSavedState>() {

            @Override
            public MyExpandableListViewSavedState createFromParcel(Parcel source) {
                return new MyExpandableListViewSavedState(source);
            }

            @Override
            public MyExpandableListViewSavedState[] newArray(int size) {
                return new MyExpandableListViewSavedState[size];
            }
        };
    }
}
