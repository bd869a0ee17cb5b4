/*
 * Builds the cards of the order dialog as a list of views. The static build method makes the only
 * instance and appends to blocks, in order: a header, an optional row of plates, the route card,
 * the client card, an optional comment row and the button row. The instance methods route, client
 * and buttons read the context, order and isOffer captured by the private constructor. buttons
 * also keeps the AcceptButton it creates in accept, so the caller can later feed it a label,
 * seconds and share through set. Preorder, OrderTexts and OrderUi supply the texts and the shared
 * views.
 */
package rf.taxisoft.driver.android_base.order;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

/** The content of the order dialog, one card after another. */
final class OfferContent {

    private final Context context;
    private final Order order;
    private final boolean isOffer;

    /**
     * The cards in display order, filled once by build.
     */
    final List<View> blocks = new ArrayList<>();
    /**
     * Stays null until buttons runs; build always calls buttons, so after build it holds the
     * button in the last row.
     */
    AcceptButton accept;

    private OfferContent(Context context, Order order, boolean isOffer) {
        this.context = context;
        this.order = order;
        this.isOffer = isOffer;
    }

    /**
     * Shorthand for a formatted string resource from the dialog's context.
     */
    private String s(int res, Object... args) {
        return context.getString(res, args);
    }

    private int dp(float value) {
        return Ui.dp(context, value);
    }

    /**
     * toClient and ride may be null, and then their distance and minutes are left out. onSkip is
     * only wired when buttons shows a skip button.
     */
    static OfferContent build(Context context, Order order, boolean isOffer,
                              Route toClient, Route ride, Runnable onAccept, Runnable onSkip) {
        OfferContent content = new OfferContent(context, order, isOffer);
        List<View> blocks = content.blocks;
        long pickupTime = Preorder.pickup(order);
        // A preorder needs both Preorder.is and a positive pickup time, so a preorder with no
        // known time is shown as "now".
        boolean preorder = Preorder.is(context, order) && pickupTime > 0;

        // The subtitle: the pickup time of a preorder, otherwise "now" and the way to the client.
        String chips = preorder ? Preorder.date(context, pickupTime) + " · "
                + Preorder.in(context, pickupTime - System.currentTimeMillis())
                : context.getString(R.string.order_pickup_now);
        // Empty when the way to the client is unknown or this is a preorder. Both parts come from
        // toClient.distance(), the minutes included, so the way is not measured by time.
        String distance = toClient == null || preorder ? "" : OrderTexts.distance(context, toClient.distance())
                + " · " + OrderTexts.minutes(context, toClient.distance());

        boolean hiddenPrice = order.isHiddenPrice();
        String title = preorder ? context.getString(R.string.preorder_title, Preorder.when(context, pickupTime))
                : context.getString(isOffer ? R.string.order_new_title : R.string.order_preview_title);
        int icon = preorder ? R.drawable.ic_ui_calendar : R.drawable.ic_ui_bolt;
        // The header's main value is the sum unless the price is hidden. In that case the minutes
        // and the distance to the client fill both value slots, or stay empty when toClient is
        // null.
        if (hiddenPrice) {
            // No sum: the minutes and the distance to the client take its place,
            // and the name of the tariff joins the subtitle.
            String tariff = OrderTexts.tariff(order);
            blocks.add(OrderUi.header(context, Ui.PURPLE, icon, title,
                    chips + (tariff.isEmpty() ? "" : " · " + context.getString(R.string.order_tariff_named, tariff)),
                    toClient == null ? "" : OrderTexts.minutes(context, toClient.distance()),
                    toClient == null ? "" : OrderTexts.distance(context, toClient.distance())));
        } else {
            blocks.add(OrderUi.header(context, Ui.PURPLE, icon, title,
                    chips + (distance.isEmpty() ? "" : " · " + distance),
                    OrderTexts.money(order, order.getPrice()),
                    order.isHidden(Objects.OrderProperties.PAYMENT_METHOD) ? "" : OrderTexts.payBy(context, order)));
        }

        // plates and colors are parallel lists: each plate added is paired with exactly one colour
        // so their indexes match for OrderUi.plates.
        List<String> plates = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (preorder) {
            plates.add(context.getString(R.string.preorder));
            colors.add(Ui.PURPLE_SOFT);
        }
        // The payment plate is left out when the order hides the payment method, as is the payment
        // text in the header.
        if (!order.isHidden(Objects.OrderProperties.PAYMENT_METHOD)) {
            plates.add(OrderTexts.payPlate(context, order));
            colors.add(Ui.GREEN_TEXT);
        }
        String type = OrderTexts.priceType(context, order);
        if (!type.isEmpty()) {
            plates.add(type);
            colors.add(Ui.PURPLE_SOFT);
        }
        String tariff = OrderTexts.tariff(order);
        if (!tariff.isEmpty() && !hiddenPrice) {
            // Under a hidden price the tariff is in the header line instead.
            plates.add(tariff);
            // The tariff plate is given colour 0 rather than one of the Ui colours.
            colors.add(0);
        }
        // With no plates at all, no plates row is added.
        if (!plates.isEmpty()) {
            blocks.add(OrderUi.plates(context, plates, colors));
        }

        blocks.add(content.route(toClient, ride));
        blocks.add(content.client());

        String comment = order.getComment();
        // A comment that is null, blank after trimming or hidden by the order adds no row; a shown
        // comment is trimmed.
        if (comment != null && !comment.trim().isEmpty()
                && !order.isHidden(Objects.OrderProperties.CLIENT_COMMENT)) {
            blocks.add(OrderUi.row(context, R.drawable.ic_ui_doc, Ui.GRAY, comment.trim(), null, null, null));
        }

        blocks.add(content.buttons(onAccept, onSkip));
        return content;
    }

    /** The scheme: to the client, A, B, with the distance and minutes of each leg when known. */
    View route(Route toClient, Route ride) {
        LinearLayout card = OrderUi.card(context);
        // A null list of destinations is treated as no destinations.
        List<GeoAddress> to = order.getTo() == null ? new ArrayList<>() : order.getTo();

        // The leg to the client is always shown; its distance and minutes are added only when
        // toClient is known.
        card.addView(OrderUi.leg(context, OrderUi.toClient(), s(R.string.order_leg_to_client)
                + (toClient == null ? "" : " · " + OrderTexts.distance(context, toClient.distance()) + " · "
                + OrderTexts.minutes(context, toClient.distance()))));
        card.addView(OrderUi.point(context, s(R.string.order_point_a),
                OrderTexts.address(context, order.getFrom()), false), OrderUi.gap(context, 2));

        // With a hidden destination, the card ends with one unlabeled placeholder point and has no
        // ride leg and no stops.
        if (order.isHiddenDestination()) {
            card.addView(OrderUi.point(context, "", s(R.string.order_b_after_pickup), true),
                    OrderUi.gap(context, 8));
            return card;
        }
        // With no stops, the card ends at point A.
        if (to.isEmpty()) {
            return card;
        }
        card.addView(OrderUi.leg(context, OrderUi.ride(), s(R.string.order_leg_ride)
                + (ride == null ? "" : " · ~" + OrderTexts.distance(context, ride.distance())
                + " · " + OrderTexts.minutes(context, ride.distance()))), OrderUi.gap(context, 4));
        // For three stops the labels are "1", "2" and then B; a single stop is labelled B.
        for (int i = 0; i < to.size(); i++) {
            boolean lastStop = i == to.size() - 1;
            // Intermediate stops are numbered, the last one is B.
            card.addView(OrderUi.point(context, lastStop ? s(R.string.order_point_b) : String.valueOf(i + 1),
                    OrderTexts.address(context, to.get(i)), false), OrderUi.gap(context, 2));
        }
        return card;
    }

    /** The client: the name, the order number, the rating. */
    View client() {
        boolean hidden = order.isHidden(Objects.OrderProperties.CLIENT_NAME);
        // A hidden, null or blank name falls back to the generic client label.
        String name = hidden || order.getClientName() == null || order.getClientName().trim().isEmpty()
                ? s(R.string.order_client) : order.getClientName().trim();
        String line = s(R.string.order_client_line, order.getId());
        String rating = order.getClientRating();
        // For a rating "4.9", the line becomes "★ 4.9 · " followed by the order number line; an
        // empty or hidden rating leaves it as is.
        if (rating != null && !rating.isEmpty() && !order.isHidden(Objects.OrderProperties.CLIENT_RATING)) {
            line = "★ " + rating + " · " + line;
        }
        LinearLayout card = Ui.row(context);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(Ui.shape(context, Ui.CARD, 16));
        // A hidden name gives the avatar an empty string, so the real name never reaches it even
        // though the label falls back.
        card.addView(OrderUi.avatar(context, hidden ? "" : name), new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout texts = Ui.column(context);
        texts.addView(Ui.oneLine(context, name, 15, Ui.TEXT, true));
        texts.addView(Ui.oneLine(context, line, 12, Ui.GRAY, false), Ui.margins(-2, -2, 0, dp(3), 0, 0));
        // Width 0 with weight 1 lets the texts take the rest of the row after the avatar.
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, -2, 1);
        textsLp.leftMargin = dp(12);
        card.addView(texts, textsLp);
        return card;
    }

    /** An optional skip button on the left, a wide accept button on the right. */
    View buttons(Runnable onAccept, Runnable onSkip) {
        LinearLayout row = Ui.row(context);
        // Skipping is offered for a new offer or for an order that is not the driver's own; a
        // preview of the driver's own order shows only the accept button.
        if (isOffer || !order.isMy()) {
            LinearLayout skip = Ui.column(context);
            skip.setGravity(Gravity.CENTER);
            skip.setBackground(Ui.touch(context, Ui.shape(context, Ui.DARK ? Ui.CARD2 : Ui.CARD, 16), 16));
            ImageView cross = new ImageView(context);
            cross.setImageResource(R.drawable.cancel);
            cross.setColorFilter(Ui.RED_TEXT);
            skip.addView(cross, new LinearLayout.LayoutParams(dp(20), dp(20)));
            skip.addView(Ui.oneLine(context, s(R.string.order_skip), 11, Ui.RED_TEXT, true),
                    Ui.margins(-2, -2, 0, dp(4), 0, 0));
            skip.setContentDescription(s(R.string.order_skip));
            skip.setOnClickListener(v -> onSkip.run());
            row.addView(skip, new LinearLayout.LayoutParams(dp(84), dp(64)));
        }
        // The accept button takes the remaining width of the row.
        accept = new AcceptButton(context);
        // Empty seconds make the button draw a full band with no pill until the caller sets a
        // countdown.
        accept.set(s(isOffer ? R.string.order_accept : R.string.order_take), "", 1f);
        accept.setOnClickListener(v -> onAccept.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(64), 1);
        // The gap is added only when the skip button sits to the left.
        if (row.getChildCount() > 0) {
            lp.leftMargin = dp(10);
        }
        row.addView(accept, lp);
        return row;
    }
}
