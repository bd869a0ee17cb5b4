/*
 * One page of the address book: it lists addresses for the tag id found in its arguments and
 * reports a tapped address to its parent fragment. filter runs an address search limited to 20
 * results and puts the results in the adapter on the UI thread. The lifecycle methods cancel a
 * pending search when the page stops and repeat it with the last query when the page starts again.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.AddressAdapter;
import rf.taxisoft.driver.android_base.core.Address;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class AddressBookTabView extends FixedFragment {
    private AddressAdapter _adapter;
    private ListView _list;
    private String _id;
    private ITask<Void> _load;
    private String _query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.address_book_pager_item, null);
        init(v);
        return v;
    }

    private void init(View v) {
        _list = v.findViewById(R.id.list);
        _adapter = new AddressAdapter(getContext());
        _list.setAdapter(_adapter);

        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If the parent does not implement AddressSelectedListener, the tap is ignored.
                Fragment p = getParentFragment();
                if (p instanceof AddressSelectedListener) {
                    ((AddressSelectedListener) p).onSelect((Address) _adapter.getTypedItem(position));
                }
            }
        });

        // The fragment must be created with an arguments bundle; a missing bundle throws here. A
        // missing "id" only gives a null tag.
        _id = getArguments().getString("id");
        filter(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the load again if it was cancelled when the page stopped.
        if (_load == null && _adapter != null) {
            filter(_query);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_load != null) {
            _load.cancel();
            _load = null;
        }
    }

    public void filter(String query) {
        _query = query;
        // Each call replaces the stored task without cancelling the earlier one, so a slower older
        // search can still refresh the list after a newer one.
        _load = TaxiSoftApp.getApp(this).searchAddress(_id, null, query, 20)
                .NextOnUI(new TaskRunnable<TaskResult<List<Address>>, Void>() {
                    @Override
                    protected Void run(TaskResult<List<Address>> data) throws Exception {
                        _adapter.refresh(data.getResult());
                        return null;
                    }
                });
    }

    public interface AddressSelectedListener {
        void onSelect(Address address);
    }
}
