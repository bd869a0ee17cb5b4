/*
 * Builds a fixed-size circular driver avatar with a small car badge, and fills it from a
 * DriverProfile. Initials on a gradient oval sit at the bottom, a photo view is stacked over them,
 * and the car badge is added last so it draws above both. bind refreshes the initials on every
 * call, but it starts an image load only when a URL differs from the last one bound. Each load
 * finishes on the UI thread and is applied only if its URL still matches the photoUrl or carUrl
 * field, so fast rebinding cannot leave a stale picture.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ImageUtils;

/** Аватар водителя + «бейдж» с фото авто. Чистый UI: биндится к уже собранному
 *  {@link DriverProfile}. Фото подставляются только при удачной загрузке — иначе остаются
 *  инициалы/иконка (никакого «битого» изображения). Цвет окантовки бейджа задаёт вызывающий. */
final class DriverAvatar extends FrameLayout {
    /**
     * Display density, read once; dp() multiplies by it to turn dp into pixels.
     */
    private final float density;
    private final TextView initials;
    private final ImageView photo;
    private final ImageView car;
    /**
     * Padding around the placeholder car icon, kept so it can be restored when the car URL becomes
     * empty; a loaded car photo uses a 2dp padding instead.
     */
    private final int carPad;
    /**
     * These fields hold the most recently requested URLs, and load callbacks compare against them;
     * starting at "" means a first bind with empty URLs starts no load.
     */
    private String photoUrl = "";
    private String carUrl = "";

    DriverAvatar(Context c, int dp, int badgeDp, int badgeStroke) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        setClipChildren(false); // бейдж вылезает за границы аватара
        int size = dp(dp);

        initials = new TextView(c);
        initials.setGravity(Gravity.CENTER);
        initials.setTextColor(Ui.ON_ACCENT);
        initials.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Text size is 34% of the avatar size, e.g. a 48dp avatar gives about 16.3sp initials.
        initials.setTextSize(dp * 0.34f);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {Ui.PURPLE, ColorUtils.blendARGB(Ui.PURPLE, Color.WHITE, 0.35f)});
        bg.setShape(GradientDrawable.OVAL);
        initials.setBackground(bg);
        addView(initials, new LayoutParams(size, size));

        photo = new ImageView(c);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Hidden until a photo actually loads, so the initials underneath show through.
        photo.setVisibility(GONE);
        addView(photo, new LayoutParams(size, size));

        car = new ImageView(c);
        car.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(Ui.CARD2);
        // The badge corner radius is 30% of the badge size, e.g. a 20dp badge gets 6dp corners.
        cbg.setCornerRadius(dp(badgeDp * 0.3f));
        cbg.setStroke(dp(2), badgeStroke);
        car.setBackground(cbg);
        carPad = dp(badgeDp * 0.18f);
        car.setPadding(carPad, carPad, carPad, carPad);
        car.setImageResource(R.drawable.ic_ui_car);
        car.setColorFilter(Ui.GRAY);
        LayoutParams lp = new LayoutParams(dp(badgeDp), dp(badgeDp), Gravity.END | Gravity.BOTTOM);
        // Negative margins push the badge past the right and bottom edges, e.g. by 5dp and 3.4dp
        // for a 20dp badge; it stays visible only because clipping was turned off above.
        lp.rightMargin = -dp(badgeDp * 0.25f);
        lp.bottomMargin = -dp(badgeDp * 0.17f);
        addView(car, lp);

        setLayoutParams(new LayoutParams(size, size));
    }

    /** Вариант без бейджа авто. */
    void hideCar() {
        car.setVisibility(GONE);
    }

    void bind(DriverProfile p) {
        initials.setText(DriverProfile.initials(p.name));
        // The URL fields of a DriverProfile default to "", so equals never sees null here.
        if (!p.avatarUrl.equals(photoUrl)) {
            photoUrl = p.avatarUrl;
            // The old photo is hidden at once, so initials show while the new one loads or if it
            // fails.
            photo.setVisibility(GONE);
            if (!photoUrl.isEmpty()) load(photoUrl, photo, true);
        }
        if (!p.carPhotoUrl.equals(carUrl)) {
            carUrl = p.carPhotoUrl;
            if (carUrl.isEmpty()) {
                // Restores padding, icon and gray tint, because a loaded car photo had replaced
                // all three.
                car.setPadding(carPad, carPad, carPad, carPad);
                car.setImageResource(R.drawable.ic_ui_car);
                car.setColorFilter(Ui.GRAY);
            } else {
                // Unlike the avatar, the old car image stays visible until the new one arrives.
                load(carUrl, car, false);
            }
        }
    }

    private void load(String url, ImageView target, boolean circle) {
        ImageUtils.LoadImage(url).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
            @Override
            protected Void run(TaskResult<Bitmap> r) throws Exception {
                // A failed or unfinished task gives null, and the view is then left as it is.
                Bitmap raw = r.isComplete() ? r.getResult() : null;
                // Ответ отбрасывается, если URL за время загрузки сменился.
                if (raw == null || !url.equals(circle ? photoUrl : carUrl)) return null;
                RoundedBitmapDrawable rd = RoundedBitmapDrawableFactory.create(getResources(), raw);
                if (circle) rd.setCircular(true);
                else rd.setCornerRadius(raw.getWidth() * 0.2f);
                // Removes the gray tint that was set for the placeholder icon.
                target.clearColorFilter();
                if (!circle) target.setPadding(dp(2), dp(2), dp(2), dp(2));
                target.setImageDrawable(rd);
                if (circle) target.setVisibility(VISIBLE);
                return null;
            }
        });
    }

    private int dp(float v) {
        // Rounds to the nearest pixel, e.g. 10dp at density 2.75 gives (int) 28.0 = 28.
        return (int) (v * density + 0.5f);
    }
}
