package rf.taxisoft.driver.android_base.views;

import android.widget.SeekBar;

/**
 * The stepper that moves the rating seek bar to the right end, as SeekBarRedraw142 sees it: the seek bar it
 * repaints and the listener whose handler it reposts on.
 */
class FinishOrderView$14$2
{
    final FinishOrderView$14 outer;
    final SeekBar seekBar;

    FinishOrderView$14$2(FinishOrderView$14 _outer, SeekBar _seekBar)
    {
        outer = _outer;
        seekBar = _seekBar;
    }
}
