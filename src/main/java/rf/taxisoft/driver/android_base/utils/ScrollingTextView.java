/*
 * Keeps a marquee running by always reporting itself focused and selected and by ignoring focus
 * loss. After a size change while unpinned, it posts to the main looper a step that saves the
 * current layout-param width and height and pins them to the measured pixels. A layout listener on
 * the ViewGroup parent restores the saved params when the parent's size changes, so the next
 * onSizeChanged pins the new size. The listener is added on attach and removed on detach.
 */
package rf.taxisoft.driver.android_base.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * ScrollingTextView - an extension of TextView that supports marquee-style horizontal scrolling
 */

public class ScrollingTextView extends TextView {
    /**
     * True while the layout params hold pinned pixel sizes; toFix sets it and toWrap clears it.
     */
    private boolean _isFixed = false;
    /**
     * Layout-param width and height saved just before pinning, which may be MATCH_PARENT or
     * WRAP_CONTENT; toWrap puts them back.
     */
    private int _width = 0;
    private int _height = 0;
    /**
     * Parent width plus height from the last layout event, e.g. a 300x50 parent gives 350; -1
     * means no event seen yet, so the first event only records the size.
     */
    private int _parentSize = -1;
    private ViewGroup _watchedParent;
    private OnLayoutChangeListener _parentListener;

    /**
     * Layout-param changes are posted to the main looper so they run after the current size or
     * layout callback returns.
     */
    private final Handler _ui = new Handler(Looper.getMainLooper());

    // constructors
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    // intercept - ignores focus loss to prevent scrolling reset
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // work with ViewGroup parents only
        ViewParent parent = getParent();
        // Without a ViewGroup parent no listener is added, so a pinned size is never restored.
        if (!(parent instanceof ViewGroup)) return;

        // watch on parent layout changes
        _watchedParent = (ViewGroup) parent;
        _parentListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                int parentSize = (r - l) + (b - t);
                int parentOldSize = _parentSize;

                log("Parent Layout change %d -> %d", parentOldSize, parentSize);
                _parentSize = parentSize;

                // Only act after second event triggering - at second times,
                // when we already known parent size and now it is switches to other size
                if (parentOldSize != -1 && parentOldSize != parentSize) {
                    // restore view's previous layout size
                    toWrap();
                }
            }
        };
        _watchedParent.addOnLayoutChangeListener(_parentListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (_watchedParent != null) {
            _watchedParent.removeOnLayoutChangeListener(_parentListener);
            _watchedParent = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // Skipped while pinned, so later size changes keep the pinned pixels until the parent
        // resizes.
        if (!_isFixed) {
            // set view's size to fixed dimensions
            toFix(w, h);
        }
    }

    // handlers

    private void toWrap() {
        log("toWrap");
        _ui.post(new Runnable() {
            @Override
            public void run() {
                // Cleared so the size reached after this relayout is pinned again by
                // onSizeChanged.
                _isFixed = false;

                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = _width;
                params.height = _height;
                setLayoutParams(params);
            }
        });
    }

    private void toFix(final int w, final int h) {
        log("toFix");
        _ui.post(new Runnable() {
            @Override
            public void run() {
                _isFixed = true;

                ViewGroup.LayoutParams params = getLayoutParams();
                // Saved before overwriting so toWrap can restore them; after a wrap, pinning again
                // saves the restored values.
                _width = params.width;
                _height = params.height;
                params.width = w;
                params.height = h;
                setLayoutParams(params);
            }
        });
    }

    // utils

    private void log(String format, Object... args) {
    }

    // condition - always active
    @Override
    public boolean isFocused() {
        // Always true so TextView treats the view as active and keeps scrolling.
        return true;
    }

    @Override
    public boolean isSelected() {
        return true;
    }

}
