/*
 * Drives the line-approval flow: a countdown, the list of photos still needed, chunked upload of
 * each photo, server polling while approval is pending, and the final result. The state moves from
 * REMAIN_TIME through MAKE_PHOTOS (start), UPLOADING (last needed photo handed to sendPhoto) and
 * WAIT_APPROVE (all uploads succeeded) to APPROVED, or back to REMAIN_TIME when
 * processApproveResult brings rejected photos. One IntervalTask counts _remainTime down and
 * another sends LineApproveCheckState while in WAIT_APPROVE. A single observer hears of changes
 * through notifyChanged.
 */
package rf.taxisoft.driver.android_base.core;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.net.ServerException;
import rf.taxisoft.driver.android_base.core.net.commands.LineApproveCheckState;
import rf.taxisoft.driver.android_base.core.net.commands.LineApproveNotification;
import rf.taxisoft.driver.android_base.core.net.commands.LineApprovePhotoRequest;
import rf.taxisoft.driver.android_base.core.net.commands.LineApproveResultNotification;
import rf.taxisoft.driver.android_base.core.net.commands.SuccessResponse;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class ApproveState implements WatchableValue.IObservableValue {

    /**
     * Sends one photo in fixed-size slices; the next slice is sent only from the response callback
     * of the previous one.
     */
    public class Uploader {
        private PhotoDescription _photoDescription;
        private byte[] _data;
        private int _partsCount;
        private  int _lastPartSize;
        private int _currentPart;

        public Uploader(PhotoDescription photoDescription, byte[] data){
            _photoDescription = photoDescription;
            _data = data;
            // Part count is the length divided by the part size, rounded up: with a part size of
            // 1000, 2500 bytes give 2 full parts plus a 500-byte remainder, so 3 parts.
            _partsCount = _data.length / StaticConfig.LINE_APPROVE_PHOTO_UPLOAD_PART_SIZE;
            _lastPartSize = _data.length - _partsCount * StaticConfig.LINE_APPROVE_PHOTO_UPLOAD_PART_SIZE;
            if (_lastPartSize > 0)
            {
                _partsCount++;
            }

            _currentPart = 0;
        }

        private boolean isLastPart(){
            return _currentPart >= (_partsCount - 1);
        }

        public void upload(){
            uploadPart();
        }

        private void uploadPart(){
            int fromIndex = _currentPart * StaticConfig.LINE_APPROVE_PHOTO_UPLOAD_PART_SIZE;
            int count = StaticConfig.LINE_APPROVE_PHOTO_UPLOAD_PART_SIZE;
            // An exact multiple leaves _lastPartSize at 0, so the last part keeps the full size:
            // 2000 bytes give two 1000-byte parts at offsets 0 and 1000.
            if (isLastPart() && _lastPartSize > 0){
                count = _lastPartSize;
            }
            _core.send(new LineApprovePhotoRequest(_photoDescription.getFileId(), _currentPart, _partsCount, ByteString.copyFrom(_data, fromIndex, count)))
                .Next(new TaskRunnable<TaskResult<SuccessResponse>, Object>() {
                    @Override
                    protected Object run(TaskResult<SuccessResponse> arg) throws Exception {
                        // Success ends the upload as complete. A ServerException with code 20
                        // moves on to the next part, or on the last part ends the upload with
                        // result false. Any other failure posts an error and returns the photo to
                        // the needed list.
                        if (arg.isComplete()){
                            uploadComplete(Uploader.this, true);
                        }
                        else
                            if (arg.getException() instanceof ServerException && (((ServerException)arg.getException()).getCode() == 20)){
                                if (isLastPart()){
                                    uploadComplete(Uploader.this, false);
                                }
                                else{
                                    _currentPart++;
                                    uploadPart();
                                }
                            }
                            else
                            {
                                _core.postError(R.string.error_action_approve_photo, arg.getException());
                                uploadFailed(Uploader.this);
                            }
                        return null;
                    }
                });
        }


    }
    /**
     * _error is set only when the message carries errors, and isError treats an empty string as no
     * error.
     */
    public class PhotoDescription{
        private int _fileId;
        private String _name;
        private String _error;

        public PhotoDescription(Objects.LineApproveResult photo){
            _fileId = photo.getFileId();
            _name = photo.getDescription();
            if (photo.hasErrors())
                _error = photo.getErrors();
        }

        public int getFileId(){
            return _fileId;
        }

        public String getName(){
            return _name;
        }

        public boolean isError(){
            return _error != null &&  !_error.isEmpty();
        }
        public String getError(){
            return _error;
        }
    }

    /**
     * isStarted and isApproved compare with >=, so these values must stay in ascending order.
     */
    public static final int STATE_REMAIN_TIME = 0;
    public static final int STATE_MAKE_PHOTOS = 10;
    public static final int STATE_UPLOADING = 30;
    public static final int STATE_WAIT_APPROVE = 40;
    public static final int STATE_APPROVED = 50;

    private WatchableValue.IObserver _observer;
    private TaxiCore _core;
    private List<PhotoDescription> _photos = new ArrayList<>();
    private List<Uploader> _uploading = new ArrayList<>();
    private int _remainTime;
    private int _state = STATE_REMAIN_TIME;
    private IntervalTask<Void, Void> _checkStateInterval;
    private IntervalTask<Void, Void> _remainInterval;

    public void update(LineApproveNotification data) {
        _remainTime = data.getRemainTime();
        updateRemain();
    }

    /**
     * The countdown starts two below the server's remaining time, while update takes the value
     * unchanged. With no photos requested the state goes straight to WAIT_APPROVE, which also
     * starts polling.
     */
    public ApproveState(LineApproveNotification data, TaxiCore core){
        _core = core;
        _remainTime = data.getRemainTime() - 2;
        for (Objects.LineApproveResult lineApproveResult : data.getPhotos()) {
            _photos.add(new PhotoDescription(lineApproveResult));
        }
        if (_photos.isEmpty()){
            setState(ApproveState.STATE_WAIT_APPROVE);
        }
        updateRemain();
    }

    public List<PhotoDescription> getNeededPhotos(){
        return _photos;
    }

    public boolean isNow(){
        return _remainTime <= 0;
    }

    public boolean isStarted(){
        return getState() >= STATE_MAKE_PHOTOS;
    }

    public boolean isWaitApprove(){
        // UPLOADING counts as waiting, so callers see the waiting state as soon as the last photo
        // is handed over.
        return (getState() == STATE_WAIT_APPROVE) || (getState() == STATE_UPLOADING);
    }

    public boolean isApproved(){
        return (getState() >= STATE_APPROVED);
    }
    /**
     * A null photo, empty data or a photo not in the needed list is refused, so a photo already
     * uploading cannot be sent twice. A failed upload puts it back in the list.
     */
    public boolean sendPhoto(PhotoDescription photo, byte[] data){
        if (photo == null)
            return false;
        if ((data == null) || (data.length == 0))
            return false;
        if (!_photos.remove(photo))
            return false;

        Uploader uploader = new Uploader(photo, data);
        _uploading.add(uploader);
        uploader.upload();
        if (_photos.isEmpty()){
            setState(ApproveState.STATE_UPLOADING);
        }
        notifyChanged();
        return true;
    }

    @Override
    public void setObserver(WatchableValue.IObserver observer) {
        _observer = observer;
    }

    @Override
    public void removeObserver(WatchableValue.IObserver observer) {
        if (_observer == observer){
            _observer = null;
        }
    }

    /**
     * Zeroing the remaining time makes updateRemain cancel the countdown and notify the observer.
     */
    public void start() {
        _remainTime = 0;
        setState(STATE_MAKE_PHOTOS);
        updateRemain();
    }

    /**
     * Rejected photos are appended to whatever is still needed. Returning to REMAIN_TIME stops
     * polling.
     */
    public void processApproveResult(LineApproveResultNotification notify) {
        if ((notify.getPhotoErrors() == null) || notify.getPhotoErrors().isEmpty()){
            setState(STATE_APPROVED);
        }
        else{
            for (Objects.LineApproveResult photoError : notify.getPhotoErrors()) {
                _photos.add(new PhotoDescription(photoError));
            }
            setState(STATE_REMAIN_TIME);
        }

        notifyChanged();
    }

    private synchronized int getState(){
        return _state;
    }

    /**
     * The value is swapped under the lock, and nothing else happens if it is unchanged, so setting
     * WAIT_APPROVE twice does not create a second poller. Entering WAIT_APPROVE starts polling;
     * any other state stops it.
     */
    private void setState(int state){
        int oldState;
        synchronized (this) {
            oldState = _state;
            _state = state;
        }
        if (oldState == state)
            return;

        if (state == STATE_WAIT_APPROVE)
            checkState(true);
        else
            checkState(false);
    }

    /**
     * True replaces _checkStateInterval with a new task that sends LineApproveCheckState each
     * tick; false cancels and drops the current one, if any.
     */
    private void checkState(boolean start){
        if (start){
            _checkStateInterval = new IntervalTask<>(StaticConfig.LINE_APPROVE_CHECK_STATE_INTERVAL, new TaskRunnable<Void, Void>() {
                @Override
                protected Void run(Void arg) throws Exception {
                    _core.send(new LineApproveCheckState());
                    return null;
                }
            });
        }
        else{
            if (_checkStateInterval != null){
                _checkStateInterval.cancel();
                _checkStateInterval = null;
            }
        }
    }

    /**
     * At zero or below the value is clamped to 0, the countdown is cancelled and the observer
     * notified. Above zero a countdown is created only if none is running. Each tick decrements
     * and re-enters here, so 3 runs down to 0 and stops, and the observer hears only the final
     * zero.
     */
    private void updateRemain(){
        if (_remainTime <= 0){
            _remainTime = 0;
            if (_remainInterval != null) {
                _remainInterval.cancel();
                _remainInterval = null;
            }
            notifyChanged();
        }
        else
            if (_remainInterval == null){
                _remainInterval = new IntervalTask<>(StaticConfig.LINE_APPROVE_REMAIN_TIME_SECOND_INTERVAL, new TaskRunnable<Void, Void>() {
                    @Override
                    protected Void run(Void arg) throws Exception {
                        _remainTime--;
                        updateRemain();
                        return null;
                    }
                });
            }
    }

    private void notifyChanged(){
        if (_observer != null)
            _observer.changed();
    }

    /**
     * The state becomes WAIT_APPROVE only when this upload succeeded, no other upload is pending
     * and no photo is still needed.
     */
    private void uploadComplete(Uploader uploader, boolean result){
        _uploading.remove(uploader);
        if (result && _uploading.isEmpty() && _photos.isEmpty()){
            setState(STATE_WAIT_APPROVE);
        }
        notifyChanged();
    }

    private void uploadFailed(Uploader uploader){
        _uploading.remove(uploader);
        _photos.add(uploader._photoDescription);
        notifyChanged();
    }
}
