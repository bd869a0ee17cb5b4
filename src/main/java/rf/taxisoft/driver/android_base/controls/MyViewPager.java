/*
 * Wraps ViewPager so that touches starting inside views chosen by the current page do not move the
 * pager. The pager can also return the Fragment shown at a position. An internal page listener is
 * always registered with the base class. When a page is selected, it asks that page's fragment for
 * its excluded views, then forwards every page event to the listener the caller set. filterEvent
 * tests each touch against those views' on-screen rectangles before the base class sees it.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private OnPageChangeListener _listener;
    private View[] _touchExcluded;

    public MyViewPager(Context context) {
        super(context);
        // Registered through super, because the override below only stores the caller's listener.
        super.setOnPageChangeListener(new PageListener());
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(new PageListener());
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        _listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (filterEvent(event))
            return super.onInterceptTouchEvent(event);
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (filterEvent(event))
            return super.onTouchEvent(event);
        else
            return false;
    }

    private void setTouchExcludedView(View[] views)
    {
        _touchExcluded = views;
    }

    private boolean filterEvent(MotionEvent event) {

        if (_touchExcluded == null)
            return true;

        // Only the down event is checked. Once the pager has not seen the down, the rest of that
        // gesture goes to the base class unfiltered.
        if (event.getAction() != MotionEvent.ACTION_DOWN)
            return true;

        for (View view : _touchExcluded) {

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Built from screen coordinates so it can be compared with the event's raw
            // coordinates, whatever the pager's own offset is.
            Rect rect = new Rect(location[0], location[1],
                    location[0] + view.getWidth(), location[1] + view.getHeight());

            if (rect.contains((int)event.getRawX(), (int)event.getRawY())) {
                // Refusing both interception and handling leaves the gesture to the child under
                // the finger.
                return false;
            }
        }

        return true;
    }

    public Fragment getCurrentFragment() {
        return getFragmentAt(getCurrentItem());
    }

    /**
     * Returns null when there is no adapter or the adapter is not one of the three fragment
     * adapter types. The extended adapter is asked for its registered fragment before the stock
     * types are tried.
     */
    public Fragment getFragmentAt(int position) {
        PagerAdapter adapter = getAdapter();

        if (adapter == null)
            return null;

        if (adapter instanceof FragmentStatePagerAdapterExt) {
            FragmentStatePagerAdapterExt pager = (FragmentStatePagerAdapterExt)adapter;
            return pager.getRegisteredFragment(position);
        }
        if (adapter instanceof FragmentStatePagerAdapter) {
            FragmentStatePagerAdapter pager = (FragmentStatePagerAdapter)adapter;
            return pager.getItem(position);
        }
        if (adapter instanceof FragmentPagerAdapter) {
            FragmentPagerAdapter pager = (FragmentPagerAdapter)adapter;
            return pager.getItem(position);
        }

        return null;
    }

    //inner types ---
    class PageListener implements OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (_listener != null)
                _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {

            // if has touch excluded area
            Fragment fragment = getFragmentAt(position);
            // Fragments that don't implement the interface clear the exclusions, so views kept
            // from an earlier page never block touches on this one.
            if (fragment instanceof IHaveToucheExcludedView) {
                setTouchExcludedView(((IHaveToucheExcludedView) fragment).getExcludedView());
            }
            else
            {
                setTouchExcludedView(null);
            }
            if (_listener != null)
                _listener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (_listener != null)
                _listener.onPageScrollStateChanged(state);
        }
    }

    public interface IHaveToucheExcludedView {
        View[] getExcludedView();
    }
}
