package rf.taxisoft.driver.android_base.views;

import android.widget.SeekBar;

/**
 * The stepper that moves the rating seek bar to the left end, as RatingStepperLeftRedraw sees it: the seek bar it
 * repaints and the listener whose handler it reposts on.
 */
class RatingStepperLeft
{
    final RatingSeekBarListener outer;
    final SeekBar seekBar;

    RatingStepperLeft(RatingSeekBarListener _outer, SeekBar _seekBar)
    {
        outer = _outer;
        seekBar = _seekBar;
    }
}
