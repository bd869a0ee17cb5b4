/*
 * Shows the navigation voices available for the current prompt language, lets the driver play a
 * sample that the server has prepared for each voice, and saves the chosen voice. onStart resets
 * the reload counter and calls load. load opens a new ShiftsApi, shows a spinner and requests the
 * list; its callback stores the JSON in voices or the message in error, then redraws. render
 * rebuilds the whole screen from voices, error, playingId and the stored choice, so every change
 * of state (load, selection, playback start or end) ends by calling it. onStop cancels any pending
 * reload, stops playback and closes the API.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * <b>Экран навигатора: голос.</b>
 * Список голосов из {@code GET /api/navigation/voices?language=...} для текущего языка подсказок.
 * У каждой строки можно прослушать готовый пример с сервера; нажатие на строку выбирает голос.
 */
public class NavigatorVoiceView extends INavigationItem {
/**
 * Column inside the scroll view that render clears and refills; it is created in onCreateView, so
 * render cannot run before that.
 */
private LinearLayout _content;
/**
 * Last successful list response; null until one arrives, and together with a null error it makes
 * render show the spinner.
 */
private JSONObject voices;
/**
 * Message from the last failed request; render shows the failure screen only while voices is still
 * null, so a failed reload keeps the old list on screen.
 */
private String error;
/**
 * Id of the voice whose sample is playing, which gets the pause icon; null when no preview is
 * active.
 */
private String playingId;
private ShiftsApi api;
private TaxiSoftApp app;

/**
 * At most one preview player exists; stopPreview releases it before a new one is made.
 */
private MediaPlayer player;
/**
 * Bound to the main looper so delayed reloads run on the UI thread; onStop removes all of its
 * callbacks.
 */
private final Handler handler = new Handler(Looper.getMainLooper());
/**
 * Automatic reloads since the last onStart or retry; with 10 reloads at 2500 ms apart, polling for
 * pending samples ends after about 25 seconds plus request time.
 */
private int reloads;
private static final long RELOAD_MS = 2500;
private static final int MAX_RELOADS = 10;

@Override
public String getTitle() {
	// Returns null while detached, because getString needs an attached context.
	return isAdded() ? getString(R.string.nav_voice_title) : null;
	}

/**
 * Label stored for the current voice language, or the default-voice string when none is stored or
 * it is empty.
 */
public static String summary(Context c) {
	String name = NavigatorChoice.voiceLabel(c, TripNavigation.voiceLanguage(c));
	return name != null && !name.isEmpty() ? name : c.getString(R.string.nav_voice_default);
	}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	app = TaxiSoftApp.getApp(this);

	ScrollView scroll = new ScrollView(requireContext());
	scroll.setBackgroundColor(Ui.BG);
	scroll.setFillViewport(true);
	_content = new LinearLayout(requireContext());
	_content.setOrientation(LinearLayout.VERTICAL);
	_content.setPadding(dp(16), dp(12), dp(16), dp(24));
	// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; together with fillViewport the column fills at
	// least the screen height.
	scroll.addView(_content, new FrameLayout.LayoutParams(-1, -2));
	return scroll;
	}

@Override
public void onStart() {
	super.onStart();
	// Each visible period gets the full reload allowance again.
	reloads = 0;
	load();
	}

@Override
public void onStop() {
	super.onStop();
	// Removes the scheduled load first, so a stopped screen neither polls nor reopens the API
	// after it is closed below.
	handler.removeCallbacksAndMessages(null);
	stopPreview();
	if (api != null) {
		api.close();
		api = null;
		}
	}

private String language() {
	return TripNavigation.voiceLanguage(requireContext());
	}

private void load() {
	if (!isAdded()) return;
	// Every load, including the scheduled ones, replaces the previous request by closing its API.
	if (api != null) api.close();
	api = new ShiftsApi(app);
	// On the first load voices and error are both null, so this shows the spinner; on a reload the
	// current list stays visible.
	render();
	api.request("GET", "/api/navigation/voices?language=" + language(), null, new ShiftsApi.Callback() {
		public void onSuccess(JSONObject res) {
			JSONObject data = res.optJSONObject("data");
			// Accepts both response shapes. If the response has "data" but no top-level "voices",
			// the list object is inside data; otherwise the response itself is used.
			voices = data != null && !res.has("voices") ? data : res;
			error = null;
			render();
			// Пока какой-то пример ещё готовится, повторно запросить список позже
			// (не более MAX_RELOADS раз), чтобы он появился без ручного обновления экрана.
			if (hasPendingSample() && reloads++ < MAX_RELOADS)
				handler.postDelayed(NavigatorVoiceView.this::load, RELOAD_MS);
			}
		// voices is left as it was, so after an earlier success the list remains and only the
		// stored message changes.
		public void onError(String message) {
			error = message;
			render();
			}
		});
	}

/**
 * True if any entry has no sample object or a status other than "ready", a null entry included;
 * false for a missing or empty list, which stops polling.
 */
private boolean hasPendingSample() {
	JSONArray voices = this.voices == null ? null : this.voices.optJSONArray("voices");
	for (int i = 0; voices != null && i < voices.length(); ++i) {
		JSONObject voice = voices.optJSONObject(i);
		JSONObject sample = voice == null ? null : voice.optJSONObject("sample");
		if (sample == null || !"ready".equals(sample.optString("status"))) return true;
		}
	return false;
	}

private void render() {
	if (!isAdded()) return;
	Context ctx = requireContext();
	_content.removeAllViews();
	String language = language();
	TextView intro = text(getString(R.string.nav_voice_intro, languageName(language)), 13, Ui.GRAY, false);
	intro.setPadding(dp(4), 0, dp(4), dp(14));
	_content.addView(intro);
	// Checks run in order: still loading, failed with no data, voice prompts switched off, then
	// the list.
	if (voices == null && error == null) {
		ProgressBar progress = new ProgressBar(ctx);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = dp(24);
		_content.addView(progress, lp);
		return;
		}
	if (voices == null) {
		_content.addView(text(getString(R.string.nav_voice_failed), 15, Ui.TEXT, false));
		TextView retry = text(getString(R.string.nav_voice_retry), 15, Ui.PURPLE_SOFT, true);
		retry.setPadding(0, dp(12), 0, dp(12));
		// Clearing the error and the counter makes the next render show the spinner and restores
		// the full polling allowance.
		retry.setOnClickListener(v -> { reloads = 0; error = null; load(); });
		_content.addView(retry);
		return;
		}
	// A missing "enabled" flag counts as switched off.
	if (!voices.optBoolean("enabled", false)) {
		_content.addView(text(getString(R.string.nav_voice_off, getString(R.string.brand_name)), 15, Ui.TEXT, false));
		return;
		}

	// A stored id counts only if it is in the current list; otherwise the default id is marked.
	// Example: stored "a" not in the list and default "b" gives "b" a checked radio.
	String defaultId = voices.optString("default", "");
	String selected = NavigatorChoice.voiceId(ctx, language);
	JSONArray voiceList = voices.optJSONArray("voices");
	boolean valid = false;
	for (int i = 0; voiceList != null && i < voiceList.length(); ++i) {
		JSONObject voice = voiceList.optJSONObject(i);
		if (voice != null && voice.optString("id").equals(selected)) { valid = true; break; }
		}
	if (!valid) selected = defaultId;

	section(getString(R.string.nav_voice_section), 0);
	LinearLayout card = card();
	for (int i = 0; voiceList != null && i < voiceList.length(); ++i) {
		JSONObject voice = voiceList.optJSONObject(i);
		if (voice != null) {
			final String id = voice.optString("id");
			// The voice's own "default" flag wins; when it is absent, the voice is compared with
			// the top-level default id.
			final boolean isDefault = voice.optBoolean("default", id.equals(defaultId));
			final String label = title(voice);
			// The URL is taken only for a sample whose status is "ready"; an empty string disables
			// the listen button and adds the preparing note.
			final String sampleUrl = voice.optJSONObject("sample") != null
				&& "ready".equals(voice.optJSONObject("sample").optString("status"))
				? voice.optJSONObject("sample").optString("url", "") : "";
			// Every row except the last gets a divider below it.
			LinearLayout row = row(card, i < voiceList.length() - 1);
			row.addView(radio(id.equals(selected)), new LinearLayout.LayoutParams(dp(22), dp(22)));
			texts(row, label, detail(voice, isDefault, sampleUrl.isEmpty()));
			row.addView(listenButton(id, label, sampleUrl), new LinearLayout.LayoutParams(dp(44), dp(44)));
			row.setOnClickListener(v -> {
				// Choosing the default voice passes null instead of its id; the label is passed
				// either way, and render then re-reads the stored choice.
				NavigatorChoice.pickVoice(ctx, language, isDefault ? null : id, label);
				render();
				});
			}
		}
	}

/**
 * Uses the label unless it is empty or the literal text "null"; otherwise the id with its first
 * letter in upper case, e.g. "max" becomes "Max", and an empty id stays empty.
 */
private static String title(JSONObject voice) {
	String label = voice.optString("label", "");
	if (!label.isEmpty() && !"null".equals(label)) return label;
	String id = voice.optString("id", "");
	return id.isEmpty() ? id : id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
	}

/**
 * Joins the gender name, the default mark and the preparing note with " · "; an unknown gender
 * adds nothing, so a female default voice with a ready sample gives "<female> · <default mark>".
 */
private String detail(JSONObject voice, boolean isDefault, boolean preparing) {
	StringBuilder out = new StringBuilder();
	String gender = voice.optString("gender", "");
	if ("female".equals(gender)) out.append(getString(R.string.nav_voice_female));
	else if ("male".equals(gender)) out.append(getString(R.string.nav_voice_male));
	else if ("neutral".equals(gender)) out.append(getString(R.string.nav_voice_neutral));
	if (isDefault) append(out, getString(R.string.nav_voice_default_mark));
	if (preparing) append(out, getString(R.string.nav_voice_preparing));
	return out.toString();
	}

private static void append(StringBuilder out, String part) {
	if (out.length() > 0) out.append(" · ");
	out.append(part);
	}

/**
 * Uses the part before the first "-" or "_", so "ru-RU" becomes "ru", names it in that language
 * itself and capitalises the first letter; if there is no display name, the raw code is returned.
 */
private static String languageName(String language) {
	Locale locale = new Locale(language.split("[-_]")[0]);
	String name = locale.getDisplayLanguage(locale);
	if (name.isEmpty()) return language;
	return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

private View listenButton(String id, String label, String url) {
	final Context ctx = requireContext();
	ImageView button = new ImageView(ctx);
	// The playing row shows pause, and tapping it again stops playback through listen.
	button.setImageResource(id.equals(playingId) ? R.drawable.ic_ui_pause : R.drawable.ic_ui_play);
	button.setColorFilter(url.isEmpty() ? Ui.GRAY : Ui.TEXT);
	button.setScaleType(ImageView.ScaleType.CENTER);
	button.setBackground(Ui.touch(ctx, Ui.shape(ctx, Ui.CARD2, 22), 22));
	button.setContentDescription(getString(R.string.msg_sound_listen) + ": " + label);
	button.setEnabled(!url.isEmpty());
	button.setOnClickListener(v -> listen(id, url));
	return button;
	}

private void listen(final String id, String url) {
	// Tapping the button of the voice that is playing stops it.
	if (id.equals(playingId)) {
		stopPreview();
		render();
		return;
		}
	// Only one preview plays at a time, so any current player is released first.
	stopPreview();
	final MediaPlayer next = new MediaPlayer();
	try {
		next.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
			.build());
		next.setDataSource(url);
		// Playback starts only after the asynchronous prepare, so loading the URL does not block
		// the UI thread.
		next.setOnPreparedListener(MediaPlayer::start);
		next.setOnCompletionListener(p -> { stopPreview(); render(); });
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		next.setOnErrorListener((p, a, b) -> { stopPreview(); render();
			if (isAdded()) Toast.makeText(requireContext(), R.string.msg_sound_failed, Toast.LENGTH_SHORT).show();
			return true; });
		next.prepareAsync();
		// player and playingId are set only after setup succeeds; if setup throws, they stay null
		// from stopPreview and the row keeps its play icon.
		player = next;
		playingId = id;
		}
	catch (Exception e) {
		next.release();
		Toast.makeText(requireContext(), R.string.msg_sound_failed, Toast.LENGTH_SHORT).show();
		}
	// Redraws so the chosen row shows pause, or stays on play after a failure.
	render();
	}

/**
 * Clears the fields before stopping, so any render that follows sees no active preview; stop can
 * throw IllegalStateException in some player states, and release runs anyway.
 */
private void stopPreview() {
	MediaPlayer old = player;
	player = null;
	playingId = null;
	if (old == null) return;
	try { old.stop(); } catch (IllegalStateException ignored) { }
	old.release();
	}

private LinearLayout row(LinearLayout card, boolean divider) {
	Context ctx = requireContext();
	LinearLayout row = new LinearLayout(ctx);
	row.setGravity(Gravity.CENTER_VERTICAL);
	row.setMinimumHeight(dp(60));
	row.setPadding(dp(14), dp(8), dp(10), dp(8));
	TypedValue out = new TypedValue();
	// Uses the theme's touch-feedback background; a resourceId of 0 means the attribute gave no
	// resource, and the row keeps no background.
	ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, out, true);
	if (out.resourceId != 0) row.setBackgroundResource(out.resourceId);
	card.addView(row, new LinearLayout.LayoutParams(-1, -2));
	if (divider) {
		View line = new View(ctx);
		line.setBackgroundColor(Ui.LINE);
		// A half-dp line, at least one pixel: at density 0.75, dp(0.5f) gives (int)(0.375+0.5)=0,
		// which becomes 1.
		card.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
		}
	return row;
	}

private void texts(LinearLayout row, String title, String detail) {
	LinearLayout col = new LinearLayout(requireContext());
	col.setOrientation(LinearLayout.VERTICAL);
	TextView name = text(title, 16, Ui.TEXT, true);
	name.setMaxLines(2);
	col.addView(name);
	if (detail != null && !detail.isEmpty()) col.addView(text(detail, 13, Ui.GRAY, false));
	// Zero width with weight 1 makes the text column take all the space between the radio and the
	// listen button.
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
	lp.leftMargin = dp(14);
	lp.rightMargin = dp(8);
	row.addView(col, lp);
	}

private void section(String text, int topDp) {
	TextView header = text(text.toUpperCase(Locale.getDefault()), 11, Ui.GRAY, true);
	header.setLetterSpacing(0.08f);
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
	lp.leftMargin = dp(4);
	lp.topMargin = dp(topDp);
	lp.bottomMargin = dp(8);
	_content.addView(header, lp);
	}

private LinearLayout card() {
	LinearLayout card = new LinearLayout(requireContext());
	card.setOrientation(LinearLayout.VERTICAL);
	card.setBackground(shape(Ui.CARD, 16, Ui.BORDER));
	// Clipping to the rounded outline keeps row touch effects inside the card corners.
	card.setClipToOutline(true);
	_content.addView(card, new LinearLayout.LayoutParams(-1, -2));
	return card;
	}

private View radio(boolean selected) {
	View circle = new View(requireContext());
	GradientDrawable ring = new GradientDrawable();
	ring.setShape(GradientDrawable.OVAL);
	ring.setStroke(dp(2), selected ? Ui.PURPLE_SOFT : Ui.GRAY);
	if (!selected) {
		circle.setBackground(ring);
		return circle;
		}
	GradientDrawable dot = new GradientDrawable();
	dot.setShape(GradientDrawable.OVAL);
	dot.setColor(Ui.PURPLE_SOFT);
	LayerDrawable layers = new LayerDrawable(new Drawable[] { ring, dot });
	// Insetting the dot by 6dp on every side of the 22dp ring gives a 10dp filled centre.
	layers.setLayerInset(1, dp(6), dp(6), dp(6), dp(6));
	circle.setBackground(layers);
	return circle;
	}

private TextView text(String value, float sp, int color, boolean mediumWeight) {
	TextView view = new TextView(requireContext());
	view.setText(value);
	view.setTextSize(sp);
	view.setTextColor(color);
	// Passing true makes the text bold.
	if (mediumWeight) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	return view;
	}

private GradientDrawable shape(int fill, int radiusDp, int stroke) {
	GradientDrawable shape = new GradientDrawable();
	shape.setColor(fill);
	shape.setCornerRadius(dp(radiusDp));
	// A stroke colour of 0 means the shape has no border.
	if (stroke != 0) shape.setStroke(dp(1), stroke);
	return shape;
	}

private int dp(float value) {
	// Rounds to the nearest pixel: 0.5dp at density 3.0 gives (int)(1.5+0.5)=2.
	return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

@Override
public boolean handleBack() {
	// Returning false leaves back navigation to the caller.
	return false;
	}
}
