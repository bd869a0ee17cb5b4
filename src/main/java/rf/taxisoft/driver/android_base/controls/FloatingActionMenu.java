/*
 * Lays out a floating action button menu: a toggle button pinned to the bottom-right corner, items
 * stacked upward above it, and a map-view item placed to its left. Children are recognized by
 * resource id as they are added through addView. That wiring sends the toggle to toggle(), gives
 * every item one shared click listener, and pairs each item with an ItemAnimator in the same order
 * as mMenuItems. open() and close() flip mOpen, swap the toggle icon, notify the state listener
 * and slide each item to or from the toggle's position. onLayout recomputes positions and, while
 * the animating flag is clear, snaps items to their open or closed offsets.
 */
package rf.taxisoft.driver.android_base.controls;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import rf.taxisoft.driver.android_base.R;

public class FloatingActionMenu extends RelativeLayout {
	/**
	 * Overshoot makes items pass their resting place slightly before settling on open; anticipate
	 * pulls them back slightly before they slide in on close.
	 */
	static final TimeInterpolator DEFAULT_OPEN_INTERPOLATOR = new OvershootInterpolator();
	static final TimeInterpolator DEFAULT_CLOSE_INTERPOLATOR = new AnticipateInterpolator();
	
	/**
	 * Called after every open() and close(), once mOpen and the toggle icon are updated, so
	 * isOpen() already returns the new state inside the callback.
	 */
	public interface IFloatingActionMenuListener {
		void OnStateChanged();
	}
	
	private IFloatingActionMenuListener _listener;
	
    /**
     * Filled together in addView, so index i in one list matches index i in the other; the index
     * in mMenuItems is the position reported to OnMenuItemClickListener.
     */
    private ArrayList<FloatingActionButton> mMenuItems;
    private ArrayList<ItemAnimator> mMenuItemAnimators;
    /**
     * While false, onLayout forces each item's translation and visibility to match mOpen instead
     * of leaving them to the animators.
     */
    private boolean animating;
    private boolean mOpen;

    private AnimatorSet mOpenAnimatorSet = new AnimatorSet();
    private AnimatorSet mCloseAnimatorSet = new AnimatorSet();

    private FloatingActionButton mMenuButton;
    private FloatingActionButton mFullscreen;
    private FloatingActionButton mSwitchLocate;
    private FloatingActionButton mSwitchExtNavigate;
    private FloatingActionButton mShowPath;
    private FloatingActionButton mMapViewSettings;
    private boolean isFirstShow;
    /**
     * Tracks only the fullscreen item's icon, flipped on each click of that item.
     */
    private boolean isFullscreen = false;
    private boolean mIsSetClosedOnTouchOutside = true;

    private int mDensity;

    /**
     * Milliseconds per item animation, read each time an animation starts.
     */
    private long duration = 300;

    private int mRadius = 25;
    private float multipleOfFB = 0F;
    private float mItemGap = 5f;

    private OnMenuItemClickListener onMenuItemClickListener;
	
	public void setListener(IFloatingActionMenuListener listener) {
		_listener = listener;
	}
	
    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        d("FloatingActionMenu constructor");
        // Converts the 5 dp default gap to pixels; at density 2.0 it becomes 10 px.
        mItemGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mItemGap, getResources().getDisplayMetrics());

        mMenuItems = new ArrayList<FloatingActionButton>(5);
        mMenuItemAnimators = new ArrayList<ItemAnimator>(5);
    }

    /**
     * Inflation and the other addView overloads end up in this overload, so items are registered
     * as the layout is built, in inflation order, which sets their stacking order above the
     * toggle.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        d("addView");
        super.addView(child, index, params);

        int id = child.getId();
        // A child with any other id is still added to the layout but gets no listener and no
        // animator.
        if (R.id.fab_menu_open == id) {
            mMenuButton = (FloatingActionButton) child;
            mMenuButton.setImageDrawable(mMenuButton.getDrawable());
            mMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle();
                    d("click openButton");
                }
            });
        } else if (R.id.fab_menu_fullscreen == id) {
            mFullscreen = (FloatingActionButton) child;
            mMenuItems.add(mFullscreen);
            mMenuItemAnimators.add(new ItemAnimator(child));
        } else if (R.id.fab_menu_switch_locate == id) {
            mSwitchLocate = (FloatingActionButton) child;
            mMenuItems.add(mSwitchLocate);
            mMenuItemAnimators.add(new ItemAnimator(child));
        } else if (R.id.fab_menu_switch_ext_navigator == id) {
            mSwitchExtNavigate = (FloatingActionButton) child;
            mMenuItems.add(mSwitchExtNavigate);
            mMenuItemAnimators.add(new ItemAnimator(child));
        } else if (R.id.fab_menu_show_path == id) {
            mShowPath = (FloatingActionButton) child;
            mMenuItems.add(mShowPath);
            mMenuItemAnimators.add(new ItemAnimator(child));
        } else if (R.id.fab_menu_map_view == id) {
            mMapViewSettings = (FloatingActionButton) child;
            mMenuItems.add(mMapViewSettings);
            mMenuItemAnimators.add(new ItemAnimator(child));
        }
        // The toggle is not in mMenuItems, so it keeps its own toggle() listener.
        if (mMenuItems.contains(child)) {
            child.setOnClickListener(mOnItemClickListener);
        }
    }

    public void toggle() {
        if(!mOpen) {
            open();
        } else {
            close();
        }
    }

    /**
     * Requires the toggle child (id fab_menu_open) to have been added, because mMenuButton is used
     * unconditionally here and in close().
     */
    public void open() {
        d("open");
        startOpenAnimator();
        
        mOpen = true;
        mMenuButton.setImageResource(R.drawable.fam_hide);
        if(_listener != null)
        	_listener.OnStateChanged();
    }

    public void close() {
        d("close");
        startCloseAnimator();
        
        mOpen = false;
        mMenuButton.setImageResource(R.drawable.fam_show);
        if(_listener != null)
        	_listener.OnStateChanged();
    }
    
    public boolean isOpen() {
    	return mOpen;
    }
    
    /**
     * Each ItemAnimator cancels its view's running animation first, so closing mid-open reverses
     * from the item's current position.
     */
    protected void startCloseAnimator() {
        d("startCloseAnim");
        mCloseAnimatorSet.start();
        for (ItemAnimator animator : mMenuItemAnimators) {
        	animator.startCloseAnimator();
        }
    }

    protected void startOpenAnimator() {
        d("startOpenAnim");
        mOpenAnimatorSet.start();
        for (ItemAnimator animator : mMenuItemAnimators) {
        	animator.startOpenAnimator();
        }
    }

    public void addMenuItem(FloatingActionButton fab) {
        d("addMenuItem");

        fab.getId();
    }

    /**
     * Children are measured with this view's own specs before the code below reads their measured
     * sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        d("onMeasure width: "+ MeasureSpec.getSize(widthMeasureSpec) + ", height: " + MeasureSpec.getSize(heightMeasureSpec) );

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        int menuItemWidth = 0;
        for (int i = 0; i < mMenuItems.size(); i++) {
            View child = mMenuItems.get(i);
            menuItemWidth = Math.max(menuItemWidth, child.getMeasuredWidth());
        }

        // The map-view item sits beside the toggle, so its row needs two toggle widths plus one
        // gap; a 56 px toggle and a 10 px gap give 122 px.
        int widthSize = Math.max(mMenuButton.getMeasuredWidth(), menuItemWidth);
        if (mMenuItems.contains(mMapViewSettings)) {
            widthSize = Math.max(widthSize, mMenuButton.getMeasuredWidth() * 2 + (int) mItemGap);
        }
        int heightSize = 0;

        // Only when the parent does not fix the size is 30 px of slack added; resolveSize then
        // caps the result under an AT_MOST limit.
        if (widthMode != MeasureSpec.EXACTLY) {
            width = widthSize + 30;
        }

        // Height stacks every child's measured height, toggle included, plus 20 px; a 56 px toggle
        // and four 40 px items give 236 px.
        if (heightMode != MeasureSpec.EXACTLY) {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                heightSize += child.getMeasuredHeight();
            }

            height = heightSize + 20;
        }

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        d("onLayout: changed: " + changed + ", Left: " + l + ", Top: " + t + ", Right: " + r + ", Bottom: " + b );

        System.out.println("onLayout:"+changed);
        

        // Positions are recomputed only when the bounds changed; subtracting l and t turns r and b
        // into this view's own width and height.
        if(changed) {
            r -= l;
            b -= t;
            int menuButtonRight = r - getPaddingRight();
            int menuButtonBottom = b - getPaddingBottom();
            // menuButtonTop then serves as a moving cursor: each stacked item is placed mItemGap
            // above it, and the cursor moves up to that item's top.
            int menuButtonTop = menuButtonBottom - mMenuButton.getMeasuredHeight();

            mMenuButton.layout(menuButtonRight - mMenuButton.getMeasuredWidth(), menuButtonTop, menuButtonRight, menuButtonBottom);

            for (int i = 0; i < mMenuItems.size(); ++i) {
                FloatingActionButton fab = mMenuItems.get(i);

                // The map-view item uses the toggle's row and height, so when closed it only needs
                // an X offset to sit on the toggle.
                if (fab.getId() == R.id.fab_menu_map_view) {
                	// placed to the left of the menu button
                	fab.layout(
                			menuButtonRight - mMenuButton.getMeasuredWidth() * 2 - (int) mItemGap,
                			b - getPaddingBottom() - mMenuButton.getMeasuredHeight(),
                			menuButtonRight - mMenuButton.getMeasuredWidth() - (int) mItemGap,
                			b - getPaddingBottom());
                    
                    if (!animating) {
                        if (mOpen) {
                            fab.setTranslationX(0);
                            fab.setVisibility(VISIBLE);
                        } else {
                        	// Closed, the item shifts by the difference in lefts; a toggle left of
                        	// 200 and an item left of 134 give translationX 66.
                        	fab.setTranslationX(mMenuButton.getLeft() - fab.getLeft());
                            fab.setVisibility(GONE);
                        }
                    }
                    continue;
                }

                int itemBottom = (int) (menuButtonTop - mItemGap);
                menuButtonTop = itemBottom - fab.getMeasuredHeight();

                int fabWidth = fab.getMeasuredWidth();
                // Centers narrower items over the toggle: a 56 px toggle and a 40 px item give
                // offset 8, so the item spans right−48 to right−8.
                int offset = (mMenuButton.getMeasuredWidth() - fabWidth) / 2;
                
                fab.layout(menuButtonRight - fabWidth - offset,
                        menuButtonTop,
                        menuButtonRight - offset,
                        itemBottom);

                if (!animating) {
                    if (mOpen) {
                    	fab.setTranslationY(0);
                        fab.setVisibility(VISIBLE);
                    } else {
                    	// Closed, the item is shifted vertically onto the toggle's top and hidden
                    	// until the next open animation starts.
                    	fab.setTranslationY(mMenuButton.getTop() - fab.getTop());
                        fab.setVisibility(GONE);
                    }
                }
            }

            // A background drawable is fully opaque while open and fully transparent while closed,
            // so it acts as a backdrop only when the menu is shown.
            if(!animating) {
                if (getBackground() != null) {
                    if (mOpen) {
                        getBackground().setAlpha(255);
                    } else {
                        getBackground().setAlpha(0);
                    }
                }
            }
        }
    }

    public boolean isOpened() {
        d("isOpened");
        return mOpen;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * The fullscreen item swaps its icon and still reports the click. The show-path item cycles
     * its tag 1→2→3→1, swaps its icon and returns without reporting. A show-path tag outside those
     * three, like every other item, falls through to the listener.
     */
    private View.OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof FloatingActionButton) {
                if (view.getId() == R.id.fab_menu_fullscreen) {
                    if (!isFullscreen) {
                        mFullscreen.setImageResource(R.drawable.fam_fullscreen_exit);
                        isFullscreen = true;
                    } else {
                        mFullscreen.setImageResource(R.drawable.fam_fullscreen);
                        isFullscreen = false;
                    }
                }

                if (view.getId() == R.id.fab_menu_show_path) {
                    if (view.getTag().equals("1")) {
                        mShowPath.setImageResource(R.drawable.fam_show_path_driver_to_pickup);
                        view.setTag("2");
                        return;
                    } else if (view.getTag().equals("2")) {
                        mShowPath.setImageResource(R.drawable.fam_show_path_pickup_to_dropoff);
                        view.setTag("3");
                        return;
                    } else if (view.getTag().equals("3")) {
                        mShowPath.setImageResource(R.drawable.fam_show_all_path);
                        view.setTag("1");
                        return;
                    }
                }

                // Position is the item's add order in mMenuItems.
                int index = mMenuItems.indexOf(view);
                if (onMenuItemClickListener != null) {
                    onMenuItemClickListener.onMenuItemClick(FloatingActionMenu.this,  index, (FloatingActionButton)view);
                }
            }
        }
    };

    /**
     * One per menu item; it is registered as its view's ViewPropertyAnimator listener so
     * visibility follows animation start and end, and playingOpenAnimator tells which direction is
     * running.
     */
    private class ItemAnimator implements Animator.AnimatorListener {
        private View mView;
        private boolean playingOpenAnimator;

        public ItemAnimator(View view) {
            view.animate().setListener(this);
            mView = view;
        }

        public void startOpenAnimator() {
            d("startOpenAnimator");
            // Cancelling first stops a half-finished opposite animation where it is, and the new
            // one starts from that translation.
            mView.animate().cancel();
            playingOpenAnimator = true;
            mView.animate()
                    .translationY(0)
                    .translationX(0)
                    .setInterpolator(DEFAULT_OPEN_INTERPOLATOR)
                    .setDuration(duration)
                    .start();
        }

        public void startCloseAnimator() {
            d("startCloseAnimator");
            mView.animate().cancel();
            playingOpenAnimator = false;
            // The target translation puts the item's left and top on the toggle's left and top, so
            // all items collapse onto the toggle.
            mView.animate()
                    .translationX(mMenuButton.getLeft() - mView.getLeft())
                    .translationY(mMenuButton.getTop() - mView.getTop())
                    .setInterpolator(DEFAULT_CLOSE_INTERPOLATOR)
                    .setDuration(duration)
                    .start();
        }

        @Override
        public void onAnimationStart(Animator animator) {
            // Shown at the start of opening so the item is seen sliding out; it is hidden only at
            // the end of closing so it is seen sliding in.
            if (playingOpenAnimator) {
                mView.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (!playingOpenAnimator) {
                mView.setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(FloatingActionMenu itemView, int position, FloatingActionButton fab);
    }

    protected void d(String message) {
        Log.d("FAM", (message == null) ? null : message);
    }

    /**
     * Removes every child after index 0, so the toggle must be the first child; both lists are
     * cleared together to keep their indexes aligned.
     */
    public void clearMenu() {
        removeViews(1, getChildCount() - 1);
        mMenuItems.clear();
        mMenuItemAnimators.clear();
    }

    public void setmRadius(int mRadius) {
        this.mRadius = mRadius;
    }

    public void setMultipleOfFB(float multipleOfFB) {
        this.multipleOfFB = multipleOfFB;
    }

    /**
     * Applies to animations started afterwards, since each ItemAnimator reads duration when it
     * starts.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Stored as pixels with no dp conversion, and used at the next layout that reports changed
     * bounds.
     */
    public void setmItemGap(int mItemGap) {
        this.mItemGap = mItemGap;
    }
}
