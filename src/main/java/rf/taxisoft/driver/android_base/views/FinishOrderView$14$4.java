package rf.taxisoft.driver.android_base.views;

import android.widget.SeekBar;

/**
 * The stepper that moves the rating seek bar down to the middle, as SeekBarRedraw144 sees it: the seek bar it
 * repaints and the listener whose handler it reposts on.
 */
class FinishOrderView$14$4
{
    final FinishOrderView$14 outer;
    final SeekBar seekBar;

    FinishOrderView$14$4(FinishOrderView$14 _outer, SeekBar _seekBar)
    {
        outer = _outer;
        seekBar = _seekBar;
    }
}
