/*
 * An otherwise empty View that calls its listener on every onLayout pass, whatever the changed
 * flag or bounds, so callers hear of each relayout, not only real size changes.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SizeChangeNotifier extends View
{
    public interface OnSizeChangedListener
    {
        void onSizeChanged();
    }

    /**
     * Only one listener is kept; a later set replaces it, and null stops notifications.
     */
    private OnSizeChangedListener _listener;

    public SizeChangeNotifier(Context context)
    {
        super(context);
    }

    public SizeChangeNotifier(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SizeChangeNotifier(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        _listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if(_listener != null)
            _listener.onSizeChanged();
    }
}
