/*
 * A camera screen for taking the photos that the approval state still needs. onStart binds the
 * approval state and fills the pager with the needed photo descriptions. onResume then subscribes
 * to state changes, opens a camera, applies the company's picture size and JPEG quality, and
 * starts the preview once a surface exists. The shot button runs autofocus when the camera
 * supports it and then takes a picture. The JPEG goes to the approval state for whichever
 * description the pager is showing. onPause cancels the subscription and releases the camera, so
 * the order of the onStart, onResume and onPause steps matters.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.List;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ApproveState;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public class CameraView extends FixedFragment implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.AutoFocusCallback {

    private final static Logger logger = Logger.getForCurrentClass();

    private Camera _camera;
    private Button _btnShot;
    private SurfaceView _surface;
    private SurfaceHolder _surfaceHolder;
    private ViewPager _pager;

    private PhotoAdapter _adapter;
    /**
     * Set in onStart and read by onResume, onPictureTaken and photosChanged, so onStart must run
     * before any of them.
     */
    private WatchableValue.IReader<ApproveState> _state;

    /**
     * Subscription handle created in each onResume and cancelled in onPause, so state events stop
     * calling photosChanged while the camera is released.
     */
    private ITask<Void> _stateChangedHandler;
    /**
     * Recomputed after each successful camera open; onShot reads it to choose between autofocus
     * and an immediate capture.
     */
    private boolean _hasAutoFocus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.frg_camera, null);

        this._btnShot = ret.findViewById(R.id.frg_camera_shot);
        this._surface = ret.findViewById(R.id.frg_camera_surface);
        this._pager = ret.findViewById(R.id.frg_camera_pager);

        this._surfaceHolder = this._surface.getHolder();
        // Registering this fragment as the callback lets surfaceCreated attach the camera and
        // start the preview once the surface exists.
        this._surfaceHolder.addCallback(this);
        this._surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this._btnShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShot();
            }
        });

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();

        this._state = TaxiSoftApp.getApp(this).getApproveState();

        // Uses getValue() without a null check, so an approval state must already be present when
        // the fragment starts.
        this._adapter = new PhotoAdapter(this._state.getValue().getNeededPhotos());
        this._pager.setAdapter(this._adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each change of the approval state runs photosChanged on the UI thread, which refreshes
        // the pager and may re-enable shooting.
        this._stateChangedHandler = this._state.getEvent().NextOnUI(new TaskRunnable<TaskResult<ApproveState>, Void>() {
            @Override
            protected Void run(TaskResult<ApproveState> argument) throws Exception {
                photosChanged();
                return null;
            }
        });

        final TaxiSoftApp app = TaxiSoftApp.getApp(this);
        try {
            // Camera.open() with no argument returns the first back-facing camera, or null when
            // there is none; the block below handles that null case.
            this._camera = Camera.open();
            if(null == this._camera) {
                int cnt = Camera.getNumberOfCameras();
                Camera.CameraInfo info = new Camera.CameraInfo();
                int backId = -1;
                int frontId = -1;
                // Each index overwrites the previous one, so the loop keeps the last back-facing
                // and the last other camera.
                for(int i = 0; i < cnt; ++i) {
                    Camera.getCameraInfo(i, info);
                    if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        backId = i;
                    } else {
                        frontId = i;
                    }
                }

                // Falls back to a non-back camera when no back-facing one exists; if neither was
                // found, the next line throws.
                if(backId == -1) backId = frontId;

                if(-1 == backId) throw  new RuntimeException("Camera not found");

                this._camera = Camera.open(backId);
            }
        } catch (Exception e) {
            // Any open failure shows an error and returns before the shot button is enabled and
            // before parameters are set, so _camera may stay null.
            logger.error(e, "Open Camera error");

            if(null != app) {
                app.showError(app.getString(R.string.error_title_camera), app.getString(R.string.error_camera_text));
            }
            return;
        }

        this._btnShot.setEnabled(true);

        int orientation = getResources().getConfiguration().orientation;

        final int DefaultPictureHeight = 480;
        final int DefaultPictureWidth = 640;

        int desiredWidth = DefaultPictureWidth;
        int desiredHeight = DefaultPictureHeight;
        // The device's current JPEG quality is kept unless the company settings give a size.
        int desiredQuality = this._camera.getParameters().getJpegQuality();

        if(null != app && null != app.getCompanySettings()) {
            final Settings settings = app.getCompanySettings().getValue();

            // The settings override only when both dimensions are nonzero, and quality is taken
            // from the settings only together with the size.
            if (0 != settings.getPhotoHeight() && 0 != settings.getPhotoWidth()) {
                desiredWidth = settings.getPhotoWidth();
                desiredHeight = settings.getPhotoHeight();
                desiredQuality = settings.getPhotoQuality();
            }
        }

        // Snaps the wanted size to one the camera supports; a null result keeps the wanted size
        // unchanged.
        Camera.Size size = getSize(desiredWidth, desiredHeight, this._camera.getParameters().getSupportedPictureSizes());
        if(null != size) {
            desiredWidth = size.width;
            desiredHeight = size.height;
        }

        logger.debug("Select Photo size result w:%d h:%d", desiredWidth, desiredHeight);

        Camera.Parameters pms = this._camera.getParameters();
        pms.setPictureSize(desiredWidth, desiredHeight);
        pms.setJpegQuality(desiredQuality);
        this._camera.setParameters(pms);

        this._hasAutoFocus = this._camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);

        // A surface kept alive across pause gets no new surfaceCreated call.
        if(this._surfaceHolder.getSurface() != null && this._surfaceHolder.getSurface().isValid()) surfaceCreated(this._surfaceHolder);
    }

    /**
     * Returns the largest supported size that fits within w by h, or null when none fits.
     */
    private Camera.Size getSize(int w, int h, List<Camera.Size> sizes) {
        logger.debug("Select Photo size w:%d h:%d from %d", w, h, sizes.size());
        Camera.Size ret = null;

        for(Camera.Size item: sizes) {
            // Sizes wider or taller than the wanted bound are skipped, so 1280x720 never fits a
            // 640x480 request.
            if(w < item.width || h < item.height) continue;

            // A candidate replaces the current pick only when it is larger in both dimensions, so
            // order matters: for a 640x480 bound, the list [320x240, 640x480] yields 640x480, but
            // [640x360, 480x480] keeps 640x360.
            if(null == ret || ((ret.height < item.height) && (ret.width < item.width)))
                ret = item;
        }

        return ret;
    }

    @Override
    public void onPause() {
        // Disabled first so no click can reach onShot after the camera below is released.
        this._btnShot.setEnabled(false);
        super.onPause();

        if(null != this._stateChangedHandler) {
            this._stateChangedHandler.cancel();
            this._stateChangedHandler = null;
        }

        if(null != this._camera) {
            // After release the field is nulled, so surfaceCreated and photosChanged return early
            // until the next onResume opens a camera again.
            this._camera.stopPreview();
            this._camera.release();
            this._camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface may be created before the camera is open; in that case onResume calls this
        // again after opening it.
        if(null == this._camera) return;

        try {
            this._camera.setPreviewDisplay(this._surfaceHolder);
        } catch (IOException e) {
            logger.error(e, "Set preview display error");
            // Without a preview display the camera cannot shoot here, so the button is turned off.
            this._btnShot.setEnabled(false);
            return;
        }

        Camera.Size size = this._camera.getParameters().getPreviewSize();
        // Aspect ratio of the preview; for a 640x480 preview the scale is about 1.333.
        float scale = (float)size.width / size.height;

        int max_h = this._surface.getWidth();
        int max_w = this._surface.getHeight();

        ViewGroup.LayoutParams prms = this._surface.getLayoutParams();

        // In portrait the image is rotated 90 degrees, and the surface keeps its height and takes
        // a width of height divided by scale. For example, a height of 1200 with scale 1.333 gives
        // a width of 900.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            this._camera.setDisplayOrientation(90);

            prms.height = max_w;
            prms.width = (int) ((float) max_w / scale);
        } else {
            this._camera.setDisplayOrientation(0);

            // In landscape the surface keeps its width and takes a height of width divided by
            // scale.
            prms.width = max_h;
            prms.height = (int) ((float) max_h / scale);
        }

        this._surface.setLayoutParams(prms);
        this._camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        logger.debug("onPictureTaken size:%d", data.length);

        int pos = this._pager.getCurrentItem();
        ApproveState state = this._state.getValue();
        // When no photos are needed, the picture is dropped.
        if(null == state || null == state.getNeededPhotos() || 0 == state.getNeededPhotos().size()) return;

        // The pager page index selects the description; getItem returns null for an out-of-range
        // index, and then nothing is sent.
        ApproveState.PhotoDescription desc = this._adapter.getItem(pos);
        if(null != desc) state.sendPhoto(desc, data);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The picture is taken whether or not focusing succeeded.
        shot();
    }

    /**
     * Taking a picture stops the preview, and the button stays disabled from onShot. Both are
     * restored here only when a camera is open and photos are still needed.
     */
    private void photosChanged() {
        this._adapter.updateItems();

        if(null == this._camera || null == this._state.getValue() || 0 == this._state.getValue().getNeededPhotos().size()) {
            return;
        }

        this._camera.startPreview();
        this._btnShot.setEnabled(true);
    }

    private void onShot() {
        // Disabled until photosChanged re-enables it, which blocks a second capture before the
        // first is handled.
        this._btnShot.setEnabled(false);

        if(this._hasAutoFocus) {
            this._camera.autoFocus(this);
        } else {
            shot();
        }
    }

    private void shot() {
        this._camera.takePicture(null, null, this);
    }

    /**
     * Pager adapter over the needed photo descriptions; each page's key object is the description
     * itself.
     */
    class PhotoAdapter extends PagerAdapter {

        public PhotoAdapter(List<ApproveState.PhotoDescription> items) {
            this._items = items;
            updateItems();
        }

        private List<ApproveState.PhotoDescription> _items;

        /**
         * Notifying the pager makes it call getItemPosition for each page, which drops pages whose
         * description has left the list.
         */
        public void updateItems() {
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this._items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return getItem(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        public ApproveState.PhotoDescription getItem(int position) {
            if(position < 0 || position >= this._items.size()) return  null;
            return this._items.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            int index = this._items.indexOf(object);
            // A description no longer in the list reports POSITION_NONE, so the pager removes its
            // page.
            return (-1 == index) ? POSITION_NONE : index;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are the photo names, which show which photo the next shot is for.
            return this._items.get(position).getName();
        }
    }
}
