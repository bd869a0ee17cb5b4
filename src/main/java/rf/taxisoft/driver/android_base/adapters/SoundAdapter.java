/*
 * Lets the user pick the sound for one SoundManager event from a single-choice list. The
 * constructor preselects the event's current sound, loads all sounds, and attaches itself to the
 * ListView as both adapter and click listener. Each click selects a sound, plays it once as a
 * preview and redraws the check marks. apply stores the selection for the event and stops
 * playback, while cancel only stops and leaves the stored sound unchanged.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import rf.taxisoft.driver.android_base.core.utils.SoundManager;

public class SoundAdapter extends BaseListAdapter<SoundManager.ISound> implements AdapterView.OnItemClickListener {

    private final SoundManager.Event _event;
    private final SoundManager _sm;
    private final Context _context;
    /**
     * Player for the current preview; null when no preview has been started or after stop.
     */
    private MediaPlayer _mp;
    private SoundManager.ISound _selected;

    public SoundAdapter(Context context, SoundManager sm, SoundManager.Event event, ListView view){
        super(context);
        _context = context;
        _event = event;
        _sm = sm;
        _selected = sm.getSound(event);
        refresh(_sm.getSounds());
        view.setAdapter(this);
        view.setOnItemClickListener(this);

    }

    @Override
    public IBaseFiller<SoundManager.ISound> createFiller() {
        return new RingtoneFiller();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        _selected = getTypedItem(position);

        play(_selected);

        notifyDataSetInvalidated();
    }

    /**
     * Stops and releases any earlier preview first, so only one plays at a time. If createPlayer
     * returns null, nothing plays.
     */
    private void play(SoundManager.ISound sound){
        stop();

        _mp = sound.createPlayer(_context);
        if(_mp != null){
            _mp.setLooping(false);
            _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // On completion the player is only stopped; it is released by the next call to
                // stop.
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                }
            });

            _mp.start();
        }
    }

    private void stop(){
        if(_mp != null){
            _mp.stop();
            _mp.release();
            _mp = null;
        }
    }

    public void cancel(){
        stop();
    }

    public void apply(){
        _sm.setSound(_event, _selected);

        stop();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class RingtoneFiller implements  IBaseFiller<SoundManager.ISound>{

        private CheckedTextView _check;

        @Override
        public int getLayoutResource() {
            return android.R.layout.simple_list_item_single_choice;
        }

        @Override
        public void bindView(View view) {
            _check = (CheckedTextView)view;
        }

        /**
         * The check state is recomputed on every fill, so after a click the invalidation moves the
         * check mark to the newly selected row.
         */
        @Override
        public void fillView(SoundManager.ISound sound) {
            _check.setText(sound.getName(_context));
            _check.setChecked(sound.equals(_selected));
        }
    }
}
