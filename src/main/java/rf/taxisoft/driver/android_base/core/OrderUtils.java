/*
 * Turns protobuf orders and zone statistics into core objects, and supplies the strategies that
 * WatchableValue uses for the orders list, the zone statistics and the active order. getZones
 * flattens the zones of all areas into one id-keyed map, and initStatistics uses that map to add
 * each zone's figures into a per-area entry. OrdersUpater applies a batch of removals and
 * additions to a list. OrdersEqualityChecker decides whether a new list counts as changed and
 * plays the orders-updated sound. ActiveOrderUpdater swaps the active order. The two order
 * strategies treat the core's current order apart from the others.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.utils.SoundManager;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

public final class OrderUtils {

    public static Order initOrder(Objects.Order o, TaxiCore core) {
        return new Order(o, core);
    }

    /**
     * Keeps the input order and size, building one Order per protobuf order, each bound to the
     * same core.
     */
    public static List<Order> initOrders(List<Objects.Order> ordersList, TaxiCore core) {
        List<Order> ret = new ArrayList<>(ordersList.size());
        for (Objects.Order order : ordersList) {
            ret.add(initOrder(order, core));
        }
        return ret;
    }

    /**
     * Copies the zones of every area into one map keyed by zone id; if two areas hold a zone with
     * the same id, the one met later replaces the earlier.
     */
    public static SparseArray<GeoZone> getZones(SparseArray<GeoArea> areas) {
        SparseArray<GeoZone> ret = new SparseArray<>();
        for (int i = 0; i < areas.size(); i++) {
            GeoArea area = areas.valueAt(i);
            for (int j = 0; j < area.getZones().size(); j++) {
                GeoZone z = area.getZones().valueAt(j);
                ret.put(z.getId(), z);
            }
        }
        return ret;
    }

    /**
     * Returns an empty map for null or empty input. Each statistic is stored under its zone id,
     * and its driver and order counts are also added to its area's entry; for example, zones 5 and
     * 6 of area 2 with 3 and 4 drivers give the area entry 7 drivers.
     */
    public static SparseArray<ZoneStatistic> initStatistics(List<Objects.ZoneStatistic> statistics,
            SparseArray<GeoZone> zones) {
        SparseArray<ZoneStatistic> ret = new SparseArray<>();
        if (null == statistics || statistics.isEmpty()) {
            return ret;
        }
        for (Objects.ZoneStatistic s : statistics) {
            int zoneId = s.getZoneId();
            ret.put(zoneId, new ZoneStatistic(s));
            GeoZone z = zones.get(zoneId);
            // Zones missing from the map, or without a positive area id, keep only their own entry
            // and add nothing to any area.
            if (null == z || z.getAreaId() <= 0) {
                continue;
            }
            // zone values are also summed up into the statistic of the zone's area
            ZoneStatistic areaStat = ret.get(ZoneStatistic.makeAreaId(z.getAreaId()));
            // The area entry is created when nothing is stored under makeAreaId for that area, and
            // it is then stored under the id the new statistic reports.
            if (null == areaStat) {
                areaStat = new ZoneStatistic(z.getAreaId());
                ret.put(areaStat.getZoneId(), areaStat);
            }
            areaStat.addDrivers(s.getDrivers());
            areaStat.addOrders(s.getOrders());
            // Only statistics that carry an order position move the area's position, so the last
            // such zone in the list sets it.
            if (s.hasOrderPosition()) {
                areaStat.setPosition(s.getOrderPosition());
            }
        }
        return ret;
    }

    /**
     * Applies one batch of server changes to the orders list, removals first and then additions
     * and updates, editing the given list in place and returning it.
     */
    public static class OrdersUpater implements WatchableValue.IUpdater<List<Order>> {
        private boolean _hasForceRaiseChanged = false;
        private List<Order> _added_or_updated;
        private List<Integer> _removed;
        private TaxiCore _core;

        public OrdersUpater(List<Order> added_or_updated, List<Integer> removed, TaxiCore core) {
            _added_or_updated = added_or_updated;
            _removed = removed;
            _core = core;
        }

        @Override
        public List<Order> update(List<Order> o) {
            if (null == o) {  // null means nothing is dispatched, so we create and return empty list for updating
                o = new ArrayList<>();
            }
            boolean hasChanges = false;
            // Id 0 stands for no current order; it is read once, before any removal closes that
            // order.
            int currentId = null == _core.getCurrentOrder().getValue()
                    ? 0
                    : _core.getCurrentOrder().getValue().getId();

            // For each removed id, the active order is closed first if it has that id, then the
            // first list entry with the id is dropped; ids not in the list leave the list
            // unchanged.
            if (null != _removed && !_removed.isEmpty()) {
                for (Integer id : _removed) {
                    if (id == currentId) {
                        _core.closeActiveOrder(_core.getCurrentOrder().getValue(), true);
                    }
                    for (int i = 0; i < o.size(); ++i) {
                        if (o.get(i).getId() == id) {
                            o.remove(i);
                            hasChanges = true;
                            break;
                        }
                    }
                }
            }

            if (null != _added_or_updated && !_added_or_updated.isEmpty()) {
                for (Order order : _added_or_updated) {
                    // An order is matched to a list entry by id; with no match it is appended, and
                    // an equal entry leaves the list untouched.
                    boolean needAdd = true;
                    for (int i = 0; i < o.size(); ++i) {
                        Order order1 = o.get(i);
                        if (order1.getId() != order.getId()) {
                            continue;
                        }
                        needAdd = false;
                        if (order1.equals(order)) {
                            break;
                        }
                        // The current order is refreshed in place through updateFromOrder instead
                        // of being replaced, and its list entry stays as it was, so such an update
                        // alone does not set hasChanges.
                        if (order.getId() == currentId && null != _core.getCurrentOrder().getValue()) {
                            _core.getCurrentOrder().getValue().updateFromOrder(order);
                        } else {
                            o.set(i, order);
                            hasChanges = true;
                        }
                        break;
                    }
                    if (needAdd) {
                        o.add(order);
                        hasChanges = true;
                    }
                }
            }
            // Overwritten on every call, so the flag describes only the most recent batch.
            _hasForceRaiseChanged = hasChanges;
            return o;
        }

        @Override
        public boolean hasForceRaiseChanged() {
            return _hasForceRaiseChanged;
        }
    }

    /**
     * Two nulls or two empty maps are equal; otherwise the sizes must match and every statistic in
     * a needs an equal counterpart in b under its zone id, whatever the iteration order.
     */
    public static class ZoneStatisticEqualityChecker implements WatchableValue.IEqualityChecker<SparseArray<ZoneStatistic>> {
        @Override
        public boolean isValueEquals(SparseArray<ZoneStatistic> a, SparseArray<ZoneStatistic> b) {
            if (null == a || null == b) {
                return null == a && null == b;
            }
            if (0 == a.size() || 0 == b.size()) {
                return 0 == a.size() && 0 == b.size();
            }
            if (a.size() != b.size()) {
                return false;
            }
            for (int i = 0; i < a.size(); ++i) {
                ZoneStatistic s = a.valueAt(i);
                ZoneStatistic s1 = b.get(s.getZoneId());
                if (null == s1 || !s1.equals(s)) {
                    return false;
                }
            }
            return true;

        }
    }

    /**
     * Orders are compared by id, and an order whose price and type are unchanged counts as the
     * same even when equals reports otherwise. The orders-updated sound plays only when b brings
     * something new or changed.
     */
    public static class OrdersEqualityChecker implements WatchableValue.IEqualityChecker<List<Order>> {

        private final TaxiCore _core;
        private final SoundManager _sounds;

        public OrdersEqualityChecker(TaxiCore core, SoundManager sounds) {
            _core = core;
            _sounds = sounds;
        }

        /**
         * Linear scan that returns the index of the first order with the id, or -1 for a null,
         * empty or non-matching list.
         */
        private int findById(List<Order> arr, int id) {
            if (null == arr || 0 == arr.size()) {
                return -1;
            }
            for (int i = 0; i < arr.size(); ++i) {
                if (arr.get(i).getId() == id) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public boolean isValueEquals(List<Order> a, List<Order> b) {
            // A null a with a non-null b, or an empty a with a non-empty b, plays the sound; a
            // null or empty b returns false without it.
            if (null == a || null == b) {
                if (null == a && null == b) {
                    return true;
                }
                if (null != b) {
                    _sounds.playSound(SoundManager.Event.OrdersUpdated);
                }
                return false;
            }

            if (a.isEmpty() || b.isEmpty()) {
                if (a.isEmpty() && b.isEmpty()) {
                    return true;
                }
                if (!b.isEmpty()) {
                    _sounds.playSound(SoundManager.Event.OrdersUpdated);
                }
                return false;
            }
            boolean eq = a.size() == b.size();
            boolean hasChanges = false;

            int currentId = _core.getCurrentOrder().hasValue()
                            ? _core.getCurrentOrder().getValue().getId()
                            : 0;
            // Only the orders of b are checked. A new id that belongs to the current order is
            // skipped, and any other new id or any changed price or type stops the scan as a
            // change.
            for (Order order : b) {
                int idx = findById(a, order.getId());
                if (-1 == idx) {
                    if (order.getId() == currentId) {
                        continue;
                    }
                    hasChanges = true;
                    break;
                }

                Order o1 = a.get(idx);
                if (o1.equals(order) || (o1.getPrice() == order.getPrice() && o1.getType() == order.getType())) {
                    continue;
                }

                hasChanges = true;
                break;
            }

            if (hasChanges) {
                _sounds.playSound(SoundManager.Event.OrdersUpdated);
            }
            // Removals alone make the lists unequal without a sound: a = [1, 2] and b = [1] with
            // the same price and type leave hasChanges false but eq false, so false is returned
            // silently.
            return !hasChanges && eq;
        }
    }

    /**
     * Closes the previous active order before replacing it, then builds a new ActiveOrder from the
     * stored order, or yields null when there is no order or the order has no rate.
     */
    public static class ActiveOrderUpdater implements WatchableValue.IUpdater<ActiveOrder> {
        private boolean _orderChanged = false;
        private Order _order;
        private TaxiCore _core;

        public ActiveOrderUpdater(Order order, TaxiCore core) {
            _order = order;
            _core = core;
        }

        @Override
        public ActiveOrder update(ActiveOrder o) {
            if (null != o) {
                o.close();
            }
            if (null == _order) {
                return null;
            }
            if (null == _order.getRate()) {
                return null;
            }
            return new ActiveOrder(_order, _core);
        }

        @Override
        public boolean hasForceRaiseChanged() {
            return _orderChanged;
        }
    }

}
