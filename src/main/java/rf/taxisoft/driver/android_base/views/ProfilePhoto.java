/*
 * Lets the driver change the profile photo from a bottom sheet. Camera and gallery requests go out
 * through PhotoRequests, and the chosen Uri comes back to open through the registered receiver.
 * open decodes on a single worker thread and posts back to the main thread, which shows a
 * full-screen crop dialog. upload then compresses the crop to JPEG, posts it as multipart to the
 * files host and hands the returned uuid to save, which PATCHes the profile; remove PATCHes a null
 * uuid the same way. The busy flag is set before each background step and cleared when it finishes
 * or fails, with Host told each time; attach and detach go in pairs, and close stops the worker.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.lk.PhotoRequests;
import rf.taxisoft.driver.android_base.lk.ProfileRules;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/** The photo part of the profile: pick (camera/gallery), crop, upload, save, remove. */
final class ProfilePhoto {

    /** Side in pixels of the cropped photo that is uploaded. */
    private static final int MAX_SIDE = 1024;
    /**
     * Long side the source is sampled down to (by powers of two) before cropping. Decoding runs on
     * the worker thread.
     */
    private static final int DECODE_SIDE = MAX_SIDE * 2;

    /**
     * Implemented by the owning screen; ProfilePhoto calls it from setBusy and after a successful
     * profile PATCH.
     */
    interface Host {
        /** The busy state of the photo operation changed. */
        void onPhotoBusy(boolean busy);

        /** The photo changed (saved or removed); re-paint the card. */
        void onPhotoChanged();
    }

    private final Fragment fragment;
    private final Host host;
    /**
     * One thread, so decode and upload jobs run one at a time in the order they were submitted;
     * close interrupts the running one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker results are posted here so dialogs, toasts and Host calls happen on the main thread;
     * close drops whatever is still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Read by choose to refuse a second sheet while a decode, upload or PATCH is running, and
     * exposed through isBusy.
     */
    private boolean busy;

    // Kept in a field so that attach and detach get the same receiver instance.
    private final PhotoRequests.Receiver receiver = this::open;

    ProfilePhoto(Fragment fragment, Host host) {
        this.fragment = fragment;
        this.host = host;
    }

    // ---------- receiver + pending ----------

    /**
     * Registers the receiver with {@link PhotoRequests#attach}. If a photo was chosen while this screen
     * was away, it is opened at once.
     */
    void attach() {
        // The receiver is registered before the pending Uri is taken, so a result that comes in
        // from now on goes straight to open.
        PhotoRequests.attach(receiver);

        Context ctx = fragment.getContext();
        // A null context means the fragment is not attached, and the pending lookup is skipped.
        Uri pending = ctx != null ? PhotoRequests.takePending(ctx) : null;
        if (pending != null) {
            Log.i("OGGOPhoto", "resuming the photo chosen while the screen was away");
            open(pending);
        }
    }

    void detach() {
        // Passes the same receiver instance that attach registered.
        PhotoRequests.detach(receiver);
    }

    boolean isBusy() {
        return busy;
    }

    // ---------- choose ----------

    void choose(boolean hasPhoto) {
        Context ctx = fragment.getContext();
        // Without a context there is nothing to build the sheet with; while busy, no new action
        // may start.
        if (ctx == null || busy)
            return;

        // Bottom sheet with rounded top corners.
        android.widget.LinearLayout root = Ui.column(ctx);
        root.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 18));
        GradientDrawable bg =
                new GradientDrawable();
        bg.setColor(Ui.SHEET);
        float r = Ui.dp(ctx, 20);
        // Eight values as x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners: the top two are rounded, the bottom two square.
        bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        root.setBackground(bg);

        View handle = new View(ctx);
        handle.setBackground(Ui.shape(ctx, Ui.alpha(Ui.TEXT, 64), 2));
        android.widget.LinearLayout.LayoutParams handleLp =
                new android.widget.LinearLayout.LayoutParams(Ui.dp(ctx, 36), Ui.dp(ctx, 4));
        handleLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = Ui.dp(ctx, 12);
        root.addView(handle, handleLp);

        TextView title = Ui.text(ctx, ctx.getString(R.string.photo_title), 17, Ui.TEXT, true);
        title.setPadding(Ui.dp(ctx, 6), 0, 0, Ui.dp(ctx, 8));
        root.addView(title);

        // Created before the rows so that each row action can dismiss it.
        BottomSheetDialog sheet = new BottomSheetDialog(ctx, Ui.sheetTheme());
        // Each action closes the sheet before it starts.
        fallbackRow(root, R.drawable.ic_ui_camera, ctx.getString(R.string.photo_take), Ui.TEXT, () -> {
            sheet.dismiss();
            takePhoto();
        });
        fallbackRow(root, R.drawable.ic_ui_image, ctx.getString(R.string.photo_gallery), Ui.TEXT, () -> {
            sheet.dismiss();
            fromGallery();
        });
        // The remove row appears only when the caller says a photo exists.
        if (hasPhoto)
            fallbackRow(root, R.drawable.ic_ui_trash, ctx.getString(R.string.photo_remove), Ui.RED_TEXT, () -> {
                sheet.dismiss();
                remove();
            });

        TextView cancel = Ui.text(ctx, ctx.getString(R.string.episodes_cancel), 15, Ui.TEXT, true);
        cancel.setGravity(android.view.Gravity.CENTER);
        cancel.setBackground(Ui.touch(ctx, Ui.shape(ctx, Ui.CARD2, 14), 14));
        cancel.setOnClickListener(v -> sheet.dismiss());
        root.addView(cancel, Ui.margins(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(ctx, 50), 0, Ui.dp(ctx, 8), 0, 0));

        sheet.setContentView(root);
        sheet.setCanceledOnTouchOutside(true);
        // Skip the collapsed state; the sheet opens fully expanded.
        sheet.getBehavior().setSkipCollapsed(true);

        Window w = sheet.getWindow();
        if (w != null) {
            // Dim behind the sheet and match the navigation bar to it.
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.45f);
            w.setNavigationBarColor(Ui.SHEET);
            Ui.barIcons(w);
        }

        // The sheet's own container is looked up after show; clearing its color leaves the rounded
        // background of root visible.
        sheet.show();
        android.view.View bottom = sheet.findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
        if (bottom != null)
            bottom.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Forcing the expanded state after show, together with skipCollapsed, opens the sheet at
        // full height.
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /** One row of the sheet — icon + title, touch backing accompanying the radius. */
    private void fallbackRow(android.widget.LinearLayout root, int icon, String text, int color, Runnable action) {
        Context ctx = root.getContext();
        android.widget.LinearLayout row = Ui.row(ctx);
        row.setPadding(Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10), 0);
        row.setBackground(Ui.touch(ctx, Ui.shape(ctx, Color.TRANSPARENT, 12), 12));

        ImageView ic = new ImageView(ctx);
        ic.setImageResource(icon);
        ic.setColorFilter(color);
        row.addView(ic, new android.widget.LinearLayout.LayoutParams(
                Ui.dp(ctx, 22), Ui.dp(ctx, 22)));

        TextView label = Ui.text(ctx, text, 16, color, true);
        // Weight 1 lets the label take the width left after the icon.
        row.addView(label, Ui.margins(0, -2, Ui.dp(ctx, 14), 0, 0, 0));
        ((android.widget.LinearLayout.LayoutParams) label.getLayoutParams()).weight = 1;

        row.setOnClickListener(v -> action.run());
        // -1 is MATCH_PARENT, so each row spans the sheet at a fixed 52dp height.
        root.addView(row, new android.widget.LinearLayout.LayoutParams(-1, Ui.dp(ctx, 52)));
    }

    /** Camera capture through {@link PhotoRequests}. */
    void takePhoto() {
        // With no PhotoRequests instance, a failure toast is shown and nothing else happens;
        // otherwise the result returns later through the receiver into open.
        PhotoRequests sink = PhotoRequests.get();
        if (sink == null) {
            toast(str(R.string.photo_camera_failed));
            return;
        }
        sink.takePhoto();
    }

    /** Gallery pick through {@link PhotoRequests}. */
    void fromGallery() {
        PhotoRequests sink = PhotoRequests.get();
        if (sink == null) {
            toast(str(R.string.photo_gallery_failed));
            return;
        }
        sink.fromGallery();
    }

    // ---------- open + crop ----------

    /** Decodes the picture on the worker thread, then opens the crop screen. */
    private void open(Uri uri) {
        Context ctx = fragment.getContext();
        if (ctx == null)
            return;

        // The worker holds only the application context, which outlives the fragment.
        Context app = ctx.getApplicationContext();
        // Busy is set before the job is queued and cleared in the main-thread post, whether
        // decoding gave a bitmap or null.
        setBusy(true);
        worker.execute(() -> {
            Bitmap bmp = decode(app, uri);
            main.post(() -> {
                setBusy(false);
                if (bmp == null) {
                    toast(str(R.string.photo_open_failed));
                    return;
                }
                crop(bmp);
            });
        });
    }

    private void crop(Bitmap source) {
        Context ctx = fragment.getContext();
        if (ctx == null)
            return;

        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.BLACK);

        // The decoded bitmap goes to the crop view, which cuts the square that Use takes at
        // MAX_SIDE.
        CropImageView image = new CropImageView(ctx, source);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));

        TextView title = Ui.text(ctx, ctx.getString(R.string.photo_crop_title), 17, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        tlp.topMargin = Ui.dp(ctx, 28);
        root.addView(title, tlp);

        LinearLayout bar = Ui.row(ctx);
        TextView cancel = button(ctx, ctx.getString(R.string.episodes_cancel), -14013905);
        TextView use = button(ctx, ctx.getString(R.string.photo_use), Ui.PURPLE);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(ctx, 52), 1));
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 52), 1);
        ulp.leftMargin = Ui.dp(ctx, 10);
        bar.addView(use, ulp);

        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        blp.setMargins(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 28));
        root.addView(bar, blp);

        // Full-screen dialog without the system bars.
        Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Cancel just closes the dialog; nothing is uploaded and busy was already cleared in open.
        cancel.setOnClickListener(v -> dialog.dismiss());
        use.setOnClickListener(v -> {
            // Take the crop before the dialog goes away.
            Bitmap cropped = image.crop(MAX_SIDE);
            dialog.dismiss();
            upload(cropped);
        });

        dialog.setContentView(root);
        dialog.show();
    }

    private TextView button(Context ctx, String text, int color) {
        // Only the accent fill gets the on-accent text color; any other fill gets white text.
        TextView tv = Ui.text(ctx, text, 16, color == Ui.PURPLE ? Ui.ON_ACCENT : Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv.setBackground(Ui.touch(ctx, Ui.shape(ctx, color, 14), 14));
        return tv;
    }

    // ---------- upload ----------

    private void upload(Bitmap cropped) {
        Context ctx = fragment.getContext();
        if (ctx == null)
            return;

        TaxiSoftApp app = TaxiSoftApp.getApp(fragment);
        // An empty origin ends here with a toast, before busy is set, so no upload and no state
        // change happen.
        String origin = FilesHost.origin(ctx);
        if (origin.isEmpty()) {
            toast(ctx.getString(R.string.photo_not_configured));
            return;
        }
        // Read now on the main thread so the worker can build its error message without a context.
        String noFile = ctx.getString(R.string.photo_no_file);

        setBusy(true);
        worker.execute(() -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // JPEG at quality 82, held in memory for the request body.
                cropped.compress(Bitmap.CompressFormat.JPEG, 82, bytes);

                JSONObject reply = post(origin + "/files/upload", bytes.toByteArray());
                // A reply without a uuid is turned into an exception carrying noFile and ends in
                // the catch below; the url may be empty.
                String uuid = reply.optString("uuid", "");
                String url = reply.optString("url", "");
                if (uuid.isEmpty())
                    throw new IllegalStateException(noFile);

                // Busy stays set here: save goes on to patch, which sets it again and clears it
                // when the PATCH completes.
                main.post(() -> save(app, uuid, url));
            } catch (Exception e) {
                main.post(() -> {
                    setBusy(false);
                    toast(str(R.string.photo_upload_failed, ProfileRules
                            .errorText(e.getMessage(), str(R.string.rules_save_failed))));
                });
            }
        });
    }

    private JSONObject post(String url, byte[] jpeg) throws Exception {
        // A new client for each upload, with retries off; the 60-second call timeout caps the
        // whole exchange, connect and read included.
        OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        // Multipart form with one part named file, with a filename like avatar-<millis>.jpg.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar-" + System.currentTimeMillis() + ".jpg",
                        RequestBody.create(jpeg, MediaType.get("image/jpeg")))
                .build();
        Request request = new Request.Builder().url(url)
                .header("Accept", "application/json").post(body).build();

        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status check, inside try-with-resources so the response
            // is closed; a 413 reply throws "HTTP 413", and a 2xx body that is not JSON throws
            // from the JSONObject constructor.
            String raw = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful())
                throw new IllegalStateException("HTTP " + response.code());
            return new JSONObject(raw);
        }
    }

    /**
     * PATCH the profile with the uploaded uuid.
     */
    private void save(TaxiSoftApp app, String uuid, String url) {
        JSONObject patch = new JSONObject();
        try {
            // The key is a constant and the value a non-null string, so the ignored JSONException
            // is not expected here.
            patch.put("image_uuid", uuid);
        }
        catch (JSONException ignored) {
        }

        patch(app, patch, () -> {
            // The avatar takes the url from the upload reply, which may be empty when the server
            // sent none.
            DriverProfile.setAvatar(url);
            toast(str(R.string.photo_updated));
        }, R.string.photo_save_failed);
    }

    // ---------- remove ----------

    /**
     * Clears the photo by sending {@code image_uuid: null} in a PATCH of the profile.
     */
    void remove() {
        TaxiSoftApp app = TaxiSoftApp.getApp(fragment);

        JSONObject patch = new JSONObject();
        try {
            // JSONObject.NULL is written out as a JSON null; putting a plain null would remove the
            // key instead of sending it.
            patch.put("image_uuid", JSONObject.NULL);
        }
        catch (JSONException ignored) {
        }

        // patch sets busy again itself, so the flag is true from this point either way.
        setBusy(true);
        patch(app, patch, () -> {
            DriverProfile.setAvatar("");
            toast(str(R.string.photo_removed));
        }, R.string.photo_remove_failed);
    }

    private void patch(TaxiSoftApp app, JSONObject patch, Runnable done, int failure) {
        setBusy(true);
        // A new ShiftsApi for each request, closed in both callbacks.
        ShiftsApi api = new ShiftsApi(app);
        api.request("PATCH", "/api/settings/profile", patch, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject r) {
                // Order on success: close the client, clear busy, run done (avatar and toast),
                // reload the profile, and only then ask the host to repaint.
                api.close();
                setBusy(false);
                done.run();
                DriverProfile.refresh(app); // reload the profile from the backend
                host.onPhotoChanged();
            }

            @Override
            public void onError(String error) {
                api.close();
                setBusy(false);
                // failure is a string id with one format argument, filled by errorText from the
                // server error or the generic save-failed text.
                toast(str(failure, ProfileRules.errorText(error, str(R.string.rules_save_failed))));
            }
        });
    }

    // ---------- status ----------

    private void setBusy(boolean busy) {
        // Host is told on every call, even when the value does not change.
        this.busy = busy;
        host.onPhotoBusy(busy);
    }

    private String str(int id, Object... args) {
        Context ctx = fragment.getContext();
        // Without a context the result is an empty string; toast then logs it and shows nothing.
        return ctx == null ? "" : ctx.getString(id, args);
    }

    private void toast(String message) {
        // Always logged; the toast appears only while a context is available.
        Log.i("OGGOPhoto", message);
        Context ctx = fragment.getContext();
        if (ctx != null)
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the dimensions first ({@code inJustDecodeBounds}), then decodes with a power-of-two
     * {@code inSampleSize} so the long side stays at or above {@link #DECODE_SIDE} without going much
     * over it, and applies the EXIF orientation. Returns null when the picture cannot be read.
     */
    static Bitmap decode(Context ctx, Uri uri) {
        try {
            BitmapFactory.Options measure = new BitmapFactory.Options();
            measure.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, measure);
            }
            if (measure.outWidth <= 0 || measure.outHeight <= 0)
                return null;

            // The sample doubles while half the long side at the next step is still at least 2048.
            // For 8000x6000, 8000/2=4000 gives 2, then 8000/4=2000 stops, so sample 2 gives a 4000
            // side; for 4000x3000, 4000/2=2000 keeps sample 1.
            int sample = 1;
            while (Math.max(measure.outWidth, measure.outHeight) / (sample * 2) >= DECODE_SIDE)
                sample *= 2;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;

            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null)
                return null;

            // Apply the EXIF orientation; decoding does not rotate the pixels.
            int rotation = 0;
            // ExifInterface from a stream needs API 24; on older devices the rotation stays 0 and
            // the bitmap is returned as decoded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        int o = new ExifInterface(in).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // Only the three plain rotations are handled; mirrored or transposed
                        // orientations leave the rotation at 0.
                        if (o == ExifInterface.ORIENTATION_ROTATE_90)
                            rotation = 90;
                        else if (o == ExifInterface.ORIENTATION_ROTATE_180)
                            rotation = 180;
                        else if (o == ExifInterface.ORIENTATION_ROTATE_270)
                            rotation = 270;
                    }
                } catch (Exception ignored) {
                }
            }
            if (rotation == 0)
                return bitmap;

            Matrix m = new Matrix();
            m.postRotate(rotation);
            // Filtered rotation into a new bitmap; at 90 or 270 degrees the width and height swap.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    void close() {
        // Interrupts the running job and drops every queued main-thread post, so no dialog, toast
        // or busy change from the worker arrives after this.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Forwards to the shared dp conversion.
     */
    private static int dp(Context c, float dp) {
        return Ui.dp(c, dp);
    }
}
