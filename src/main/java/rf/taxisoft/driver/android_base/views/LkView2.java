/*
 * Driver profile screen: name, license, rate, current car and avatars, plus a two-tab pager with
 * summary and options pages. A subscription to the app's driver info redraws the texts and starts
 * image loads for every value it emits, until onDestroyView cancels it. The screen also lets the
 * driver set an avatar. DialogSetAvatar opens a dialog with gallery and camera buttons, and their
 * activities report back through onActivityResult. There the image is decoded at reduced size,
 * turned upright from its EXIF orientation, cropped to a square and saved as JPEG. Its path is
 * stored in prefs under "avatar_path", and the bitmap is shown in the ImageView given to
 * DialogSetAvatar. onActivityResult relies on _dialog, _imageView and ctx, which DialogSetAvatar
 * sets, and on uri, which the camera button sets, so those calls must come first.
 */
package rf.taxisoft.driver.android_base.views;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.Prefs;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.BaseFragmentAdapter;
import rf.taxisoft.driver.android_base.core.CarInfo;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ImageUtils;
import rf.taxisoft.driver.android_base.utils.ViewUtils;

public class LkView2 extends INavigationItem {
    private TextView _name;
    private TextView _balance, _lk_license_number;
    private ListView _list;
    private ITask<Void> _info;
    /**
     * File Uri of the camera's target file. The camera button sets it before launching the camera,
     * and the REQUEST_CODE_CAMERA branch reads the photo back from it.
     */
    private Uri uri;
    /**
     * Set by DialogSetAvatar; onActivityResult cancels this dialog and draws into this ImageView
     * once an avatar has been saved.
     */
    Dialog _dialog;
    ImageView _imageView;
    private TextView _name_avto, _avto_number;
    private TextView _rate;
    PagerTabStrip pagerTabStrip;
    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Holds the path of the last picked gallery image, and is then replaced by the path of the
     * saved avatar file.
     */
    private String filePath = "";
    ImageView avatar, avatar_car;


    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell which request
     * a callback belongs to.
     */
    public static final int REQUEST_CODE_GALLERY = 100;
    public static final int REQUEST_CODE_CAMERA = 200;
    public static final int REQUEST_CAMERA_PERMISSION= 222;
    public static final int REQUEST_GALLERY_PERMISSION = 122;
    /**
     * Context passed to DialogSetAvatar; onActivityResult uses it to reach the prefs.
     */
    Context ctx;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.lk_view2, null);
        init(view, savedInstanceState);
        return view;
    }
    String _balanse, _credits, _bonuses;

    /**
     * Tapping the current-car block opens car selection through the app's main navigation
     * controller.
     */
    private View _currentCar;

    private void init(View view, Bundle savedInstanceState) {
        _name = (TextView) view.findViewById(R.id.lk_name);
        _name_avto = (TextView) view.findViewById(R.id.lk_avto_name);
        _avto_number = (TextView) view.findViewById(R.id.lk_avto_number);
        _balance = (TextView) view.findViewById(R.id.lk_balance);
        _rate = (TextView) view.findViewById(R.id.lk_rate);
        _list = (ListView) view.findViewById(R.id.lk_transactions_list);
        _lk_license_number = (TextView) view.findViewById(R.id.lk_number_license);
        avatar = view.findViewById(R.id.lk_avatar_driver);
        avatar_car = view.findViewById(R.id.lk_avatar_avto);
        _currentCar = view.findViewById(R.id.currentCar);
        _currentCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaxiSoftApp.getApp(LkView2.this).getMainNavigationController().showSelectCar();
            }
        });

        pager = (ViewPager) view.findViewById(R.id.pager);
        // The pages are fragments nested in this fragment, so the adapter uses the child fragment
        // manager; the tabs are summary first and options second.
        final BaseFragmentAdapter referenceAdapter = new BaseFragmentAdapter(getChildFragmentManager());
        pagerAdapter = referenceAdapter.update(Arrays.asList(
                new BaseFragmentAdapter.BasicItem(getString(R.string.lk_summary), frgLkViewSummary.class),
                new BaseFragmentAdapter.BasicItem(getString(R.string.lk_options), frgLkViewOptions.class)
        ));
        pagerTabStrip = (PagerTabStrip) view.findViewById(R.id.lkPagerTabStrip);


        pager.setAdapter(pagerAdapter);
        // The indicator and each TextView child that the tab strip has at this point are tinted
        // with the themed tab colour.
        pagerTabStrip.setTabIndicatorColor(ViewUtils.getThemedColorByRef(getContext(), R.attr.tab_color));
        for (int i = 0; i < pagerTabStrip.getChildCount(); ++i) {
            final View nextChild = pagerTabStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                ((TextView) nextChild).setTextColor(ViewUtils.getThemedColorByRef(getContext(), R.attr.tab_color));
            }
        }

        // Every value the driver info emits redraws the name, license, rate and avatars. The
        // subscription lasts until onDestroyView cancels it.
        _info = TaxiSoftApp.getApp(this).getDriverInfo().getEventAndValue().NextOnUI(new TaskRunnable<TaskResult<DriverInfo>, Void>() {
            @Override
            protected Void run(TaskResult<DriverInfo> data) throws Exception {
                // Runs on the UI thread once for each driver info value the subscription emits.
                _name.setText(data.getResult().getName());
                _lk_license_number.setText(data.getResult().getLicense());
                _rate.setText(data.getResult().getRate());

                final CarInfo currentCar = data.getResult().getCurrentCar();
                // With no current car, the car name, number and picture keep whatever they showed
                // before.
                if (currentCar != null) {
                    // The car picture loads asynchronously; it is set only when the load completes
                    // with a non-null bitmap, otherwise the ImageView keeps its old image.
                    ImageUtils.LoadImage(currentCar.getAvatarUrl()).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                        @Override
                        protected Void run(TaskResult<Bitmap> data) throws Exception {
                            if (data.isComplete() && data.getResult() != null)
                                avatar_car.setImageBitmap(data.getResult());
                            return null;
                        }
                    });
                    _name_avto.setText(currentCar.getName());
                    _avto_number.setText(currentCar.getNumber());
                }

                ImageUtils.LoadImage(data.getResult().getAvatarUrl()).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                    @Override
                    protected Void run(TaskResult<Bitmap> data) throws Exception {
                        if (data.isComplete() && data.getResult() != null)
                            avatar.setImageBitmap(data.getResult());
                        return null;
                    }
                });

                return null;
            }

        });

    }


    /**
     * Cancels the driver-info subscription so later values do not reach widgets of the destroyed
     * view.
     */
    @Override public void onDestroyView() {

        super.onDestroyView();

        if (_info != null) {
            _info.cancel();
            _info = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-selects the page the pager already shows; the index does not change.
        pager.setCurrentItem(pager.getCurrentItem());
    }

    @Override public int getViewMode() { return -1; }

    @Override public boolean handleBack() { return false; }


    /**
     * The view passed in is cast to ImageView, so it must be one. ctx is assigned after the dialog
     * is shown, which is before any activity result can arrive.
     */
    public void DialogSetAvatar(Context context, View btnIvLkAvatarDriver) {
        _imageView = (ImageView) btnIvLkAvatarDriver;
        _dialog = new Dialog(context);
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(R.layout.dialog_set_avatar);
        dialogMetod(_dialog);
        ctx=context;
    }

    /**
     * Wires the gallery, camera and cancel buttons, then shows the dialog. An exception from show
     * is swallowed, so in that case no dialog appears and nothing is reported.
     */
    private void dialogMetod(Dialog _dialog) {


        RelativeLayout btnGallery = _dialog.findViewById(R.id.dialog_set_avatar_btnGalery);
        RelativeLayout btnCamera = _dialog.findViewById(R.id.dialog_set_avatar_btnCamera);
        Button _btnCancel = _dialog.findViewById(R.id.dialog_set_avatar_btnCancel);

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent_gallery = new Intent(Intent.ACTION_PICK);
                //Указываем тип получаемых данных а именно изображение.
                intent_gallery.setType("image/*");
                // The fragment starts the activity, so the picked image comes back to this
                // fragment's onActivityResult under REQUEST_CODE_GALLERY.
                startActivityForResult(intent_gallery, REQUEST_CODE_GALLERY);
            }
        });
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission this starts the permission request and returns; the
                // driver has to tap again after granting it.
                if (!checkPermissionsCamera()) return;

                final Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //Создать ссылку для сохранения нашего снимка
                uri = generateFileUri();
                // The camera app gets a content Uri of the app's FileProvider for the same file; a
                // file Uri passed to another app throws on Android 7 and later.
                intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri == null ? null : FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", new File(uri.getPath()))); //и передать
                // Lets the camera app write through the content Uri given as EXTRA_OUTPUT.
                intent_camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent_camera, REQUEST_CODE_CAMERA);
            }
        });

        _btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _dialog.cancel();
            }
        });

        try {
            _dialog.show();
        }catch (Exception e)
        {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch acts only when data is non-null, and the camera branch only when uri
        // has a path; any other request code is ignored.
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                if (data != null) {
                    final Uri contentURI = data.getData();
                    // Asks the MediaStore for the DATA column, the file-system path of the picked
                    // image, because the decode and EXIF steps work on paths.
                    final String[] proj = {MediaStore.Images.Media.DATA};

                    ContentResolver parent_res = getContext().getContentResolver();
                    Cursor cursor = parent_res.query(contentURI, proj, null, null, null);
                    try {
                        cursor.moveToFirst();
                        int column_index = cursor.getColumnIndex(proj[0]);
                        // If the column is absent the index is -1, and the path becomes null
                        // instead of being read.
                        filePath = column_index >= 0 ? cursor.getString(column_index) : null;
                    } finally {
                        cursor.close();
                    }
                    // Decodes with a sample size, so the result is only roughly 800 pixels on its
                    // smaller side rather than exactly 800 by 800.
                    Bitmap bitmap = getScaledBitmap(filePath, 800, 800);
                    // When decoding yields no bitmap, nothing is saved and the dialog stays open.
                    if (bitmap == null) break;
                    // Each branch turns the image upright by its EXIF angle and then crops it
                    // square. For example, a portrait photo tagged 90 is rotated 90 degrees and
                    // then cropped.
                    int nr = getCameraPhotoOrientation(getContext(), contentURI, filePath);
                    if (nr == 90) {
                        bitmap = rotate(bitmap, 90);
                        bitmap = cropToSquare(bitmap);
                    } else if (nr == 180) {
                        bitmap = rotate(bitmap, 180);
                        bitmap = cropToSquare(bitmap);

                    } else if (nr == 270) {
                        bitmap = rotate(bitmap, 270);
                        bitmap = cropToSquare(bitmap);
                    } else {
                        bitmap = cropToSquare(bitmap);
                    }
                    File file = null;
                    try {
                        // Every avatar overwrites the same single file. If saving throws, the
                        // break leaves the dialog open and prefs unchanged.
                        file = savebitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    filePath = file.getPath();

                    // The saved path is kept under "avatar_path", the key other code reads the
                    // avatar path from.
                    Prefs.getPrefs(ctx.getApplicationContext()).edit().putString("avatar_path", file.getPath()).apply();
                    _imageView.setImageBitmap(bitmap);
                    _dialog.cancel();
                }

                break;
            case REQUEST_CODE_CAMERA:
                if (uri != null && uri.getPath() != null) {
                    try {
                        // uri was built by Uri.fromFile, so getPath is the plain file path the
                        // camera wrote to.
                        String imagePath = uri.getPath(); //Получим путь картинки
                        Bitmap bitmap = getScaledBitmap(imagePath, 800, 800);
                        int nr = getCameraPhotoOrientation(getContext(), uri, imagePath);
                        if (nr == 90) {
                            bitmap = rotate(bitmap, 90);
                            bitmap = cropToSquare(bitmap);
                        } else if (nr == 180) {
                            bitmap = rotate(bitmap, 180);
                            bitmap = cropToSquare(bitmap);
                        } else if (nr == 270) {
                            bitmap = rotate(bitmap, 270);
                            bitmap = cropToSquare(bitmap);
                        } else {
                            bitmap = cropToSquare(bitmap);
                        }
                        File file = null;

                        try {
                            // A failed save only logs here. file then stays null, getPath throws,
                            // and the outer catch below handles it.
                            file = savebitmap(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        filePath = file.getPath();
                        Prefs.getPrefs(ctx).edit().putString("avatar_path", file.getPath()).apply();
                        _imageView.setImageBitmap(bitmap);
                        _dialog.cancel();
                    } catch (Exception e) {
                        // Any failure in the camera branch is only logged, and the dialog stays
                        // open.
                        Log.e("my", "Ошибка при загрузке фото с камеры");
                    }

                }
                break;
        }
    }


    /**
     * Compresses to JPEG at quality 60 in memory, then writes the bytes to one fixed file in the
     * external storage root. createNewFile leaves an existing file in place, and FileOutputStream
     * truncates it before writing.
     */
    public static File savebitmap(Bitmap bmp) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "avatar_taxi_complex_profile.jpg");
        f.createNewFile();
        FileOutputStream fo = new FileOutputStream(f);
        try {
            fo.write(bytes.toByteArray());
        } finally {
            fo.close();
        }
        return f;
    }


    /**
     * Two passes: the first decode reads only the dimensions, and the second decodes pixels with a
     * sample size computed from them.
     */
    private Bitmap getScaledBitmap(String filePath, int reqWidth, int reqHeight) {
        // Получим размеры
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Декодируем "угадывая" хорошее приближение
        // размеров с результирующим изображением
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Returns 1 when the image already fits. Otherwise it returns the smaller of the two rounded
     * ratios. For 3000 by 4000 with 800 by 800 requested, heightRatio is round(5.0) = 5 and
     * widthRatio is round(3.75) = 4, so 4 is returned and the image decodes to 750 by 1000.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

/** Исходные размеры изображения */
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height <= reqHeight && width <= reqWidth) {
            return 1;
        }
/** Вычисленные нами значения сжатия */
        final int heightRatio = Math.round((float) height / (float) reqHeight);
        final int widthRatio = Math.round((float) width / (float) reqWidth);
/** возвращаем наименьший показатель */
        return (heightRatio < widthRatio)? heightRatio: widthRatio;
    }

    /**
     * Rotates about the centre into a new bitmap sized to the rotated bounds. When a new bitmap is
     * produced the input is recycled, so callers must use only the returned one. A degree of 0 or
     * a null bitmap comes back unchanged.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (bitmap != b2) {
                bitmap.recycle();
                bitmap = b2;
            }
        }
        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag of the file at imagePath to 90, 180 or 270. Normal
     * orientation, flips, a missing tag and any exception all give 0.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }


    /**
     * Target file for the camera: the "CameraTest" folder in external storage, with the current
     * time in milliseconds as the name. Uri.fromFile gives a file Uri whose getPath is used later
     * as a plain file path; the camera itself is given the FileProvider Uri of that file.
     */
    private Uri generateFileUri() {
        File file = null;
        //Даем имена файлам
        String photoName = String.valueOf(System.currentTimeMillis());
        // The target is built only when external storage is mounted; otherwise, or if the folder
        // cannot be created, the method returns null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStorageDirectory(), "CameraTest");
            if (!file.exists()) {
                //пробуем создать папку
                if (!file.mkdirs()) {
                    //если не удалось - возвращаем null
                    return null;
                }
            }
            file = new File(file.getPath() + File.separator + photoName + ".jpg");
        } else {
            //если карта памяти не примонтирована, то ничего не выйдет
            return null;
        }

        return Uri.fromFile(file);
    }

    /**
     * Crops the centred square whose side is the smaller dimension. For 1000 by 750, the side is
     * 750, cropW = 125 and cropH = max(-125, 0) = 0.
     */
    private static Bitmap cropToSquare(Bitmap bitmap){
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        int newHeight = (height > width)? height - ( height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0)? 0: cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0)? 0: cropH;
        Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);

        return cropImg;
    }

    /**
     * Requested through the fragment, so the answer reaches this fragment's
     * onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION.
     */
    private void requestCameraPermissions() {
        requestPermissions(new String[]{
                Manifest.permission.CAMERA
        }, REQUEST_CAMERA_PERMISSION);
    }

    private void requestGalleryPermissions() {
        // Requested through the activity with ActivityCompat, so the answer is delivered to the
        // activity's callback rather than to this fragment.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE
        }, REQUEST_GALLERY_PERMISSION);
    }

    /**
     * Returns true when CAMERA is already granted; otherwise it starts the request and returns
     * false.
     */
    private boolean checkPermissionsCamera() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestCameraPermissions();
            return false;
        }
    }

    /**
     * Same as checkPermissionsCamera, for READ_EXTERNAL_STORAGE.
     */
    private boolean checkPermissionsGallery() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestGalleryPermissions();
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled: a denial shows a toast. Every result, handled or
        // not, is then passed to super.
        switch (requestCode)
        {
            case REQUEST_CAMERA_PERMISSION:
                //Если пользователь не дал разрешение на использование камеры
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    //Тогда нам следует сообщить, что в таком случае приложение не сможет работать
                    Toast.makeText(getContext(), "You have denied access to the camera. In this case, the application will not be able to run the camera.", Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
