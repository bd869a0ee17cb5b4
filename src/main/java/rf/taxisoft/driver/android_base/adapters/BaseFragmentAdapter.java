/*
 * Supplies pages for a fragment-state pager from a list of named items, each yielding its fragment
 * and tab title. update swaps the list and signals a change, and because getItemPosition reports
 * every old page as gone, the pager rebuilds its pages through getItem after each update.
 * BasicItem creates its fragment lazily by reflection and keeps it for later calls.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.controls.FragmentStatePagerAdapterExt;

public class BaseFragmentAdapter extends FragmentStatePagerAdapterExt {
    /**
     * Filled by calling the overridable init while this class is being constructed, before any
     * subclass field initializers have run.
     */
    private List<IItem> _items = init();

    public BaseFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    protected List<IItem> init(){
        return new ArrayList<>(0);
    }

    /**
     * A null list is replaced by an empty one so getCount returns 0; the caller's list is kept by
     * reference, not copied.
     */
    public BaseFragmentAdapter update(List<IItem> items){
        _items = items;
        if(_items == null)
            _items = new ArrayList<>(0);
        notifyDataSetChanged();
        return this;
    }

    @Override
    public Fragment getItem(int position) {
        return _items.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _items.get(position).getName();
    }

    public interface IItem{
        String getName();

        Fragment getFragment();
    }

    /**
     * POSITION_NONE tells the pager that no existing fragment keeps its place, which makes it
     * recreate pages after notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public static class BasicItem implements IItem{
        private String _name;
        private Class<? extends Fragment> _class;
        private Bundle _args;
        private Fragment _cache;

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public Fragment getFragment() {
            // The class needs a no-argument constructor; the instance is made once and then
            // reused, while a failure prints the trace, returns null and leaves the cache empty so
            // the next call tries again.
            try{
                if(_cache == null){
                    _cache = _class.newInstance();
                    _cache.setArguments(_args);
                }
                return _cache;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public BasicItem(String name, Class<? extends Fragment> fragment){
            this._name = name;
            this._class = fragment;
        }

        /**
         * args may be null, as with the two-argument constructor, in which case setArguments
         * receives null.
         */
        public BasicItem(String name, Class<? extends Fragment> fragment, Bundle args){
            this._name = name;
            this._class = fragment;
            this._args = args;
        }
    }
}
