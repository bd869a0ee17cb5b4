package rf.taxisoft.driver.android_base.views;

import android.os.Handler;

/**
 * The rating seek bar's change listener of FinishOrderView, as the steppers' redraw loops
 * see it: it holds the handler they repost themselves on.
 */
class RatingSeekBarListener
{
    final Handler handler;

    RatingSeekBarListener(Handler _handler)
    {
        handler = _handler;
    }
}
