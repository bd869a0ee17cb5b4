/*
 * Extends the state-saving fragment pager adapter to remember the live fragment at each position:
 * instantiateItem records it and destroyItem forgets it. getRegisteredFragment therefore returns
 * the fragment currently attached at a position, or null if none has been created there or it was
 * destroyed.
 */
package rf.taxisoft.driver.android_base.controls;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class FragmentStatePagerAdapterExt extends FragmentStatePagerAdapter {
	public FragmentStatePagerAdapterExt(FragmentManager fm) {
        super(fm);
    }

    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped before the superclass tears the fragment down, so the map never hands out a
        // fragment being destroyed.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
