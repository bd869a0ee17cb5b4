/*
 * Builds a settings screen for one signal sound, which a subclass supplies through sound(),
 * titleRes() and introRes(). The screen can show an on/off switch, a list of selectable sounds
 * each with a preview button, and a volume slider. The layout is a vertical LinearLayout inside a
 * ScrollView, created in onCreateView and rebuilt from scratch by render() on every resume and
 * after every change the user makes, so it shows what SignalSound currently reports. Previews go
 * through listen(), which toggles playback, and onStop halts any sound still playing. Subclasses
 * can add a volume note and a hint section through two optional hooks.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Slider;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.utils.SignalSound;

public abstract class SignalSoundView extends INavigationItem {
    /**
     * Root column that render() clears and refills; it is null until onCreateView runs, and
     * render() checks for that before doing anything.
     */
    protected LinearLayout _content;

    @Override
    public String getTitle() {
        // getString needs the screen to be attached, so a detached screen reports no title rather
        // than throwing.
        return isAdded() ? getString(titleRes()) : null;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The layout is built in code; fillViewport lets the column stretch to the full viewport
        // height when the content is shorter than the screen.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(Ui.BG);
        scroll.setFillViewport(true);
        _content = new LinearLayout(requireContext());
        _content.setOrientation(LinearLayout.VERTICAL);
        _content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(_content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up any change to the stored sound settings made while
        // the screen was hidden.
        render();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any playback, such as a preview started here, so it does not keep sounding after
        // the screen leaves view.
        SignalSound.stop();
    }

    /**
     * Discards every child of _content and rebuilds the whole screen from the current SignalSound
     * state; click handlers save their change and call render() again instead of updating views in
     * place. Views are appended in order: intro, switch card, hint, sound list, volume card, and
     * card() uses the running child count for spacing.
     */
    private void render() {
        // Skipped before the view exists or once the screen is detached, since every step below
        // needs a Context.
        if (_content == null || getContext() == null) return;
        Context context = requireContext();
        _content.removeAllViews();
        SignalSound sound = sound();
        boolean enabled = sound.enabled(context);

        TextView intro = text(getString(introRes()), 15, Ui.GRAY, false);
        intro.setPadding(dp(4), 0, dp(4), dp(14));
        _content.addView(intro);

        // Sounds whose switchable flag is false get no switch card and are shown as enabled or not
        // purely from enabled().
        if (sound.switchable) {
            LinearLayout switchRow = row(card(), false);
            texts(switchRow, getString(R.string.msg_sound_enabled),
                    getString(enabled ? R.string.msg_sound_on : R.string.msg_sound_off), false);
            SwitchCompat switcher = new SwitchCompat(context);
            switcher.setChecked(enabled);
            switcher.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
            // The checked state is listed first because ColorStateList uses the first matching
            // entry; the empty state set matches anything and so supplies the unchecked colour.
            switcher.setTrackTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{Ui.GREEN, Ui.switchOff()}));
            // Saves the new state and rebuilds, which refreshes the on/off subtitle and the
            // dimming of the cards below.
            switcher.setOnCheckedChangeListener((button, checked) -> {
                sound.setEnabled(context, checked);
                render();
            });
            switchRow.addView(switcher, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Tapping anywhere in the row flips the switch, which in turn fires the listener
            // above.
            switchRow.setOnClickListener(view -> switcher.toggle());
        }
        // The hint hook runs only while sound is on, so anything it adds lands between the switch
        // card and the sound list.
        if (enabled) phoneHint(context);

        LinearLayout soundList = card();
        // When sound is off the list is only dimmed to 55% opacity; its rows still accept taps.
        soundList.setAlpha(enabled ? 1f : .55f);
        String selected = sound.selected(context);
        String[] ids = sound.ids();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            boolean active = id.equals(selected);
            // Every row but the last gets a divider: with three ids, rows 0 and 1 get one and row
            // 2 does not.
            LinearLayout row = row(soundList, i < ids.length - 1);
            row.addView(check(active), new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView title = texts(row, getString(title(id)), getString(detail(id)), true);
            if (active) title.setTextColor(Ui.PURPLE_SOFT);
            row.addView(listenButton(context, id), new LinearLayout.LayoutParams(dp(44), dp(44)));
            row.setContentDescription(getString(title(id)));
            // Selecting a sound saves it and rebuilds, so the check mark and highlighted title
            // move to the tapped row.
            row.setOnClickListener(view -> {
                sound.select(context, id);
                render();
            });
        }

        LinearLayout volumeCard = card();
        volumeCard.setAlpha(enabled ? 1f : .55f);
        LinearLayout volumeRow = new LinearLayout(context);
        volumeRow.setOrientation(LinearLayout.VERTICAL);
        volumeRow.setPadding(dp(14), dp(12), dp(14), dp(8));
        LinearLayout volumeTitle = new LinearLayout(context);
        volumeTitle.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(getString(R.string.msg_sound_volume), 16, Ui.TEXT, true);
        volumeTitle.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Starts with the stored volume; the slider listener below keeps this label in step while
        // dragging.
        TextView value = text(sound.volume(context) + "%", 20, Ui.PURPLE_SOFT, true);
        volumeTitle.addView(value);
        volumeRow.addView(volumeTitle);
        // The listener updates the label on every change but saves and previews only when fromUser
        // is true, so changes made from code neither store a volume nor play a sound.
        Slider slider = new Slider(context).range(10, 100, 10).value(sound.volume(context))
                .labels(getString(R.string.slider_quiet), getString(R.string.slider_loud))
                .format(percent -> percent + "%")
                .listener((percent, fromUser) -> {
                    value.setText(percent + "%");
                    if (!fromUser) return;
                    sound.setVolume(context, percent);
                    // Plays the selected sound so the new level can be heard; because listen()
                    // toggles, if that sound is already playing this call stops it instead.
                    listen(context, sound.selected(context));
                });
        slider.setContentDescription(getString(R.string.msg_sound_volume));
        volumeRow.addView(slider, Ui.margins(-1, -2, 0, dp(4), 0, 0));
        // A subclass returning 0 from volumeNoteRes() gets no note line.
        if (volumeNoteRes() != 0) {
            TextView note = text(getString(volumeNoteRes()), 13, Ui.GRAY, false);
            note.setPadding(0, 0, 0, dp(6));
            volumeRow.addView(note);
        }
        volumeCard.addView(volumeRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Round 44dp play button for one row; it has its own click listener, so tapping it previews
     * the sound without selecting the row.
     */
    private View listenButton(Context context, String id) {
        ImageView button = new ImageView(context);
        button.setImageResource(R.drawable.ic_ui_play);
        button.setColorFilter(Ui.TEXT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(11), dp(11), dp(11), dp(11));
        button.setBackground(Ui.touch(context, Ui.shape(context, Ui.CARD2, 22f), 22f));
        button.setContentDescription(getString(R.string.msg_sound_listen) + ": " + getString(title(id)));
        button.setOnClickListener(view -> listen(context, id));
        return button;
    }

    /**
     * Acts as a toggle: a tap on the id that is playing stops it; any other id starts playing, and
     * if play returns false a short toast reports the failure.
     */
    private void listen(Context context, String id) {
        if (SignalSound.isPlaying(id)) {
            SignalSound.stop();
            return;
        }
        if (!sound().play(context, id))
            Toast.makeText(context, R.string.msg_sound_failed, Toast.LENGTH_SHORT).show();
    }

    @StringRes
    static int title(String id) {
        return switch (id) {
            case "melody" -> R.string.msg_sound_melody;
            case "assigned" -> R.string.sound_assigned;
            case "beep" -> R.string.msg_sound_beep;
            case "bell" -> R.string.msg_sound_bell;
            case "call" -> R.string.sound_call;
            case "drop" -> R.string.msg_sound_drop;
            case "loud" -> R.string.order_sound_loud;
            case "chime" -> R.string.order_sound_chime;
            case "phone" -> R.string.order_sound_phone;
            case "siren" -> R.string.order_sound_siren;
            case "classic" -> R.string.order_sound_classic;
            case "message" -> R.string.sound_message;
            case "signature" -> R.string.sound_signature;
            default -> R.string.msg_sound_system;
        };
    }

    @StringRes
    private static int detail(String id) {
        return switch (id) {
            case "melody" -> R.string.msg_sound_melody_detail;
            case "assigned" -> R.string.sound_assigned_detail;
            case "beep" -> R.string.msg_sound_beep_detail;
            case "bell" -> R.string.msg_sound_bell_detail;
            case "call" -> R.string.sound_call_detail;
            case "drop" -> R.string.msg_sound_drop_detail;
            case "loud" -> R.string.order_sound_loud_detail;
            case "chime" -> R.string.order_sound_chime_detail;
            case "phone" -> R.string.order_sound_phone_detail;
            case "siren" -> R.string.order_sound_siren_detail;
            case "classic" -> R.string.order_sound_classic_detail;
            case "message" -> R.string.sound_message_detail;
            case "signature" -> R.string.sound_signature_detail;
            default -> R.string.msg_sound_system_detail;
        };
    }

    /**
     * Returns the off text when sound is disabled, otherwise the selected sound's title, a middle
     * dot and the volume, e.g. the title then " · 70%" for volume 70; null is checked first
     * because title() cannot take it.
     */
    static String summary(Context context, SignalSound sound) {
        if (!sound.enabled(context)) return context.getString(R.string.msg_sound_summary_off);
        String selected = sound.selected(context);
        int titleRes = selected == null ? R.string.msg_sound_system : title(selected);
        return context.getString(titleRes) + " · " + sound.volume(context) + "%";
    }

    /**
     * Creates a rounded, bordered section and appends it to _content at once, so sections appear
     * in the order this is called.
     */
    protected LinearLayout card() {
        LinearLayout section = new LinearLayout(requireContext());
        section.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Ui.CARD);
        background.setCornerRadius(dp(16));
        background.setStroke(dp(1), Ui.BORDER);
        section.setBackground(background);
        section.setClipToOutline(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Child 0 is the intro text, so the first card (count 1) sits directly under it and each
        // later card gets a 12dp gap.
        if (_content.getChildCount() > 1) params.topMargin = dp(12);
        _content.addView(section, params);
        return section;
    }

    /**
     * Adds a row of at least 64dp height to parent, with the theme's touch feedback background
     * when the theme defines one.
     */
    private LinearLayout row(LinearLayout parent, boolean divider) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(64));
        row.setPadding(dp(14), dp(10), dp(12), dp(10));
        TypedValue feedback = new TypedValue();
        requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, feedback, true);
        // resourceId is 0 when the attribute resolves to a plain value rather than a resource, and
        // then the row keeps no background.
        if (feedback.resourceId != 0) row.setBackgroundResource(feedback.resourceId);
        parent.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (divider) {
            View line = new View(requireContext());
            line.setBackgroundColor(Ui.LINE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(.5f)));
            // The 50dp indent lines the divider up with the row text: 14dp row padding plus the
            // 22dp check icon plus the 14dp text margin.
            params.leftMargin = dp(50);
            parent.addView(line, params);
        }
        return row;
    }

    /**
     * Adds a title/detail column with weight 1 so it takes the row's free width, and returns the
     * title view so the caller can recolour it.
     */
    private TextView texts(LinearLayout row, String title, String detail, boolean leadingCheck) {
        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = text(title, 16, Ui.TEXT, true);
        column.addView(titleView);
        TextView detailView = text(detail, 13, Ui.GRAY, false);
        detailView.setPadding(0, dp(2), 0, 0);
        column.addView(detailView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The 14dp left gap is needed only when a check icon sits before the column.
        params.leftMargin = leadingCheck ? dp(14) : 0;
        params.rightMargin = dp(10);
        row.addView(column, params);
        return titleView;
    }

    private View check(boolean visible) {
        ImageView check = new ImageView(requireContext());
        check.setImageResource(R.drawable.ic_ui_check);
        check.setColorFilter(Ui.PURPLE_SOFT);
        // INVISIBLE rather than GONE keeps the 22dp slot on unselected rows, so every title starts
        // at the same position.
        check.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return check;
    }

    protected TextView text(String message, float size, int color, boolean medium) {
        TextView view = Ui.text(requireContext(), message, size, color, medium);
        view.setIncludeFontPadding(true);
        return view;
    }

    protected int dp(float value) {
        // Converts dp to pixels, rounding to nearest: at density 2.75, dp(16) is 44 and dp(22) is
        // 60.5 + 0.5 = 61.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * String resource used for the screen title in getTitle().
     */
    protected abstract int titleRes();

    /**
     * String resource for the grey text at the top of the screen.
     */
    protected abstract int introRes();

    /**
     * SignalSound this screen reads and writes; it is fetched again on each render and in
     * listen().
     */
    protected abstract SignalSound sound();

    /**
     * Override to return a string resource shown under the volume slider; 0 means no note.
     */
    protected int volumeNoteRes() {
        return 0;
    }

    /**
     * Called from render() only while sound is enabled, just after the switch card; an override
     * can append its own section through card().
     */
    protected void phoneHint(Context context) {
    }
}
