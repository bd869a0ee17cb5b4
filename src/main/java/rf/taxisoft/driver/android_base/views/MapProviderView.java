/*
 * Fragment that lists the offered map providers and stores which one is picked, rebuilding its
 * whole content on each resume and after every tap. render reads the by-place flag; when it is on,
 * it asks MapPlace for the current place and looks the choice up under that place's key, otherwise
 * under MapProviders.OTHER. The by-place switch and each ready provider row write through
 * MapProviders and then call render again, so the check mark, highlight and caption come from
 * storage rather than from view state. Providers that are not ready are drawn at half opacity with
 * no click listener.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.ToggleSwitch;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.map.MapPlace;
import rf.taxisoft.driver.android_base.controls.map.MapProviders;

/**
 * Picks the map the app draws. With "by place" on, the choice is kept for the city the driver is
 * in (MapPlace), else one choice holds everywhere. Providers the phone cannot draw are shown
 * dimmed and cannot be picked. The map re-reads the choice when it is shown again.
 */
public class MapProviderView extends INavigationItem {
    /**
     * Column inside the scroll view that render empties and refills; null until onCreateView runs.
     */
    private LinearLayout _content;

    @Override
    public String getTitle() {
        // Null while detached, because getString needs an attached fragment.
        return isAdded() ? getString(R.string.map_provider_title) : null;
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(Ui.BG);
        // Fill viewport stretches the column to the scroll view's height when the list is short.
        scroll.setFillViewport(true);
        _content = Ui.column(requireContext());
        _content.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(_content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up any choice changed while this screen was not shown.
        render();
    }

    /** Rebuilds the screen from the stored choice. */
    private void render() {
        // Returns early before onCreateView has built the column and after the fragment is
        // detached.
        if (_content == null || getContext() == null) return;
        Context context = requireContext();
        _content.removeAllViews();

        boolean byPlace = MapProviders.byPlace(context);
        MapPlace.Place here = byPlace ? MapPlace.get(context).current() : null;
        // The lookup key is the place's key when by-place is on and MapPlace has a current place;
        // otherwise it is OTHER, the key for the choice that holds everywhere.
        String chosen = MapProviders.chosen(context,
                here != null ? here.key : MapProviders.OTHER);

        // "By place" switch.
        LinearLayout placeRow = Ui.row(context);
        placeRow.setPadding(dp(14), dp(12), dp(12), dp(12));
        placeRow.setBackground(Ui.touch(context, Ui.outlined(context, Ui.CARD, 16), 16));
        LinearLayout labels = Ui.column(context);
        labels.addView(Ui.text(context, getString(R.string.map_provider_by_place), 16, Ui.TEXT, true));
        labels.addView(Ui.text(context, getString(R.string.map_provider_by_place_detail), 13, Ui.GRAY, false),
                Ui.margins(-2, -2, 0, dp(3), 0, 0));
        placeRow.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        ToggleSwitch toggle = new ToggleSwitch(context);
        toggle.setChecked(byPlace);
        toggle.setContentDescription(getString(R.string.map_provider_by_place));
        toggle.setOnClickListener(v -> {
            // Flips the stored flag from the value this render read, not from the toggle's own
            // state, then rebuilds so the new switch shows the stored value.
            MapProviders.setByPlace(context, !byPlace);
            render();
        });
        placeRow.addView(toggle);
        // A tap anywhere in the row goes through the toggle's click, so both paths share one
        // handler.
        placeRow.setOnClickListener(v -> toggle.performClick());
        _content.addView(placeRow, Ui.margins(-1, -2, 0, 0, 0, 0));

        // Which place the choice below is for.
        String caption = here != null && !here.other() && here.name != null && !here.name.isEmpty()
                ? getString(R.string.map_provider_here, here.name)
                : getString(R.string.map_provider_everywhere);
        // The caption names the place only when by-place found a place that is not other() and has
        // a non-empty name; otherwise it shows the everywhere text, upper-cased.
        TextView captionView = Ui.oneLine(context, caption.toUpperCase(), 11, Ui.GRAY, true);
        captionView.setPadding(dp(4), 0, dp(4), 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the caption gets 18 dp above and 8 dp
        // below.
        _content.addView(captionView, Ui.margins(-1, -2, 0, dp(18), 0, dp(8)));

        LinearLayout card = Ui.column(context);
        card.setBackground(Ui.outlined(context, Ui.CARD, 16));
        // Clipping to the outline keeps the rows' touch feedback inside the card's rounded
        // corners.
        card.setClipToOutline(true);
        List<String> offered = MapProviders.offered(context);
        for (int i = 0; i < offered.size(); i++) {
            final String provider = offered.get(i);
            boolean ready = MapProviders.ready(context, provider);
            // Active is plain string equality with the stored choice; if the stored provider is
            // not in the offered list, no row is marked.
            boolean active = provider.equals(chosen);
            LinearLayout row = Ui.row(context);
            row.setMinimumHeight(dp(60));
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            row.addView(logo(context, provider), new LinearLayout.LayoutParams(dp(32), dp(32)));
            LinearLayout texts = Ui.column(context);
            texts.addView(Ui.oneLine(context, getString(MapProviders.title(provider)), 16,
                    active ? Ui.PURPLE_SOFT : Ui.TEXT, true));
            // Providers that are not ready get a second line saying they are unavailable.
            if (!ready)
                texts.addView(Ui.oneLine(context, getString(R.string.map_provider_unavailable), 13, Ui.GRAY, false),
                        Ui.margins(-2, -2, 0, dp(2), 0, 0));
            row.addView(texts, Ui.margins(0, -2, dp(14), 0, dp(10), 0));
            ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight = 1;
            ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_ui_check);
            check.setColorFilter(Ui.PURPLE_SOFT);
            // INVISIBLE rather than GONE keeps the check's space, so titles line up whether or not
            // a row is checked.
            check.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            row.addView(check, new LinearLayout.LayoutParams(dp(22), dp(22)));
            row.setContentDescription(getString(MapProviders.title(provider)));
            row.setSelected(active);
            // Only ready rows get touch feedback and a click; choosing stores the provider under
            // here, which is null when by-place is off, then rebuilds.
            if (ready) {
                // A transparent ColorDrawable serves as the base that the touch feedback draws
                // over.
                row.setBackground(Ui.touch(context, new android.graphics.drawable.ColorDrawable(0), 0));
                row.setOnClickListener(v -> {
                    MapProviders.choose(context, here, provider);
                    render();
                });
            } else {
                row.setAlpha(.5f);
            }
            card.addView(row, new LinearLayout.LayoutParams(-1, -2));
            // A divider goes only between rows, indented 60 dp past the logo; Math.max keeps it at
            // least one pixel in case dp(.5f) yields 0.
            if (i < offered.size() - 1) {
                View line = new View(context);
                line.setBackgroundColor(Ui.LINE);
                card.addView(line, Ui.margins(-1, Math.max(1, dp(.5f)), dp(60), 0, 0, 0));
            }
        }
        _content.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The provider's badge: its initial on the provider's colour in a circle. Used in this list
     * and in the map's "switched to" notice.
     */
    public static View logo(Context context, String provider) {
        TextView badge = new TextView(context);
        int color;
        String letter;
        // equals is called on the constant, so a null or unknown provider falls through to the
        // final branch, blue with the letter G.
        if (MapProviders.OSM.equals(provider)) {
            color = 0xFF7EBC6F;
            letter = "O";
        } else if (MapProviders.YANDEX.equals(provider)) {
            color = 0xFFFC3F1D;
            letter = "Y";
        } else if (MapProviders.DGIS.equals(provider)) {
            color = 0xFF19AA1E;
            letter = "2";
        } else {
            color = 0xFF4285F4;
            letter = "G";
        }
        badge.setText(letter);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(13);
        badge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        // Without font padding the single letter sits at the circle's visual centre.
        badge.setIncludeFontPadding(false);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        badge.setBackground(circle);
        // Decorative: the provider's name is read out next to it.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return badge;
    }

    private int dp(float value) {
        // Converts dp to pixels; requireContext throws while detached, so call this only when
        // attached.
        return Ui.dp(requireContext(), value);
    }
}
