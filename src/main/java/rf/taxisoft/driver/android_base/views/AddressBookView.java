/*
 * Address-book screen with a search field over a pager of tag pages. When the view is built, it
 * loads the address tags and makes one AddressBookTabView page per tag, passing the tag id in the
 * page arguments. Typing a query shows a second list with results from all tags and hides it again
 * when the field is emptied. A tap in either list, or a selection reported by a tab page through
 * onSelect, stores the address in the app and goes back. onStart switches the main navigation to
 * fullscreen with navigation turned off, and reloads the tags if an earlier load was stopped.
 * onStop cancels a pending tag load.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.AddressAdapter;
import rf.taxisoft.driver.android_base.adapters.BaseFragmentAdapter;
import rf.taxisoft.driver.android_base.core.Address;
import rf.taxisoft.driver.android_base.core.AddressTag;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class AddressBookView extends INavigationItem implements AddressBookTabView.AddressSelectedListener {
    private PagerTabStrip _tabStrip;
    private ViewPager _pager;
    private BaseFragmentAdapter _adapter;

    private TextView _search;
    private View _back;
    private ImageView _reset;
    private ListView _list;

    private AddressAdapter _addresses;
    private TaxiSoftApp _app;
    private ITask<Void> _load;
    /**
     * Set only after the tags have been turned into pages. onStart uses it to tell a finished load
     * apart from one that onStop cancelled.
     */
    private boolean _tagsLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.address_book, null);
        init(v);
        return v;
    }

    private void init(View v) {
        _app = TaxiSoftApp.getApp(this);
        _search = v.findViewById(R.id.address_book_edit_text_for_search);
        _pager = v.findViewById(R.id.pager);
        _tabStrip = v.findViewById(R.id.pagerTabStrip);
        _list = v.findViewById(R.id.list);
        _back = v.findViewById(R.id.back);
        _reset = v.findViewById(R.id.delete);

        _addresses = new AddressAdapter(getContext());
        _list.setAdapter(_addresses);
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelect((Address) _addresses.getTypedItem(position));
            }
        });

        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        _reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through onTextChanged, which hides the results list and
                // restores the search icon.
                _search.setText("");
            }
        });

        _search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (_search.getText().toString().length() > 0) {
                    _list.setVisibility(View.VISIBLE);

                    _reset.setImageResource(R.drawable.delete_point);
                    // Converts 7dp to pixels for the current screen; at density 2.0 the padding is
                    // 14px.
                    int dp = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            7,
                            getResources().getDisplayMetrics()
                    );
                    _reset.setPadding(dp, dp, dp, dp);

                    final String query = _search.getText().toString();
                    // A null tag id searches across all tags, unlike a tab page, which passes its
                    // own id. This search task is not stored, so onStop does not cancel it.
                    TaxiSoftApp.getApp(AddressBookView.this)
                            .searchAddress(null, null, query, 20).NextOnUI(new TaskRunnable<TaskResult<List<Address>>, Void>() {
                        @Override
                        protected Void run(TaskResult<List<Address>> data) throws Exception {
                            // Results are used only if the field still holds the same query. If
                            // "ab" then "abc" is typed and the "ab" reply arrives late, it is
                            // dropped.
                            if (query.equals(_search.getText().toString())) {
                                _addresses.refresh(data.getResult());
                            }
                            return null;
                        }
                    });
                } else {
                    _list.setVisibility(View.GONE);

                    _reset.setImageResource(android.R.drawable.ic_search_category_default);
                    _reset.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int item) {
                // Changing tabs clears the search, so the results list over all tags does not stay
                // on top of the newly chosen page.
                _search.setText("");
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        _adapter = new BaseFragmentAdapter(getChildFragmentManager());
        _pager.setAdapter(_adapter);

        // -1 as an ARGB int is 0xFFFFFFFF, which is opaque white.
        _tabStrip.setTabIndicatorColor(-1);

        // загружаем тэги
        loadTags();
    }

    private void loadTags() {
        _load = _app.getAddressTags().NextOnUI(new TaskRunnable<TaskResult<List<AddressTag>>, Void>() {
            @Override
            protected Void run(TaskResult<List<AddressTag>> data) throws Exception {
                List<BaseFragmentAdapter.IItem> res = new ArrayList<>();
                for (AddressTag ta : data.getResult()) {
                    Bundle b = new Bundle();
                    // Each page gets its tag id under "id", the key AddressBookTabView reads in
                    // init.
                    b.putString("id", ta.getId());
                    res.add(new BaseFragmentAdapter.BasicItem(ta.getName(), AddressBookTabView.class, b));
                }
                _adapter.update(res);
                _tagsLoaded = true;
                return null;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        _app.getMainNavigationController().disableNavigation(true);
        _app.getMainNavigationController().setFullscreen(true);
        // Tags are loaded again only if the first load was cancelled before it finished. A
        // finished load keeps _load set, and _tagsLoaded stops a second load.
        if (!_tagsLoaded && _load == null) {
            loadTags();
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

    @Override
    public void onSelect(Address address) {
        // The selected address is handed back by writing it to the app's shared Address field
        // before the screen is left.
        TaxiSoftApp.getApp(this).Address = address;
        back();
    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
