/*
 * Holds a FinishOrderView and a Handler. run() invalidates the view's seek bar and reposts itself
 * to that handler with zero delay, so a single post keeps it cycling through the handler's queue.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Handler;

class SeekBarRedraw implements Runnable
{
	final FinishOrderView owner;
	final Handler handler;

    SeekBarRedraw(FinishOrderView _owner, Handler _handler)
    {
		this.owner = _owner;
		this.handler = _handler;
    }

	@Override
    public void run ()
	{
        // Keeps the seek bar repainting by reposting itself.
        owner.seekBar.invalidate();
        handler.postDelayed(this, 0);
    }
}
