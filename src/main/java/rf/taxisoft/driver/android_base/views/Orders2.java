/*
 * Hosts a tabbed pager of order lists: current, on-demand and prescheduled. TabAdapter picks the
 * tabs from a fixed list of three pages and includes the on-demand page only while the workday
 * status is WORKS. onResume subscribes to workday changes and recomputes the tabs at once and on
 * each change; onPause cancels the subscription. The adapter is created in onStart only when the
 * pager has none, so a restart reuses it.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.FragmentStatePagerAdapterExt;
import rf.taxisoft.driver.android_base.core.Workday;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class Orders2 extends INavigationItem{

    PagerTabStrip pagerTabStrip;
    private ViewPager _pager;
    private TabAdapter _adapter;
    private ITask<Void> _workdayChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.orders2, null);
        pagerTabStrip = (PagerTabStrip) rv.findViewById(R.id.pagerTabStrip);
        // The tab indicator and each title TextView inside the strip take the themed tab color.
        pagerTabStrip.setTabIndicatorColor(ViewUtils.getThemedColorByRef(getContext(), R.attr.tab_color));
        for (int i=0; i<pagerTabStrip.getChildCount(); ++i) {
            View nextChild = pagerTabStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setTextColor(ViewUtils.getThemedColorByRef(getContext(), R.attr.tab_color));

            }
        }
        init(rv);
        return rv;
    }

    private void init(View v) {
        _pager = (ViewPager)v.findViewById(R.id.pager);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reuses the adapter already on the pager, so a restart keeps its cached page fragments
        // instead of building new ones.
        _adapter = (TabAdapter)_pager.getAdapter();
        if (_adapter == null) {
            _adapter = new TabAdapter(getActivity(), getChildFragmentManager());
            _pager.setAdapter(_adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription lives only between onResume and onPause.
        _workdayChanged = TaxiSoftApp.getApp(this).workday().onChanged()
                .NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                    @Override
                    protected Void run(TaskResult<Void> result) throws Exception {
                        workdayChanged();
                        return null;
                    }
                });
        // Immediate update so the tabs match the workday before any change event.
        workdayChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_workdayChanged != null) {
            _workdayChanged.cancel();
            _workdayChanged = null;
        }
    }

    private void workdayChanged() {
        Workday workday = TaxiSoftApp.getApp(this).workday();
        // A missing workday counts as not working, which hides the on-demand tab.
        _adapter.updateTabs(workday != null && workday.status() == Objects.WorkdayStatus.WORKS);
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    /**
     * Pager adapter over the visible subset of pages; a position indexes _sections, which
     * updateTabs rebuilds.
     */
    class TabAdapter extends FragmentStatePagerAdapterExt {

        /**
         * One tab: a title resource and a fragment class, with the fragment created on first use
         * and then reused.
         */
        class SectionPage {
            private int _titleRes;
            private Class<?> _cl;
            private Fragment _cache;

            SectionPage(int titleRes, Class<?> cl) {
                _titleRes = titleRes;
                _cl = cl;
            }

            int getTitleRes() { return _titleRes; }

            /**
             * Creates the fragment through the class's no-arg constructor; on failure the stack
             * trace is printed, null is returned and the next call tries again.
             */
            Fragment getFragment() {
                if (_cache == null)
                    try {
                        _cache = (Fragment)_cl.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                return _cache;
            }
        }

        /**
         * Fixed tab order, which updateTabs keeps when it filters.
         */
        private final SectionPage[] _all = new SectionPage[] {
                new SectionPage(R.string.orders2_current, MyOrders2.class),
                new SectionPage(R.string.orders2_ondemand, FreeOrders2.class),
                new SectionPage(R.string.orders2_prescheduled, PrescheduledOrders2.class)
        };

        /**
         * Empty until the first updateTabs, so getCount is zero until onResume runs.
         */
        private List<SectionPage> _sections = new ArrayList<>();

        private Activity _activity;

        public TabAdapter(Activity activity, FragmentManager fragmentManager) {
            super(fragmentManager);
            _activity = activity;
        }

        /**
         * With onDemand false the tabs are [current, prescheduled], so the count is 2; with true
         * all three tabs appear.
         */
        public void updateTabs(boolean onDemand) {
            List<SectionPage> sections = new ArrayList<>();
            for (SectionPage nextPage : _all) {
                if (nextPage._cl != FreeOrders2.class || onDemand)
                    sections.add(nextPage);
            }
            // Assigns a new list instead of changing the old one, then tells the pager the data
            // changed.
            _sections = sections;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // An out-of-range position returns null instead of throwing.
            if(!checkBounds(position)) return null;
            return _sections.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return _sections.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(!checkBounds(position)) return null;
            return _activity.getResources().getString(_sections.get(position).getTitleRes());
        }

        /**
         * Valid positions run from 0 to size minus 1.
         */
        private boolean checkBounds(int position) {
            return position >= 0 && position < _sections.size();
        }
    }
}
