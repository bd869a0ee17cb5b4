package rf.taxisoft.driver.android_base.views;

import android.widget.SeekBar;

/**
 * The stepper that moves the rating seek bar up to the middle, as RatingStepperUpToMiddleRedraw sees it: the seek bar it
 * repaints and the listener whose handler it reposts on.
 */
class RatingStepperUpToMiddle
{
    final RatingSeekBarListener outer;
    final SeekBar seekBar;

    RatingStepperUpToMiddle(RatingSeekBarListener _outer, SeekBar _seekBar)
    {
        outer = _outer;
        seekBar = _seekBar;
    }
}
