/*
 * Shows the driver's current order as a map plus a bottom sheet whose content depends on the order
 * state (Confirm, Left, OnSpot, Ride, Payment), and moves the order between states by swipes and
 * menus. refresh() is the single entry point: the order event, new client messages, location and
 * route changes all call it. It reads the order from app.getCurrentOrder() and compares a render
 * key against the last one, so most calls only update live numbers through tick(). render()
 * rebuilds the sheet through one builder per state, and each builder stores the TextViews that
 * tick() then rewrites once a second while the screen is resumed. State changes go through next()
 * and finish(), and stepTask guards against a second request while one is still running.
 */
package rf.taxisoft.driver.android_base.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.lansania.navigation.NavProgress;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.chats.Chats;
import rf.taxisoft.driver.android_base.chats.ClientCall;
import rf.taxisoft.driver.android_base.controls.SwipeButton;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.GeoAddress;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.Route;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.net.commands.ArrivalTimeResponse;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.taximeter.IPrice;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.views.ActionSheet;
import rf.taxisoft.driver.android_base.views.OrderInfoPopup;
import rf.taxisoft.driver.android_base.views.TimeSeekDialog;

/**
 * Экран текущего заказа.
 */
public class OrderView extends OrderMapScreen {
	/**
	 * Last value read from app.getCurrentOrder() in refresh(). It stays null until the first
	 * refresh finds an order, and every builder, tick() and each action handler reads this field
	 * rather than the app.
	 */
	private ActiveOrder order;

	/**
	 * Subscription to the current-order event. It is kept so onStop() can cancel it and a stopped
	 * screen no longer refreshes.
	 */
	private ITask<Void> orderHandler;
	/**
	 * Non-null while a state-change request sent by next() is pending. next() and automatic
	 * selectTime() refuse to start while it is set, and step() builds swipes disabled. refresh()
	 * clears it when the order state actually changes, and next() clears it on a response or after
	 * 15 seconds.
	 */
	private ITask<Void> stepTask;
	/**
	 * Client message feed, created in onStart() and stopped in onStop(). Its last message feeds
	 * both the render key and messageCard().
	 */
	private OrderMessages messages;
	/**
	 * HTTP client created on first use by quickReply() or loadChange() and closed in
	 * onDestroyView().
	 */
	private ShiftsApi api;

	/**
	 * Order state at the previous refresh. A difference from the current state marks the start of
	 * a new stage.
	 */
	private OrderState shownState;
	/**
	 * Wall-clock milliseconds when shownState last changed. It is passed to OrderInfoSheet from
	 * the header chip.
	 */
	private long stateSince;
	/**
	 * Key of the sheet currently on screen. It is emptied in onDestroyView() so that a recreated
	 * view never matches it and always gets rebuilt.
	 */
	private String renderKey = "";
	/**
	 * True while an arrival-time request or the time dialog is open. It blocks depart() and
	 * automatic selectTime() so that repeated refreshes in Confirm do not start parallel requests.
	 */
	private boolean askingTime;
	/**
	 * Guidance flag seen at the last rebuild, so the sheet folds only when guidance turns on, not
	 * on every rebuild while it stays on.
	 */
	private boolean shownGuiding;
	/**
	 * Set when a rebuild had to wait because a swipe was being dragged. tick() retries the rebuild
	 * once the finger lets go.
	 */
	private boolean renderPending;
	/**
	 * Id of the order whose cash amount has already been requested, so loadChange() asks at most
	 * once per order. It starts at 0.
	 */
	private long changeOrder;
	/**
	 * Cash the client handed over, as reported by the server. It is zero until loaded, and change
	 * is shown only when it exceeds the price.
	 */
	private double payCash;
	/**
	 * Rating carried across rebuilds. The slider is recreated on each render of the payment sheet,
	 * so tick() and finish() copy its value here and payment() restores it. It starts at 50.
	 */
	private int ratingValue = 50;
	// живые ссылки для тикера
	private SwipeButton swipe;
	/**
	 * Countdown text of a preorder in Confirm. It is the subtitle in the normal layout and the
	 * title in the "soon" layout, because tick() writes different text into each.
	 */
	private TextView preorderLeft;
	private TextView headerValue;
	private TextView ridePrice;
	private TextView rideTime;
	private TextView rideDistance;
	private TextView idleLine;
	/**
	 * Free-waiting progress bar with a maximum of 1000, so progress is in tenths of a percent.
	 */
	private ProgressBar freeBar;
	private TextView freeLeft;
	/**
	 * One-second timer, alive only between onResume() and onPause().
	 */
	private IntervalTask ticker;
	/**
	 * Rating slider of the payment sheet. It is reset to null on each payment render and stays
	 * null when no rating is required.
	 */
	private RatingSlider rating;
	// длина маршрута в начале этапа — от неё считается прогресс шкалы
	private String legKey = "";
	/**
	 * Route length remaining when the current leg was first drawn. For example, with 5000 m at the
	 * start and 2000 m left, rail() reports 1 − 2000/5000 = 0.6 of the leg travelled.
	 */
	private double legStart;

	@Override
	public void onStart() {
		// Subscribes to the order event. Event refreshes are not forced, so an unchanged order
		// only re-ticks.
		super.onStart();
		orderHandler = app.getCurrentOrder().getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
			@Override
			protected Void run(TaskResult<ActiveOrder> arg) throws Exception {
				refresh(false);
				return null;
			}
		});
		// A new client message forces a full rebuild, because the message card and the guidance
		// banner are built only in render().
		messages = new OrderMessages(app, message -> refresh(true));
		// Builds the sheet at once instead of waiting for the first event.
		refresh(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Subscriptions are cancelled and nulled so the next onStart() creates fresh ones without
		// duplicates.
		if (orderHandler != null) {
			orderHandler.cancel();
			orderHandler = null;
		}
		if (messages != null) {
			messages.stop();
			messages = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		app.overlay().show(false);
		// A new timer per resume. tick() is posted to the UI thread because it touches views.
		ticker = new IntervalTask(1000);
		ticker.NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
			@Override
			protected Void run(TaskResult<Void> arg) throws Exception {
				tick();
				return null;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		app.overlay().hide();
		// Stopping the timer here means tick() never runs while the screen is paused.
		if (ticker != null) {
			ticker.cancel();
			ticker = null;
		}
	}

	@Override
	public void onDestroyView() {
		// The API client is tied to the view, and the cleared key forces a full render for the
		// next view.
		if (api != null) {
			api.close();
			api = null;
		}
		renderKey = "";
		super.onDestroyView();
	}

	@Override
	public boolean handleBack() {
		// в оплате "назад" не отпускает: заказ завершается свайпом
		return order != null && order.getState() == OrderState.Payment;
	}

	@Override
	protected void onMapReady() {
		// Draws the legs as soon as the map exists, if an order is already known.
		showMap();
	}

	@Override
	protected void onLocation() {
		// Location changes move the route distances. refresh(false) rebuilds only when a distance
		// crosses a 100 m step of the key, otherwise it just ticks.
		showMap();
		refresh(false);
	}

	@Override
	protected void onRoutesChanged() {
		// New routes can change the rounded distances in the key and with them the headers.
		refresh(false);
	}

	private void showMap() {
		// Does nothing before refresh() has set the order.
		if (order == null) return;
		Legs legs;
		switch (order.getState()) {
			case Confirm:
				legs = Legs.OFFER;
				break;
			case Left:
				legs = Legs.TO_CLIENT;
				break;
			case OnSpot:
				legs = Legs.AT_CLIENT;
				break;
			case Ride:
				legs = Legs.RIDE;
				break;
			// Payment and any other state show no route legs.
			default:
				legs = Legs.NONE;
				break;
		}
		showOrder(order, legs);
	}

	@Override
	protected boolean cameraFollowsCar() {
		// камера следует за машиной только при ведении встроенным навигатором
		return order != null && getContext() != null && OrderGuidance.guiding(requireContext(), order);
	}

	private void refresh(boolean force) {
		// Re-reads the order on each call, so every caller sees the latest value.
		order = (ActiveOrder) app.getCurrentOrder().getValue();
		// Without the sheet there is nothing to build into. The order is still stored for later
		// calls.
		if (order == null || sheet == null) return;
		// The message feed is pointed at the current order on every refresh.
		if (messages != null) messages.start(order.getId());
		// The state changed, so a pending transition has completed. Dropping stepTask re-enables
		// swipes, and the stage timer restarts.
		if (order.getState() != shownState) {
			shownState = order.getState();
			stepTask = null;
			stateSince = System.currentTimeMillis();
		}
		// loadChange() itself makes sure only one request is sent per cash order.
		if (order.getState() == OrderState.Payment) loadChange();
		String key = key();
		// Nothing shown by the static layout changed, so only the live figures are updated.
		if (!force && key.equals(renderKey)) {
			tick();
			return;
		}
		if (swipe != null && swipe.isDragging()) {
			// нельзя перестраивать экран под пальцем, который тащит свайп
			renderPending = true;
			return;
		}
		renderPending = false;
		// The key is stored before rendering, so a refresh triggered during render() with the same
		// state only ticks.
		renderKey = key;
		// включилось ведение — складываем шторку
		boolean guiding = OrderGuidance.guiding(requireContext(), order);
		// Only the false-to-true transition folds the sheet, so a driver who expands it again
		// while guided is not folded back.
		if (guiding && !shownGuiding) foldSheetForGuidance();
		shownGuiding = guiding;
		render();
		// The map legs are redrawn after every rebuild because the state may have changed.
		showMap();
		if (order.getState() == OrderState.Confirm && !Preorder.is(requireContext(), order)) {
			// обычный заказ: сразу принимаем с оценкой времени подачи
			selectTime(true);
		}
	}

	/**
	 * Concatenates every value the static layout depends on. Two refreshes produce the same string
	 * exactly when render() would draw the same sheet, ignoring the live figures handled by
	 * tick().
	 */
	private String key() {
		StringBuilder key = new StringBuilder();
		key.append(order.getId()).append(order.getState()).append(order.isWaiting()).append(order.getPaymentMessage());
		// во время поездки цена растёт каждую секунду — в ключ её не берём,
		// иначе экран перестраивался бы каждый тик. Живые цифры идут в tick().
		key.append(order.getState() == OrderState.Ride ? 0.0 : order.getPrice())
			.append(order.isHiddenPrice()).append(order.isHiddenDestination());
		// Guidance, cash amount and the "soon" status of a preorder each switch to a different
		// layout, so they belong in the key.
		key.append(OrderGuidance.guiding(requireContext(), order)).append(payCash);
		key.append(Preorder.soon(requireContext(), order));
		try {
			// Only markup keys go in, so adding or removing a markup forces a rebuild and showing
			// its names stays correct.
			for (int i = 0; i < order.getAppliedMarkups().size(); i++) {
				key.append(',').append(order.getAppliedMarkups().keyAt(i));
			}
		} catch (RuntimeException ex) {
			// доп. услуги недоступны — ключ без них
		}
		if (order.getTo() != null) {
			for (GeoAddress address : order.getTo()) key.append('|').append(address.getName());
		}
		Route toClient = toClientRoute(), ride = rideRoute();
		// расстояние меняется каждую секунду — в ключ берём с точностью до сотни метров
		key.append(toClient == null ? -1 : Math.round(toClient.distance() / 100f))
			.append(ride == null ? -1 : Math.round(ride.distance() / 100f));
		OrderMessages.Message last = messages == null ? null : messages.last();
		// A new last message changes the key, so the message card is rebuilt.
		if (last != null) key.append(last.key());
		return key.toString();
	}

	// region разметка

	private void render() {
		Context context = requireContext();
		// All live references are cleared first. States that do not create one leave it null, so
		// tick() cannot write into views of the previous sheet.
		preorderLeft = idleLine = rideDistance = rideTime = ridePrice = freeLeft = headerValue = null;
		freeBar = null;
		swipe = null;
		boolean hideMap = order.isHidden(Objects.OrderProperties.MAP);
		// Hides the map when the order's MAP property is hidden.
		setMapHidden(hideMap);

		List<View> blocks = new ArrayList<>();
		// Cleared before building, because messageCard() may add the guidance banner to topExtra
		// again.
		topExtra.removeAllViews();
		switch (order.getState()) {
			case Confirm:
				confirm(context, blocks);
				break;
			case Left:
				toClient(context, blocks);
				break;
			case OnSpot:
				waiting(context, blocks);
				break;
			case Ride:
				ride(context, blocks);
				break;
			case Payment:
				payment(context, blocks);
				break;
			default:
				// Unknown state: the header chip is cleared and a placeholder header with "…" is
				// shown.
				header.setWork(null, 0, 0, null);
				blocks.add(OrderUi.header(context, Ui.PURPLE, R.drawable.ic_ui_route,
					getString(R.string.order_sheet_title, order.getId()), "…", "", ""));
				break;
		}
		setSheet(blocks);
		// Fills the live values at once, so placeholders such as "0:00" are not visible for a
		// second.
		tick();
	}

	private void confirm(Context context, List<View> out) {
		boolean preorder = Preorder.is(context, order);
		// A preorder due soon has its own layout and swipe.
		if (Preorder.soon(context, order)) {
			preorderSoon(context, out);
			return;
		}
		chip(preorder ? R.string.order_chip_confirm : R.string.order_chip_to_client, Ui.PURPLE);
		// Pickup time in epoch milliseconds. Zero means "now", and the subtitle then shows the
		// pickup-now text instead of a countdown.
		long not_before = Preorder.pickup(order);
		String sub = !preorder ? getString(R.string.order_counting_pickup) :
			not_before == 0 ? getString(R.string.order_pickup_now)
				: Preorder.in(context, not_before - System.currentTimeMillis());
		int color = Ui.PURPLE;
		int icon = preorder ? R.drawable.ic_ui_calendar : R.drawable.ic_ui_time;
		String title = preorder && not_before > 0
			? getString(R.string.preorder_title, Preorder.when(context, not_before))
			: getString(preorder ? R.string.order_confirm_title : R.string.order_accepted_title);
		LinearLayout head = OrderUi.header(context, color, icon, title, sub,
			order.isHiddenPrice() ? "" : OrderTexts.money(order, order.getPrice()),
			order.isHiddenPrice() ? "" : payBy(context));
		// Only a timed preorder gets a countdown, which tick() keeps rewriting.
		if (preorder && not_before > 0) preorderLeft = subtitleOf(head);
		out.add(head);
		out.add(pointsCard(context));
		out.add(client(context, getString(R.string.order_client_role)));

		LinearLayout row = Ui.row(context);
		// The decline button is omitted when cancel is hidden for this order.
		if (!order.isHidden(Objects.OrderProperties.ORDER_CANCEL)) {
			row.addView(button(context, getString(R.string.order_decline),
				Ui.DARK ? Ui.CARD2 : Ui.CARD, Ui.RED_TEXT, () -> app.cancelOrder(order)),
				new LinearLayout.LayoutParams(0, dp(56), 1));
		}
		TextView primary = button(context,
			getString(preorder ? R.string.order_choose_time : R.string.order_go_to_client),
			Ui.PURPLE, Ui.ON_ACCENT, () -> selectTime(false));
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(56), 1);
		// The left margin is needed only when a decline button sits before the primary button.
		if (row.getChildCount() > 0) p.leftMargin = dp(10);
		row.addView(primary, p);
		out.add(row);
	}

	// предзаказ на ближайшее время
	private void preorderSoon(Context context, List<View> out) {
		chip(R.string.order_chip_confirm, Ui.ORANGE);
		// Same pickup time that tick() uses for the countdown in the title.
		long not_before = Preorder.pickup(order);
		Route route = toClientRoute();
		LinearLayout head = OrderUi.header(context, Ui.ORANGE, R.drawable.ic_ui_calendar,
			getString(R.string.preorder_soon_title, Preorder.left(context, not_before - System.currentTimeMillis())),
			getString(R.string.preorder_pickup_at, Preorder.hhmm(context, not_before))
				+ " · " + OrderTexts.address(context, order.getFrom()),
			route == null ? "" : OrderTexts.distance(context, route.distance()),
			route == null ? "" : OrderTexts.minutes(context, route.distance()));
		// Here the title holds the countdown, because tick() rewrites the whole "soon" title.
		preorderLeft = titleOf(head);
		out.add(head);

		// выезд: время подачи минус путь и 5 минут запаса, вниз до 5 минут
		long leave = (not_before - ((route == null ? 0 : OrderTexts.minutesValue(route.distance())) + 5) * 60000L)
			/ 300000L * 300000L;
		LinearLayout leave_card = OrderUi.card(context);
		leave_card.addView(Ui.text(context,
			getString(R.string.preorder_leave_by, Preorder.hhmm(context, leave)), 14, Ui.TEXT, false));
		out.add(leave_card);

		out.add(pointsCard(context));
		out.add(client(context, getString(R.string.order_client_role)));

		swipe = step(context, getString(R.string.preorder_go),
			getString(R.string.preorder_pickup_at, Preorder.hhmm(context, not_before)),
			Ui.PURPLE, Ui.PURPLE_TRACK, Ui.PURPLE_SOFT);
		// Replaces the default next(0) set by step(), so this swipe first asks for an arrival
		// estimate.
		swipe.setOnSwipe(this::depart);
		out.add(OrderUi.stepRow(context, swipe, this::more));
	}

	private void depart() {
		// Ignored while a transition or an arrival request is already pending.
		if (stepTask != null || askingTime) return;
		// The order at swipe time is captured, so the request stays tied to it even if the field
		// changes.
		ActiveOrder taking = order;
		askingTime = true;
		taking.arrivalTime().NextOnUI(new TaskRunnable<TaskResult<ArrivalTimeResponse>, Void>() {
			@Override
			protected Void run(TaskResult<ArrivalTimeResponse> arg) throws Exception {
				askingTime = false;
				if (!arg.isComplete()) {
					// Without an estimate no transition is sent. A forced rebuild re-enables the
					// swipe.
					refresh(true);
					return null;
				}
				// Moves the order on with the server's ETA as the estimate.
				next(arg.getResult().getETA());
				return null;
			}
		});
	}

	private static TextView titleOf(LinearLayout header) {
		return textOf(header, 0);
	}

	private static TextView subtitleOf(LinearLayout header) {
		return textOf(header, 1);
	}

	/**
	 * Reads line `line` of the text column at child index 1 of an OrderUi header. It returns null
	 * when the layout differs, and tick() then skips the update.
	 */
	private static TextView textOf(LinearLayout header, int line) {
		View inner = header.getChildAt(1);
		if (inner instanceof LinearLayout && ((LinearLayout) inner).getChildCount() > line
			&& ((LinearLayout) inner).getChildAt(line) instanceof TextView) {
			return (TextView) ((LinearLayout) inner).getChildAt(line);
		}
		return null;
	}

	private void toClient(Context context, List<View> out) {
		// The guidance flag selects the chip text and the action of the navigator row.
		boolean guiding = OrderGuidance.guiding(context, order);
		chip(guiding ? R.string.order_chip_guiding : R.string.order_chip_to_client, Ui.PURPLE);
		Route route = toClientRoute();
		// Adds the promised arrival time to the pickup address when one is set.
		String address = order.hasArrivalTime()
			? getString(R.string.order_at_time, OrderTexts.address(context, order.getFrom()),
			OrderTexts.hhmm(order.getArrivalTime())) : OrderTexts.address(context, order.getFrom());
		LinearLayout head = OrderUi.header(context, Ui.PURPLE, R.drawable.ic_ui_arrow,
			getString(R.string.order_to_client_title), address,
			route == null ? "" : OrderTexts.minutes(context, route.distance()),
			route == null ? "" : OrderTexts.distance(context, route.distance()));
		// Holds the minutes figure. tick() replaces it with the navigator's remaining time while
		// guided.
		headerValue = valueOf(head);
		out.add(head);
		// Rail from the driver to A and on to B, with progress measured from the leg start.
		out.add(rail(context, route, true));
		messageCard(context, out);
		out.add(client(context, getString(R.string.order_client_role)));
		// priceRow() returns null when the price is hidden.
		View price = priceRow(context);
		if (price != null) out.add(price);
		// to_b is false here: the row leads to the client.
		out.add(navigatorRow(context, false, guiding));
		swipe = step(context, getString(R.string.order_swipe_on_spot),
			getString(R.string.order_swipe_on_spot_hint), Ui.PURPLE, Ui.PURPLE_TRACK, Ui.PURPLE_SOFT);
		out.add(OrderUi.stepRow(context, swipe, this::more));
	}

	private void waiting(Context context, List<View> out) {
		chip(R.string.order_chip_waiting, OrderUi.waiting());
		LinearLayout head = OrderUi.header(context, OrderUi.waiting(), R.drawable.ic_ui_time,
			getString(R.string.order_waiting_title), OrderTexts.address(context, order.getFrom()),
			"0:00", getString(R.string.order_on_spot));
		headerValue = valueOf(head);
		out.add(head);

		// полоска оставшегося бесплатного ожидания
		Rate tariff = OrderTexts.rate(order);
		// Free waiting from the tariff, multiplied by 60 into the same unit as
		// prices.getWaitBeforeRide(), which tick() subtracts from it. The bar is built only when
		// there is free time to count down.
		double free = tariff == null ? 0 : tariff.Rate().getWaitFree() * 60;
		if (free > 0) {
			LinearLayout bar = Ui.column(context);
			LinearLayout label = Ui.row(context);
			label.addView(Ui.oneLine(context, getString(R.string.order_free_waiting), 12, Ui.GRAY, false),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			freeLeft = Ui.oneLine(context, "", 12, OrderUi.waiting(), true);
			label.addView(freeLeft);
			freeBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			freeBar.setMax(1000);
			freeBar.setProgressTintList(ColorStateList.valueOf(OrderUi.waiting()));
			freeBar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.CARD2));
			bar.addView(freeBar, new LinearLayout.LayoutParams(-1, dp(4)));
			bar.addView(label, OrderUi.gap(context, 6));
			out.add(bar);
		}

		messageCard(context, out);
		out.add(client(context, getString(R.string.order_client_role)));
		// A hidden destination shows a lock row. Otherwise the last point of the route is shown
		// with the ride estimate when a ride route exists.
		if (order.isHiddenDestination()) {
			out.add(OrderUi.row(context, R.drawable.ic_ui_lock, Ui.GRAY,
				getString(R.string.order_b_after_pickup), null, null, null));
		} else if (OrderTexts.last(order) != null) {
			Route next = rideRoute();
			out.add(OrderUi.row(context, R.drawable.ic_ui_directions, OrderUi.ride(),
				getString(R.string.order_next, OrderTexts.address(context, OrderTexts.last(order))),
				getString(R.string.order_leg_ride) + (next == null ? "" : " · ~"
					+ OrderTexts.distance(context, next.distance()) + " · "
					+ OrderTexts.minutes(context, next.distance())), null, null));
		}
		swipe = step(context, getString(R.string.order_swipe_pickup),
			getString(R.string.order_swipe_pickup_hint), OrderUi.waiting(), Ui.ORANGE_TRACK, Ui.ORANGE_TEXT);
		out.add(OrderUi.stepRow(context, swipe, this::more));
	}

	private void ride(Context context, List<View> out) {
		chip(OrderGuidance.guiding(context, order) ? R.string.order_chip_guiding : R.string.order_chip_ride, Ui.PURPLE);
		Route route = rideRoute();
		GeoAddress to = OrderTexts.last(order);
		String address_text = to == null ? "" : OrderTexts.address(context, to);
		// Arrival at B is estimated as now plus the route minutes. Without a route or destination
		// only the address is shown.
		String sub_text = route == null || to == null ? address_text
			: getString(R.string.order_at_time, address_text,
			OrderTexts.hhmm(DateTime.now().plusMinutes(OrderTexts.minutesValue(route.distance()))));
		LinearLayout head = OrderUi.header(context, Ui.PURPLE, R.drawable.ic_ui_navigate,
			getString(R.string.order_ride_title), sub_text,
			route == null ? "" : OrderTexts.minutes(context, route.distance()),
			route == null ? "" : OrderTexts.distance(context, route.distance()));
		headerValue = valueOf(head);
		out.add(head);
		// No rail is drawn when the order has no destination point.
		if (to != null) out.add(rail(context, route, false));

		LinearLayout stats = OrderUi.tiles(context,
			new String[]{OrderTexts.money(order, order.getPrice()), getString(R.string.order_to_pay)},
			new String[]{"0:00", getString(R.string.order_on_the_way)},
			new String[]{OrderTexts.distance(context, 0), getString(R.string.order_driven)});
		// живые ссылки для tick() — первые тексты плиток
		ridePrice = (TextView) ((LinearLayout) stats.getChildAt(0)).getChildAt(0);
		rideTime = (TextView) ((LinearLayout) stats.getChildAt(1)).getChildAt(0);
		rideDistance = (TextView) ((LinearLayout) stats.getChildAt(2)).getChildAt(0);
		out.add(stats);
		messageCard(context, out);

		SwitchCompat idle = new SwitchCompat(context);
		// The switch starts from the order's actual waiting flag.
		idle.setChecked(order.isWaiting());
		// Checking starts paid idle and unchecking stops it. A failure posts a forced rebuild,
		// which recreates the switch from order.isWaiting() and undoes the toggle.
		idle.setOnCheckedChangeListener((button, checked) -> {
			try {
				if (checked) order.startWait();
				else order.stopWait();
			} catch (RuntimeException error) {
				// не удалось переключить — перерисовываем по фактическому состоянию
				button.post(() -> refresh(true));
				return;
			}
		});
		LinearLayout idle_row = OrderUi.row(context, R.drawable.on_idling, OrderUi.waiting(),
			getString(R.string.order_idle), getString(R.string.order_idle_off), idle, null);
		// подпись под названием обновляет tick()
		idleLine = (TextView) ((LinearLayout) idle_row.getChildAt(1)).getChildAt(1);
		out.add(idle_row);

		// The markups row opens the markup editor and is absent when options are hidden.
		if (!order.isHidden(Objects.OrderProperties.OPTIONS)) {
			out.add(OrderUi.row(context, R.drawable.ic_ui_option, Ui.BLUE,
				getString(R.string.order_markups), markups(context, getString(R.string.order_markups_none)),
				null, () -> app.getMainNavigationController().showCurrentOrderMarkups()));
		}
		swipe = step(context, getString(R.string.order_swipe_finish),
			getString(R.string.order_swipe_finish_hint, OrderTexts.money(order, order.getPrice())),
			Ui.GREEN, Ui.GREEN_TRACK, Ui.GREEN_TEXT);
		out.add(OrderUi.stepRow(context, swipe, this::more));
	}

	private void payment(Context context, List<View> out) {
		chip(R.string.order_chip_payment, OrderUi.money());
		String total = OrderTexts.money(order, order.getPrice());
		// The client name is used only when it is visible and not blank, otherwise the short
		// subtitle with just the order id.
		String who = !order.isHidden(Objects.OrderProperties.CLIENT_NAME) && order.getClientName() != null
			&& !order.getClientName().trim().isEmpty()
			? getString(R.string.order_pay_subtitle, order.getId(), order.getClientName().trim())
			: getString(R.string.order_pay_subtitle_short, order.getId());
		String payment_error = order.getPaymentMessage();
		boolean cash = OrderTexts.isCash(order);
		// A payment message means the charge failed. The header then asks the driver to collect
		// the money and shows the message in a card.
		if (payment_error != null) {
			out.add(OrderUi.header(context, OrderUi.waiting(), R.drawable.ic_ui_money,
				getString(R.string.order_payment_failed_title), who, total, getString(R.string.order_to_collect)));
			TextView message = Ui.text(context, payment_error, 14, Ui.TEXT, false);
			LinearLayout hint = OrderUi.card(context);
			hint.addView(message);
			out.add(hint);
		} else {
			String title = cash ? getString(R.string.order_pay_cash_title)
				: OrderTexts.isCard(order) ? getString(R.string.order_pay_card_title)
				: getString(R.string.order_pay_other_title, OrderTexts.payName(context, order));
			out.add(OrderUi.header(context, OrderUi.money(), R.drawable.ic_ui_money, title, who, total,
				getString(cash ? R.string.order_to_collect : OrderTexts.isCard(order) ? R.string.order_to_charge : R.string.order_to_pay)));
		}

		// сколько сдать: только при оплате наличными и только если дали больше цены
		double change = cash && payment_error == null && payCash > order.getPrice() ? payCash - order.getPrice() : 0;
		if (change > 0) out.add(changeCard(context, change));

		out.add(breakdown(context));

		IPrice prices = order.getPrices();
		out.add(OrderUi.tiles(context,
			new String[]{OrderTexts.clock(prices.getTotalTimeAfterRide() / 1000.0), getString(R.string.order_on_the_way)},
			new String[]{OrderTexts.distance(context, prices.getTotalPathAfterRide()), getString(R.string.order_driven)},
			new String[]{calcShort(), getString(R.string.order_calc)}));

		// оценка клиента, если её требуют настройки компании
		rating = null;
		if (needRating()) {
			LinearLayout rate = OrderUi.card(context);
			rate.addView(Ui.text(context, getString(R.string.order_rate_question), 13, Ui.GRAY, false));
			rating = new RatingSlider(context);
			// Restores the value kept across rebuilds.
			rating.set(ratingValue);
			rate.addView(rating, OrderUi.gap(context, 6));
			LinearLayout labels = Ui.row(context);
			labels.addView(Ui.oneLine(context, getString(R.string.order_rate_bad), 11, Ui.GRAY, false),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView ok = Ui.oneLine(context, getString(R.string.order_rate_ok), 11, Ui.GRAY, false);
			ok.setGravity(Gravity.CENTER);
			labels.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView good = Ui.oneLine(context, getString(R.string.order_rate_good), 11, Ui.GRAY, false);
			good.setGravity(Gravity.END);
			labels.addView(good, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			rate.addView(labels);
			out.add(rate);
		}

		// After a failed payment the driver can close the order as cash (finish(true)) or retry
		// the charge (finish(false)).
		if (payment_error != null) {
			swipe = step(context, getString(R.string.order_swipe_cash_instead),
				getString(R.string.order_swipe_cash_instead_hint), OrderUi.waiting(), Ui.ORANGE_TRACK, Ui.ORANGE_TEXT);
			swipe.setOnSwipe(() -> finish(true));
			out.add(OrderUi.stepRow(context, swipe, null));
			out.add(OrderUi.row(context, R.drawable.ic_ui_refresh, Ui.BLUE,
				getString(R.string.order_retry), null, null, () -> finish(false)));
		} else {
			// The hint reminds the driver of the change when there is any, otherwise the cash or
			// card hint.
			String hint = change > 0
				? getString(R.string.order_change_given, OrderTexts.money(order, change))
				: getString(cash ? R.string.order_swipe_paid_hint : R.string.order_swipe_card_hint);
			swipe = step(context, getString(cash ? R.string.order_swipe_paid : R.string.order_swipe_card),
				!cash && !OrderTexts.isCard(order) ? getString(R.string.order_swipe_paid_hint) : hint,
				Ui.GREEN, Ui.GREEN_TRACK, Ui.GREEN_TEXT);
			swipe.setOnSwipe(() -> finish(false));
			out.add(OrderUi.stepRow(context, swipe, null));
		}
	}

	// endregion

	// region части

	private void chip(int text, int color) {
		// The label is captured so the info sheet shows the same text as the chip.
		String label = getString(text, order.getId());
		// Purple chips use the accent text color, every other color uses white.
		header.setWork(label, color, color == Ui.PURPLE ? Ui.ON_ACCENT : 0xFFFFFFFF, () -> {
			if (getContext() != null) OrderInfoSheet.show(getContext(), order, label, stateSince);
		});
	}

	private String payBy(Context context) {
		// Returns an empty string when the payment method is hidden, which callers treat as "do
		// not show".
		if (order.isHidden(Objects.OrderProperties.PAYMENT_METHOD)) return "";
		return OrderTexts.payBy(context, order);
	}

	private View rail(Context context, Route route, boolean to_client) {
		String a = getString(R.string.order_point_a) + " · " + OrderTexts.place(context, order.getFrom());
		GeoAddress last = OrderTexts.last(order);
		// B is null when the destination is hidden or absent. The ride rail then falls back to a
		// plain "B" label.
		String b = order.isHiddenDestination() || last == null ? null
			: getString(R.string.order_point_b) + " · " + OrderTexts.place(context, last);
		// прогресс считается от длины маршрута на входе в текущий этап
		double remaining = route == null ? 0 : route.distance();
		String leg = order.getId() + ":" + order.getState();
		// The leg start is taken on the first draw that has a route for this order id and state,
		// so progress restarts at each new stage.
		if (!leg.equals(legKey) && route != null) {
			legKey = leg;
			legStart = remaining;
		}
		// Without a route, or before a leg start exists, progress is zero.
		float travelled = legStart > 0 && route != null && leg.equals(legKey) ? (float) (1 - remaining / legStart) : 0;
		OrderUi.Rail rail;
		if (to_client) {
			if (b == null) {
				// The to-client rail has stops "you" and A, plus B when known. Only the segments
				// listed in the colors array are drawn.
				rail = new OrderUi.Rail(context, new String[]{getString(R.string.order_you), a},
					new int[]{OrderUi.toClient()}, 1, travelled);
			} else {
				rail = new OrderUi.Rail(context, new String[]{getString(R.string.order_you), a, b},
					new int[]{OrderUi.toClient(), OrderUi.ride()}, 1, travelled);
			}
		} else {
			rail = new OrderUi.Rail(context, new String[]{a,
				b == null ? getString(R.string.order_point_b) : b}, new int[]{OrderUi.ride()}, 1, travelled);
		}
		LinearLayout wrap = Ui.column(context);
		wrap.setPadding(dp(4), dp(4), dp(4), 0);
		wrap.addView(rail, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
		return wrap;
	}

	private View pointsCard(Context context) {
		LinearLayout card = OrderUi.card(context);
		card.addView(OrderUi.point(context, getString(R.string.order_point_a),
			OrderTexts.address(context, order.getFrom()), false));
		// A hidden destination is replaced by a single "after pickup" line.
		if (order.isHiddenDestination()) {
			card.addView(OrderUi.point(context, "", getString(R.string.order_b_after_pickup), true), OrderUi.gap(context, 6));
			return card;
		}
		if (order.getTo() != null) {
			for (int i = 0; i < order.getTo().size(); i++) {
				// The last point is labelled B and earlier ones are numbered. For example, three
				// stops are shown as 1, 2 and B.
				card.addView(OrderUi.point(context, i == order.getTo().size() - 1
						? getString(R.string.order_point_b) : String.valueOf(i + 1),
					OrderTexts.address(context, order.getTo().get(i)), false), OrderUi.gap(context, 6));
			}
		}
		return card;
	}

	private View client(Context context, String role) {
		boolean hidden = order.isHidden(Objects.OrderProperties.CLIENT_NAME);
		// A hidden, missing or blank name falls back to the generic client label.
		String name = hidden || order.getClientName() == null || order.getClientName().trim().isEmpty()
			? getString(R.string.order_client) : order.getClientName().trim();
		String rating_text = order.getClientRating();
		// The star rating is prefixed only when it exists and is not hidden.
		String description = rating_text == null || rating_text.isEmpty() || order.isHidden(Objects.OrderProperties.CLIENT_RATING)
			? role : "★ " + rating_text + " · " + role;
		LinearLayout row = Ui.row(context);
		row.setPadding(dp(12), dp(9), dp(12), dp(9));
		row.setMinimumHeight(dp(56));
		row.setBackground(Ui.touch(context, Ui.shape(context, Ui.CARD, 16), 16));
		row.setContentDescription(name);
		// Tapping the row opens the contact sheet with all call methods and chat.
		row.setOnClickListener(v -> contact(name));
		row.addView(OrderUi.avatar(context, hidden ? "" : name), new LinearLayout.LayoutParams(dp(34), dp(34)));
		LinearLayout text = Ui.column(context);
		text.addView(Ui.oneLine(context, name, 15, Ui.TEXT, true));
		text.addView(Ui.oneLine(context, description, 12, Ui.GRAY, false),
			Ui.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(3), 0, 0));
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		tp.leftMargin = dp(12);
		row.addView(text, tp);
		// The chat button appears only for orders with a client and when messages are supported.
		if (order.hasClient() && OrderMessages.supported(app)) {
			row.addView(OrderUi.round(context, R.drawable.ic_ui_chat, Ui.PURPLE,
				getString(R.string.order_message_open), this::openChat));
		}
		if (canCall()) {
			row.addView(OrderUi.round(context, R.drawable.ic_ui_call, Ui.GREEN,
				getString(R.string.order_call_the_client), this::call));
			// данные для звонка готовим заранее
			ClientCall.prefetch(context, order.getId());
		}
		return row;
	}

	private boolean canCall() {
		// Calls need a client and require both the phone and the call contact to be visible.
		return order.hasClient() && !order.isHidden(Objects.OrderProperties.CLIENT_PHONE)
			&& !order.isHidden(Objects.OrderProperties.CONTACT_CALL);
	}

	private View priceRow(Context context) {
		if (order.isHiddenPrice()) return null;
		List<String> facts = new ArrayList<>();
		// A fixed price is named as such. Otherwise the price type is shown in lowercase, if there
		// is one.
		if (OrderTexts.isFixed(order)) facts.add(getString(R.string.order_fixed_price));
		else {
			String type = OrderTexts.priceType(context, order);
			if (!type.isEmpty()) facts.add(type.toLowerCase());
		}
		if (!order.isHidden(Objects.OrderProperties.OPTIONS)) {
			facts.add(markups(context, getString(R.string.order_no_markups_lower)));
		}
		String pay = payBy(context);
		// Without a payment method the line shows only the amount.
		return OrderUi.row(context, R.drawable.ic_ui_money, Ui.GREEN,
			pay.isEmpty() ? OrderTexts.money(order, order.getPrice())
				: getString(R.string.order_price_line, OrderTexts.money(order, order.getPrice()), pay),
			TextUtils.join(" · ", facts), null, null);
	}

	private String markups(Context context, String empty) {
		try {
			// Returns `empty` when there are no markups or when reading them throws.
			if (order.getAppliedMarkups() == null || order.getAppliedMarkups().size() == 0) return empty;
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < order.getAppliedMarkups().size(); i++) {
				Markup markup = order.getAppliedMarkups().valueAt(i);
				// Markup names are joined with ", ".
				if (text.length() > 0) text.append(", ");
				text.append(markup.getName());
			}
			return text.toString();
		} catch (RuntimeException error) {
			return empty;
		}
	}

	private View navigatorRow(Context context, boolean to_b, boolean guiding) {
		String title = getString(to_b ? R.string.order_lead_to_b : R.string.order_lead_to_client);
		// While guided the row stops guidance, otherwise it starts leading. Both actions force a
		// rebuild so the chip and rows match the new mode.
		if (guiding) {
			return OrderUi.row(context, R.drawable.ic_ui_navigate, Ui.PURPLE, title,
				getString(R.string.order_guiding_now), null, () -> {
					OrderGuidance.stop(context);
					refresh(true);
				});
		}
		// The hint names the built-in navigator, the "ask" choice, or the navigator summary.
		String which = NavigatorChoice.isBuiltIn(context) ? getString(R.string.order_builtin_nav)
			: "ask".equals(NavigatorChoice.selected(context)) ? getString(R.string.nav_ask)
			: NavigatorChoice.summary(context);
		return OrderUi.row(context, R.drawable.ic_ui_navigate, Ui.PURPLE, title,
			getString(R.string.order_lead_hint, which), null, () -> {
				OrderGuidance.lead(context, order, to_b);
				refresh(true);
			});
	}

	private void messageCard(Context context, List<View> out) {
		OrderMessages.Message message = messages == null ? null : messages.last();
		// No card at all when there is no message.
		if (message == null) return;
		// An empty author falls back to the generic client label.
		String who = message.author.isEmpty() ? getString(R.string.order_client) : message.author;
		LinearLayout card = OrderUi.card(context);
		card.setBackground(Ui.outlined(context, Ui.CARD, 16));
		LinearLayout label = Ui.row(context);
		label.addView(Ui.oneLine(context, getString(R.string.order_client_writes, who), 12, Ui.GRAY, true),
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		label.addView(Ui.oneLine(context, getString(R.string.order_sozv_time, message.time), 11, Ui.GRAY, false));
		card.addView(label);
		TextView bubble = Ui.text(context, message.text, 15, Ui.TEXT, false);
		bubble.setPadding(dp(10), dp(8), dp(10), dp(8));
		bubble.setBackground(Ui.shape(context, Ui.CARD2, 12));
		card.addView(bubble, OrderUi.gap(context, 6));

		// кнопка чата и быстрые ответы; FlowRow сам переносит их на новую строку
		OrderUi.FlowRow replies = new OrderUi.FlowRow(context, dp(6));
		TextView open = Ui.oneLine(context, getString(R.string.order_reply), 13, Ui.ON_ACCENT, true);
		open.setPadding(dp(12), dp(6), dp(12), dp(6));
		open.setBackground(Ui.touch(context, Ui.shape(context, Ui.PURPLE, 12), 12));
		open.setOnClickListener(v -> openChat());
		replies.addView(open);
		// строка статуса отправки быстрого ответа
		TextView status = Ui.oneLine(context, "", 12, Ui.GREEN_TEXT, true);
		status.setVisibility(View.GONE);
		// на время отправки блокируются все быстрые ответы сразу
		List<TextView> all = new ArrayList<>();
		int[] quick = {R.string.order_quick_wait, R.string.order_quick_ok, R.string.order_quick_cant_see};
		for (int text_id : quick) {
			TextView quick_button = Ui.oneLine(context, getString(text_id), 13, Ui.TEXT, true);
			quick_button.setPadding(dp(12), dp(6), dp(12), dp(6));
			quick_button.setBackground(Ui.touch(context, Ui.outlined(context, Ui.CARD2, 12), 12));
			// text_id is captured per button, so each button sends its own reply text.
			quick_button.setOnClickListener(v -> quickReply(getString(text_id), all, status));
			all.add(quick_button);
			replies.addView(quick_button);
		}
		card.addView(replies, OrderUi.gap(context, 8));
		card.addView(status, OrderUi.gap(context, 6));
		out.add(card);

		// при ведении дублируем сообщение строкой над картой
		if (OrderGuidance.guiding(context, order)) {
			LinearLayout line = Ui.row(context);
			line.setPadding(dp(12), dp(8), dp(12), dp(8));
			line.setBackground(Ui.touch(context, Ui.shape(context, Ui.CHIP, 14), 14));
			line.addView(OrderUi.tile(context, R.drawable.ic_ui_chat, Ui.PURPLE_SOFT),
				new LinearLayout.LayoutParams(dp(30), dp(30)));
			LinearLayout tx = Ui.column(context);
			tx.addView(Ui.oneLine(context, who + " · " + getString(R.string.order_sozv), 12, Ui.TEXT, true));
			tx.addView(Ui.oneLine(context, message.text, 12, Ui.GRAY, false),
				Ui.margins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, dp(2), 0, 0));
			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			tp.leftMargin = dp(10);
			line.addView(tx, tp);
			line.setOnClickListener(v -> openChat());
			topExtra.addView(line, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private View changeCard(Context context, double change) {
		LinearLayout card = OrderUi.card(context);
		// The change card uses a translucent waiting-color fill with a solid stroke of the same
		// color.
		GradientDrawable back = Ui.shape(context, Ui.alpha(OrderUi.waiting(), 30), 16);
		back.setStroke(dp(1.5f), OrderUi.waiting());
		card.setBackground(back);
		// The card shows the amount handed over, the change in large type, and a hint.
		card.addView(Ui.oneLine(context, getString(R.string.order_change_from, OrderTexts.money(order, payCash)), 12, Ui.GRAY, false));
		card.addView(Ui.oneLine(context, getString(R.string.order_change, OrderTexts.money(order, change)), 24, OrderUi.waiting(), true),
			OrderUi.gap(context, 4));
		card.addView(Ui.oneLine(context, getString(R.string.order_change_hint), 12, Ui.GRAY, false), OrderUi.gap(context, 4));
		return card;
	}

	private View breakdown(Context context) {
		IPrice prices = order.getPrices();
		// The total already includes waiting and markups.
		double total = order.getPrice();
		// ожидание и доп. услуги уже входят в total — для строки тарифа их вычитаем,
		// а скидку возвращаем
		double waiting = prices.getWaitBeforeRideCost() + prices.getWaitAfterRideCost();
		double markups = order.isHidden(Objects.OrderProperties.OPTIONS) ? 0 : prices.getMarkupCost();
		double rebate = prices.getDiscountSum();
		List<String[]> lines = new ArrayList<>();
		String tariff = OrderTexts.tariff(order);
		lines.add(new String[]{tariff.isEmpty() ? getString(R.string.order_preview_title) : getString(R.string.order_tariff_line, tariff),
			OrderTexts.money(order, Math.max(0, total - waiting - markups + rebate))});
		lines.add(new String[]{getString(R.string.order_waiting_line), OrderTexts.money(order, waiting)});
		if (!order.isHidden(Objects.OrderProperties.OPTIONS)) {
			// With no markup cost the row shows the "none" text.
			lines.add(new String[]{getString(R.string.order_markups_line),
				markups > 0 ? OrderTexts.money(order, markups) : getString(R.string.order_none)});
		}
		// The discount line appears only when there is a discount.
		if (rebate > 0) lines.add(new String[]{getString(R.string.order_discount_line), "−" + OrderTexts.money(order, rebate)});
		return OrderUi.sums(context, lines, getString(R.string.order_total_line), OrderTexts.money(order, total));
	}

	private String calcShort() {
		Objects.CalcType type = order.tariffType();
		// No tariff type shows a dash. Any type not named in the switch counts as precalculated.
		if (type == null) return "—";
		switch (type) {
			case TAXIMETER:
				return getString(R.string.order_calc_meter);
			case FIXED:
				return getString(R.string.order_calc_fixed);
			case COMBINED:
				return getString(R.string.order_calc_combined);
			default:
				return getString(R.string.order_calc_precalc);
		}
	}

	private boolean needRating() {
		try {
			// A failure reading or casting the company settings means no rating is asked.
			return ((Settings) app.getCompanySettings().getValue()).isNeedClientRating();
		} catch (RuntimeException error) {
			return false;
		}
	}

	// endregion

	// region виджеты

	private SwipeButton step(Context context, String title, String hint, int color, int track, int text) {
		SwipeButton button = new SwipeButton(context);
		button.setColors(color, track, text);
		button.setText(title, hint);
		// Swipes built while a transition is pending start disabled.
		button.setEnabled(stepTask == null);
		// Default action: move to the next state with no estimate. Callers that need something
		// else replace it.
		button.setOnSwipe(() -> next(0));
		return button;
	}

	private TextView button(Context context, String text, int color, int text_color, Runnable click) {
		TextView button = Ui.text(context, text, 15, text_color, true);
		button.setGravity(Gravity.CENTER);
		button.setBackground(Ui.touch(context, Ui.shape(context, color, 16), 16));
		button.setOnClickListener(v -> click.run());
		return button;
	}

	private static TextView valueOf(LinearLayout row) {
		// значение — первый текст в последней колонке заголовка
		View inner = row.getChildAt(row.getChildCount() - 1);
		if (inner instanceof LinearLayout && ((LinearLayout) inner).getChildCount() > 0
			&& ((LinearLayout) inner).getChildAt(0) instanceof TextView) {
			return (TextView) ((LinearLayout) inner).getChildAt(0);
		}
		return null;
	}

	// endregion

	// region таймер

	private void tick() {
		// Called every second and after each render. It does nothing before the first refresh or
		// without a sheet.
		if (order == null || sheet == null) return;
		IPrice prices;
		try {
			// Skips the whole tick when the order has no prices yet.
			prices = order.getPrices();
		} catch (RuntimeException error) {
			return;
		}
		switch (order.getState()) {
			case Confirm:
				if (preorderLeft != null) {
					// The countdown text is recomputed each second, using the same title format as
					// preorderSoon() when the preorder is due soon.
					long until = Preorder.pickup(order) - System.currentTimeMillis();
					preorderLeft.setText(Preorder.soon(requireContext(), order)
						? getString(R.string.preorder_soon_title, Preorder.left(requireContext(), until))
						: Preorder.in(requireContext(), until));
				}
				break;
			case Left:
				// A live countdown exists only while guided by the built-in navigator.
				NavProgress live = OrderGuidance.guiding(requireContext(), order)
					? TripNavigation.get(requireContext()).session().getProgress() : null;
				if (live != null && headerValue != null) {
					// Remaining seconds converted to minutes and rounded, with at least 1 shown.
					// For example, 150 s gives 3 and 20 s gives 1.
					headerValue.setText(getString(R.string.order_min,
						Math.max(1, (int) Math.round(live.getTimeRemaining() / 60.0))));
				}
				break;
			case OnSpot: {
				double spent = prices.getWaitBeforeRide();
				if (headerValue != null) headerValue.setText(OrderTexts.clock(spent));
				Rate tariff = OrderTexts.rate(order);
				double free = tariff == null ? 0 : tariff.Rate().getWaitFree() * 60;
				if (freeBar != null && free > 0) {
					double left = Math.max(0, free - spent);
					// Remaining free time in tenths of a percent. For example, 300 s free and 120
					// s spent leave 180 s, which is progress 600.
					freeBar.setProgress((int) (1000 * left / free));
					// Once the free time is used up, the label switches to paid waiting and its
					// current cost.
					if (freeLeft != null) freeLeft.setText(left > 0
						? getString(R.string.order_left, OrderTexts.clock(left))
						: getString(R.string.order_paid_waiting) + " · "
						+ OrderTexts.money(order, prices.getWaitBeforeRideCost()));
				}
				break;
			}
			case Ride:
				if (ridePrice != null) {
					String now = OrderTexts.money(order, order.getPrice());
					// Text is set only when the formatted price changed, so the swipe label is not
					// rewritten every second.
					if (!now.contentEquals(ridePrice.getText())) {
						ridePrice.setText(now);
						// подпись свайпа завершения содержит сумму — обновляем вместе с ценой
						if (swipe != null && !swipe.isDragging()) {
							swipe.setText(getString(R.string.order_swipe_finish),
								getString(R.string.order_swipe_finish_hint, now));
						}
					}
				}
				// Ride time and distance are refreshed every second.
				if (rideTime != null) rideTime.setText(OrderTexts.clock(prices.getTotalTimeAfterRide() / 1000.0));
				if (rideDistance != null) rideDistance.setText(OrderTexts.distance(requireContext(), prices.getTotalPathAfterRide()));
				// The idle line shows the accumulated idle time while idling.
				if (idleLine != null) idleLine.setText(order.isWaiting()
					? getString(R.string.order_idle_on, OrderTexts.clock(prices.getWaitTime())) : getString(R.string.order_idle_off));
				break;
			default:
				break;
		}
		// Keeps the slider value so a rebuild or finish() uses it.
		if (rating != null) ratingValue = rating.rating();
		// Performs a rebuild deferred by refresh() once no drag is in progress.
		if (renderPending && (swipe == null || !swipe.isDragging())) refresh(true);
	}

	// endregion

	// region переходы

	private void next(int estimated) {
		// Only one transition request at a time.
		if (order == null || stepTask != null) return;
		try {
			stepTask = order.nextState(estimated);
		} catch (IllegalStateException unknown_state) {
			return;
		}
		// Disabled until the response or timeout, when a forced refresh rebuilds it enabled.
		if (swipe != null) swipe.setEnabled(false);
		ITask<Void> requested = stepTask;
		// нет ответа 15 секунд — снимаем блокировку шага
		if (sheet != null) sheet.postDelayed(() -> {
			if (stepTask == requested) {
				stepTask = null;
				refresh(true);
			}
		}, 15000);
		// The result is not inspected. Success or failure both release the lock, if it still
		// belongs to this request, and rebuild from the order's actual state.
		stepTask.NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
			@Override
			protected Void run(TaskResult<Void> arg) throws Exception {
				if (stepTask != requested) return null;
				stepTask = null;
				refresh(true);
				return null;
			}
		});
	}

	private void selectTime(boolean automatic) {
		// второй диалог поверх открытого не показываем
		if ((stepTask != null || askingTime) && automatic) return;
		if (app.popupViewExists(TimeSeekDialog.class)) return;
		// The order is captured, so the preorder check uses the order that was asked about.
		ActiveOrder taking = order;
		askingTime = true;
		taking.arrivalTime().NextOnUI(new TaskRunnable<TaskResult<ArrivalTimeResponse>, Void>() {
			@Override
			protected Void run(TaskResult<ArrivalTimeResponse> arg) throws Exception {
				// On failure only the flag is cleared, and a later automatic refresh can ask
				// again.
				if (!arg.isComplete()) {
					askingTime = false;
					return null;
				}
				ArrivalTimeResponse times = arg.getResult();
				// для предзаказа время выбирает водитель, иначе берём ETA
				if (Preorder.is(requireContext(), taking)) {
					// The preorder dialog is bounded by the server's min and max and starts at the
					// ETA. The chosen seconds become the estimate.
					app.addPopupView(new TimeSeekDialog(times.getMin(), times.getMax(), times.getETA())
						.setListener(new TimeSeekDialog.Listener() {
							@Override
							public void onTimeSelected(int seconds) {
								next(seconds);
							}

							@Override
							public void onDismiss() {
								// Closing the dialog releases the guard, so the time can be asked
								// again.
								askingTime = false;
							}
						}));
				} else {
					// The flag is cleared before next(), and next()'s own lock then blocks
					// repeats.
					askingTime = false;
					next(times.getETA());
				}
				return null;
			}
		});
	}

	private void finish(boolean cash) {
		if (order == null) return;
		if (rating != null) ratingValue = rating.rating();
		// The rating is sent only when the company requires it, otherwise 0.
		int mark = needRating() ? ratingValue : 0;
		// отметка "наличными" — для наличных, терминала, купона и при сбое оплаты
		boolean by_cash = cash && (OrderTexts.isCash(order) || order.payType() == Objects.PayType.TERMINAL
			|| order.payType() == Objects.PayType.COUPON || order.getPaymentMessage() != null);
		if (swipe != null) swipe.setEnabled(false);
		order.finish(mark, by_cash, false).NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
			@Override
			protected Void run(TaskResult<Void> arg) throws Exception {
				// The swipe is re-enabled whatever the result, and the rebuild reflects the actual
				// outcome.
				if (swipe != null) swipe.setEnabled(true);
				refresh(true);
				return null;
			}
		});
	}

	private void call() {
		if (order == null) return;
		// Uses the default call path, with no method chosen.
		ClientCall.call(app, requireContext(), order);
	}

	private void contact(String name) {
		if (order == null) return;
		Context context = requireContext();
		ActionSheet sheet = new ActionSheet(context, name);
		String role = getString(R.string.order_client_role);
		if (canCall()) {
			// One row per available call method. Hidden contacts give no call rows.
			for (String method : ClientCall.available(context, app, order)) {
				sheet.row(R.drawable.ic_ui_call, Ui.GREEN, ClientCall.title(context, method), role,
					() -> ClientCall.call(app, context, order, method));
			}
		}
		if (order.hasClient() && OrderMessages.supported(app)) {
			sheet.row(R.drawable.ic_ui_chat, Ui.PURPLE, getString(R.string.order_message_open), role, this::openChat);
		}
		sheet.show();
	}

	// быстрый ответ на сообщение клиента
	private void quickReply(String text, List<TextView> all, TextView status) {
		// The order is captured before the send, so its id is fixed for this request.
		ActiveOrder taking = order;
		if (taking == null) return;
		long order_id = taking.getId();
		// All quick replies are locked together until the send finishes.
		for (TextView button : all) {
			button.setEnabled(false);
			button.setAlpha(0.5f);
		}
		status.setTextColor(Ui.GRAY);
		status.setText(R.string.order_reply_sending);
		status.setVisibility(View.VISIBLE);
		// Created on first use and shared with loadChange().
		if (api == null) api = new ShiftsApi(app);
		JSONObject body = new JSONObject();
		try {
			body.put("order_id", order_id).put("content", text);
		} catch (JSONException impossible) {
			return;
		}
		// Posts order_id and content to the chat endpoint. The callbacks restore the buttons
		// either way.
		api.request("POST", "/api/sozv/chat/send", body, new ShiftsApi.Callback() {
			@Override
			public void onSuccess(JSONObject result) {
				for (TextView button : all) {
					button.setEnabled(true);
					button.setAlpha(1f);
				}
				status.setTextColor(Ui.GREEN_TEXT);
				status.setText(getString(R.string.order_reply_sent, text));
				// The success note hides itself after 3 seconds.
				status.postDelayed(() -> status.setVisibility(View.GONE), 3000);
			}

			@Override
			public void onError(String error) {
				for (TextView button : all) {
					button.setEnabled(true);
					button.setAlpha(1f);
				}
				status.setVisibility(View.GONE);
				// No dialog once the fragment is detached, because requireActivity() would throw.
				if (!isAdded()) return;
				new AlertDialog.Builder(requireActivity(), Ui.alertTheme())
					.setTitle(R.string.order_reply_failed)
					.setMessage(replyError(error))
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});
	}

	// коды ошибок сервера — в понятный текст
	private String replyError(String error) {
		// A null error is treated as empty. Known codes are matched by prefix, and any other error
		// is shown as raw text inside the generic message.
		if (error == null) error = "";
		if (error.startsWith("ORDER_NOT_ACTIVE")) return getString(R.string.order_reply_error_not_active);
		if (error.startsWith("SOZVONE_NOT_CONFIGURED")) return getString(R.string.order_reply_error_no_chat);
		return getString(R.string.order_reply_error_other, error);
	}

	private void openChat() {
		if (order == null) return;
		// A hidden name becomes the generic client label.
		String name = order.isHidden(Objects.OrderProperties.CLIENT_NAME) ? getString(R.string.order_client) : order.getClientName();
		Chats.client(requireContext(), order.getId(), "chat",
			new Chats.Contact(name, getString(R.string.order_client_role), "#" + order.getId(), null),
			canCall() ? order.getClientPhone() : null);
	}

	private void more() {
		if (order == null) return;
		Context context = requireContext();
		// Builds the overflow menu. The rows depend on the state and on which order properties are
		// hidden.
		ActionSheet sheet = new ActionSheet(context, getString(R.string.order_sheet_title, order.getId()));
		OrderState state = order.getState();
		if (canCall()) {
			String caller = order.isHidden(Objects.OrderProperties.CLIENT_NAME) ? "" : order.getClientName();
			// несколько способов звонка — по строке на каждый
			List<String> methods = ClientCall.available(context, app, order);
			// With more than one call method there is one row per method. Otherwise a single row
			// uses call().
			if (methods.size() > 1) {
				for (String method : methods) {
					sheet.row(R.drawable.ic_ui_call, Ui.GREEN, ClientCall.title(context, method), caller,
						() -> ClientCall.call(app, context, order, method));
				}
			} else {
				sheet.row(R.drawable.ic_ui_call, Ui.GREEN, getString(R.string.order_call_the_client), caller, this::call);
			}
		}
		// Navigation rows appear only on the way to the client and during the ride.
		boolean any_nav = state == OrderState.Left || state == OrderState.Ride;
		boolean to_b = state == OrderState.Ride;
		// в поездке ведём к точке B, иначе — к клиенту
		if (any_nav) {
			// While guided the menu offers to stop. Otherwise it offers built-in guidance to A or
			// B.
			if (OrderGuidance.guiding(context, order)) {
				sheet.row(R.drawable.ic_ui_navigate, Ui.PURPLE, getString(R.string.order_stop_guidance), "", () -> {
					OrderGuidance.stop(context);
					refresh(true);
				});
			} else {
				sheet.row(R.drawable.ic_ui_navigate, Ui.PURPLE, getString(R.string.order_builtin_title),
					getString(to_b ? R.string.order_builtin_to_b : R.string.order_builtin_to_a),
					() -> {
						OrderGuidance.builtIn(context, order, to_b);
						refresh(true);
					});
			}
			boolean b = to_b;
			sheet.row(R.drawable.ic_nav_external, Ui.GRAY, getString(R.string.order_other_navigator),
				NavigatorChoice.externalList(context), () -> OrderGuidance.external(context, order, b));
		}
		// The route can be changed only during the ride.
		if (state == OrderState.Ride) {
			sheet.row(R.drawable.ic_ui_directions, Ui.BLUE, getString(R.string.order_change_route),
				getString(R.string.order_change_route_hint),
				() -> app.getMainNavigationController().showCurrentOrderAdresses());
		}
		sheet.row(R.drawable.ic_ui_gear, Ui.GRAY, getString(R.string.order_details),
			getString(R.string.order_details_hint), () -> app.addPopupView(new OrderInfoPopup(order)));
		if (OrderMessages.supported(app) && !order.isHidden(Objects.OrderProperties.SUPPORT_BUTTON)) {
			// поддержка по этому заказу
			sheet.row(R.drawable.ic_ui_chat, Ui.BLUE, getString(R.string.order_support),
				getString(R.string.order_support_hint),
				() -> app.getMainNavigationController().showSupport(order.getId()));
		}

		// и при свайпе, и в меню — одним диалогом
		if (state == OrderState.Confirm) {
			sheet.row(R.drawable.ic_ui_time, Ui.PURPLE, getString(R.string.order_choose_time), "",
				() -> selectTime(false));
			if (!order.isHidden(Objects.OrderProperties.ORDER_CANCEL)) {
				sheet.row(R.drawable.ic_ui_cancel, Ui.RED, getString(R.string.order_decline), "", () -> app.cancelOrder(order));
			}
		}
		// Cancelling is possible on the way and while waiting, unless hidden.
		if ((state == OrderState.Left || state == OrderState.OnSpot)
			&& !order.isHidden(Objects.OrderProperties.ORDER_CANCEL)) {
			sheet.row(R.drawable.ic_ui_cancel, Ui.RED, getString(R.string.order_cancel_order),
				getString(R.string.order_cancel_order_hint), () -> app.cancelOrder(order));
		}
		sheet.show();
	}

	private void loadChange() {
		// Runs at most once per order id, only for cash orders and only when the shifts API is
		// available.
		if (order == null || changeOrder == order.getId() || !OrderTexts.isCash(order)
			|| !ShiftsApi.isAvailable(requireContext())) return;
		changeOrder = order.getId();
		// The stale amount is reset before asking, so no change from a previous order is shown.
		payCash = 0;
		if (api == null) api = new ShiftsApi(app);
		long id = order.getId();
		api.request("GET", "/api/orders/" + id, null, new ShiftsApi.Callback() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				// The amount is read from the top level when present there, otherwise from "data".
				// For example, {"data":{"pay_cash_amount":500}} gives 500.
				JSONObject info = data != null && !result.has("pay_cash_amount") ? data : result;
				double amount = info.optDouble("pay_cash_amount", 0);
				// ответ мог прийти, когда на экране уже другой заказ
				if (order == null || order.getId() != id) return;
				// Only a positive number counts. payCash is part of the render key, so the forced
				// refresh adds the change card.
				if (amount > 0 && !Double.isNaN(amount)) {
					payCash = amount;
					refresh(true);
				}
			}

			@Override
			public void onError(String error) {
			}
		});
	}

	// endregion
}
