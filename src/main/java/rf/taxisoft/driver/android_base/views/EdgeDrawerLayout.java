/*
 * Shifts touches that begin just past the left system-gesture zone, on Android 10 and later, so
 * the closed start drawer's edge detection still receives them. On each ACTION_DOWN,
 * dispatchTouchEvent computes one horizontal offset and stores it in shift. For the rest of that
 * gesture, the intercept and touch handlers pass the base class a copy of each event moved left by
 * that offset, then recycle the copy. An offset of zero hands every event to the base class
 * unchanged.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Сдвигает касания, начатые в левой зоне системных жестов, чтобы край
 * закрытой шторки всё равно ловил перетаскивание.
 */
public final class EdgeDrawerLayout extends DrawerLayout {
    /**
     * Reused buffer for getLocationInWindow, so computing the offset on each down does not
     * allocate.
     */
    private final int[] location = new int[2];
    /**
     * Offset chosen at the last ACTION_DOWN and applied to every later event of the same gesture;
     * zero means no shifting.
     */
    private float shift;

    //region Constructors
    public EdgeDrawerLayout(Context context) {
        super(context);
    }

    public EdgeDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //endregion

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Computed only on down, so move and up events are shifted by the same amount as the down
        // that started them.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) shift = shift(event.getX());
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (shift == 0F) return super.onInterceptTouchEvent(event);
        // The base class gets a copy so that the original event, which ViewGroup dispatch goes on
        // to deliver to children, keeps its real coordinates.
        MotionEvent copy = shifted(event);
        try {
            return super.onInterceptTouchEvent(copy);
        } finally {
            // Recycling in finally returns the copy to the pool even if the base class throws.
            copy.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shift == 0F) return super.onTouchEvent(event);
        MotionEvent copy = shifted(event);
        try {
            return super.onTouchEvent(copy);
        } finally {
            copy.recycle();
        }
    }

    private MotionEvent shifted(MotionEvent event) {
        // obtain(event) copies every pointer, so offsetLocation moves all pointers by the same
        // amount.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.offsetLocation(-shift, 0F);
        return copy;
    }

    private float shift(float x) {
        // System gesture insets exist only from API 29.
        if (Build.VERSION.SDK_INT < 29) return 0F;
        // Only a closed drawer needs help to start a drag; once it is visible, events pass
        // unchanged.
        if (isDrawerVisible(Gravity.START)) return 0F;
        WindowInsetsCompat root = ViewCompat.getRootWindowInsets(this);
        if (root == null) return 0F;
        int inset = root.getInsets(WindowInsetsCompat.Type.systemGestures()).left;
        getLocationInWindow(location);
        // How far the gesture zone reaches past this view's left edge; a view starting at or right
        // of the zone needs no shift.
        int distance = inset - location[0];
        if (distance <= 0) return 0F;
        int edge = Math.max(inset, Ui.dp(getContext(), 20F));
        // Example: inset 48, view at window x 0, and Ui.dp returning 40 give distance 48 and edge
        // 48. A down at x 60 gets shift 48 and arrives at x 12, while a down at x 100 gets 0.
        return x >= distance && x < distance + edge ? distance : 0F;
    }
}
