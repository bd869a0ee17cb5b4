/*
 * Full-screen order card over a map, used either for a live offer with a countdown (setNewOrder)
 * or for a plain order that the driver can take (setOrder). Only the two ids survive state saving.
 * onResume() looks the offer and order up again by those ids, leaves the screen if no order is
 * found, renders, and starts a one-second ticker that onPause() cancels. render() rebuilds the
 * header and sheet from OfferContent, and tick() refreshes the countdown or leaves the screen
 * after timeout. accept() and skip() leave the screen, then confirm or reject the offer, or hand
 * the plain order to the app.
 */
package rf.taxisoft.driver.android_base.order;

import android.os.Bundle;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

/**
 * Экран предложения заказа: карта и карточка заказа с кнопками
 * принятия и отказа.
 */
public class OrderOfferView extends OrderMapScreen {
    private static final String STATE_ORDER = "order_offer_order";
    private static final String STATE_OFFER = "order_offer_offer";

    private rf.taxisoft.driver.android_base.core.NewOrder offer;
    private rf.taxisoft.driver.android_base.core.Order order;
    private int orderId;
    private int offerId;
    private int fullTime;
    private IntervalTask ticker;
    private AcceptButton accept;

    public void setNewOrder(rf.taxisoft.driver.android_base.core.NewOrder offer) {
        this.offer = offer;
        offerId = offer.getOrder().getId();
        // At least 1 because it is the divisor of the progress fraction in tick().
        fullTime = Math.max(1, offer.getLost());
        setOrder(offer.getOrder());
    }

    public void setOrder(rf.taxisoft.driver.android_base.core.Order order) {
        this.order = order;
        orderId = order.getId();
        // Showing an order that does not belong to the current offer drops the offer, so the
        // screen switches to plain-order mode: no countdown, and accept goes to TrySetOrder.
        if (offer != null && offer.getOrder().getId() != orderId) {
            offer = null;
            offerId = 0;
        }
        // Before the sheet view exists nothing is drawn; onResume() renders later.
        if (sheet != null) {
            render();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ORDER, orderId);
        outState.putInt(STATE_OFFER, offerId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Saved ids are applied only if no order was set before restoration, so a freshly passed
        // order is not overwritten by stale state.
        if (savedInstanceState != null && orderId == 0) {
            orderId = savedInstanceState.getInt(STATE_ORDER);
            offerId = savedInstanceState.getInt(STATE_OFFER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offer and order are fetched from the app by id after a restore; exceptions from these
        // lookups are swallowed, and the missing-order check below handles the outcome.
        try {
            if (offer == null && offerId != 0) {
                rf.taxisoft.driver.android_base.core.NewOrder found = app.getNewOrder(offerId);
                if (found != null) {
                    setNewOrder(found);
                }
            }
            if (order == null && orderId != 0) {
                rf.taxisoft.driver.android_base.core.Order found = app.getOrder(orderId);
                if (found != null) {
                    setOrder(found);
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (order == null) {
            back();
            return;
        }
        render();
        // A new one-second ticker is created on each resume and cancelled in onPause, so only one
        // runs while the screen is visible.
        ticker = new IntervalTask<>(1000);
        ticker.NextOnUI(new TaskRunnable() {
            @Override
            protected Object run(Object o) throws Exception {
                tick();
                return null;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    @Override
    protected void onMapReady() {
        // Map and location updates redraw the order with the offer-style route legs.
        if (order != null) {
            showOrder(order, Legs.OFFER);
        }
    }

    @Override
    protected void onLocation() {
        if (order != null) {
            showOrder(order, Legs.OFFER);
        }
    }

    @Override
    protected void onRoutesChanged() {
        if (order != null && sheet != null) {
            render();
        }
    }

    private void tick() {
        // Nothing to count down in plain-order mode or before render() has created the accept
        // button.
        if (offer == null || accept == null) {
            return;
        }
        if (offer.isTimeout()) {
            back();
            return;
        }
        accept.set(getString(R.string.order_accept),
                OrderTexts.seconds(requireContext(), offer.getLost()),
                offer.getLost() / (float) fullTime);
    }

    private void render() {
        if (order == null || sheet == null) {
            return;
        }
        // The header reads as a new order while an offer is shown; otherwise it shows the
        // order-sheet title with the order id.
        header.setWork(offer != null
                        ? getString(R.string.order_new_title)
                        : getString(R.string.order_sheet_title, order.getId()),
                Ui.PURPLE, Ui.ON_ACCENT, null);
        setMapHidden(order.isHidden(Objects.OrderProperties.MAP));
        // The content receives the route to the client and the ride route, with accept() and
        // skip() as the button actions; the trailing tick() initialises the countdown label.
        OfferContent content = OfferContent.build(requireContext(), order, offer != null,
                toClientRoute(), rideRoute(), this::accept, this::skip);
        accept = content.accept;
        setSheet(content.blocks);
        tick();
    }

    private void accept() {
        // The fields are copied to locals and the screen is left first. An offer is then
        // confirmed; without one, the order is passed to app.TrySetOrder.
        rf.taxisoft.driver.android_base.core.NewOrder offer = this.offer;
        Order order = this.order;
        back();
        if (offer != null) {
            offer.confirm();
        } else if (order != null) {
            app.TrySetOrder(order);
        }
    }

    /**
     * Leaving without an offer only closes the screen; with one, the offer is rejected.
     */
    private void skip() {
        rf.taxisoft.driver.android_base.core.NewOrder offer = this.offer;
        back();
        if (offer != null) {
            offer.reject();
        }
    }
}
