/*
 * Builds the navigator settings screen in code from values stored in NavigatorChoice. onCreateView
 * creates only a ScrollView holding the empty vertical container _content. onStart calls render,
 * which clears _content and rebuilds both sections from scratch, so the screen shows the current
 * stored values each time it starts. Tapping an app row saves the choice and calls render again;
 * this moves the radio marker and changes the guidance texts that depend on the selected app.
 * Helpers add views to _content or to a card in the order they are called, so the call order in
 * render is the order on screen.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;
import java.util.Locale;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * "Навигатор" — пункт бокового меню: выбор приложения-навигатора и настройка ведения.
 * Выбор хранится в {@link NavigatorChoice}.
 *
 * <p>Экран собирается программно. Переключатели ({@link SwitchCompat}) — единая
 * карточка с тонкими разделителями.</p>
 */
public class NavigatorView extends INavigationItem {

    /**
     * Root container that render fills. It exists only after onCreateView.
     */
    private LinearLayout _content;

    @Override
    public String getTitle() {
        // Returns null while the fragment is not attached, because getString needs a host.
        return isAdded() ? getString(R.string.nav_title) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(Ui.BG);
        scroll.setFillViewport(true);

        _content = new LinearLayout(requireContext());
        _content.setOrientation(LinearLayout.VERTICAL);
        _content.setPadding(dp(16), dp(12), dp(16), dp(24));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The height wraps so the content can scroll,
        // and setFillViewport stretches it when it is shorter than the screen.
        scroll.addView(_content, new FrameLayout.LayoutParams(-1, -2));
        return scroll;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rendering here instead of in onCreateView picks up values changed elsewhere, such as
        // NavigatorVoiceView.summary, when the screen comes back into view.
        render();
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    /** Строит экран: секция выбора приложения, затем секция настроек ведения. */
    private void render() {
        final Context ctx = requireContext();
        // Without this, every render, including those triggered by row clicks, would append
        // another full copy of the screen.
        _content.removeAllViews();

        // ── Приложение (селектор) ─────────────────────────────────────────────
        section(getString(R.string.nav_section_app), 0);
        final LinearLayout appCard = card();
        final String selected = NavigatorChoice.selected(ctx);
        final List<NavigatorChoice.App> apps = NavigatorChoice.apps(ctx);
        for (int i = 0; i < apps.size(); i++) {
            final NavigatorChoice.App app = apps.get(i);
            final String name = app.title(ctx);
            final boolean installed = NavigatorChoice.isInstalled(ctx, app);

            final LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(56));
            row.setPadding(dp(14), dp(8), dp(14), dp(8));
            final TypedValue ripple = new TypedValue();
            ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            // The theme attribute may resolve without a resource id. In that case the row keeps no
            // ripple background.
            if (ripple.resourceId != 0) row.setBackgroundResource(ripple.resourceId);

            // Иконка: бренд-цвет + первая буква; для «blackcoach» — значок ic_ui_navigate.
            final View icon;
            // The "blackcoach" id gets a drawable icon on Ui.PURPLE. All other ids get a letter
            // badge on their own app.color.
            if ("blackcoach".equals(app.id)) {
                ImageView ic = new ImageView(ctx);
                ic.setImageResource(R.drawable.ic_ui_navigate);
                ic.setColorFilter(Ui.ON_ACCENT);
                ic.setPadding(dp(6), dp(6), dp(6), dp(6));
                icon = ic;
            } else {
                // The "ask" id shows "?"; other ids show the first character of the title. The
                // title must be non-empty, since substring(0, 1) throws on an empty string.
                String badge = "ask".equals(app.id) ? "?" : name.substring(0, 1);
                // Only "waze" uses this color literal for its letter; all other badges use white.
                int badgeColor = "waze".equals(app.id) ? 0xFF000033 : Color.WHITE;
                TextView badgeView = text(badge, 14, badgeColor, true);
                badgeView.setGravity(Gravity.CENTER);
                icon = badgeView;
            }
            // The badge has a 9 dp corner radius. Passing Color.TRANSPARENT makes shape skip the
            // border.
            icon.setBackground(shape("blackcoach".equals(app.id) ? Ui.PURPLE : app.color,
                    9, Color.TRANSPARENT));
            row.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));

            TextView title = text(name, 16, Ui.TEXT, "blackcoach".equals(app.id));
            // Zero width with weight 1 lets the title take the remaining space, which pushes the
            // hint and the radio to the right edge.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
            tp.leftMargin = dp(14);
            row.addView(title, tp);

            // The not-installed text replaces the app's own hint. An empty hint adds no view, and
            // the hint must not be null.
            String hint = !installed ? getString(R.string.nav_not_installed) : app.hint(ctx);
            if (!hint.isEmpty()) {
                TextView h = text(hint, 13, Ui.GRAY, false);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
                hp.rightMargin = dp(12);
                row.addView(h, hp);
            }

            // The radio is filled only for the row whose id equals the stored selection.
            row.addView(radio(app.id.equals(selected)), new LinearLayout.LayoutParams(dp(22), dp(22)));
            // For apps that are not installed, the spoken description gets an extra suffix.
            row.setContentDescription(name + (installed ? "" : getString(R.string.nav_not_installed_cd)));
            // Saves the choice and then rebuilds the whole screen. This updates the radios and the
            // guidance section, which depends on the selection.
            row.setOnClickListener(v -> {
                NavigatorChoice.select(ctx, app.id);
                render();
            });

            appCard.addView(row, new LinearLayout.LayoutParams(-1, -2));
            // Dividers go only between rows. With 3 apps, dividers follow rows 0 and 1 only.
            if (i < apps.size() - 1) {
                View div = new View(ctx);
                div.setBackgroundColor(Ui.LINE);
                // Math.max keeps the divider visible. At density 0.75, dp(0.5f) is (int)(0.375 +
                // 0.5) = 0, which becomes 1 px.
                appCard.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
            }
        }

        TextView appNote = text(getString(R.string.nav_note), 13, Ui.GRAY, false);
        appNote.setPadding(dp(4), dp(10), dp(4), 0);
        // Added after appCard, so the note sits under the app card and not inside it.
        _content.addView(appNote);

        // ── Ведение ──────────────────────────────────────────────────────────
        section(getString(R.string.nav_section_guidance), 22);
        final LinearLayout guidance = card();
        // Decides the voice and keep-screen summaries, and whether the voice link appears.
        boolean blackCoachSelected = "blackcoach".equals(selected);
        // Shared summary for options that work only in the built-in navigator, with the brand name
        // filled into the string.
        String builtInNote = getString(R.string.settings_builtin_only, getString(R.string.brand_name));
        toggle(guidance, R.drawable.ic_ui_volume,
                getString(R.string.settings_voice),
                blackCoachSelected ? getString(R.string.settings_voice_detail) : builtInNote,
                NavigatorChoice.voice(ctx),
                (b, checked) -> NavigatorChoice.setVoice(ctx, checked),
                true);

        // Пункт настройки голоса — только для встроенного навигатора и при доступных сменах.
        if (blackCoachSelected && ShiftsApi.isAvailable(ctx)) {
            link(guidance, R.drawable.ic_ui_user,
                    getString(R.string.nav_voice_title),
                    NavigatorVoiceView.summary(ctx),
                    () -> TaxiSoftApp.getApp(this).getMainNavigationController().showNavigatorVoice(),
                    true);
        }
        // This option's summary does not depend on the selected app.
        toggle(guidance, R.drawable.ic_ui_directions,
                getString(R.string.settings_start_with_ride),
                getString(R.string.settings_start_with_ride_detail),
                NavigatorChoice.startWithRide(ctx),
                (b, checked) -> NavigatorChoice.setStartWithRide(ctx, checked),
                true);
        // The last row passes false, so the card ends without a trailing divider.
        toggle(guidance, R.drawable.ic_ui_screen,
                getString(R.string.settings_keep_screen),
                blackCoachSelected ? getString(R.string.settings_keep_screen_detail) : builtInNote,
                NavigatorChoice.keepScreenOn(ctx),
                (b, checked) -> NavigatorChoice.setKeepScreenOn(ctx, checked),
                false);
    }

    private void section(String title, int topDp) {
        // The header is upper-cased with the device's default locale.
        TextView t = text(title.toUpperCase(Locale.getDefault()), 11, Ui.GRAY, true);
        t.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.leftMargin = dp(4);
        p.topMargin = dp(topDp);
        p.bottomMargin = dp(8);
        _content.addView(t, p);
    }

    /**
     * Adds itself to _content at once, so rows added later land in a card already placed on
     * screen. Clipping to the rounded background's outline keeps row ripples inside the corners.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(shape(Ui.CARD, 16, Ui.BORDER));
        card.setClipToOutline(true);
        _content.addView(card, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /** Строка-ссылка в карточке: иконка, две строки (заголовок + сводка) и шеврон справа,
     *  вся строка кликабельна. Делается в общем визуальном стиле переключателей карточки. */
    @SuppressWarnings("SameParameterValue")
    private void link(LinearLayout card, int iconRes, String title, String summary,
                      Runnable onClick, boolean hasDivider) {
        // Uses the same row layout as toggle, but shows a chevron and runs a Runnable instead of
        // holding a switch.
        Context ctx = requireContext();
        final LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(60));
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        final TypedValue ripple = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        if (ripple.resourceId != 0) row.setBackgroundResource(ripple.resourceId);

        ImageView icon = new ImageView(ctx);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Ui.alpha(Ui.TEXT, 230));
        row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(title, 16, Ui.TEXT, true);
        // Limits the title to two lines, while the summary line below has no limit.
        t.setMaxLines(2);
        texts.addView(t);
        texts.addView(text(summary, 13, Ui.GRAY, false));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(14);
        tp.rightMargin = dp(8);
        row.addView(texts, tp);

        ImageView chevron = new ImageView(ctx);
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setColorFilter(Ui.GRAY);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));

        // The caller's Runnable runs on every tap of the row.
        row.setOnClickListener(v -> onClick.run());
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (hasDivider) {
            View div = new View(ctx);
            div.setBackgroundColor(Ui.LINE);
            card.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
        }
    }

    /** Строка-переключатель в карточке: иконка, две строки (заголовок + описание), тумблер. */
    @SuppressWarnings("SameParameterValue")
    private void toggle(LinearLayout card, int iconRes, String title, String summary,
                        boolean checked, CompoundButton.OnCheckedChangeListener onChange,
                        boolean hasDivider) {
        Context ctx = requireContext();
        final LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(60));
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        final TypedValue ripple = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        if (ripple.resourceId != 0) row.setBackgroundResource(ripple.resourceId);

        ImageView icon = new ImageView(ctx);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Ui.alpha(Ui.TEXT, 230));
        row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(title, 16, Ui.TEXT, true);
        t.setMaxLines(2);
        texts.addView(t);
        texts.addView(text(summary, 13, Ui.GRAY, false));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(14);
        tp.rightMargin = dp(8);
        row.addView(texts, tp);

        SwitchCompat sw = new SwitchCompat(ctx);
        // The initial state is set before the listener is attached, so showing the stored value
        // does not write it back.
        sw.setChecked(checked);
        sw.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        // The first matching state set wins: checked uses Ui.GREEN, and the empty set matches
        // every other state with Ui.switchOff().
        sw.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Ui.GREEN, Ui.switchOff()}));
        sw.setOnCheckedChangeListener(onChange);
        row.addView(sw, new LinearLayout.LayoutParams(-2, -2));
        // Tapping anywhere on the row toggles the switch, which fires onChange, so the new value
        // is saved the same way as a direct tap on the switch.
        row.setOnClickListener(v -> sw.toggle());
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (hasDivider) {
            View div = new View(ctx);
            div.setBackgroundColor(Ui.LINE);
            card.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
        }
    }

    /**
     * Builds a ring with a 2 dp stroke. When on, layer 1 is a filled oval inset 6 dp on each side,
     * so in the 22 dp view the dot is about 10 dp wide.
     */
    private View radio(boolean on) {
        View v = new View(requireContext());
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(dp(2), on ? Ui.PURPLE_SOFT : Ui.GRAY);
        if (on) {
            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.OVAL);
            fill.setColor(Ui.PURPLE_SOFT);
            LayerDrawable layer = new LayerDrawable(new Drawable[]{ring, fill});
            layer.setLayerInset(1, dp(6), dp(6), dp(6), dp(6));
            v.setBackground(layer);
        } else {
            v.setBackground(ring);
        }
        return v;
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(requireContext());
        t.setText(s);
        // setTextSize with one argument is in sp, so text follows the user's font scale.
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    private GradientDrawable shape(int fill, int radiusDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        // Color.TRANSPARENT means no 1 dp border at all, rather than an invisible one.
        if (strokeColor != Color.TRANSPARENT) g.setStroke(dp(1), strokeColor);
        return g;
    }

    private int dp(float d) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: dp(16) at density 2.75 gives
        // 44.5, truncated to 44, and dp(0.5f) gives 1.875, truncated to 1.
        return (int) (d * getResources().getDisplayMetrics().density + 0.5f);
    }
}
