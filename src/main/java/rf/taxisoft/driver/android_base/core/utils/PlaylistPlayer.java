/*
 * Plays a fixed array of audio files one after another on a single MediaPlayer. play() starts the
 * chain. Each completion or error callback then advances to the next file, and after the last file
 * the player is released, so an instance plays its list once. The stream for the current file
 * stays open while it plays and is closed before the next file starts or the chain ends.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import rf.taxisoft.driver.android_base.core.Logger.Logger;

public class PlaylistPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static final Logger logger = Logger.getForCurrentClass();
    private File[] _files;
    /**
     * Starts at -1 so that the first playNext increments it to 0.
     */
    private int _ind = -1;
    private MediaPlayer _player;
    private FileInputStream _currentFis;
    public PlaylistPlayer (File[] files){
        _files = files;
        _player = new MediaPlayer();
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        _player.setOnPreparedListener(this);
    }
    public void play(){
        logger.debug("play");
        playNext();
    }

    private void playNext(){
        logger.debug("playNext %d",_ind);
        _ind++;
        // The previous file's stream is closed before the end check, so it is also closed when the
        // list runs out.
        if(_currentFis != null){
            try {
                _currentFis.close();
            } catch (IOException e) {
                logger.error(e,"playNext close fis");
            }
            _currentFis = null;
        }
        if(_ind >= _files.length){
            logger.debug("playNext release %d of %d",_ind,_files.length);
            _player.release();
            return;
        }

        try {
            _player.reset();
            logger.debug("play %s",_files[_ind].getAbsolutePath());
            // The stream is kept in _currentFis because the player reads through its descriptor
            // during playback.
            _currentFis = new FileInputStream(_files[_ind].getAbsolutePath());
            _player.setDataSource(_currentFis.getFD());
            // prepare() is synchronous, so start() can follow directly and onPrepared has nothing
            // to do.
            _player.prepare();
            _player.start();

        } catch (IOException e) {
            // An open or prepare failure is logged and playback moves on to the next file.
            logger.error(e,"playNext open");
            // Recursion moves past unreadable files, one stack frame per consecutive failure.
            playNext();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        logger.debug("onCompletion");
        playNext();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        logger.debug("onError");
        playNext();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance a second time.
        return true;
    }
}
