/*
 * Builds and shows a bottom-sheet dialog of actions for one order, given as a JSON run. The rows
 * it shows depend on whether the order is a doctor visit, whether in-app contact and chats are
 * supported, whether a target coordinate exists and whether the order can be edited. show() is the
 * only way in: it refuses a null run, and it refuses while the static weak reference still holds a
 * showing dialog; otherwise open() builds the views, records the dialog and displays it. Every
 * tappable row and round button first dismisses the sheet and then runs its action. Server work
 * goes through ShiftsApi: withPassengers loads the passenger list before calling or texting, and
 * patch sends a one-field PATCH and calls Host.refresh after success and after error alike.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lansania.navigation.NavCoordinate;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.chats.Chats;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.RunSummary;
import rf.taxisoft.driver.android_base.trips.TripActions;
import rf.taxisoft.driver.android_base.trips.TripContact;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * Bottom sheet with everything that can be done about the order on screen:
 * call/chat the client or the doctor, text the patients, open the order
 * details, navigate by an external app, refresh, open/close sales, cancel.
 *
 * Only one such sheet can be open at a time.
 */
public final class TripActionsSheet {
    /** What the host does after an action changed the order. */
    public interface Host {
        /** Refresh the order. */
        void refresh();
    }

    /**
     * Static so a sheet opened from any screen blocks a second one, and weak so the dialog and its
     * context are not held after they are gone. The dismiss listener set in open() clears it.
     */
    private static WeakReference<Dialog> visibleDialog = new WeakReference<>(null);

    private final Context context;
    private final TaxiSoftApp app;
    private final ShiftsApi api;
    /**
     * The order as handed in. It is read for id, trip_id, points, from, visit, sales_closed and
     * the target, and never written here.
     */
    private final JSONObject run;
    /**
     * When true, the row that opens the order screen is left out.
     */
    private final boolean onTripScreen;
    private final Host host;

    /**
     * Assigned in open() before the sheet is shown. The close button, the rows and the round
     * buttons all dismiss through it when tapped.
     */
    private Dialog dialog;

    private TripActionsSheet(Context context, TaxiSoftApp app, ShiftsApi api,
                             JSONObject run, boolean onTripScreen, Host host) {
        this.context = context;
        this.app = app;
        this.api = api;
        this.run = run;
        this.onTripScreen = onTripScreen;
        this.host = host;
    }

    /** Open the sheet for the given order unless one is already showing. */
    public static void show(Context context, TaxiSoftApp app, ShiftsApi api,
                            JSONObject run, boolean onTripScreen, Host host) {
        if (run == null) return;
        Dialog open = visibleDialog.get();
        // A stale reference to a dismissed dialog fails isShowing(), so only a sheet that is
        // really on screen blocks a new one.
        if (open != null && open.isShowing()) return;
        new TripActionsSheet(context, app, api, run, onTripScreen, host).open();
    }

    private int dp(float value) {
        return Ui.dp(context, value);
    }

    private void open() {
        // optLong yields 0 when "id" is missing, and that 0 then goes into the subtitle fallback
        // and the request URLs.
        long id = run.optLong("id");
        boolean doctor = TripActions.isDoctor(run);

        LinearLayout body = Ui.column(context);
        body.setPadding(dp(14), dp(8), dp(14), dp(18));
        body.setBackground(Ui.shape(context, Ui.SHEET, 22));

        View grip = new View(context);
        grip.setBackground(Ui.shape(context, Ui.BORDER, 3));
        LinearLayout.LayoutParams gripLp = new LinearLayout.LayoutParams(dp(40), dp(5));
        gripLp.gravity = Gravity.CENTER_HORIZONTAL;
        gripLp.bottomMargin = dp(10);
        body.addView(grip, gripLp);

        TextView headline = Ui.text(context, context.getString(R.string.ui_trip_actions),
                17, Ui.TEXT, true);
        headline.setGravity(Gravity.CENTER);
        FrameLayout header = new FrameLayout(context);
        header.addView(headline, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The lambda reads the dialog field at tap time, which is after open() has assigned it.
        header.addView(Ui.close(context, 44, () -> dialog.dismiss()),
                new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.CENTER_VERTICAL));
        body.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        // When trip_id is absent the fallback is "#" plus the numeric id, e.g. "#42".
        String trip = TripData.value(run, "trip_id", "#" + id);
        // Counts only the intermediate stops, since the first and last points are excluded. For
        // example, 5 points give 3 stops, and 0 or 1 point clamp to 0 rather than going negative.
        int stops = Math.max(0, TripData.points(run).size() - 2);
        // ShiftClock.form returns one of three plural string ids for the count, and stops is then
        // passed again as that string's format argument.
        String subtitle = trip + " · " + RunSummary.place(TripData.object(run, "from"))
                + " · " + context.getString(doctor
                ? ShiftClock.form(stops, R.string.trips_next_visits_one,
                        R.string.trips_next_visits_few, R.string.trips_next_visits_many)
                : ShiftClock.form(stops, R.string.trips_next_stops_one,
                        R.string.trips_next_stops_few, R.string.trips_next_stops_many), stops);
        TextView summary = Ui.oneLine(context, subtitle, 12, Ui.GRAY, false);
        summary.setGravity(Gravity.CENTER);
        body.addView(summary, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(4), 0, dp(12)));

        // Doctor orders get a doctor contact row with round buttons, plus a group-SMS row for
        // patients. Other orders get call and text rows that fetch passengers from the server when
        // tapped.
        if (doctor) {
            JSONObject visit = TripData.object(run, "visit");
            JSONObject doctorRow = TripData.object(visit, "doctor");
            TripContact.Person doc = new TripContact.Person("doctor",
                    TripData.value(doctorRow, "name", context.getString(R.string.trip_actions_doctor)),
                    TripData.value(doctorRow, "phone", ""),
                    id, doctorRow.optLong("order_id"), trip);
            // When in-app contact is available, the row hint says so and a video button is placed
            // between the chat and call buttons.
            boolean shown = TripContact.inApp(context);
            // A null onTap makes the doctor row itself inert, so only its round buttons act.
            LinearLayout primary = row(body, R.drawable.ic_ui_call, Ui.GREEN,
                    context.getString(R.string.trip_actions_doctor_row, doc.name),
                    context.getString(shown ? R.string.trip_actions_in_app
                            : R.string.trip_actions_sms_call), null);
            roundAction(primary, R.drawable.ic_ui_chat, Ui.PURPLE,
                    context.getString(R.string.trip_actions_chat_doctor),
                    () -> TripContact.chat(context, doc));
            if (shown) roundAction(primary, R.drawable.ic_ui_video, Ui.CARD2,
                    context.getString(R.string.trip_actions_video),
                    () -> TripContact.video(context, doc));
            roundAction(primary, R.drawable.ic_ui_call, Ui.ORANGE,
                    context.getString(R.string.trip_actions_call_doctor),
                    () -> TripContact.call(context, doc));

            List<String> numbers = patientPhones();
            // Patient phones are deduplicated and blanks dropped; with none left, the patient SMS
            // row is omitted.
            if (!numbers.isEmpty()) {
                row(body, R.drawable.ic_ui_sms, Ui.BLUE,
                        context.getString(R.string.trip_actions_text_patients),
                        context.getString(R.string.trip_actions_group_sms_count, numbers.size()),
                        () -> TripContact.textAll(context, numbers));
            }
        } else {
            // Passengers are loaded only at tap time, after the sheet has been dismissed, so the
            // call chooser and the SMS list use what the server returns at that moment.
            row(body, R.drawable.ic_ui_call, Ui.GREEN,
                    context.getString(R.string.trip_actions_call_passenger),
                    context.getString(R.string.trip_actions_choose),
                    () -> withPassengers(id, this::callPassenger));
            row(body, R.drawable.ic_ui_sms, Ui.BLUE,
                    context.getString(R.string.trip_actions_text_passengers),
                    context.getString(R.string.trip_actions_group_sms),
                    () -> withPassengers(id, all -> TripContact.textAll(context, phones(all))));
        }

        if (Chats.isSupported(context)) {
            row(body, R.drawable.ic_ui_chat, Ui.PURPLE,
                    context.getString(R.string.drawer_chats_support),
                    context.getString(R.string.trip_actions_chats_hint),
                    () -> app.getMainNavigationController().showSupport(null));
        }
        if (!onTripScreen) {
            row(body, R.drawable.ic_ui_list, Ui.PURPLE,
                    context.getString(doctor ? R.string.trip_actions_details_doctor
                            : R.string.trip_actions_details),
                    context.getString(doctor ? R.string.trip_actions_details_doctor_hint
                            : R.string.trip_actions_details_hint),
                    () -> app.getMainNavigationController().showTrip(id));
        }
        // Without a target coordinate there is no external-navigator row.
        TripData.Coordinate target = TripData.target(run);
        if (target != null) {
            row(body, R.drawable.ic_nav_external, Ui.GRAY,
                    context.getString(R.string.trip_actions_other_navigator),
                    NavigatorChoice.summary(context),
                    () -> TripNavigation.openExternal(context,
                            new NavCoordinate(target.latitude, target.longitude)));
        }
        row(body, R.drawable.ic_ui_refresh, Ui.GRAY,
                context.getString(R.string.trip_actions_refresh),
                context.getString(R.string.trip_actions_refresh_hint), host::refresh);

        // Both the sales toggle and cancel depend on canEdit; doctor orders get only cancel.
        if (TripActions.canEdit(run)) {
            if (!doctor) {
                // optBoolean defaults to false, so a missing flag offers "close sales". A tap
                // sends the negation of the value read when the sheet was built.
                boolean closed = run.optBoolean("sales_closed");
                row(body, R.drawable.ic_ui_time, Ui.YELLOW,
                        context.getString(closed ? R.string.trip_actions_open_sales
                                : R.string.trip_actions_close_sales),
                        context.getString(closed ? R.string.trip_actions_open_sales_hint
                                : R.string.trip_actions_close_sales_hint),
                        () -> patch(id, "sales_closed", !closed, null));
            }
            // Cancel first asks for confirmation. Only the positive button patches status to
            // "CANCELED" and passes a toast text for success.
            LinearLayout cancel = row(body, R.drawable.ic_ui_cancel, Ui.RED,
                    context.getString(R.string.trip_actions_cancel),
                    context.getString(R.string.trip_actions_cancel_hint), () ->
                    new AlertDialog.Builder(context, Ui.alertTheme())
                            .setTitle(R.string.trip_actions_cancel_title)
                            .setMessage(R.string.trip_actions_cancel_message)
                            .setNegativeButton(R.string.trip_actions_keep, null)
                            .setPositiveButton(R.string.trip_actions_cancel, (hidden, button) ->
                                    patch(id, "status", "CANCELED",
                                            context.getString(R.string.trip_actions_cancelled)))
                            .show());
            // This depends on the layout built by row(): child 0 is the icon, and child 1 is the
            // text column whose child 0 is the title. Reordering row() breaks these casts.
            TextView label = (TextView) ((LinearLayout) cancel.getChildAt(1)).getChildAt(0);
            label.setTextColor(Ui.RED_TEXT);
        }

        NestedScrollView scroll = new NestedScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(body);

        // The dialog field is set before any listener can fire, because click handlers and the
        // close button read it.
        BottomSheetDialog sheet = new BottomSheetDialog(context, Ui.sheetTheme());
        dialog = sheet;
        sheet.setContentView(scroll);
        sheet.setCancelable(true);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setDismissWithAnimation(true);
        sheet.getBehavior().setHideable(true);
        sheet.getBehavior().setDraggable(true);
        // With skipCollapsed and the final STATE_EXPANDED call, the sheet opens fully and a
        // downward drag hides it instead of stopping at a collapsed height.
        sheet.getBehavior().setSkipCollapsed(true);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Leaves a 64dp gap at the top; content taller than this scrolls inside the
        // NestedScrollView.
        sheet.getBehavior().setMaxHeight(screenHeight - dp(64));
        sheet.setOnDismissListener(gone -> {
            // Clears only if the reference still points at this sheet, so a newer sheet's record
            // is not wiped by an older dismissal.
            if (visibleDialog.get() == sheet) visibleDialog.clear();
        });
        Window window = sheet.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.45f);
            window.setNavigationBarColor(Ui.SHEET);
            Ui.barIcons(window);
        }
        // Recorded before show() so that a show() call made meanwhile already sees a dialog to
        // compare against.
        visibleDialog = new WeakReference<>(sheet);
        sheet.show();
        View sheetView = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // The container view is found only after show(). Making it transparent lets the rounded
        // background of the body show its corners.
        if (sheetView != null) sheetView.setBackgroundColor(Color.TRANSPARENT);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Adds one card row: an icon on a tinted tile, a weighted title and meta column, and for
     * tappable rows a chevron and click handler. It returns the row so callers can append round
     * buttons or restyle its title.
     */
    private LinearLayout row(LinearLayout parent, int icon, int color, String title,
                             String meta, Runnable onTap) {
        LinearLayout item = Ui.row(context);
        item.setPadding(dp(12), dp(10), dp(12), dp(10));
        item.setMinimumHeight(dp(56));
        // Rows without an action get the plain shape, with no touch feedback.
        item.setBackground(onTap == null
                ? Ui.shape(context, Ui.CARD, 16)
                : Ui.touch(context, Ui.shape(context, Ui.CARD, 16), 16));
        ImageView artwork = new ImageView(context);
        artwork.setImageResource(icon);
        // Purple icons are drawn in the soft variant. The tile behind them takes the base color at
        // alpha 40 of 255, roughly 16% opacity.
        artwork.setColorFilter(color == Ui.PURPLE ? Ui.PURPLE_SOFT : color);
        artwork.setPadding(dp(7), dp(7), dp(7), dp(7));
        artwork.setBackground(Ui.shape(context, Color.argb(40, Color.red(color),
                Color.green(color), Color.blue(color)), 10));
        item.addView(artwork, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout text = Ui.column(context);
        text.addView(Ui.oneLine(context, title, 15, Ui.TEXT, true));
        text.addView(Ui.oneLine(context, meta, 12, Ui.GRAY, false), Ui.margins(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                0, dp(3), 0, 0));
        // Zero width with weight 1 gives the text column all the space left after the icon and the
        // chevron or round buttons.
        item.addView(text, Ui.margins(0, LinearLayout.LayoutParams.WRAP_CONTENT, dp(12), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1;
        if (onTap != null) {
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.ic_chevron_right);
            arrow.setColorFilter(Ui.GRAY);
            item.addView(arrow, new LinearLayout.LayoutParams(dp(18), dp(18)));
            item.setOnClickListener(view -> {
                // Dismisses before running the action, so any dialog or screen the action opens is
                // not covered by this sheet.
                dialog.dismiss();
                onTap.run();
            });
        }
        parent.addView(item, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(8)));
        return item;
    }

    /**
     * Appends a 38dp round icon button to an existing row. The icon is tinted on-accent for
     * purple, text color for CARD2 and white otherwise, and the content description carries its
     * meaning because it has no visible text.
     */
    private void roundAction(LinearLayout row, int icon, int color, String meaning, Runnable onTap) {
        ImageView button = new ImageView(context);
        button.setImageResource(icon);
        button.setColorFilter(color == Ui.PURPLE ? Ui.ON_ACCENT
                : color == Ui.CARD2 ? Ui.TEXT : Color.WHITE);
        button.setPadding(dp(9), dp(9), dp(9), dp(9));
        button.setBackground(Ui.touch(context, Ui.shape(context, color, 20), 20));
        button.setContentDescription(meaning);
        button.setOnClickListener(view -> {
            dialog.dismiss();
            onTap.run();
        });
        row.addView(button, Ui.margins(dp(38), dp(38), dp(8), 0, 0, 0));
    }

    /**
     * Collects phones from visit.patients in order, keeping the first occurrence of each non-empty
     * number. For example, "1", "", "1", "2" yields "1", "2".
     */
    private List<String> patientPhones() {
        List<String> result = new ArrayList<>();
        JSONArray patients = TripData.object(run, "visit").optJSONArray("patients");
        if (patients == null) return result;
        for (int i = 0; i < patients.length(); i++) {
            String phone = TripData.value(patients.optJSONObject(i), "phone", "");
            if (!phone.isEmpty() && !result.contains(phone)) result.add(phone);
        }
        return result;
    }

    /**
     * GETs the run's passengers and hands data.items to the callback, or an empty array when items
     * is absent, so callPassenger can show its no-passengers toast. On error only a toast appears
     * and the callback is never run.
     */
    private void withPassengers(long id, Passengers callback) {
        api.request("GET", "/api/pooling/runs/" + id + "/passengers", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray items = TripData.data(response).optJSONArray("items");
                callback.got(items == null ? new JSONArray() : items);
            }

            @Override public void onError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private interface Passengers { void got(JSONArray items); }

    /**
     * Applies the same rule as patientPhones to passenger items: non-empty numbers only, first
     * occurrence kept, order preserved.
     */
    private static List<String> phones(JSONArray items) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            String phone = TripData.value(items.optJSONObject(i), "phone", "");
            if (!phone.isEmpty() && !result.contains(phone)) result.add(phone);
        }
        return result;
    }

    /**
     * Skips null entries and falls back to a numbered label built from order_id when a name is
     * missing. people and labels grow in step, so a chooser index maps straight to its person.
     */
    private void callPassenger(JSONArray items) {
        List<TripContact.Person> people = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject passenger = items.optJSONObject(i);
            if (passenger == null) continue;
            String name = TripData.value(passenger, "name",
                    context.getString(R.string.trips_passenger_number, passenger.optLong("order_id")));
            people.add(new TripContact.Person("passenger", name,
                    TripData.value(passenger, "phone", ""), run.optLong("id"),
                    passenger.optLong("order_id"),
                    TripData.value(run, "trip_id", "#" + run.optLong("id"))));
            labels.add(name + " · " + TripData.value(passenger, "from_label", ""));
        }
        if (people.isEmpty()) {
            Toast.makeText(context, R.string.trips_no_passengers, Toast.LENGTH_LONG).show();
            return;
        }
        // Tapping a label calls the person at the same index; the negative button only closes the
        // chooser.
        new AlertDialog.Builder(context, Ui.alertTheme())
                .setTitle(R.string.trip_actions_call_passenger)
                .setItems(labels.toArray(new String[0]),
                        (hidden, index) -> TripContact.call(context, people.get(index)))
                .setNegativeButton(R.string.sheet_close, null)
                .show();
    }

    /**
     * If building the body throws, nothing is sent. The done text is toasted only on success,
     * while refresh runs on both outcomes so the host reloads the order from the server.
     */
    private void patch(long id, String field, Object value, String done) {
        JSONObject body = new JSONObject();
        try {
            body.put(field, value);
        } catch (Exception ignore) {
            return;
        }
        api.request("PATCH", "/api/pooling/runs/" + id, body, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (done != null) Toast.makeText(context, done, Toast.LENGTH_LONG).show();
                host.refresh();
            }

            @Override public void onError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                host.refresh();
            }
        });
    }
}
