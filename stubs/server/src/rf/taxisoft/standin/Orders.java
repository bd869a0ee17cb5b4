package rf.taxisoft.standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects.OrderStates;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.standin.Data.Account;
import rf.taxisoft.standin.TaxiServer.Fail;

/**
 * Stand-in for the taxi server that can't be had here: the orders it holds and their way from the
 * dispatcher through offer, confirmation, the order states and the taximeter to payment, plus
 * zones, locations and the driver's money that the orders move. All methods run under the
 * server's lock.
 */
final class Orders {
    static final int TYPE_MY = 1, TYPE_PRELIMINARY = 2, TYPE_CASHLESS = 4;
    /** GetOrdersRequest types bits. */
    static final int LIST_MY = 1, LIST_FREE = 2, LIST_WITH_PRELIMINARY = 4;

    private final TaxiServer server;
    private final Data data;
    final Map<Integer, Order> all = new TreeMap<>();
    private int nextId = 1;

    static final class Order {
        final int id;
        final Objects.Order.Builder proto; // as the dispatcher made it, without the MY bit
        String driver;                     // login of the driver, null while free
        OrderStates state;                 // null while free
        String outcome;                    // set once the order is closed (finished, cancelled)
        boolean waiting, estimated;
        final Set<Integer> markups = new TreeSet<>();
        Objects.OrderState reported;       // last state the driver's taximeter sent
        final List<Objects.WayPoint> track = new ArrayList<>();
        final Set<String> offered = new HashSet<>(), refused = new HashSet<>();
        Objects.AccountInfo.Builder clientAccount;
        Objects.Location clientLocation, lastPoint;
        long rideStart, rideEnd;
        double rideMetres;
        float clientRating;
        Objects.PaymentInfo payment;

        Order(int id, Objects.Order.Builder proto) {
            this.id = id;
            this.proto = proto;
        }

        boolean free() {
            return driver == null && outcome == null;
        }

        boolean preliminary() {
            return (proto.getType() & TYPE_PRELIMINARY) != 0;
        }

        /** A preliminary order the driver took but has not started yet. */
        boolean scheduled() {
            return preliminary() && state == OrderStates.STATE_CONFIRM;
        }

        double price() {
            return reported != null && reported.hasPrice() ? reported.getPrice() : proto.getPrice();
        }
    }

    Orders(TaxiServer server, Data data) {
        this.server = server;
        this.data = data;
        for (Objects.Order.Builder o : data.orders)
            create(o.clone(), null);
    }

    // ---------- dispatcher side ----------

    /** Adds an order: fills rate, zone, city, tariff and an estimated price (see publish). */
    Order create(Objects.Order.Builder p, Objects.AccountInfo.Builder clientAccount) {
        final int id = p.getId() > 0 && !all.containsKey(p.getId()) ? p.getId() : nextId;
        nextId = Math.max(nextId, id + 1);
        p.setId(id);
        if (!p.hasTime())
            p.setTime((int) now());
        int type = p.getType() & ~TYPE_MY;
        if (p.hasPayType() && p.getPayType() != Objects.PayType.CASH)
            type |= TYPE_CASHLESS;
        if (p.hasTime() && p.getTime() > now() + 30 * 60)
            type |= TYPE_PRELIMINARY;
        p.setType(type);
        final Objects.Rate rate = data.rate(p.getRateId());
        if (rate != null)
            p.setRateId(rate.getId());
        if (p.hasFrom() && p.getFrom().hasLocation()) {
            if (!p.hasZoneId())
                p.setZoneId(data.zoneAt(p.getFrom().getLocation()));
            if (!p.hasZoneCityId())
                p.setZoneCityId(data.cityAt(p.getFrom().getLocation()));
        }
        if (!p.hasPayType())
            p.setPayType(Objects.PayType.CASH);
        if (!p.hasTariffType())
            p.setTariffType(p.hasPrice() ? Objects.CalcType.FIXED : Objects.CalcType.PRELIMINARY);
        final Order o = new Order(id, p);
        if (!p.hasPrice()) {
            p.setPrice(estimate(rate, p));
            o.estimated = true;
        }
        if (p.getPayType() == Objects.PayType.ACCOUNT)
            o.clientAccount = clientAccount != null ? clientAccount : Objects.AccountInfo.newBuilder().setBalance(0).setCredit(0);
        all.put(id, o);
        server.event("order %d added: %s, %.2f", id, p.getFrom().getName(), p.getPrice());
        return o;
    }

    /** Puts a new order into the free lists of the drivers and offers it. */
    void publish(Order o) {
        changed(o, null);
        offerFree();
    }

    /**
     * The dispatcher gives an order to a driver; he gets it as AssignOrderNotification. A driver
     * with an order gets it as his next one.
     */
    void assign(Order o, Account a) throws Fail {
        if (!o.free())
            throw new Fail(409, "order " + o.id + " is not free");
        take(o, a);
        assigned(o, a);
    }

    /** Tells the driver of an order given to him; when his order ends, of his next one (null: none). */
    void assigned(Order o, Account a) {
        if (o != null)
            server.push(a, Packages.AssignOrderNotification.newBuilder().setOrder(proto(o, a)).build());
    }

    /** The client called the order off: the order is closed, its driver told. */
    void cancelByClient(Order o, String reason) throws Fail {
        if (o.outcome != null)
            throw new Fail(409, "order " + o.id + " is " + o.outcome);
        final Account a = data.accounts.get(o.driver);
        close(o, "cancelled by the client" + (reason.isEmpty() ? "" : ": " + reason));
        if (a != null) {
            server.push(a, Packages.OrdersChangedNotification.newBuilder().addRemoved(o.id).build());
            server.message(a, "Order cancelled", "The client cancelled order " + o.id
                    + (reason.isEmpty() ? "" : ": " + reason));
            a.nextDue = true;   // the app takes notices in any order: the next one once it has let this one go
        }
        offerFree();
    }

    // ---------- requests of the driver ----------

    List<Objects.Order> list(Account a, int types) {
        final List<Objects.Order> out = new ArrayList<>();
        for (Order o : all.values()) {
            final boolean mine = a.login.equals(o.driver) && o.outcome == null;
            // preliminary orders not started yet are listed only with the preliminary bit
            if ((o.free() || o.scheduled()) && o.preliminary() && (types & LIST_WITH_PRELIMINARY) == 0)
                continue;
            if (mine ? (types & LIST_MY) != 0 : (types & LIST_FREE) != 0 && visible(o, a))
                out.add(proto(o, a));
        }
        return out;
    }

    /** The order the driver works on, else his next preliminary one, else null. */
    Order active(Account a) {
        Order next = null;
        for (Order o : all.values())
            if (a.login.equals(o.driver) && o.outcome == null) {
                if (!o.scheduled())
                    return o;
                if (next == null)
                    next = o;
            }
        return next;
    }

    void confirm(Account a, int id) throws Fail {
        final Order o = get(id);
        clearOffer(a, id);
        if (a.login.equals(o.driver) && o.outcome == null)
            return;
        if (o.outcome != null)
            throw new Fail(409, "order " + id + " is " + o.outcome);
        if (o.driver != null)
            throw new Fail(409, "order " + id + " is taken by another driver");
        if (!o.preliminary() && busy(a))
            throw new Fail(409, "finish your current order first");
        take(o, a);
    }

    void reject(Account a, int id, int flags) throws Fail {
        final Order o = get(id);
        clearOffer(a, id);
        if (a.login.equals(o.driver) && o.state == OrderStates.STATE_CONFIRM && o.outcome == null) {
            release(o, a, "refused by " + a.login);
            return;
        }
        // flag 1 is a timed-out offer; a refusal hides the order from this driver
        if (flags == 0)
            o.refused.add(a.login);
        server.event("order %d %s by %s", id, flags == 0 ? "refused" : "let time out", a.login);
        offerFree();
    }

    void next(Account a, int id, OrderStates target, int param) throws Fail {
        final Order o = mine(a, id);
        if (target == null || target.getNumber() >= OrderStates.STATE_FINISH_VALUE)
            throw new Fail(400, "an order is finished with FinishOrderRequest");
        if (target == o.state)
            return;
        if (target.getNumber() < o.state.getNumber())
            throw new Fail(409, "order " + id + " is in state " + o.state + " already");
        o.state = target;
        switch (target) {
            case STATE_LEFT:
                if (param > 0)
                    o.proto.setArrivalTime((int) (now() + param * 60L));
                break;
            case STATE_RIDE:
                o.rideStart = System.currentTimeMillis();
                o.lastPoint = a.location;
                o.waiting = false;
                break;
            case STATE_PAYMENT:
                o.rideEnd = System.currentTimeMillis();
                break;
            default:
                break;
        }
        server.event("order %d: %s", id, target);
    }

    Objects.OrderState orderState(Account a, int id, int revision) throws Fail {
        final Order o = mine(a, id);
        final Objects.OrderState.Builder s = Objects.OrderState.newBuilder()
                .setOrderId(id).setState(o.state).setRateId(o.proto.getRateId())
                .setTariffType(o.proto.getTariffType()).setPrice(o.price());
        if (o.reported != null) {
            if (o.reported.hasTariffType())
                s.setTariffType(o.reported.getTariffType());
            if (o.reported.hasDiscount())
                s.setDiscount(o.reported.getDiscount());
            final Objects.TaximeterState t = o.reported.getTaximeterState();
            if (o.reported.hasTaximeterState() && t.getRevision() > revision)
                s.setTaximeterState(t.toBuilder().setWayPoints(Objects.WayPointsPart.newBuilder()
                        .setStartFrom(0).addAllPoints(o.track)));
        }
        if (o.clientAccount != null)
            s.setAccountInfo(o.clientAccount);
        return s.build();
    }

    /** Taximeter state sent every 10 s during an order; way points come in parts. */
    void update(Account a, Objects.OrderState s) throws Fail {
        final Order o = mine(a, s.getOrderId());
        if (s.hasTaximeterState() && s.getTaximeterState().hasWayPoints()) {
            final Objects.WayPointsPart part = s.getTaximeterState().getWayPoints();
            final int from = Math.max(0, Math.min(part.getStartFrom(), o.track.size()));
            o.track.subList(from, o.track.size()).clear();
            o.track.addAll(part.getPointsList());
        }
        // a state without taximeter data (as FinishOrderRequest may be) keeps the last one
        if (!s.hasTaximeterState() && o.reported != null && o.reported.hasTaximeterState())
            s = s.toBuilder().setTaximeterState(o.reported.getTaximeterState()).build();
        o.reported = s;
    }

    void waiting(Account a, int id, boolean on) throws Fail {
        mine(a, id).waiting = on;
    }

    void markup(Account a, int id, int markupId, boolean add) throws Fail {
        final Order o = mine(a, id);
        Objects.Markup markup = null;
        final Objects.Rate rate = data.rate(o.proto.getRateId());
        if (rate != null)
            for (Objects.Markup m : rate.getMarkupsList())
                if (m.getId() == markupId)
                    markup = m;
        if (markup == null)
            throw new Fail(404, "no markup " + markupId + " in the rate of order " + id);
        if (markup.getNoEdit())
            throw new Fail(403, "markup " + markup.getName() + " can't be changed");
        if (add ? !o.markups.add(markupId) : !o.markups.remove(markupId))
            throw new Fail(409, "markup " + markup.getName() + (add ? " is applied already" : " is not applied"));
    }

    void cancel(Account a, int id, int reasonId, String message) throws Fail {
        final Order o = mine(a, id);
        Objects.CancelReason reason = null;
        for (Objects.CancelReason r : data.cancelReasons.getReasonsList())
            if (r.getId() == reasonId)
                reason = r;
        if (reason == null)
            throw new Fail(404, "unknown cancel reason " + reasonId);
        if (reason.getMessageRequired() && message.trim().isEmpty())
            throw new Fail(400, "reason \"" + reason.getName() + "\" needs a comment");
        if (o.state.getNumber() >= OrderStates.STATE_RIDE_VALUE)
            throw new Fail(409, "the ride has begun, finish the order instead");
        final String why = reason.getName() + (message.isEmpty() ? "" : " (" + message + ")");
        if ("release".equals(data.cancelActions.get(reasonId)))
            release(o, a, "given back by " + a.login + ": " + why);
        else
            close(o, "cancelled by " + a.login + ": " + why);
        offerFree();
    }

    void finish(Account a, Packages.FinishOrderRequest r) throws Fail {
        final Order o = mine(a, r.getOrderState().getOrderId());
        if (o.state != OrderStates.STATE_PAYMENT)
            throw new Fail(409, "order " + o.id + " is not waiting for payment");
        update(a, r.getOrderState());
        final double price = o.price();
        final Objects.PayType pay = o.proto.getPayType();
        if (r.hasPaymentInfo()) {
            final Objects.PaymentInfo p = r.getPaymentInfo();
            if (p.getNumber().isEmpty())
                throw new Fail(32, "the card payment has no transaction number");
            if (p.getAmount() + 0.005 < price)
                throw new Fail(32, String.format("card payment %.2f is less than the price %.2f", p.getAmount(), price));
        } else if (pay == Objects.PayType.TERMINAL) {
            throw new Fail(32, "no card payment received for order " + o.id);
        }
        if (o.clientAccount != null) {
            final double available = o.clientAccount.getBalance() + o.clientAccount.getCredit();
            if (available + 0.005 < price)
                throw new Fail(32, String.format("the client's account has %.2f, the price is %.2f", available, price));
            o.clientAccount.setBalance(o.clientAccount.getBalance() - price);
        }
        o.state = OrderStates.STATE_FINISH;
        o.clientRating = r.getClientRating();
        o.payment = r.hasPaymentInfo() ? r.getPaymentInfo() : null;
        close(o, String.format("finished, %.2f by %s", price, r.hasPaymentInfo() ? "card" : pay));

        final double commission = Math.round(price * data.companyNumber("commission_percent", 0)) / 100.0;
        final boolean cash = pay == Objects.PayType.CASH && !r.hasPaymentInfo();
        if (cash)
            server.transaction(a, "Commission for order " + o.id, -commission);
        else
            server.transaction(a, "Order " + o.id + " paid by " + (r.hasPaymentInfo() ? "card" : pay.name()), price - commission);
        today(a);
        a.rides++;
        final Objects.TaximeterState t = o.reported.getTaximeterState();
        a.rideSeconds += t.getTotalSecsAfterRide() > 0 ? (int) t.getTotalSecsAfterRide() : (int) ((o.rideEnd - o.rideStart) / 1000);
        a.kilometres += (t.getTotalMetersAfterRide() > 0 ? t.getTotalMetersAfterRide() : o.rideMetres) / 1000;
        a.earned += price - commission;
        offerFree();
    }

    void updateAddresses(Account a, int id, List<Objects.Address> addresses) throws Fail {
        final Order o = mine(a, id);
        if (addresses.isEmpty())
            throw new Fail(400, "no addresses");
        if (o.state.getNumber() < OrderStates.STATE_RIDE_VALUE)
            o.proto.setFrom(addresses.get(0));
        o.proto.clearTo().addAllTo(addresses.subList(1, addresses.size()));
        if (o.estimated)
            o.proto.setPrice(estimate(data.rate(o.proto.getRateId()), o.proto));
        server.push(a, Packages.OrdersChangedNotification.newBuilder().addAddedOrChanged(proto(o, a))
                .addUpdateStates(orderState(a, id, Integer.MAX_VALUE)).build());
    }

    Objects.Location clientLocation(Account a, int id) throws Fail {
        final Order o = mine(a, id);
        final Objects.Location l = o.clientLocation != null ? o.clientLocation
                : o.proto.getFrom().hasLocation() ? o.proto.getFrom().getLocation() : null;
        if (l == null)
            throw new Fail(404, "the client's location is unknown");
        return l.toBuilder().setTime((int) now()).build();
    }

    /** Minutes to the pickup from the driver's last location at the company's city speed. */
    Packages.ArrivalTimeResponse.Builder arrival(Account a, int id) throws Fail {
        final Order o = get(id);
        int eta = (int) data.companyNumber("arrival_minutes", 10);
        if (a.location != null && o.proto.getFrom().hasLocation()) {
            final Objects.Location f = o.proto.getFrom().getLocation();
            final double metres = metres(a.location.getLatitude(), a.location.getLongitude(), f.getLatitude(), f.getLongitude()) * 1.3;
            eta = (int) Math.max(1, Math.ceil(metres / (data.companyNumber("city_speed_kmh", 30) * 1000 / 60)));
        }
        return Packages.ArrivalTimeResponse.newBuilder().setMin(Math.max(1, eta / 2))
                .setMax(Math.min(120, Math.max(eta * 2, eta + 10))).setEta(eta);
    }

    /** A client picked up in the street: an order of the driver at his location, in state Confirm. */
    Objects.Order curb(Account a) throws Fail {
        if (a.location == null)
            throw new Fail(409, "your location is not known yet");
        if (busy(a))
            throw new Fail(409, "finish your current order first");
        final Objects.Order.Builder p = Objects.Order.newBuilder()
                .setFrom(Objects.Address.newBuilder().setId("curb").setName("Street pickup").setLocation(a.location))
                .setTariffType(Objects.CalcType.TAXIMETER).setComment("Client from the street");
        final Order o = create(p, null);
        take(o, a);
        offerFree();
        return proto(o, a);
    }

    /** Drivers and free orders per zone, and the driver's place in his zone's queue. */
    List<Objects.ZoneStatistic> zoneStatistics(Account me) {
        final List<Objects.ZoneStatistic> out = new ArrayList<>();
        for (Objects.Area area : data.areas)
            for (Objects.Zone z : area.getZonesList()) {
                int drivers = 0, orders = 0, position = 0;
                for (Account a : data.accounts.values())
                    if (a.online() && a.zoneId == z.getId()) {
                        drivers++;
                        if (a.zoneSince < me.zoneSince || a.zoneSince == me.zoneSince && a == me)
                            position++;
                    }
                for (Order o : all.values())
                    if (o.free() && !o.preliminary() && o.proto.getZoneId() == z.getId())
                        orders++;
                final Objects.ZoneStatistic.Builder s = Objects.ZoneStatistic.newBuilder()
                        .setZoneId(z.getId()).setDrivers(drivers).setOrders(orders);
                if (me.zoneId == z.getId())
                    s.setOrderPosition(position);
                out.add(s.build());
            }
        return out;
    }

    void registerInZone(Account a, int zoneId) throws Fail {
        if (zoneId != 0 && !data.zoneExists(zoneId))
            throw new Fail(404, "no zone " + zoneId);
        if (zoneId == a.zoneId)
            return;
        a.zoneId = zoneId;
        a.zoneSince = System.nanoTime();
        server.push(a, Packages.ZoneRegistrationChangedNotification.newBuilder().setZoneId(zoneId).build());
        server.event("%s in zone %d", a.login, zoneId);
    }

    /** Location report: moves the driver between zones and measures the ride. */
    void location(Account a, Objects.Location l) throws Fail {
        a.location = l;
        if (a.zoneId == 0 || !inRadius(a.zoneId, l))
            registerInZone(a, data.zoneAt(l));
        final Order o = active(a);
        if (o != null && o.state == OrderStates.STATE_RIDE) {
            if (o.lastPoint != null)
                o.rideMetres += metres(o.lastPoint.getLatitude(), o.lastPoint.getLongitude(), l.getLatitude(), l.getLongitude());
            o.lastPoint = l;
        }
    }

    /** Offers each free order once to every driver who may take it, one offer per driver at a time. */
    void offerFree() {
        final long nowMs = System.currentTimeMillis();
        final int timeout = (int) data.companyNumber("offer_timeout", 30);
        for (Account a : data.accounts.values())
            if (a.offer != 0 && nowMs > a.offerUntil)
                a.offer = 0;
        for (Order o : all.values()) {
            if (!o.free() || o.preliminary())
                continue;
            for (Account a : data.accounts.values()) {
                if (!a.online() || a.onBreak || a.offer != 0 || busy(a) || o.offered.contains(a.login) || !visible(o, a)
                        || a.workday != null && a.workday.getStatus() == Objects.WorkdayStatus.PAUSE)
                    continue;
                o.offered.add(a.login);
                a.offer = o.id;
                a.offerUntil = nowMs + timeout * 1000L + 2000;
                server.push(a, Packages.NewOrderNotification.newBuilder().setOrder(proto(o, a)).setTimeout(timeout).build());
            }
        }
    }

    List<Objects.Location> route(List<Objects.Location> points) {
        final List<Objects.Location> out = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            final Objects.Location p = points.get(i);
            if (i > 0) {
                final Objects.Location q = points.get(i - 1);
                final int steps = (int) (metres(q.getLatitude(), q.getLongitude(), p.getLatitude(), p.getLongitude()) / 200);
                for (int s = 1; s < steps; s++) {
                    final double f = (double) s / steps;
                    out.add(Objects.Location.newBuilder().setLatitude(q.getLatitude() + (p.getLatitude() - q.getLatitude()) * f)
                            .setLongitude(q.getLongitude() + (p.getLongitude() - q.getLongitude()) * f).build());
                }
            }
            out.add(Objects.Location.newBuilder().setLatitude(p.getLatitude()).setLongitude(p.getLongitude()).build());
        }
        return out;
    }

    void today(Account a) {
        final int day = (int) LocalDate.now().toEpochDay();
        if (a.statDay != day) {
            a.statDay = day;
            a.rides = a.rideSeconds = 0;
            a.kilometres = a.earned = 0;
        }
    }

    boolean busy(Account a) {
        for (Order o : all.values())
            if (a.login.equals(o.driver) && o.outcome == null && !o.scheduled())
                return true;
        return false;
    }

    Order get(int id) throws Fail {
        final Order o = all.get(id);
        if (o == null)
            throw new Fail(404, "no order " + id);
        return o;
    }

    // ---------- helpers ----------

    private Order mine(Account a, int id) throws Fail {
        final Order o = get(id);
        if (o.outcome != null)
            throw new Fail(409, "order " + id + " is " + o.outcome);
        if (!a.login.equals(o.driver))
            throw new Fail(404, "order " + id + " is not yours");
        return o;
    }

    Objects.Order proto(Order o, Account a) {
        final Objects.Order.Builder b = o.proto.clone();
        if (a != null && a.login.equals(o.driver))
            b.setType(b.getType() | TYPE_MY);
        return b.build();
    }

    private boolean visible(Order o, Account a) {
        if (!o.free() || o.refused.contains(a.login))
            return false;
        return data.settings.getAllowShowOrdersInNotMyZones() || a.zoneId == 0
                || o.proto.getZoneId() == 0 || o.proto.getZoneId() == a.zoneId;
    }

    private void take(Order o, Account a) {
        o.driver = a.login;
        o.state = OrderStates.STATE_CONFIRM;
        server.event("order %d taken by %s", o.id, a.login);
        changed(o, a);
    }

    private void release(Order o, Account a, String why) {
        o.driver = null;
        o.state = null;
        o.waiting = false;
        o.markups.clear();
        o.reported = null;
        o.track.clear();
        o.proto.clearArrivalTime();
        o.offered.clear();
        o.offered.add(a.login);
        o.refused.add(a.login);
        server.event("order %d %s", o.id, why);
        changed(o, a);
    }

    private void close(Order o, String outcome) {
        o.outcome = outcome;
        server.event("order %d %s", o.id, outcome);
        changed(o, data.accounts.get(o.driver));
    }

    private void clearOffer(Account a, int id) {
        if (a.offer == id)
            a.offer = 0;
    }

    /** Tells the other online drivers that an order came into or left the free list. */
    private void changed(Order o, Account except) {
        for (Account a : data.accounts.values()) {
            if (!a.online() || a == except)
                continue;
            final Packages.OrdersChangedNotification.Builder n = Packages.OrdersChangedNotification.newBuilder();
            if (visible(o, a))
                n.addAddedOrChanged(proto(o, a));
            else if (!a.login.equals(o.driver))
                n.addRemoved(o.id);
            else
                continue;
            server.push(a, n.build());
        }
    }

    /** True inside the zone's circle, and always for a zone placed nowhere. */
    private boolean inRadius(int zoneId, Objects.Location l) {
        boolean placed = false;
        for (double[] c : data.centres)
            if ((int) c[0] == zoneId) {
                placed = true;
                if (metres(l.getLatitude(), l.getLongitude(), c[1], c[2]) <= c[3])
                    return true;
            }
        return !placed;
    }

    /** Price from the rate for the straight legs of the route, with a road factor of 1.3; ride time in hours at 30 km/h. */
    private static double estimate(Objects.Rate rate, Objects.Order.Builder p) {
        if (rate == null || !p.hasFrom() || !p.getFrom().hasLocation())
            return 0;
        double km = 0;
        Objects.Location last = p.getFrom().getLocation();
        for (Objects.Address to : p.getToList())
            if (to.hasLocation()) {
                km += metres(last.getLatitude(), last.getLongitude(), to.getLocation().getLatitude(), to.getLocation().getLongitude()) * 1.3 / 1000;
                last = to.getLocation();
            }
        double price = rate.getPickupPrice();
        if (rate.getDistanceEnabled())
            price += Math.max(rate.getDistanceMinPrice(), rate.getDistanceInPrice() * Math.max(0, km - rate.getDistanceFree()));
        if (rate.getTimeEnabled())
            price += Math.max(rate.getTimeMinPrice(), rate.getTimePrice() * Math.max(0, km / 30 - rate.getTimeFree()));
        final double unit = rate.getCostRound() > 0 ? rate.getCostRound() : 1;
        switch (rate.getCostRoundType()) {
            case FLOOR: return Math.floor(price / unit) * unit;
            case CEIL: return Math.ceil(price / unit) * unit;
            default: return Math.round(price / unit) * unit;
        }
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        final double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        final double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
