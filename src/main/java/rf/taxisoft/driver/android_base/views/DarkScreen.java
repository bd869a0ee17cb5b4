/*
 * Builds dark-themed screens in code: buildRoot creates a scrolling vertical content column with a
 * hidden footer pinned over its bottom edge, and the other helpers append sections, cards, rows
 * and styled widgets into that column. buildRoot must run before section, card, hint or setFooter,
 * since they write into the content and footer fields it assigns. Row helpers are meant to be
 * called in left-to-right order, because each adds its child at the end of the horizontal row. All
 * sizes pass through dp, which turns density-independent values into rounded pixels.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Shared construction helpers for the dark-themed screens: a scrollable
 * content column plus an optional bottom-pinned footer, and
 * section/card/row builders with small styled widgets.
 */
abstract class DarkScreen extends INavigationItem {

	/**
	 * Both stay null until buildRoot runs; they are the only state the helpers share.
	 */
	LinearLayout content;
	FrameLayout footer;

	View buildRoot(Context ctx) {
		FrameLayout root = new FrameLayout(ctx);
		root.setBackgroundColor(Ui.BG);

		ScrollView scroll = new ScrollView(ctx);
		// Fill-viewport stretches the column to at least the screen height when there is little
		// content.
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		content = new LinearLayout(ctx);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(16), dp(12), dp(16), dp(24));
		scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
		root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

		footer = new FrameLayout(ctx);
		footer.setBackgroundColor(Ui.BG);
		footer.setPadding(dp(16), dp(10), dp(16), dp(16));
		// Hidden until setFooter supplies a child, so screens without a footer lose no space.
		footer.setVisibility(View.GONE);
		root.addView(footer, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
		return root;
	}

	void setFooter(View view) {
		footer.removeAllViews();
		footer.addView(view, new FrameLayout.LayoutParams(-1, dp(52)));
		footer.setVisibility(View.VISIBLE);
		// The larger bottom padding keeps the last rows reachable above the footer: 52dp button
		// plus 10dp and 16dp footer padding is 78dp, leaving 14dp of gap at 92dp.
		content.setPadding(dp(16), dp(12), dp(16), dp(92));
	}

	/**
	 * The title is shown upper-cased in small, spaced, bold gray text above the next card.
	 */
	void section(String title) {
		TextView tv = label(11.5f, Ui.GRAY, true);
		tv.setText(title.toUpperCase());
		tv.setLetterSpacing(0.08f);
		tv.setPadding(dp(4), dp(16), dp(4), dp(6));
		content.addView(tv);
	}

	LinearLayout card() {
		LinearLayout card = new LinearLayout(requireContext());
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(rounded(Ui.CARD, 16, true));
		// Outline clipping keeps row ripples and backgrounds inside the rounded 16dp corners.
		card.setClipToOutline(true);
		content.addView(card, new LinearLayout.LayoutParams(-1, -2));
		return card;
	}

	/** Adds a row to {@code card}; {@code divider} draws the hairline below it. */
	LinearLayout row(LinearLayout card, boolean divider) {
		LinearLayout row = new LinearLayout(requireContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dp(56));
		row.setPadding(dp(14), dp(9), dp(14), dp(9));
		// ripple replaces the row background, so the card colour shows through from behind.
		ripple(row);
		card.addView(row, new LinearLayout.LayoutParams(-1, -2));
		if (divider) {
			View line = new View(requireContext());
			line.setBackgroundColor(Ui.LINE);
			// At low densities half a dp rounds to 0 px (0.75 density gives 0.875, truncated to
			// 0), so the hairline is forced to at least one pixel.
			card.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
		}
		return row;
	}

	void tile(LinearLayout row, int iconRes, int tintColor) {
		FrameLayout tile = new FrameLayout(requireContext());
		tile.setBackground(rounded(tintColor, 8, false));
		ImageView icon = new ImageView(requireContext());
		icon.setImageResource(iconRes);
		// The icon tint contrasts with the tile colour: accent-on-accent for purple, normal text
		// colour for the second card colour, and white for any other tint.
		icon.setColorFilter(tintColor == Ui.PURPLE ? Ui.ON_ACCENT : tintColor == Ui.CARD2 ? Ui.TEXT : 0xFFFFFFFF);
		tile.addView(icon, new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
		row.addView(tile, new LinearLayout.LayoutParams(dp(30), dp(30)));
	}

	/** Title (+ optional subtitle) column with the standard margins. */
	LinearLayout texts(LinearLayout row, String title, String sub) {
		LinearLayout col = new LinearLayout(requireContext());
		col.setOrientation(LinearLayout.VERTICAL);
		TextView tv = label(15.5f, Ui.TEXT, true);
		tv.setText(title);
		col.addView(tv);
		if (sub != null && !sub.isEmpty()) {
			TextView s = label(12.5f, Ui.GRAY, false);
			s.setText(sub);
			s.setSingleLine(false);
			col.addView(s);
		}
		// Zero width with weight 1 makes the column take all space left in the row, pushing a
		// later value, chevron or switch to the right edge.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
		lp.leftMargin = dp(12);
		lp.rightMargin = dp(8);
		row.addView(col, lp);
		return col;
	}

	TextView value(LinearLayout row, String text) {
		TextView tv = label(13, Ui.GRAY, false);
		tv.setText(text);
		row.addView(tv, new LinearLayout.LayoutParams(-2, -2));
		return tv;
	}

	void chevron(LinearLayout row) {
		ImageView arrow = new ImageView(requireContext());
		arrow.setImageResource(R.drawable.ic_chevron_right);
		arrow.setColorFilter(Ui.GRAY);
		row.addView(arrow, new LinearLayout.LayoutParams(dp(20), dp(20)));
	}

	SwitchCompat toggle(LinearLayout row, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		SwitchCompat sw = new SwitchCompat(requireContext());
		sw.setChecked(checked);
		sw.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
		// The track is green when checked and falls back to the off colour from Ui in every other
		// state, since the empty state set matches anything.
		sw.setTrackTintList(new ColorStateList(
				new int[][]{{android.R.attr.state_checked}, {}},
				new int[]{Ui.GREEN, Ui.switchOff()}));
		sw.setOnCheckedChangeListener(listener);
		row.addView(sw, new LinearLayout.LayoutParams(-2, -2));
		// Tapping anywhere on the row flips the switch, and that fires the same change listener as
		// a direct switch tap.
		row.setOnClickListener(v -> sw.toggle());
		return sw;
	}

	/** Muted multi-line hint added to the content column. */
	TextView hint(String text) {
		TextView tv = label(12, Ui.GRAY, false);
		tv.setSingleLine(false);
		tv.setText(text);
		tv.setPadding(dp(4), dp(6), dp(4), 0);
		content.addView(tv);
		return tv;
	}

	TextView badge(String text, int bg, int fg) {
		TextView b = label(10.5f, fg, true);
		b.setText(text);
		b.setPadding(dp(7), dp(1), dp(7), dp(2));
		b.setBackground(rounded(bg, 6, false));
		return b;
	}

	/**
	 * Returned unattached; the caller sizes it, usually through setFooter at 52dp high.
	 */
	TextView primaryButton(String text, Runnable action) {
		TextView btn = label(16, Ui.ON_ACCENT, true);
		btn.setText(text);
		btn.setGravity(Gravity.CENTER);
		btn.setBackground(rounded(Ui.PURPLE, 14, false));
		btn.setOnClickListener(v -> action.run());
		return btn;
	}

	/**
	 * Labels default to one ellipsized line; multi-line callers such as texts and hint turn
	 * single-line off afterwards.
	 */
	TextView label(float sizeSp, int color, boolean bold) {
		TextView tv = new TextView(requireContext());
		tv.setTextSize(sizeSp);
		tv.setTextColor(color);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine(true);
		if (bold) {
			tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		}
		return tv;
	}

	GradientDrawable rounded(int color, float radiusDp, boolean stroked) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(dp(radiusDp));
		if (stroked) {
			d.setStroke(dp(1), Ui.BORDER);
		}
		return d;
	}

	void ripple(View view) {
		TypedValue tv = new TypedValue();
		requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
		// A zero id means the theme gave no resource, so the view keeps its existing background.
		if (tv.resourceId != 0) {
			view.setBackgroundResource(tv.resourceId);
		}
	}

	int dp(float value) {
		// Adding 0.5 before the cast rounds to nearest for positive values: 12dp at density 2.625
		// gives 31.5 + 0.5, so 32 px.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
