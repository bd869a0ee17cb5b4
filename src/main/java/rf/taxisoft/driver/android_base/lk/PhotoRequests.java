/*
 * Starts a gallery pick or a camera capture from an activity and routes the resulting image URI.
 * If a profile screen is attached as the static receiver, the URI goes straight to it; otherwise
 * it is stored as a timestamped pending note and the open-profile callback runs, so that screen
 * can later call takePending. Before the camera app starts, a camera note (URI, file path, time,
 * pid) is written so a capture can still be recovered if this process dies meanwhile. pendingUri
 * reads both notes and lets PendingPhotoState.resume choose between them. install must run while
 * the activity can still register result launchers.
 */
package rf.taxisoft.driver.android_base.lk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import rf.taxisoft.driver.android_base.R;

/**
 * Запускает выбор фото из галереи и съемку камерой из активити. Фото
 * отдается открытому профилю, а если он закрыт, сохраняется в префах до его
 * открытия.
 */
public final class PhotoRequests {

    /**
     * Every key lives in one private preferences file opened through the application context, so
     * the notes outlive the activity and the process. PENDING_* is a photo waiting for the
     * profile; CAMERA_* describes a capture in flight.
     */
    private static final String PREFS = "profile_photo_requests";
    private static final String PENDING_URI = "pending_uri";
    private static final String PENDING_AT = "pending_at";
    private static final String CAMERA_URI = "camera_uri";
    private static final String CAMERA_PATH = "camera_path";
    private static final String CAMERA_AT = "camera_at";
    /**
     * Holds the pid that launched the camera. PendingPhotoState offers a camera note only when
     * this differs from the current pid; in the same process, onShot is still due to handle the
     * result.
     */
    private static final String CAMERA_PID = "camera_pid";

    /** Получатель фото, пока открыт профиль. */
    public interface Receiver {
        void onPhoto(Uri uri);
    }

    /**
     * The one live instance. install replaces it, and uninstall clears it only for the matching
     * activity, so destroying an old activity does not drop a newer activity's instance.
     */
    private static PhotoRequests current;

    /** Экран профиля, пока он открыт. */
    private static Receiver receiver;

    private final ComponentActivity activity;
    private final Runnable openProfile;
    private final ActivityResultLauncher<PickVisualMediaRequest> pick;
    private final ActivityResultLauncher<Uri> camera;
    private final ActivityResultLauncher<String> permission;

    /**
     * Registers three launchers with fixed keys, using the activity as LifecycleOwner. androidx
     * only allows this before the activity is started. The keys let a result that arrives after
     * the activity is recreated reach the newly registered callbacks.
     */
    private PhotoRequests(ComponentActivity activity, Runnable openProfile) {
        this.activity = activity;
        this.openProfile = openProfile;
        this.pick = activity.getActivityResultRegistry().register(
                "oggo.profile_photo.pick",
                activity,
                new ActivityResultContracts.PickVisualMedia(),
                this::onPicked
        );
        this.camera = activity.getActivityResultRegistry().register(
                "oggo.profile_photo.camera",
                activity,
                new ActivityResultContracts.TakePicture(),
                this::onShot
        );
        this.permission = activity.getActivityResultRegistry().register(
                "oggo.profile_photo.camera_permission",
                activity,
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // The camera starts only after the permission is granted; a refusal just shows
                    // a hint and writes nothing to prefs.
                    if (Boolean.TRUE.equals(granted)) {
                        launchCamera();
                    } else {
                        toast("Allow the camera for " + activity.getString(R.string.brand_name) + " in the phone settings to take a photo.");
                    }
                }
        );
    }

    public static PhotoRequests install(ComponentActivity activity, Runnable openProfile) {
        current = new PhotoRequests(activity, openProfile);
        return current;
    }

    public static void uninstall(ComponentActivity activity) {
        if (current != null && current.activity == activity) {
            current = null;
        }
    }

    public static PhotoRequests get() {
        return current;
    }

    /**
     * Overwrites any earlier receiver, so the most recently attached screen gets photos.
     */
    public static void attach(Receiver target) {
        receiver = target;
    }

    public static void detach(Receiver target) {
        // Compares by identity, so a stale screen detaching after a newer one attached leaves the
        // newer one in place.
        if (receiver == target) {
            receiver = null;
        }
    }

    public void fromGallery() {
        // launch throws a RuntimeException when nothing can handle the request; that case becomes
        // a toast instead of a crash.
        try {
            pick.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } catch (RuntimeException e) {
            toast("The gallery could not be opened.");
        }
    }

    public void takePhoto() {
        // With the permission already held, the camera starts at once; otherwise the permission
        // callback in the constructor continues the flow.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            permission.launch(Manifest.permission.CAMERA);
        }
    }

    private void launchCamera() {
        try {
            File dir = new File(activity.getCacheDir(), "profile-photo");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("no cache dir");
            }
            // Empties the folder before each capture, so it holds at most the latest photo file.
            // Delete results are ignored.
            File[] old = dir.listFiles();
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }
            File file = new File(dir, "avatar-" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException when no configured provider covers the file; the catch
            // below handles that.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    file
            );
            // The note is written before launch so that pendingUri can find the file if the
            // process is killed while the camera app is in front. apply saves asynchronously.
            prefs(activity).edit()
                    .putString(CAMERA_URI, uri.toString())
                    .putString(CAMERA_PATH, file.getAbsolutePath())
                    .putLong(CAMERA_AT, System.currentTimeMillis())
                    .putInt(CAMERA_PID, android.os.Process.myPid())
                    .apply();
            camera.launch(uri);
        } catch (RuntimeException e) {
            // Removes the half-written note so it cannot be resumed later.
            clearCamera(activity);
            toast("The camera could not be opened. Choose a photo from the gallery.");
        }
    }

    private void onPicked(Uri uri) {
        if (uri != null) {
            deliver(uri);
        }
    }

    private void onShot(Boolean saved) {
        SharedPreferences prefs = prefs(activity);
        String uri = prefs.getString(CAMERA_URI, "");
        String path = prefs.getString(CAMERA_PATH, "");
        // The note is cleared before delivery, so pendingUri can no longer return the same capture
        // twice. Example: a cancelled capture gives saved false, and the empty file at the saved
        // path is deleted.
        clearCamera(activity);
        if (Boolean.TRUE.equals(saved) && !uri.isEmpty()) {
            deliver(Uri.parse(uri));
        } else if (!path.isEmpty()) {
            new File(path).delete();
        }
    }

    private void deliver(Uri uri) {
        // The static field is read once into a local, so the null check and the call use the same
        // receiver.
        Receiver target = receiver;
        if (target != null) {
            Log.i("OGGOPhoto", "photo to the open profile screen");
            target.onPhoto(uri);
            return;
        }
        Log.i("OGGOPhoto", "photo kept until the profile opens");
        // After this, the profile screen must call takePending. The pending note counts as fresh
        // for FRESH_MS, which is 15 minutes.
        prefs(activity).edit()
                .putString(PENDING_URI, uri.toString())
                .putLong(PENDING_AT, System.currentTimeMillis())
                .apply();
        openProfile.run();
    }

    public static boolean hasPending(Context context) {
        // Reads without consuming, so the notes stay unchanged.
        return pendingUri(context, false) != null;
    }

    public static Uri takePending(Context context) {
        String value = pendingUri(context, true);
        return value == null ? null : Uri.parse(value);
    }

    private static String pendingUri(Context context, boolean consume) {
        SharedPreferences prefs = prefs(context);
        String pending = prefs.getString(PENDING_URI, "");
        long pendingAt = prefs.getLong(PENDING_AT, 0L);
        String camera = prefs.getString(CAMERA_URI, "");
        String cameraPath = prefs.getString(CAMERA_PATH, "");
        long cameraAt = prefs.getLong(CAMERA_AT, 0L);
        int cameraPid = prefs.getInt(CAMERA_PID, 0);
        // File.length gives 0 for a missing file, so a capture that was never written counts as
        // empty.
        long cameraBytes = cameraPath.isEmpty() ? 0L : new File(cameraPath).length();
        long now = System.currentTimeMillis();
        int pid = android.os.Process.myPid();
        String result = PendingPhotoState.resume(
                pending, pendingAt, camera, cameraAt, cameraPid, cameraBytes, pid, now
        );
        // Peek mode returns before any edit.
        if (!consume) {
            return result;
        }
        // On consume, the pending note is always removed, whether or not it was chosen.
        SharedPreferences.Editor editor = prefs.edit()
                .remove(PENDING_URI)
                .remove(PENDING_AT);
        // Заметку камеры убираем, если отдали именно ее или если она устарела.
        boolean camerasPending = result != null && result.equals(camera);
        if (camerasPending || PendingPhotoState.cameraNoteStale(
                camera, cameraAt, cameraPid, cameraBytes, pid, now)) {
            editor.remove(CAMERA_URI)
                    .remove(CAMERA_PATH)
                    .remove(CAMERA_AT)
                    .remove(CAMERA_PID);
        }
        editor.apply();
        return result;
    }

    private static void clearCamera(Context context) {
        prefs(context).edit()
                .remove(CAMERA_URI)
                .remove(CAMERA_PATH)
                .remove(CAMERA_AT)
                .remove(CAMERA_PID)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means every caller, whatever Context it passes,
        // reaches the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void toast(String message) {
        // Each toast is also logged, so failures stay visible in logcat after the toast
        // disappears.
        Log.i("OGGOPhoto", message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
