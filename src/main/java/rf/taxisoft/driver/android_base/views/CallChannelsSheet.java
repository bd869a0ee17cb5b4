/*
 * Bottom sheet where the driver switches call channels on and off and links the sozvon account.
 * fill registers render as a CallChannels listener, draws from the cached state and starts a
 * refresh, so the sheet redraws whenever a reply is accepted. Each render clears the box and
 * rebuilds the header, both switch rows, notes, any error message and, when the server says sozvon
 * is not connected, a connect block. Switch taps go through flip and the connect button through
 * openSozvon; both share the busy flag, so only one request from the sheet runs at a time, and
 * both redraw when their answer comes back.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.ToggleSwitch;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public final class CallChannelsSheet extends SystemSheet.Popup {

    /**
     * One Runnable instance is kept so the same object is added and later removed as a listener.
     */
    private final Runnable changed = this::render;
    private TaxiSoftApp app;
    private LinearLayout box;
    /**
     * Error text from the last failed request, shown in red until a later request clears or
     * replaces it.
     */
    private String message;
    /**
     * Last connect reply, holding the code, its expiry and the download link shown in the connect
     * block.
     */
    private JSONObject connect;
    private boolean busy;

    @Override
    protected void fill(SystemSheet s, TaxiSoftApp app) {
        this.app = app;
        Context c = s.context();
        s.title(c.getString(R.string.call_channels_title));
        box = Ui.column(c);
        s.view(box);
        s.button(c.getString(R.string.theme_done), 1, () -> {
        });
        // Both this close hook and dismiss unregister the listener; removing an absent listener
        // does nothing, so running both is harmless.
        s.onClose(() -> CallChannels.removeListener(changed));
        CallChannels.addListener(changed);
        render();
        // Runs after the first render, so the sheet first shows cached or saved data and redraws
        // when the GET reply is accepted.
        CallChannels.refresh(app);
    }

    @Override
    protected void dismiss() {
        CallChannels.removeListener(changed);
        super.dismiss();
    }

    private void render() {
        // Listeners may fire before fill has built the box; nothing is drawn then.
        if (box == null) return;
        Context c = box.getContext();
        box.removeAllViews();
        CallChannels.State state = CallChannels.state(c);
        String company = state == null ? "" : state.company;
        String caption = company.isEmpty() ? c.getString(R.string.call_channels_to)
                : company + " · " + c.getString(R.string.call_channels_to);
        TextView header = Ui.text(c, caption, 13, Ui.GRAY, false);
        header.setPadding(Ui.dp(c, 4), 0, Ui.dp(c, 4), Ui.dp(c, 8));
        box.addView(header);

        LinearLayout card = Ui.column(c);
        card.setBackground(Ui.shape(c, Ui.CARD, 16));
        // Null when the connection is unknown, so the sozvon row shows no supporting line.
        String sozvonState = state == null || state.connected == null ? null
                : c.getString(state.connected
                ? R.string.call_channels_sozvon_connected
                : R.string.call_channels_sozvon_not_connected);
        card.addView(option(c, R.drawable.ic_ui_call,
                c.getString(R.string.call_channels_sozvon), sozvonState,
                state != null && state.has(CallChannels.SOZVON),
                CallChannels.SOZVON));
        View divider = new View(c);
        divider.setBackgroundColor(Ui.LINE);
        card.addView(divider, Ui.margins(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(c, 1) / 2),
                Ui.dp(c, 62), 0, 0, 0));
        card.addView(option(c, R.drawable.ic_ui_car,
                c.getString(R.string.call_channels_driver_app), c.getString(R.string.app_name),
                state == null || state.has(CallChannels.DRIVER_APP),
                CallChannels.DRIVER_APP));
        box.addView(card);
        box.addView(note(c, c.getString(R.string.call_channels_footer), Ui.GRAY));
        if (CallChannels.noDevice(state)) {
            box.addView(note(c, c.getString(R.string.call_channels_no_device), Ui.ORANGE));
        }
        if (message != null) box.addView(note(c, message, Ui.RED));
        // Only an explicit false from the server shows the block; null keeps it hidden.
        if (state != null && Boolean.FALSE.equals(state.connected)) connectBlock(c);
    }

    private LinearLayout option(Context c, int icon, String title, String supporting,
                                boolean checked, String channel) {
        LinearLayout row = Ui.row(c);
        row.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 12), Ui.dp(c, 12));
        row.setMinimumHeight(Ui.dp(c, 58));
        row.setBackground(Ui.touch(c, new ColorDrawable(Color.TRANSPARENT), 0));

        ImageView image = new ImageView(c);
        image.setImageResource(icon);
        image.setColorFilter(Ui.TEXT);
        row.addView(image, new LinearLayout.LayoutParams(Ui.dp(c, 22), Ui.dp(c, 22)));

        LinearLayout labels = Ui.column(c);
        labels.addView(Ui.text(c, title, 15, Ui.TEXT, true));
        if (supporting != null) {
            TextView line = Ui.text(c, supporting, 12, Ui.GRAY, false);
            labels.addView(line, Ui.margins(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, Ui.dp(c, 3), 0, 0));
        }
        LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelsParams.leftMargin = Ui.dp(c, 14);
        labelsParams.rightMargin = Ui.dp(c, 8);
        row.addView(labels, labelsParams);

        final ToggleSwitch toggle = new ToggleSwitch(c);
        toggle.setChecked(checked);
        toggle.setContentDescription(title);
        // The listener passes the inverse of the switch's checked state at click time as the
        // wanted value.
        toggle.setOnClickListener(v -> flip(channel, !toggle.isChecked(), toggle));
        row.addView(toggle);
        // Taps anywhere on the row go through the switch's click path.
        row.setOnClickListener(v -> toggle.performClick());
        return row;
    }

    private void flip(String channel, boolean enabled, ToggleSwitch toggle) {
        // While a request is pending, further taps are ignored.
        if (busy) return;
        busy = true;
        toggle.setChecked(enabled); // Flip at once; render() shows the server's answer.
        // Whether the PATCH succeeds or fails, render redraws the switches from CallChannels
        // state; after a failure that state is unchanged, so the early flip is undone and the
        // message appears.
        CallChannels.set(app, channel, enabled, error -> {
            busy = false;
            message = error;
            render();
        });
    }

    private void connectBlock(Context c) {
        LinearLayout block = Ui.column(c);
        block.setBackground(Ui.shape(c, Ui.CARD, 16));
        block.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 14));
        TextView catcher = Ui.text(c, c.getString(R.string.call_channels_connect_hint), 13,
                Ui.GRAY, false);
        catcher.setLineSpacing(Ui.dp(c, 2), 1);
        block.addView(catcher);

        block.addView(button(c, c.getString(R.string.call_channels_connect), Ui.PURPLE,
                Ui.ON_ACCENT, v -> openSozvon()), Ui.margins(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 48), 0, Ui.dp(c, 12), 0, 0));

        // The code section appears only after a connect reply that carried a code.
        String code = connect == null ? "" : connect.optString("code", "");
        if (!code.isEmpty()) {
            block.addView(Ui.text(c, c.getString(R.string.call_channels_code_hint), 13,
                    Ui.GRAY, false), Ui.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, Ui.dp(c, 14), 0, 0));
            TextView display = Ui.text(c, code, 26, Ui.TEXT, true);
            display.setGravity(Gravity.CENTER);
            display.setTextIsSelectable(true);
            display.setLetterSpacing(0.08f);
            block.addView(display, Ui.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, Ui.dp(c, 6), 0, 0));
            String until = clock(c, connect.optString("expires_at", ""));
            if (!until.isEmpty()) {
                TextView expiry = Ui.text(c, c.getString(R.string.call_channels_code_until)
                        + " " + until, 12, Ui.GRAY, false);
                expiry.setGravity(Gravity.CENTER);
                block.addView(expiry, Ui.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, Ui.dp(c, 2), 0, 0));
            }

            String download = connect.optString("download_url", "");
            // Only https links get a download button.
            if (download.startsWith("https://")) {
                block.addView(button(c, c.getString(R.string.call_channels_download), Ui.CARD2,
                        Ui.TEXT, v -> open(c, download)), Ui.margins(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 48), 0, Ui.dp(c, 12), 0, 0));
            }
        }
        box.addView(block, Ui.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, Ui.dp(c, 12), 0, 0));
    }

    private void openSozvon() {
        if (busy) return;
        busy = true;
        CallChannels.connect(app, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                busy = false;
                connect = data;
                message = null;
                String target = data.optString("app_url", "");
                // Keep the parsed code on screen unless the app could be opened.
                if (box != null && target.startsWith("sozvone://")
                        && open(box.getContext(), target)) {
                    // Clearing connect hides the code section on the following render.
                    connect = null;
                }
                render();
            }

            @Override
            public void onError(String error) {
                busy = false;
                message = error;
                render();
            }
        });
    }

    private static boolean open(Context c, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a context that is not an Activity needs the new-task flag.
            if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Returns false when no app handles the link or starting it is refused, so callers can
            // keep a fallback on screen.
            return false;
        }
    }

    private static TextView button(Context c, String text, int fill, int ink,
                                   View.OnClickListener click) {
        TextView b = Ui.oneLine(c, text, 15, ink, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.touch(c, Ui.shape(c, fill, 14), 14));
        b.setOnClickListener(click);
        return b;
    }

    private static TextView note(Context c, String text, int color) {
        TextView line = Ui.text(c, text, 13, color, false);
        line.setLineSpacing(Ui.dp(c, 2), 1);
        line.setPadding(Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 4), 0);
        return line;
    }

    static String clock(Context c, String iso) {
        // Reads the first 19 characters, date and time to the second, as UTC and formats them in
        // the device's 12- or 24-hour clock; any fraction or offset after them is ignored, and
        // shorter or unparsable strings give an empty string so the expiry line is left out.
        if (iso == null || iso.length() < 19) return "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date time = format.parse(iso.substring(0, 19));
            return time == null ? "" : DateFormat.getTimeFormat(c).format(time);
        } catch (ParseException ignored) {
            return "";
        }
    }
}
