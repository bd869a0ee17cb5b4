/*
 * Builds the form in onCreateView, then reloads the profile from /api/settings/profile on every
 * onStart and keeps the returned JSON in original, the baseline that ProfileRules.changedFields
 * compares the fields against. Inputs and the save button stay disabled until a load succeeds.
 * save sends the diff by PATCH and closes the screen on success, while handleBack asks for
 * confirmation whenever the diff is non-empty. The leaving flag lets a close pass without that
 * prompt, and onStart resets it. The ShiftsApi client is created in load, reused by save and
 * closed in onStop, and ProfilePhoto is attached and detached on the same start and stop calls.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.lk.ProfileRules;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/** Редактирование персональных данных: имя, фамилия, дата рождения и e-mail
 *  редактируются, телефон показывается только на чтение через маску. В PATCH
 *  отправляются только изменившиеся поля.
 *
 *  Аватар — DriverAvatar с фото; тап открывает выбор фото (ProfilePhoto),
 *  после смены аватар перерисовывается из DriverProfile. */
public class PersonalDetailsView extends DarkScreen implements ProfilePhoto.Host {
    private TaxiSoftApp app;
    private DriverAvatar avatar;
    private View veil;
    private EditText first, last, email;
    private TextView birth, phone, error, save;
    /**
     * Last profile object from the server, or null until the first load succeeds; while null, save
     * returns at once and handleBack never prompts.
     */
    private JSONObject original;
    /**
     * Birth date shown by the birth view, empty when not set; the picker writes it as zero-padded
     * year-month-day, which is the only shape pickDate parses back.
     */
    private String birthValue = "";
    private ShiftsApi api;
    /**
     * saving blocks a second PATCH while one is pending; leaving makes handleBack let the press
     * through once the screen has chosen to close.
     */
    private boolean saving, leaving;
    /**
     * Reports progress and results back through onPhotoBusy and onPhotoChanged below.
     */
    private final ProfilePhoto photo = new ProfilePhoto(this, this);

    @Override
    public String getTitle() {
        // A detached fragment cannot resolve resources through getString, so the title is null
        // then.
        return isAdded() ? getString(R.string.personal_details_title) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        View root = buildRoot(requireContext());
        // build adds its rows to content and sets the footer, so it runs only after the root
        // exists.
        build();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared so that a screen shown again after a save or discard prompts on back again; the
        // load on each start also refreshes original.
        leaving = false;
        load();
        photo.attach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // load creates a new client on the next start.
        if (api != null) { api.close(); api = null; }
        photo.detach();
    }

    @Override
    public void onDestroy() {
        photo.close();
        super.onDestroy();
    }

    @Override
    public boolean handleBack() {
        // The positive button sets leaving before calling back(), so any later handleBack returns
        // false and the screen can close without a second prompt.
        if (!leaving && original != null && dirty()) {
            new android.app.AlertDialog.Builder(requireContext(), rf.taxisoft.driver.android_base.controls.Ui.alertTheme())
                    .setMessage(R.string.personal_discard_title)
                    .setNegativeButton(R.string.episodes_keep_editing, null)
                    .setPositiveButton(R.string.episodes_discard, (d, w) -> { leaving = true; back(); })
                    .show();
            // Consumes the back press while the dialog is open.
            return true;
        }
        return false;
    }

    private void build() {
        Context ctx = requireContext();

        /* Аватар фото 84dp в круге + камера 32dp в бордюре фона. */
        FrameLayout holder = new FrameLayout(ctx);
        avatar = new DriverAvatar(ctx, 84, 0, Ui.BG);
        avatar.hideCar();
        holder.addView(avatar, new FrameLayout.LayoutParams(dp(84), dp(84)));

        // Dark translucent circle over the avatar, 0x99 alpha on black (about 60%), made visible
        // only while onPhotoBusy reports true.
        veil = new View(ctx);
        GradientDrawable dim = new GradientDrawable(); dim.setShape(GradientDrawable.OVAL);
        dim.setColor(0x99000000); veil.setBackground(dim); veil.setVisibility(View.GONE);
        holder.addView(veil, new FrameLayout.LayoutParams(dp(84), dp(84)));

        ImageView cam = new ImageView(ctx);
        cam.setImageResource(R.drawable.ic_ui_camera);
        cam.setColorFilter(Ui.TEXT);
        GradientDrawable camBg = new GradientDrawable(); camBg.setShape(GradientDrawable.OVAL);
        // The stroke in the screen's background colour draws a 3dp gap ring that separates the
        // camera badge from the avatar under it.
        camBg.setColor(Ui.CARD2); camBg.setStroke(dp(3), Ui.BG);
        cam.setBackground(camBg);
        cam.setPadding(dp(8), dp(8), dp(8), dp(8));
        holder.addView(cam, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.END | Gravity.BOTTOM));
        // The whole avatar block is the tap target, and choose gets true when the cached profile
        // already has a photo URL.
        holder.setOnClickListener(v ->
                photo.choose(!DriverProfile.get(app).avatarUrl.isEmpty()));
        LinearLayout.LayoutParams av = new LinearLayout.LayoutParams(dp(84), dp(84));
        av.gravity = Gravity.CENTER_HORIZONTAL; av.topMargin = dp(6); av.bottomMargin = dp(10);
        content.addView(holder, av);
        // Drawn from the cached profile right away, before the server load finishes.
        avatar.bind(DriverProfile.get(app));

        first = field(getString(R.string.personal_first_name), InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        last = field(getString(R.string.personal_last_name), InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        birth = pickerField(getString(R.string.personal_birth_date));
        birth.setOnClickListener(v -> pickDate());

        email = field(getString(R.string.personal_email),
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        phone = pickerField(getString(R.string.personal_phone));
        ((View) phone.getParent()).setAlpha(0.7f);
        hint(getString(R.string.personal_phone_hint));

        error = label(13, Ui.RED_TEXT, false);
        error.setSingleLine(false);
        error.setPadding(dp(4), dp(10), dp(4), 0);
        error.setVisibility(View.GONE);
        content.addView(error);

        save = primaryButton(getString(R.string.episodes_save), this::save);
        setFooter(save);
        // Everything stays disabled until load succeeds, so nothing can be edited or saved against
        // a null original; disabled also stops the birth row's click.
        enable(false);
    }

    private EditText field(String caption, int inputType) {
        LinearLayout box = fieldBox(caption);
        EditText input = new EditText(requireContext());
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.alpha(Ui.TEXT, 88));
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setPadding(0, dp(2), 0, dp(2));
        // Callers pass only a flag or variation, so TYPE_CLASS_TEXT is OR-ed in to give them a
        // class to apply to.
        input.setInputType(inputType | InputType.TYPE_CLASS_TEXT);
        box.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /** Поле только для показа значения, без ввода с клавиатуры: дата выбирается
     *  пикером, телефон только на чтение. */
    private TextView pickerField(String caption) {
        LinearLayout box = fieldBox(caption);
        TextView value = label(16, Ui.TEXT, false);
        value.setPadding(0, dp(4), 0, dp(4));
        box.addView(value, new LinearLayout.LayoutParams(-1, -2));
        return value;
    }

    private LinearLayout fieldBox(String caption) {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14), dp(8), dp(14), dp(6));
        box.setBackground(rounded(Ui.CARD, 14, true));
        TextView cap = label(11, Ui.GRAY, true);
        // Locale.ROOT keeps the uppercasing independent of the device language.
        cap.setText(caption.toUpperCase(Locale.ROOT));
        cap.setLetterSpacing(0.05f);
        box.addView(cap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        content.addView(box, lp);
        return box;
    }

    /** Стандартный диалог выбора даты, не позже сегодняшнего дня. Пустое
     *  значение — кнопкой «Очистить». */
    private void pickDate() {
        Calendar cal = Calendar.getInstance();
        // With no stored date the picker opens on 1 January thirty years before the current year;
        // months are zero-based here, as DatePickerDialog expects.
        int y0 = cal.get(Calendar.YEAR) - 30, m0 = 0, d0 = 1;
        // Only a 10-character value is read, by fixed positions: 1990-07-15 gives y0=1990, m0=6,
        // d0=15. On a NumberFormatException the parts already parsed keep their new values and the
        // rest keep the defaults.
        if (birthValue.length() == 10) {
            try {
                y0 = Integer.parseInt(birthValue.substring(0, 4));
                m0 = Integer.parseInt(birthValue.substring(5, 7)) - 1;
                d0 = Integer.parseInt(birthValue.substring(8, 10));
            } catch (NumberFormatException ignored) {}
        }
        DatePickerDialog dp = new DatePickerDialog(requireContext(), Ui.alertTheme(),
                (view, y, m, d) -> {
                    // The listener's month is zero-based, hence +1, and Locale.US keeps ASCII
                    // digits: 5 March 1991 (m=2) becomes 1991-03-05.
                    birthValue = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
                    showBirth();
                }, y0, m0, d0);
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.setButton(DatePickerDialog.BUTTON_NEUTRAL,
                getString(R.string.personal_clear), (d, w) -> {
                    birthValue = "";
                    showBirth();
                });
        dp.show();
    }

    private void showBirth() {
        // Empty shows a placeholder text in a faded colour instead of a blank row.
        birth.setText(birthValue.isEmpty()
                ? app.getString(R.string.personal_not_set) : birthValue);
        birth.setTextColor(birthValue.isEmpty() ? Ui.alpha(Ui.TEXT, 88) : Ui.TEXT);
    }

    private void load() {
        if (api != null) api.close();
        api = new ShiftsApi(app);
        api.request("GET", "/api/settings/profile", null, new ShiftsApi.Callback() {
            public void onSuccess(JSONObject r) {
                // Returns early if the form views were never built.
                if (first == null) return;
                JSONObject p = r.optJSONObject("data");
                // Accepts the profile either wrapped in data or as the top-level object.
                if (p == null) p = r;
                // Measured against the previous original before it is replaced. On a reload over
                // unsaved edits the fields keep the user's text and only the baseline moves; with
                // no previous original the fields are always filled.
                boolean wasDirty = original != null && dirty();
                original = p;
                if (!wasDirty) {
                    first.setText(clean(p.optString("first_name")));
                    last.setText(clean(p.optString("last_name")));
                    email.setText(clean(p.optString("email")));
                    birthValue = rf.taxisoft.driver.android_base.lk.ProfileRules
                            .datePart(p.optString("birth_date"));
                    showBirth();
                }
                // Phone is not editable, so it is refreshed on every load.
                phone.setText(ProfileRules.maskedPhone(p.optString("phone")));
                error.setVisibility(View.GONE);
                enable(true);
            }
            public void onError(String m) {
                // On a failed first load the form stays disabled; on a failed reload it keeps the
                // state of the earlier success.
                showError(app.getString(R.string.personal_load_failed,
                        ProfileRules.errorText(m, app.getString(R.string.rules_save_failed))));
            }
        });
    }

    /**
     * Recomputed from the current field text on each call; dirty and save use its key count as the
     * number of changed fields.
     */
    private JSONObject changes() {
        return ProfileRules.changedFields(original, first.getText().toString(),
                last.getText().toString(), birthValue, email.getText().toString());
    }

    private boolean dirty() { return changes().length() > 0; }

    private void save() {
        if (saving || original == null) return;
        JSONObject changes = changes();
        // Nothing changed: close without any request.
        if (changes.length() == 0) { leaving = true; back(); return; }
        // The first name is required, but this is checked only once there is something to send.
        if (first.getText().toString().trim().isEmpty()) {
            showError(getString(R.string.personal_first_name_required));
            return;
        }
        // Set before the request so repeated taps on save return early until a callback clears it.
        saving = true;
        save.setText(R.string.new_shift_saving);
        error.setVisibility(View.GONE);
        api.request("PATCH", "/api/settings/profile", changes, new ShiftsApi.Callback() {
            public void onSuccess(JSONObject r) {
                saving = false;
                if (save == null) return;
                save.setText(R.string.episodes_save);
                /* Обновляем кеш профиля после сохранения. */
                DriverProfile.refresh(app);
                android.widget.Toast.makeText(requireContext(), R.string.personal_saved,
                        android.widget.Toast.LENGTH_SHORT).show();
                // Set before back() so handleBack does not intercept the closing.
                leaving = true;
                back();
            }
            public void onError(String m) {
                // Cleared on failure so the user can fix the fields and press save again.
                saving = false;
                if (save == null) return;
                save.setText(R.string.episodes_save);
                showError(ProfileRules.errorText(m,
                        app.getString(R.string.rules_save_failed)));
            }
        });
    }

    private void showError(String e) {
        if (error == null) return;
        error.setText(e);
        error.setVisibility(View.VISIBLE);
    }

    private void enable(boolean on) {
        first.setEnabled(on); last.setEnabled(on); email.setEnabled(on); birth.setEnabled(on);
        save.setAlpha(on ? 1f : 0.5f);
        save.setEnabled(on);
    }

    /**
     * Maps null and the literal text "null", which optString returns for a JSON null, to empty,
     * and trims everything else.
     */
    private static String clean(String s) {
        return (s == null || "null".equals(s)) ? "" : s.trim();
    }

    @Override
    public void onPhotoBusy(boolean busy) {
        if (veil != null) veil.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPhotoChanged() {
        // Redraws from DriverProfile, which holds the new photo after the change.
        if (avatar != null) avatar.bind(DriverProfile.get(app));
    }
}
