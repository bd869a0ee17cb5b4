/*
 * Shows the driver's vehicles, lets the driver choose the working (default) vehicle, and links to
 * the portal to add or edit vehicles. load() opens a fresh ShiftsApi and sends two independent
 * requests: the vehicle list and upcoming pooling runs. Each callback only updates fields
 * (vehicles, loaded, loadError, onTrip) and calls render(), which rebuilds the whole list from
 * those fields, so the order of responses does not matter. lock() combines shift state from the
 * list with a trip or an active order. makeWorking() sends the PATCH, marks switching to disable
 * the rows, and calls load() again on success.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.lk.ProfileRules;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.utils.ImageUtils;

/**
 * Автомобили водителя:
 * GET /api/vehicles (+ pooling-runs как признак «на рейсе»),
 * PATCH /api/vehicles/:id/default, управление — «Добавить/Изменить».
 */
public class VehiclesView extends DarkScreen {

    /**
     * Set in onCreateView, which runs before onStart, so load() can use it for requests, strings
     * and navigation.
     */
    private TaxiSoftApp app;
    /**
     * Client for the period the screen is started. It is null after onStop, and makeWorking()
     * ignores taps while it is null.
     */
    private ShiftsApi api;

    /**
     * Starts empty so render() and lock() can run before the first response arrives.
     */
    private JSONArray vehicles = new JSONArray();
    /**
     * Only ever set to true, by either callback of the vehicle request. A later load() keeps
     * showing the previous list or error while the new request runs, not the spinner.
     */
    private boolean loaded = false;
    /**
     * Non-null when the last vehicle request failed; render() then shows this text with a retry
     * button. A successful load clears it.
     */
    private String loadError;

    /**
     * Set from upcoming pooling runs. It keeps its previous value when that request fails.
     */
    private boolean onTrip = false;
    /**
     * True while the PATCH for a new working vehicle is in flight. It dims the other rows and
     * makes a second makeWorking() call return at once.
     */
    private boolean switching = false;

    @Override
    public String getTitle() {
        // getString needs the screen attached, so a detached screen reports no title.
        return isAdded() ? getString(R.string.vehicles_title) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        app = TaxiSoftApp.getApp(this);
        return buildRoot(requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so the list and the lock are current when the screen returns.
        load();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulling the client makes makeWorking() reject any tap that arrives after the stop.
        if (api != null) { api.close(); api = null; }
        // Cleared so the rows are not left disabled when the screen starts again.
        switching = false;
    }

    private void load() {
        // Replaces any earlier client, for example on retry or after a successful switch.
        if (api != null) api.close();
        api = new ShiftsApi(app);
        // Renders before sending: the first time this shows the spinner, later it shows the data
        // already held.
        render();
        api.request("GET", "/api/vehicles", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                vehicles = ProfileRules.vehicles(json);
                loaded = true; loadError = null;
                render();
            }
            @Override public void onError(String message) {
                loaded = true;
                // The server message goes through errorText with a stock string as the fallback.
                loadError = ProfileRules.errorText(message, app.getString(R.string.rules_save_failed));
                render();
            }
        });
        api.request("GET", "/api/pooling/runs?scope=upcoming", null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // optJSONArray gives null when "items" is missing, and onTrip receives that null
                // as is.
                onTrip = ProfileRules.onTrip(json.optJSONArray("items"));
                render();
            }
            @Override public void onError(String s) { /* ошибку игнорируем */ }
        });
    }

    /**
     * Замок этого экрана:
     * есть активная смена / идёт рейс или заказ → сменить авто нельзя.
     */
    @Nullable
    private String lock() {
        // Reading the current order can throw IllegalStateException. That case is treated as
        // having no active order.
        boolean activeOrder = false;
        try {
            activeOrder = app.getCurrentOrder().getValue() != null;
        } catch (IllegalStateException ignore) { }
        // vehicleLock returns 0 when there is no lock, otherwise the string resource that gives
        // the reason.
        @StringRes int reason = ProfileRules.vehicleLock(
                ProfileRules.onShift(vehicles), onTrip || activeOrder);
        return reason == 0 ? null : getString(reason);
    }

    // region Рендер

    private void render() {
        // Callbacks can arrive after the view is gone or the screen is detached; in that case
        // nothing is drawn.
        if (content == null || getContext() == null) return;
        final Context ctx = requireContext();
        // Every render starts from an empty container, so repeated calls never duplicate rows.
        content.removeAllViews();

        if (!loaded) {
            ProgressBar spinner = new ProgressBar(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = dp(40);
            content.addView(spinner, lp);
            return;
        }
        // An error replaces the list entirely. The retry button calls load(), which leaves the
        // error shown until a new response arrives.
        if (loadError != null) {
            hint(getString(R.string.vehicles_load_failed, loadError));
            TextView retry = primaryButton(getString(R.string.vehicles_retry), this::load);
            content.addView(retry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
            return;
        }

        // Computed once per render and passed to every row, so the banner and each row's click
        // behaviour agree.
        final String lock = lock();
        if (lock != null) {
            LinearLayout banner = new LinearLayout(ctx);
            banner.setGravity(Gravity.CENTER_VERTICAL);
            banner.setPadding(dp(12), dp(10), dp(12), dp(10));
            banner.setBackground(rounded(Ui.YELLOW_TRACK, 12, false));
            ImageView lockIcon = new ImageView(ctx);
            lockIcon.setImageResource(R.drawable.ic_ui_lock);
            lockIcon.setColorFilter(Ui.YELLOW_TEXT);
            banner.addView(lockIcon, new LinearLayout.LayoutParams(dp(18), dp(18)));
            TextView lockText = label(13, Ui.YELLOW_TEXT, false);
            lockText.setSingleLine(false);
            lockText.setText(lock);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tlp.leftMargin = dp(10);
            banner.addView(lockText, tlp);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            blp.bottomMargin = dp(10);
            content.addView(banner, blp);
        }

        // With an empty list, only the empty message appears, then the manage section.
        if (vehicles.length() == 0) hint(getString(R.string.vehicles_empty));
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            if (vehicle != null) vehicle(vehicle, lock);
        }
        if (vehicles.length() > 0) hint(getString(R.string.vehicles_hint));

        // The manage entry is always added, even while locked, because it opens the portal and not
        // the switch.
        section(getString(R.string.vehicles_manage));
        LinearLayout add = row(card(), false);
        tile(add, R.drawable.ic_ui_open, Ui.CARD2);
        texts(add, getString(R.string.vehicles_add_edit), getString(R.string.vehicles_add_edit_hint));
        chevron(add);
        // Opens the driver portal at the configured vehicles path, with "/vehicles" as the
        // default.
        add.setOnClickListener(v -> app.getMainNavigationController()
                .showDriversPortal(MainView.getPortalPath(app, "PortalPathVehicles", "/vehicles")));
    }

    /**
     * Builds one row: a photo slot, title and subtitle, badges, and a radio mark. Tapping a
     * non-working row tries to make it the working vehicle.
     */
    private void vehicle(final JSONObject vehicle, @Nullable final String lock) {
        final Context ctx = requireContext();
        // optBoolean yields false when "is_default" is missing, so such a vehicle is shown as not
        // working.
        final boolean isWorking = vehicle.optBoolean("is_default");
        final boolean selectable = ProfileRules.selectable(vehicle);
        // Радио можно нажать у любого НЕ-рабочего, если нет замка.
        final boolean enabled = isWorking || (lock == null && selectable && !switching);

        LinearLayout item = new LinearLayout(ctx);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = rounded(isWorking ? Ui.alpha(Ui.PURPLE, 26) : Ui.CARD, 14, false);
        bg.setStroke(dp(isWorking ? 1.5f : 1f), isWorking ? Ui.PURPLE : Ui.BORDER);
        item.setBackground(bg);
        // Dimming is only visual. The click handler below checks the lock and selectability again,
        // and makeWorking() checks switching.
        item.setAlpha(enabled ? 1f : 0.5f);

        FrameLayout slot = new FrameLayout(ctx);
        slot.setBackground(rounded(Ui.CARD2, 10, false));
        // Clipping keeps the photo inside the slot's rounded corners.
        slot.setClipToOutline(true);
        final ImageView carPhoto = new ImageView(ctx);
        carPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A gray, padded car icon is the placeholder until a photo bitmap arrives.
        carPhoto.setImageResource(R.drawable.ic_ui_car);
        carPhoto.setColorFilter(Ui.GRAY);
        carPhoto.setPadding(dp(14), dp(10), dp(14), dp(10));
        // A relative image path is resolved against the files origin. An empty result skips
        // loading and keeps the placeholder.
        String image = ProfileRules.absoluteUrl(vehicle.optString("image", ""), FilesHost.origin(ctx));
        if (!image.isEmpty()) {
            ImageUtils.LoadImage(image).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                @Override protected Void run(TaskResult<Bitmap> task) {
                    // If the task did not complete or produced no bitmap, the placeholder stays.
                    Bitmap bitmap = task.isComplete() ? task.getResult() : null;
                    if (bitmap != null) {
                        // The tint and padding are removed so the photo fills the slot instead of
                        // being shaded like the icon.
                        carPhoto.clearColorFilter();
                        carPhoto.setPadding(0, 0, 0, 0);
                        carPhoto.setImageBitmap(bitmap);
                    }
                    return null;
                }
            });
        }
        slot.addView(carPhoto,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        item.addView(slot, new LinearLayout.LayoutParams(dp(64), dp(48)));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = label(15.5f, Ui.TEXT, true);
        title.setText(ProfileRules.vehicleTitle(vehicle));
        texts.addView(title);
        TextView subtitle = label(12.5f, Ui.GRAY, false);
        subtitle.setText(ProfileRules.vehicleSubtitle(vehicle));
        texts.addView(subtitle);
        // Бейджи: статус автомобиля и «рабочий».
        LinearLayout badges = new LinearLayout(ctx);
        // A status code of 0 from vehicleStatus means no status badge.
        @StringRes int status = ProfileRules.vehicleStatus(vehicle.optInt("status"));
        String statusText = status == 0 ? "" : getString(status);
        if (!statusText.isEmpty()) {
            // The badge is green when the vehicle can be selected and yellow otherwise.
            badges.addView(badge(statusText,
                    selectable ? Ui.GREEN_TRACK : Ui.YELLOW_TRACK,
                    selectable ? Ui.GREEN_TEXT : Ui.YELLOW_TEXT));
        }
        if (isWorking) {
            TextView workingBadge = badge(getString(R.string.vehicles_working), Ui.PURPLE, Ui.ON_ACCENT);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = dp(5);
            badges.addView(workingBadge, bp);
        }
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(4);
        texts.addView(badges, blp);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = dp(12);
        tlp.rightMargin = dp(8);
        item.addView(texts, tlp);

        // Радио-отметка рабочего авто.
        FrameLayout radio = new FrameLayout(ctx);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        // The working vehicle gets a filled purple circle with a check mark; the others get a
        // hollow ring.
        ring.setColor(isWorking ? Ui.PURPLE : Color.TRANSPARENT);
        ring.setStroke(dp(2), isWorking ? Ui.PURPLE : Ui.alpha(Ui.TEXT, 70));
        radio.setBackground(ring);
        if (isWorking) {
            ImageView check = new ImageView(ctx);
            check.setImageResource(R.drawable.ic_ui_check);
            check.setColorFilter(Ui.ON_ACCENT);
            radio.addView(check,
                    new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER));
        }
        item.addView(radio, new LinearLayout.LayoutParams(dp(24), dp(24)));

        // optLong yields 0 when "id" is missing.
        final long vehicleId = vehicle.optLong("id");
        // The working row gets no listener, so tapping it does nothing and it cannot be unselected
        // here.
        if (!isWorking) {
            item.setOnClickListener(v -> {
                // Checks run in order: lock first, then selectability, then the switch. The lock
                // value is the one captured at render time.
                if (lock != null) {
                    Toast.makeText(ctx, lock, Toast.LENGTH_SHORT).show();
                } else if (!selectable) {
                    Toast.makeText(ctx, R.string.vehicles_only_active, Toast.LENGTH_SHORT).show();
                } else {
                    makeWorking(vehicleId);
                }
            });
        }

        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp.bottomMargin = dp(8);
        content.addView(item, ilp);
    }

    // endregion

    private void makeWorking(long vehicleId) {
        // Guards against duplicate PATCH requests and against use after onStop has closed the
        // client.
        if (switching || api == null) return;
        switching = true;
        // Re-renders at once so the other rows dim while the request runs.
        render();
        api.request("PATCH", "/api/vehicles/" + vehicleId + "/default", new JSONObject(),
                new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // Cleared first so the load() and render() that follow draw the rows enabled
                // again.
                switching = false;
                // Подтянуть данные водителя заново.
                app.requestDriverInfo();
                DriverProfile.refresh(app);
                // The response may arrive after the screen is detached; the toast is skipped then.
                if (getContext() != null) {
                    Toast.makeText(requireContext(), R.string.vehicles_changed, Toast.LENGTH_SHORT).show();
                }
                // Reloads so the new is_default flags and the lock come from the server.
                load();
            }
            @Override public void onError(String message) {
                switching = false;
                if (getContext() != null) {
                    Toast.makeText(requireContext(),
                            ProfileRules.errorText(message, getString(R.string.rules_save_failed)),
                            Toast.LENGTH_LONG).show();
                }
                // Re-renders to re-enable the rows, keeping the old selection.
                render();
            }
        });
    }

    // region Навигация

    @Override
    public boolean handleBack() {
        // Always returns false; the screen does nothing of its own on back.
        return false;
    }

    // endregion
}
