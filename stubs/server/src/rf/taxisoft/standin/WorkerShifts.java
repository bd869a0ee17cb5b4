/*
 * Answers worker API requests by matching the call's method and path in handle, returning null for
 * a path it does not know, and keeps its own state in the worker's JSON lists and objects
 * (services, planned, shifts, history, availability, goal). Calls under /api/workday/ and
 * /api/reports/ run sync first, so ended TCP workdays are archived before the answer is built. A
 * workday action is checked against service settings and planned shifts, passed to the server's
 * workdayAction, then followed by sync and a fresh current view. Summaries and period reports add
 * up the account's finished orders by ride end time, less the company commission, and day totals
 * also add seeded history rows.
 */
package rf.taxisoft.standin;

import static rf.taxisoft.standin.WorkerApi.activeHere;
import static rf.taxisoft.standin.WorkerApi.arr;
import static rf.taxisoft.standin.WorkerApi.bool;
import static rf.taxisoft.standin.WorkerApi.byId;
import static rf.taxisoft.standin.WorkerApi.data;
import static rf.taxisoft.standin.WorkerApi.iso;
import static rf.taxisoft.standin.WorkerApi.lng;
import static rf.taxisoft.standin.WorkerApi.num;
import static rf.taxisoft.standin.WorkerApi.o;
import static rf.taxisoft.standin.WorkerApi.obj;
import static rf.taxisoft.standin.WorkerApi.objects;
import static rf.taxisoft.standin.WorkerApi.page;
import static rf.taxisoft.standin.WorkerApi.parseIso;
import static rf.taxisoft.standin.WorkerApi.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.standin.Data.Account;
import rf.taxisoft.standin.TaxiServer.Fail;
import rf.taxisoft.standin.WorkerApi.ApiError;
import rf.taxisoft.standin.WorkerApi.Call;
import rf.taxisoft.standin.WorkerApi.Worker;

/**
 * Stand-in for the taxi server that can't be had here: the worker API's session, workday and
 * report calls. The workday is the TCP side's (its id, status, start and pauses; actions go
 * through the same code and push CurrentWorkdayChanged); this side keeps what the TCP workday has
 * no field for (services, planned length, goal, end) in the worker state's "shifts", moves ended
 * ones to "history" and counts their orders from the orders the driver finished meanwhile.
 * Planned shifts are created PENDING; a start with a pending plan for its service answers
 * WORKDAY_NOT_CONFIRMED until the plan is confirmed.
 */
final class WorkerShifts implements WorkerApi.Area {
    private final WorkerApi api;

    WorkerShifts(WorkerApi api) {
        this.api = api;
    }

    @Override
    public JsonElement handle(Call c) throws ApiError {
        final Worker w = c.worker;
        if (c.path.startsWith("/api/workday/") || c.path.startsWith("/api/reports/"))
            sync(w);
        if (c.is("GET", "/api/session/active"))
            return data(o("session", session(c)));
        if (c.is("POST", "/api/session/active/claim")) {
            if (w.otherDevice != null)
                api.server.event("%s: worker session taken over from %s", w.account.login, w.otherDevice);
            w.otherDevice = null;
            return data(o("session", session(c)));
        }
        if (c.is("GET", "/api/workday/current"))
            return data(current(w));
        if (c.is("GET", "/api/workday/history"))
            return data(history(c, w));
        if (c.is("GET", "/api/workday/summary"))
            return data(summary(w, c.query.get("workday_id"), !"0".equals(c.query.get("records"))));
        if (c.is("POST", "/api/workday/action")) {
            activeHere(c);
            return data(action(w, c.body));
        }
        if (c.is("GET", "/api/workday/planned"))
            return data(page(c, open(w.list("planned"))));
        if (c.is("POST", "/api/workday/planned")) {
            activeHere(c);
            return data(o("planned", plan(w, c.body)));
        }
        if (c.matches("POST", "api", "workday", "planned", "*", "confirm")) {
            activeHere(c);
            final JsonObject plan = plan(w, c.id(3));
            if (!"PENDING".equals(str(plan, "status", "")) && !"HOLD".equals(str(plan, "status", "")))
                throw new ApiError(409, "PLANNED_SHIFT_NOT_PENDING", "The planned shift is " + str(plan, "status", ""));
            plan.addProperty("status", "CONFIRMED");
            return data(o("planned", plan));
        }
        if (c.matches("DELETE", "api", "workday", "planned", "*")) {
            activeHere(c);
            final JsonObject plan = plan(w, c.id(3));
            plan.addProperty("status", "CANCELLED");
            return data(o("planned", plan));
        }
        if (c.is("GET", "/api/workday/availability")) {
            if (c.query.containsKey("worker_service_id"))
                return data(availability(w, service(w, c.intQuery("worker_service_id", 0))));
            final JsonArray items = new JsonArray();
            for (JsonObject s : objects(w.list("services")))
                items.add(catalogItem(w, s));
            return data(o("items", items));
        }
        if (c.is("POST", "/api/workday/availability")) {
            activeHere(c);
            final JsonObject s = service(w, (int) lng(c.body, "worker_service_id", 0));
            if (!bool(settings(s), "worker_can_manage_availability", false))
                throw new ApiError(403, "AVAILABILITY_MANAGED_BY_DISPATCHER", "The dispatcher sets your availability");
            final JsonObject av = w.object("availability").getAsJsonObject(key(s)) == null ? new JsonObject()
                    : w.object("availability").getAsJsonObject(key(s));
            if (c.body.has("enabled"))
                av.addProperty("availability_enabled", bool(c.body, "enabled", false));
            if (c.body.has("windows") && c.body.get("windows").isJsonArray())
                av.add("windows", c.body.get("windows").deepCopy());
            w.object("availability").add(key(s), av);
            api.server.event("%s: service %s %s", w.account.login, key(s), bool(av, "availability_enabled", false) ? "available" : "not available");
            return data(availability(w, s));
        }
        if (c.is("GET", "/api/workday/service-options"))
            return data(options(w, service(w, c.intQuery("worker_service_id", 0))));
        if (c.is("POST", "/api/workday/service-options")) {
            activeHere(c);
            final JsonObject s = service(w, (int) lng(c.body, "worker_service_id", 0));
            final JsonArray items = arr(s, "options");
            for (JsonObject change : objects(arr(c.body, "options"))) {
                final JsonObject option = byId(items, "option_id", lng(change, "option_id", -1));
                if (option == null)
                    throw new ApiError(404, "NOT_FOUND", "No option " + lng(change, "option_id", -1));
                option.addProperty("enabled", bool(change, "enabled", false));
            }
            return data(options(w, s));
        }
        if (c.is("POST", "/api/workday/goal")) {
            final JsonObject goal = o("goal_orders", (int) num(c.body, "goal_orders", 0), "goal_amount", num(c.body, "goal_amount", 0));
            w.state.add("goal", goal);
            final JsonObject shift = activeShift(w);
            if (shift != null)
                shift.add("goal", goal.deepCopy());
            return data(o("goal", goal));
        }
        if (c.is("GET", "/api/workday/achievements"))
            return data(w.object("achievements"));
        if (c.is("GET", "/api/reports/period"))
            return data(report(w, c.query.getOrDefault("kind", "day")));
        return null;
    }

    // ---------- session ----------

    private JsonObject session(Call c) {
        final Worker w = c.worker;
        final Account a = w.account;
        return o("id", c.sid, "active", w.otherDevice == null, "is_current", w.otherDevice == null,
                "device", o("name", w.otherDevice != null ? w.otherDevice : "this device"),
                "push_token_registered", a.pushToken != null && !a.pushToken.isEmpty() && !w.pushTokenInvalid,
                "push_token_invalid", w.pushTokenInvalid);
    }

    // ---------- workday ----------

    static int code(Objects.WorkdayStatus s) {
        switch (s) {
            case WORKS: return 1;
            case PAUSE: return 2;
            case ENDED: return 3;
            default: return 0;
        }
    }

    private static String key(JsonObject service) {
        return String.valueOf(lng(service, "worker_service_id", 0));
    }

    static JsonObject settings(JsonObject service) {
        final JsonObject s = obj(service, "workday_settings");
        return s != null ? s : new JsonObject();
    }

    JsonObject service(Worker w, int id) throws ApiError {
        final JsonObject s = byId(w.list("services"), "worker_service_id", id);
        if (s == null)
            throw new ApiError(404, "WORKER_SERVICE_NOT_FOUND", "No service " + id);
        return s;
    }

    private JsonObject catalogItem(Worker w, JsonObject s) {
        final JsonObject item = s.deepCopy();
        item.remove("options");
        item.remove("conditions");
        final JsonObject av = w.object("availability").getAsJsonObject(key(s));
        item.addProperty("availability_enabled", av != null && bool(av, "availability_enabled", false));
        return item;
    }

    private JsonObject availability(Worker w, JsonObject s) {
        final JsonObject av = w.object("availability").getAsJsonObject(key(s));
        return o("worker_service_id", lng(s, "worker_service_id", 0), "service_id", lng(s, "service_id", 0),
                "availability_enabled", av != null && bool(av, "availability_enabled", false),
                "windows", av != null && av.has("windows") ? av.get("windows").deepCopy() : new JsonArray(),
                "workday_settings", settings(s).deepCopy());
    }

    private JsonObject options(Worker w, JsonObject s) {
        JsonObject last = null;
        for (JsonObject h : objects(w.list("history")))
            if (last == null || parseIso(str(h, "end", "")) > parseIso(str(last, "end_at", "")))
                last = o("workday_id", lng(h, "workday_id", 0), "end_at", str(h, "end", ""));
        return o("worker_service_id", lng(s, "worker_service_id", 0), "service_id", lng(s, "service_id", 0),
                "name", str(s, "class_name", ""), "workday_settings", settings(s).deepCopy(),
                "items", arr(s, "options").deepCopy(), "last_completed_shift", last);
    }

    /** Records of running shifts whose TCP workday is gone or ended go to the history. */
    void sync(Worker w) {
        final Account a = w.account;
        final Objects.Workday.Builder wd = a.workday;
        final JsonObject shifts = w.object("shifts");
        for (String id : new ArrayList<>(shifts.keySet())) {
            if (wd != null && wd.getId() == Integer.parseInt(id) && wd.getStatus() != Objects.WorkdayStatus.ENDED)
                continue;
            final JsonObject record = shifts.remove(id).getAsJsonObject();
            record.addProperty("end_ms", System.currentTimeMillis());
            if (wd != null && wd.getId() == Integer.parseInt(id))
                record.addProperty("pause_s", wd.getPauseTime());
            final JsonObject row = historyRow(w, record, Objects.WorkdayStatus.ENDED);
            w.list("history").add(row);
            for (JsonObject plan : objects(w.list("planned")))
                if (lng(plan, "workday_id", 0) == Long.parseLong(id))
                    plan.addProperty("status", "COMPLETED");
        }
        if (wd != null && (wd.getStatus() == Objects.WorkdayStatus.WORKS || wd.getStatus() == Objects.WorkdayStatus.PAUSE)
                && !shifts.has(String.valueOf(wd.getId()))) {
            // started on the TCP side: the first shift service
            final JsonArray ids = new JsonArray();
            for (JsonObject s : objects(w.list("services")))
                if (isShift(s) && ids.size() == 0)
                    ids.add(lng(s, "worker_service_id", 0));
            shifts.add(String.valueOf(wd.getId()), o("id", wd.getId(), "worker_service_ids", ids,
                    "start_ms", wd.getStart() * 1000L, "planned_duration_hours", 8,
                    "goal", obj(w.state, "goal") == null ? null : obj(w.state, "goal").deepCopy()));
        }
    }

    static boolean isShift(JsonObject service) {
        final JsonObject s = settings(service);
        final String type = str(s, "workday_type", "PART").toUpperCase();
        return bool(s, "workday_requires_shift", !type.contains("EPISODIC"));
    }

    JsonObject activeShift(Worker w) {
        final Objects.Workday.Builder wd = w.account.workday;
        return wd == null ? null : obj(w.object("shifts"), String.valueOf(wd.getId()));
    }

    private JsonObject current(Worker w) {
        final Objects.Workday.Builder wd = api.server.workday(w.account);
        final JsonObject record = obj(w.object("shifts"), String.valueOf(wd.getId()));
        final int status = code(wd.getStatus());
        final JsonObject day = o("id", wd.getId(), "status", status);
        final JsonObject meta = o("timezone", TimeZone.getDefault().getID());
        if (record != null && (status == 1 || status == 2)) {
            final double hours = num(record, "planned_duration_hours", 0);
            final long start = wd.getStart();
            day.addProperty("start", start);
            day.addProperty("pause_time", (long) wd.getPauseTime());
            if (status == 2)
                day.addProperty("pause_start", wd.getPauseStart());
            day.addProperty("planned_duration_hours", hours);
            if (hours > 0)
                day.addProperty("expected_end", start + Math.round(hours * 3600));
            day.add("worker_service_ids", arr(record, "worker_service_ids").deepCopy());
            final JsonObject goal = obj(record, "goal");
            if (goal != null) {
                day.add("goal_orders", goal.get("goal_orders"));
                day.add("goal_amount", goal.get("goal_amount"));
            }
            final JsonObject settings = firstSettings(w, record);
            final double maxPause = num(settings, "max_pause_minutes", -1);
            if (maxPause >= 0) {
                double used = wd.getPauseTime();
                if (status == 2)
                    used += Orders.now() - wd.getPauseStart();
                meta.addProperty("pause_time_remaining_minutes", Math.max(0, maxPause - used / 60.0));
            }
            meta.addProperty("can_end_early", bool(settings, "can_end_early", true));
            meta.add("rates", rates(w, arr(record, "worker_service_ids")));
        }
        return o("workday", day, "meta", meta);
    }

    private JsonObject firstSettings(Worker w, JsonObject record) {
        for (JsonElement id : arr(record, "worker_service_ids")) {
            final JsonObject s = byId(w.list("services"), "worker_service_id", id.getAsLong());
            if (s != null)
                return settings(s);
        }
        return new JsonObject();
    }

    private JsonArray rates(Worker w, JsonArray serviceIds) {
        final JsonArray rates = new JsonArray();
        for (JsonElement id : serviceIds) {
            final JsonObject s = byId(w.list("services"), "worker_service_id", id.getAsLong());
            if (s != null && obj(s, "conditions") != null)
                rates.add(o("worker_service_id", id.getAsLong(), "conditions", obj(s, "conditions").deepCopy()));
        }
        return rates;
    }

    private JsonObject action(Worker w, JsonObject body) throws ApiError {
        final Account a = w.account;
        final String action = str(body, "action", "");
        final Objects.Workday.Builder wd = api.server.workday(a);
        final Objects.WorkdayAction what;
        switch (action) {
            case "start": what = Objects.WorkdayAction.ACTION_START; break;
            case "pause": what = Objects.WorkdayAction.ACTION_PAUSE; break;
            case "unpause": what = Objects.WorkdayAction.ACTION_UNPAUSE; break;
            case "end": what = Objects.WorkdayAction.ACTION_END; break;
            default: throw new ApiError(400, "INVALID_ACTION", "Unknown workday action " + action);
        }
        if (what != Objects.WorkdayAction.ACTION_START && body.has("workday_id") && lng(body, "workday_id", 0) != wd.getId())
            throw new ApiError(404, "WORKDAY_NOT_FOUND", "Shift #" + lng(body, "workday_id", 0) + " is not the current one");
        final JsonArray ids = new JsonArray();
        final List<JsonObject> plans = new ArrayList<>();
        if (what == Objects.WorkdayAction.ACTION_START) {
            for (JsonElement id : arr(body, "worker_service_ids")) {
                final JsonObject s = service(w, id.getAsInt());
                if (lng(s, "status", 1) != 1)
                    throw new ApiError(409, "WORKER_SERVICE_NOT_ACTIVE", str(s, "class_name", "The class") + " is not approved yet");
                ids.add(id.getAsLong());
            }
            if (ids.size() == 0)
                for (JsonObject s : objects(w.list("services")))
                    if (isShift(s) && lng(s, "status", 1) == 1 && ids.size() == 0)
                        ids.add(lng(s, "worker_service_id", 0));
            // plans of these services that cover now must be confirmed
            final long now = System.currentTimeMillis();
            for (JsonObject plan : open(w.list("planned"))) {
                if (!ids.contains(plan.get("worker_service_id")))
                    continue;
                final long start = parseIso(str(plan, "expected_start_at", "")), end = parseIso(str(plan, "expected_end_at", ""));
                final double early = num(settings(service(w, (int) lng(plan, "worker_service_id", 0))), "planned_start_early_minutes", 0);
                if (start - early * 60000 <= now && now < end) {
                    if ("PENDING".equals(str(plan, "status", "")))
                        throw new ApiError(409, "WORKDAY_NOT_CONFIRMED", "Confirm the planned shift first");
                    plans.add(plan);
                }
            }
        } else if (what == Objects.WorkdayAction.ACTION_PAUSE) {
            final JsonObject meta = obj(current(w), "meta");
            if (meta != null && meta.has("pause_time_remaining_minutes") && num(meta, "pause_time_remaining_minutes", 1) <= 0)
                throw new ApiError(409, "MAX_PAUSE_REACHED", "No pause time is left");
        } else if (what == Objects.WorkdayAction.ACTION_END) {
            final JsonObject day = obj(current(w), "workday");
            final JsonObject meta = obj(current(w), "meta");
            if (meta != null && !bool(meta, "can_end_early", true) && lng(day, "expected_end", 0) > Orders.now())
                throw new ApiError(409, "EARLY_END_BLOCKED", "The shift can't end before its plan");
        }
        final Packages.WorkdayActionRequest request = Packages.WorkdayActionRequest.newBuilder()
                .setWorkdayId(wd.getId()).setAction(what).build();
        try {
            api.server.workdayAction(a, request);
        } catch (Fail f) {
            throw new ApiError(409, f.code == 404 ? "WORKDAY_NOT_FOUND" : "WORKDAY_STATE", f.getMessage());
        }
        final Objects.Workday.Builder now = a.workday;
        if (what == Objects.WorkdayAction.ACTION_START) {
            final JsonObject goal = body.has("goal_orders") || body.has("goal_amount")
                    ? o("goal_orders", (int) num(body, "goal_orders", 0), "goal_amount", num(body, "goal_amount", 0))
                    : obj(w.state, "goal") == null ? null : obj(w.state, "goal").deepCopy();
            if (goal != null)
                w.state.add("goal", goal.deepCopy());
            double hours = num(body, "planned_duration_hours", 0);
            for (JsonObject plan : plans) {
                plan.addProperty("status", "STARTED");
                plan.addProperty("workday_id", now.getId());
                if (hours <= 0)
                    hours = (parseIso(str(plan, "expected_end_at", "")) - parseIso(str(plan, "expected_start_at", ""))) / 3600000.0;
            }
            w.object("shifts").add(String.valueOf(now.getId()), o("id", now.getId(), "worker_service_ids", ids,
                    "start_ms", now.getStart() * 1000L, "planned_duration_hours", hours, "goal", goal));
        }
        sync(w);
        return current(w);
    }

    /** A workday action of the dispatcher's office (HttpSide /dispatcher/workday). */
    Object dispatcherAction(Account a, Worker w, String action) throws Fail {
        final JsonObject body = o("action", action, "workday_id", api.server.workday(a).getId());
        try {
            sync(w);
            final JsonObject day = obj(action(w, body), "workday");
            return WorkerApi.mapOf("driver", a.login, "workday", lng(day, "id", 0), "status", lng(day, "status", 0));
        } catch (ApiError e) {
            throw new Fail(409, e.code + ": " + e.getMessage());
        }
    }

    /** A shift the dispatcher's office plans for the driver (HttpSide /dispatcher/plan). */
    Object dispatcherPlan(Worker w, java.util.Map<String, java.util.List<String>> p) throws Fail {
        int service = 0;
        for (JsonObject s : objects(w.list("services")))
            if (service == 0 && isShift(s) && lng(s, "status", 1) == 1)
                service = (int) lng(s, "worker_service_id", 0);
        if (!WorkerApi.one(p, "service").isEmpty())
            service = Integer.parseInt(WorkerApi.one(p, "service"));
        final long start = System.currentTimeMillis() + Long.parseLong(WorkerApi.one(p, "start").isEmpty() ? "0" : WorkerApi.one(p, "start")) * 1000;
        final double hours = WorkerApi.one(p, "hours").isEmpty() ? 8 : Double.parseDouble(WorkerApi.one(p, "hours"));
        final JsonObject plan = o("id", w.nextId++, "worker_service_id", service, "service_id", 1,
                "expected_start_at", iso(start), "expected_end_at", iso(start + Math.round(hours * 3600000)),
                "timezone", TimeZone.getDefault().getID(),
                "status", WorkerApi.one(p, "status").isEmpty() ? "CONFIRMED" : WorkerApi.one(p, "status"),
                "planned_duration_hours", hours);
        try {
            plan.addProperty("service_id", lng(service(w, service), "service_id", 1));
        } catch (ApiError e) {
            throw new Fail(404, e.getMessage());
        }
        w.list("planned").add(plan);
        api.server.event("%s: shift planned by the office %s–%s", w.account.login,
                str(plan, "expected_start_at", ""), str(plan, "expected_end_at", ""));
        return WorkerApi.mapOf("plan", lng(plan, "id", 0), "status", str(plan, "status", ""));
    }

    // ---------- results ----------

    /** Orders, money and kilometres of the driver's orders finished in [from, to). */
    private double[] results(Account a, long from, long to) {
        int orders = 0;
        double net = 0, km = 0;
        final double commission = api.server.data.companyNumber("commission_percent", 0);
        for (Orders.Order o : api.server.orders.all.values())
            if (a.login.equals(o.driver) && o.outcome != null && o.outcome.startsWith("finished")
                    && o.rideEnd >= from && o.rideEnd < to) {
                orders++;
                net += o.price() * (100 - commission) / 100;
                km += o.rideMetres / 1000;
            }
        return new double[]{orders, Math.round(net * 100) / 100.0, Math.round(km * 10) / 10.0};
    }

    private JsonObject historyRow(Worker w, JsonObject record, Objects.WorkdayStatus status) {
        final long start = lng(record, "start_ms", 0);
        final long end = lng(record, "end_ms", 0);
        final double[] r = results(w.account, start, end > 0 ? end : Long.MAX_VALUE);
        final JsonArray services = new JsonArray();
        for (JsonElement id : arr(record, "worker_service_ids")) {
            final JsonObject s = byId(w.list("services"), "worker_service_id", id.getAsLong());
            if (s != null)
                services.add(o("worker_service_id", id.getAsLong(), "service_name", str(s, "service_name", ""),
                        "class_name", str(s, "class_name", "")));
        }
        final JsonObject row = o("id", lng(record, "id", 0), "workday_id", lng(record, "id", 0), "status", status.name(),
                "start", iso(start), "end", end > 0 ? iso(end) : null, "orders_count", (int) r[0], "earnings", r[1],
                "currency_sign", currency(w).get("sign"), "distance_value", r[2], "distance_unit", "km",
                "services", services, "rates", rates(w, arr(record, "worker_service_ids")),
                "pause_seconds", lng(record, "pause_s", 0), "planned_duration_hours", num(record, "planned_duration_hours", 0));
        if (obj(record, "goal") != null)
            row.add("goal", obj(record, "goal").deepCopy());
        return row;
    }

    private JsonObject history(Call c, Worker w) {
        final String status = c.query.getOrDefault("status", "completed");
        final List<JsonObject> rows = new ArrayList<>();
        if (status.equals("active")) {
            final Objects.Workday.Builder wd = w.account.workday;
            final JsonObject record = activeShift(w);
            if (record != null)
                rows.add(historyRow(w, record, wd.getStatus()));
        } else {
            for (JsonObject row : objects(w.list("history")))
                rows.add(row);
            rows.sort((x, y) -> Long.compare(parseIso(str(y, "start", "")), parseIso(str(x, "start", ""))));
        }
        return page(c, rows);
    }

    private JsonObject currency(Worker w) {
        return api.currency(w);
    }

    private JsonObject summary(Worker w, String workdayId, boolean records) {
        JsonObject row = null;
        final JsonObject active = activeShift(w);
        if (workdayId == null && active != null)
            row = historyRow(w, active, w.account.workday.getStatus());
        else {
            for (JsonObject h : objects(w.list("history")))
                if (workdayId == null ? row == null || parseIso(str(h, "end", "")) > parseIso(str(row, "end", ""))
                        : String.valueOf(lng(h, "workday_id", 0)).equals(workdayId))
                    row = h;
            if (row == null && active != null && String.valueOf(lng(active, "id", 0)).equals(workdayId))
                row = historyRow(w, active, w.account.workday.getStatus());
        }
        if (row == null)
            return o("has_workday", false);
        final long start = parseIso(str(row, "start", ""));
        final long end = row.get("end").isJsonNull() ? 0 : parseIso(str(row, "end", ""));
        final boolean live = end == 0;
        final long worked = Math.max(0, ((live ? System.currentTimeMillis() : end) - start) / 1000 - lng(row, "pause_seconds", 0));
        final JsonObject out = o("has_workday", true,
                "workday", o("id", lng(row, "workday_id", 0), "active", live, "start", iso(start), "end", live ? null : iso(end),
                        "work_seconds", worked, "on_order_percent", null),
                "goal", obj(row, "goal") != null ? obj(row, "goal").deepCopy() : o("goal_orders", 0, "goal_amount", 0),
                "result", o("orders", lng(row, "orders_count", 0), "net", num(row, "earnings", 0),
                        "distance_value", num(row, "distance_value", 0), "distance_unit", "km"),
                "currency", currency(w).deepCopy());
        // the shift before this one, for the comparison lines
        JsonObject before = null;
        for (JsonObject h : objects(w.list("history"))) {
            final long s = parseIso(str(h, "start", ""));
            if (s < start && (before == null || s > parseIso(str(before, "start", ""))))
                before = h;
        }
        if (before != null) {
            final LocalDate day = Instant.ofEpochMilli(parseIso(str(before, "start", ""))).atZone(ZoneId.systemDefault()).toLocalDate();
            final long daysAgo = LocalDate.now().toEpochDay() - day.toEpochDay();
            out.add("compare", o("date", day.toString(), "weekday", day.getDayOfWeek().getValue(), "days_ago", daysAgo,
                    "orders", lng(before, "orders_count", 0), "net", num(before, "earnings", 0),
                    "orders_by_now", lng(before, "orders_count", 0), "net_by_now", num(before, "earnings", 0)));
        }
        if (records) {
            JsonObject bestNet = null, bestOrders = null;
            final List<JsonObject> all = new ArrayList<>(objects(w.list("history")));
            for (JsonObject h : all) {
                if (bestNet == null || num(h, "earnings", 0) > num(bestNet, "earnings", 0))
                    bestNet = h;
                if (bestOrders == null || lng(h, "orders_count", 0) > lng(bestOrders, "orders_count", 0))
                    bestOrders = h;
            }
            out.add("records", o("shifts", all.size(), "best_net", best(bestNet), "best_orders", best(bestOrders),
                    "new_net", bestNet == row, "new_orders", bestOrders == row));
        }
        return out;
    }

    private static JsonObject best(JsonObject h) {
        return h == null ? null : o("workday_id", lng(h, "workday_id", 0), "start", str(h, "start", ""),
                "net", num(h, "earnings", 0), "orders", lng(h, "orders_count", 0));
    }

    /** Earnings of today or this week (Monday on): totals, the change to the one before, a series by day. */
    private JsonObject report(Worker w, String kind) {
        final ZoneId zone = ZoneId.systemDefault();
        final LocalDate today = LocalDate.now(zone);
        final boolean week = kind.equals("week");
        final LocalDate first = week ? today.minusDays(today.getDayOfWeek().getValue() - 1) : today;
        final int days = week ? 7 : 1;
        final JsonArray series = new JsonArray();
        double net = 0;
        int orders = 0;
        for (int i = 0; i < days; i++) {
            final LocalDate d = first.plusDays(i);
            final double[] r = dayResults(w, d, zone);
            net += r[1];
            orders += (int) r[0];
            series.add(o("date", d.toString(), "net", r[1], "orders", (int) r[0]));
        }
        double before = 0;
        for (int i = 1; i <= days; i++)
            before += dayResults(w, first.minusDays(i), zone)[1];
        return o("kind", kind, "period_start", first.toString(), "period_end", first.plusDays(days - 1).toString(),
                "totals", o("net", Math.round(net * 100) / 100.0, "orders", orders),
                "delta", o("net", Math.round((net - before) * 100) / 100.0),
                "series", series, "currency", currency(w).deepCopy());
    }

    private double[] dayResults(Worker w, LocalDate day, ZoneId zone) {
        final long from = day.atStartOfDay(zone).toInstant().toEpochMilli();
        final long to = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        final double[] r = results(w.account, from, to);
        // shifts of the data file (before the server started) add their own figures
        for (JsonObject h : objects(w.list("history"))) {
            final long s = parseIso(str(h, "start", ""));
            if (bool(h, "seeded", false) && s >= from && s < to) {
                r[0] += lng(h, "orders_count", 0);
                r[1] += num(h, "earnings", 0);
            }
        }
        return r;
    }

    // ---------- planned shifts ----------

    private static List<JsonObject> open(JsonArray planned) {
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : objects(planned))
            out.add(p);
        out.sort((x, y) -> Long.compare(parseIso(str(x, "expected_start_at", "")), parseIso(str(y, "expected_start_at", ""))));
        return out;
    }

    private JsonObject plan(Worker w, long id) throws ApiError {
        final JsonObject plan = byId(w.list("planned"), "id", id);
        if (plan == null)
            throw new ApiError(404, "PLANNED_SHIFT_NOT_FOUND", "No planned shift " + id);
        return plan;
    }

    private JsonObject plan(Worker w, JsonObject body) throws ApiError {
        final JsonObject s = service(w, (int) lng(body, "worker_service_id", 0));
        final JsonObject settings = settings(s);
        if (!bool(settings, "planned_shifts_enabled", true))
            throw new ApiError(409, "PLANNED_SHIFTS_DISABLED", "Planned shifts are off for this class");
        final long start = parseIso(str(body, "expected_start_at", "")), end = parseIso(str(body, "expected_end_at", ""));
        if (start <= 0 || end <= start)
            throw new ApiError(400, "INVALID_PLANNED_SHIFT", "The planned shift needs a start before its end");
        final long now = System.currentTimeMillis();
        if (start < now - 10 * 60_000L)
            throw new ApiError(409, "PLANNED_SHIFT_TOO_SOON", "The shift starts in the past");
        final double maxAdvance = num(settings, "planned_max_advance_minutes", 0);
        if (maxAdvance > 0 && start > now + maxAdvance * 60_000)
            throw new ApiError(409, "PLANNED_SHIFT_TOO_FAR", "The shift starts too far ahead");
        final double hours = (end - start) / 3600000.0;
        if (hours + 1e-6 < num(settings, "min_work_hours", 0))
            throw new ApiError(409, "PLANNED_SHIFT_DURATION_TOO_SHORT", "The shift is too short");
        final double max = num(settings, "max_worktime_hours", 0);
        if (max > 0 && hours > max + 1e-6)
            throw new ApiError(409, "PLANNED_SHIFT_DURATION_TOO_LONG", "The shift is too long");
        for (JsonObject p : open(w.list("planned"))) {
            if (lng(p, "worker_service_id", 0) != lng(s, "worker_service_id", 0)
                    || !("PENDING".equals(str(p, "status", "")) || "CONFIRMED".equals(str(p, "status", ""))))
                continue;
            if (parseIso(str(p, "expected_start_at", "")) < end && start < parseIso(str(p, "expected_end_at", "")))
                throw new ApiError(409, "PLANNED_SHIFT_ALREADY_EXISTS", "A shift is planned for this time already");
        }
        final JsonObject plan = o("id", w.nextId++, "worker_service_id", lng(s, "worker_service_id", 0),
                "service_id", lng(s, "service_id", 0), "expected_start_at", iso(start), "expected_end_at", iso(end),
                "timezone", str(body, "timezone", TimeZone.getDefault().getID()), "status", "PENDING",
                "planned_duration_hours", Math.round(hours * 100) / 100.0);
        w.list("planned").add(plan);
        api.server.event("%s planned a shift %s–%s", w.account.login, iso(start), iso(end));
        return plan;
    }
}
