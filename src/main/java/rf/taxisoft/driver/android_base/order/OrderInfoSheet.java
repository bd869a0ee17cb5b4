/*
 * Shows the read-only details of the current order on a system sheet. show builds one SystemSheet
 * step by step: the head first, then rows for the pickup, the destination, the client and the
 * tariff, tiles for the run counters, and rows for the comment and the zone. It ends with a close
 * button and the call that shows the sheet. Each optional section is skipped when its data is
 * missing or the order marks it hidden. The counters and the zone are read inside try blocks, so a
 * RuntimeException there drops only that section.
 */
package rf.taxisoft.driver.android_base.order;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.GeoZone;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.taximeter.IPrice;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.views.SystemSheet;

/**
 * The read-only details of the current order on a sheet. It shows, in reading order:
 * the head with the state and the money, the addresses, the client, the tariff, the
 * current indicators of the run, the comment, the zone.
 */
final class OrderInfoSheet {

    /**
     * Holds only a static method, so no instances are made.
     */
    private OrderInfoSheet() {
    }

    /**
     * @param stateSince when the current state started, 0 when unknown.
     */
    static void show(Context context, ActiveOrder order, String stateTitle, long stateSince) {
        // A null order shows no sheet at all.
        if (order == null) {
            return;
        }
        long clock = System.currentTimeMillis();
        // Zero or negative stateSince gives no text. A state 45 seconds old reads as just now, and
        // one 5 minutes old gives ShiftClock.span of 300000 ms inside the in-state string.
        String since = stateSince <= 0 ? ""
                : clock - stateSince < 60_000
                ? context.getString(R.string.order_info_just_now)
                : context.getString(R.string.order_info_in_state,
                ShiftClock.span(context, clock - stateSince));
        // Under a hidden price both the head's sum and its payment plate are null.
        String price = order.isHiddenPrice() ? null : OrderTexts.money(order, order.getPrice());
        SystemSheet sheet = new SystemSheet(context)
                .head(R.drawable.ic_ui_car, Ui.PURPLE, stateTitle, since, price,
                        order.isHiddenPrice() ? null : OrderTexts.payPlate(context, order));

        // The pickup and destination addresses.
        String pickup = OrderTexts.address(context, order.getFrom());
        // The pickup time is added only for a preliminary order that has a time.
        String pickupWhen = order.isPreliminary() && order.getTime() != null
                ? context.getString(R.string.order_info_pickup_at, OrderTexts.hhmm(order.getTime())) : null;
        sheet.row(R.drawable.ic_ui_flag, Ui.GREEN, pickup,
                pickupWhen == null ? context.getString(R.string.order_info_from)
                        : context.getString(R.string.order_info_from) + " · " + pickupWhen, null);
        // A hidden destination gives one placeholder row; otherwise a row appears only when there
        // is at least one stop.
        if (order.isHiddenDestination()) {
            sheet.row(R.drawable.ic_ui_flag, Ui.ORANGE,
                    context.getString(R.string.order_b_after_pickup),
                    context.getString(R.string.order_info_to), null);
        } else if (order.getTo() != null && !order.getTo().isEmpty()) {
            List<String> stops = new ArrayList<>();
            for (GeoAddress stop : order.getTo()) {
                stops.add(OrderTexts.address(context, stop));
            }
            // The non-empty check above keeps this removal in range. With stops X, Y, Z the row
            // shows Z, and its label reads the destination label followed by the via text listing
            // "X → Y".
            String lastStop = stops.remove(stops.size() - 1);
            String label = stops.isEmpty()
                    ? context.getString(R.string.order_info_to)
                    : context.getString(R.string.order_info_to) + " · "
                    + context.getString(R.string.order_info_via, TextUtils.join(" → ", stops));
            sheet.row(R.drawable.ic_ui_flag, Ui.ORANGE, lastStop, label, null);
        }

        // The client, hidden fields respected.
        if (order.hasClient()) {
            // A hidden, null or blank name falls back to the generic client label.
            String name = !order.isHidden(Objects.OrderProperties.CLIENT_NAME)
                    && order.getClientName() != null && !order.getClientName().trim().isEmpty()
                    ? order.getClientName().trim()
                    : context.getString(R.string.order_client);
            String rating = order.getClientRating();
            String ratingText = rating == null || rating.isEmpty()
                    || order.isHidden(Objects.OrderProperties.CLIENT_RATING)
                    ? "" : "★ " + rating;
            // The subtitle is the rating when there is one; otherwise it repeats the generic
            // client label.
            sheet.row(R.drawable.ic_ui_user, Ui.PURPLE_SOFT, name,
                    ratingText.isEmpty() ? context.getString(R.string.order_client) : ratingText, null);
        }

        // The tariff and the kind of price as one row, with the payment name or plate.
        List<String> tariffRows = new ArrayList<>();
        String tariffTotal = OrderTexts.tariff(order);
        if (!tariffTotal.isEmpty()) {
            tariffRows.add(tariffTotal);
        }
        String kind = OrderTexts.priceType(context, order);
        if (!kind.isEmpty()) {
            tariffRows.add(kind);
        }
        // The row shows when there is tariff or kind text, or when the price is visible. Under a
        // hidden price payName is empty, so the subtitle falls back to the payment plate.
        if (!tariffRows.isEmpty() || !order.isHiddenPrice()) {
            String payName = order.isHiddenPrice() ? "" : OrderTexts.payName(context, order);
            sheet.row(R.drawable.ic_ui_money, Ui.GREEN,
                    tariffRows.isEmpty() ? context.getString(R.string.order_info_tariff)
                            : TextUtils.join(" · ", tariffRows),
                    payName.isEmpty() ? OrderTexts.payPlate(context, order) : payName, null);
        }

        // The current indicators of the run, during the ride, the payment and on the spot.
        OrderState state = order.getState();
        // getPrices is read inside try, so a failure leaves run null and the tiles are skipped.
        IPrice run = null;
        try {
            run = order.getPrices();
        } catch (RuntimeException ignored) {
            // No counters: the sheet simply has no tiles.
        }
        // Tiles appear only during the ride, the payment and on the spot, and only when counters
        // were read.
        if (run != null && (state == OrderState.Ride
                || state == OrderState.Payment
                || state == OrderState.OnSpot)) {
            // Three tiles, each a value with its caption: the distance, the run time and the
            // waiting time.
            sheet.tiles(
                    new String[]{OrderTexts.distance(context, run.getDistance()),
                            context.getString(R.string.order_info_distance)},
                    new String[]{OrderTexts.clock(run.getTime()),
                            context.getString(R.string.order_info_time)},
                    new String[]{OrderTexts.clock(run.getWaitTime()),
                            context.getString(R.string.order_info_wait)});
        }

        String comment = order.getComment();
        // A null, blank or hidden comment adds no row; a shown comment is trimmed.
        if (comment != null && !comment.trim().isEmpty()
                && !order.isHidden(Objects.OrderProperties.CLIENT_COMMENT)) {
            sheet.row(R.drawable.ic_ui_info, Ui.BLUE, comment.trim(),
                    context.getString(R.string.order_info_comment), null);
        }
        GeoZone zone = null;
        try {
            zone = order.getZone();
        } catch (RuntimeException ignored) {
            // No zone: the sheet simply has no zone row.
        }
        // A zone with a null or empty name adds no row.
        if (zone != null && zone.getName() != null && !zone.getName().isEmpty()) {
            sheet.row(R.drawable.ic_ui_map, Ui.GRAY, zone.getName(),
                    context.getString(R.string.order_info_zone), null);
        }

        // The close button is the sheet's last element, and show is called on the finished sheet.
        sheet.button(context.getString(R.string.sheet_close), 0, null).show();
    }
}
