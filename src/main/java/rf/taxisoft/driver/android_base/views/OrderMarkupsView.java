/*
 * Shows the current order's rate markups as a list, with a switch on each row showing whether that
 * markup is applied to the order. Tapping an editable row adds or removes that markup on the
 * active order. When that task finishes, UpdateMarkupsRunnable runs on the UI thread and refills
 * the adapter from the order. onStart gets the current-order reader, sets the title, disables
 * navigation and fills the list; onStop cancels the order-change subscription. The adapter must
 * exist (onCreateView) before onStart calls updateMarups, and _orderReader must be set before any
 * row click.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class OrderMarkupsView extends INavigationItem {

    /**
     * Created in onCreateView and refilled by updateMarups on each start and after each add or
     * remove.
     */
    private OrderMarkupsAdapter _adapter;
    /**
     * Reader of the app's current order, assigned in onStart and read by row clicks and
     * updateMarups.
     */
    private WatchableValue.IReader<ActiveOrder> _orderReader;
    /**
     * Handle on the order-change subscription; cancelled and cleared in onStop.
     */
    private ITask<Void> _onCurrentOrderChanged;
    /**
     * Placeholder that is visible only while the adapter has zero markups.
     */
    private View _empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.frg_order_markups,null);
        ListView list = (ListView)rv.findViewById(R.id.frg_order_markups_list);
        _adapter = new OrderMarkupsAdapter(getActivity());
        list.setAdapter(_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row id is the markup id (getItemId returns Markup.getId), so this finds
                    // the markup in the rate's sparse array by key.
                    Markup m = _adapter.getById(id);
                    // Markups flagged as not editable ignore taps, so their switch keeps the state
                    // the order reports.
                    if(m.hasNoEdit()) return;
                    // Toggle: an applied markup is removed and any other is added; either way the
                    // rows are reloaded on the UI thread when the order task completes.
                    if(_adapter.isApplied(id)){
                        _orderReader.getValue().removeMarkup(m).NextOnUI(new UpdateMarkupsRunnable());
                        return;
                    }
                    _orderReader.getValue().addMarkup(m).NextOnUI(new UpdateMarkupsRunnable());
                }
                catch (Exception e){
                    TaxiSoftApp app = TaxiSoftApp.getApp(OrderMarkupsView.this);
                    app.showError(app.getString(R.string.error_title_markups),e);
                }
            }
        });
        rv.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done goes back through the main navigation controller, since this item's own
                // handleBack returns false.
                TaxiSoftApp.getApp(OrderMarkupsView.this).getMainNavigationController().handleBack();
            }
        });
        _empty = rv.findViewById(R.id.empty);
        return rv;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Fetched on every start so the screen follows whichever order is current now.
        _orderReader = TaxiSoftApp.getApp(this).getCurrentOrder();
        _onCurrentOrderChanged = _orderReader.getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
            @Override
            protected Void run(TaskResult<ActiveOrder> result) throws Exception {
                return null;
            }
        });
        TaxiSoftApp.getApp(this).getMainNavigationController().setTitle(this,"Extras");
        // Navigation stays disabled while this screen is shown; this class never turns it back on.
        TaxiSoftApp.getApp(this).getMainNavigationController().disableNavigation(true);
        // Fills the rows at once; assumes the reader already holds an order with a rate.
        updateMarups();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check lets onStop run twice, or before onStart, without failing.
        if(_onCurrentOrderChanged != null){
            _onCurrentOrderChanged.cancel();
            _onCurrentOrderChanged = null;
        }
    }

    /**
     * Continuation for the addMarkup and removeMarkup tasks; ignores the task result and reloads
     * the rows from the order.
     */
    private class UpdateMarkupsRunnable extends TaskRunnable<TaskResult<Void>, Void> {
        @Override
        protected Void run(TaskResult<Void> result) throws Exception {
            updateMarups();
            return null;
        }
    }

    private void updateMarups(){
        // Passes the rate (used for the currency sign), every markup of the rate, and the order's
        // applied markups; the adapter keeps these references rather than copying them.
        _adapter.setMarkups(_orderReader.getValue().getRate(),_orderReader.getValue().getRate().getMarkups(),_orderReader.getValue().getAppliedMarkups());
        _empty.setVisibility(_adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    /**
     * Implements ListAdapter directly and keeps only one observer, so registering a second
     * observer replaces the first.
     */
    class OrderMarkupsAdapter implements ListAdapter {

        private DataSetObserver _observer;
        private SparseArray<Markup> _markups;
        private SparseArray<Markup> _appliedMarkups;
        private LayoutInflater _inflater;
        private Rate _rate;

        public OrderMarkupsAdapter(Context context){
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swaps in the new data and tells the registered observer, if any, that the old data is
         * invalid.
         */
        public void setMarkups(Rate rate, SparseArray<Markup> markups, SparseArray<Markup> appliedMarkups){
            _rate = rate;
            _markups = markups;
            _appliedMarkups = appliedMarkups;
            if(_observer != null)
                _observer.onInvalidated();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            _observer = observer;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Clears the observer only if the same one is passed, so a stale unregister cannot
            // drop a newer observer.
            if(_observer == observer)
                _observer = null;
        }

        /**
         * SparseArray keys are ints, so the long id is narrowed; an unknown id gives null.
         */
        public Markup getById(long id){
            return _markups.get((int)id);
        }

        public boolean isApplied(long id){
            // The applied set uses the same keys: id 7 counts as applied only if _appliedMarkups
            // holds key 7.
            return _appliedMarkups.get((int)id) != null;
        }

        @Override
        public int getCount() {
            // Before the first setMarkups there is no data, so the list reports zero rows.
            if (_markups == null) return 0;
            return _markups.size();
        }

        @Override
        public Object getItem(int position) {
            // Position is an index into the sparse array in key order, not a key.
            return _markups.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return _markups.valueAt(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Markup o = _markups.valueAt(position);
            PlaceHolder ph;
            // Recycled rows carry their PlaceHolder in the view tag; a recycled view without a tag
            // gets a new holder.
            if(convertView == null){
                convertView = _inflater.inflate(R.layout.frg_order_markups_item,null);
                ph = new PlaceHolder(convertView);
                convertView.setTag(ph);
            }
            else{
                ph = (PlaceHolder)convertView.getTag();
                if(ph == null){
                    ph = new PlaceHolder(convertView);
                    convertView.setTag(ph);
                }
            }
            ph.fill(_rate,o);
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single row layout, so any recycled view fits any position.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return _markups == null || _markups.size() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Caches the row's three child views so fill does not search the view tree on every bind.
         */
        class PlaceHolder {

            private TextView _title;
            private TextView _subtitle;
            private SwitchButton _check;

            public PlaceHolder(View parent){
                _title = (TextView)parent.findViewById(R.id.title);
                _subtitle = (TextView)parent.findViewById(R.id.subtitle);
                _check = (SwitchButton)parent.findViewById(R.id.check);
                // The switch is display-only: without clicks or focus, taps fall through to the
                // list's item click listener.
                _check.setClickable(false);
                _check.setFocusable(false);
            }

            public void fill(Rate rate, Markup markup){
                _title.setText(markup.getName());
                // A fixed price shows the currency sign and a whole amount (150.0 becomes
                // "<sign>,150"); a percent markup shows as a whole number, so 15.0 becomes "15%".
                if(Objects.MarkupType.FixedPrice == markup.type()){
                    _subtitle.setText(String.format("%s,%.0f",rate.currency().sign(),markup.priceOrPercent()));
                }
                else{
                    _subtitle.setText(String.format("%.0f%%",markup.priceOrPercent()));
                }
                // Reads the adapter's current applied array, so the switch follows the latest
                // setMarkups.
                _check.setChecked(_appliedMarkups.get(markup.getId()) != null);
            }
        }
    }
}
