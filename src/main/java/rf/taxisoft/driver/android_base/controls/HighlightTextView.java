/*
 * Adds a custom highlighted drawable state to a text view, so state-list drawables and color lists
 * can style it through the is_highlighted attribute. setHighlighted ignores repeated values and
 * otherwise refreshes the drawable state. That refresh calls onCreateDrawableState, which merges
 * the attribute in while the flag is set.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;

public class HighlightTextView extends TextView {
	private boolean _isHighlighted = false;
	private static final int[] IS_HIGHLIGHTED = { R.attr.is_highlighted };
	
	public HighlightTextView(Context context) {
		super(context);
	}
	
	public HighlightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HighlightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setHighlighted(boolean isHighlighted) {
		if(_isHighlighted == isHighlighted)
			return;
		_isHighlighted = isHighlighted;
		refreshDrawableState();
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The extra space reserves room in the returned array for the merged custom state.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
	    if (_isHighlighted) {
	        mergeDrawableStates(drawableState, IS_HIGHLIGHTED);
	    }
	    return drawableState;
	}
}
