package rf.taxisoft.standin;

import static rf.taxisoft.standin.WorkerApi.arr;
import static rf.taxisoft.standin.WorkerApi.bool;
import static rf.taxisoft.standin.WorkerApi.byId;
import static rf.taxisoft.standin.WorkerApi.data;
import static rf.taxisoft.standin.WorkerApi.iso;
import static rf.taxisoft.standin.WorkerApi.lng;
import static rf.taxisoft.standin.WorkerApi.o;
import static rf.taxisoft.standin.WorkerApi.obj;
import static rf.taxisoft.standin.WorkerApi.objects;
import static rf.taxisoft.standin.WorkerApi.parseIso;
import static rf.taxisoft.standin.WorkerApi.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.standin.WorkerApi.ApiError;
import rf.taxisoft.standin.WorkerApi.Call;
import rf.taxisoft.standin.WorkerApi.Worker;

/**
 * Stand-in for the taxi server that can't be had here: the worker API's bridge to the chat and
 * call service ("sozv"). It keeps the driver's rooms (client chat or call of an order, operator
 * support, the doctor of a run, the assistant agents) with their tokens and messages and hands
 * out links {origin}/room/{room token}?token={participant token}&amp;role={caller|callee} at the
 * origin of the chat/call stand-in ({@link WorkerApi#setRoomOrigin}); the driver is the caller of
 * the rooms he opens. {@link #rooms} and {@link #post} let that stand-in (or a test) find a room by
 * token and write into it as the other participant.
 */
final class WorkerSozv implements WorkerApi.Area {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final WorkerApi api;
    private int nextRoom = 1;

    WorkerSozv(WorkerApi api) {
        this.api = api;
    }

    @Override
    public JsonElement handle(Call c) throws ApiError {
        if (!c.path.startsWith("/api/sozv/"))
            return null;
        final Worker w = c.worker;
        if (c.is("GET", "/api/sozv/transport")) {
            final String capability = c.query.getOrDefault("capability", "driver_android_call");
            final JsonObject modes = w.object("sozv_transport");
            final String mode = str(modes, capability, "sdk");
            return data(o("capability", capability, "mode", mode, "status", "ok",
                    "transport", o("driver_android_call", str(modes, "driver_android_call", "sdk"),
                            "client_call", str(modes, "client_call", "sdk"))));
        }
        if (c.is("GET", "/api/sozv/rooms")) {
            final String status = c.query.get("status");
            final List<JsonObject> rows = new ArrayList<>();
            int closed = 0;
            for (JsonObject room : objects(w.list("rooms"))) {
                final boolean isClosed = "closed".equals(str(room, "status", ""));
                if (isClosed)
                    closed++;
                if (status == null || status.equals(str(room, "status", "")))
                    rows.add(view(room));
            }
            rows.sort((x, y) -> Long.compare(parseIso(str(y, "updated_at", "")), parseIso(str(x, "updated_at", ""))));
            final JsonObject page = WorkerApi.page(c, rows);
            if (c.query.containsKey("with_closed_count"))
                page.addProperty("closed_count", closed);
            return page; // items at the top level: OrderMessages reads them so, the others take either
        }
        if (c.matches("POST", "api", "sozv", "rooms", "*", "decline")) {
            final JsonObject room = room(w, c.id(3));
            room.addProperty("status", "closed");
            room.addProperty("state", "declined");
            return data(o("state", "declined", "room", view(room)));
        }
        if (c.is("GET", "/api/sozv/chat/unread")) {
            final JsonArray items = new JsonArray();
            int total = 0;
            for (JsonObject room : objects(w.list("rooms"))) {
                pull(room);
                final int unread = unread(room);
                total += unread;
                if (unread > 0)
                    items.add(o("room_id", lng(room, "id", 0), "unread_count", unread, "room", view(room)));
            }
            return data(o("items", items, "total", total));
        }
        if (c.is("POST", "/api/sozv/chat/read")) {
            for (JsonObject room : objects(w.list("rooms")))
                if (lng(room, "id", 0) == lng(c.body, "room_id", -1) || lng(room, "order_id", -1) == lng(c.body, "order_id", -2))
                    for (JsonObject m : objects(arr(room, "messages")))
                        m.addProperty("read", true);
            return data(o("ok", true));
        }
        if (c.is("POST", "/api/sozv/chat/send")) {
            final long orderId = lng(c.body, "order_id", 0);
            final String content = str(c.body, "content", "").trim();
            if (content.isEmpty())
                throw new ApiError(422, "VALIDATION_ERROR", "The message is empty");
            final JsonObject room = orderRoom(w, orderId, "driver-client");
            final JsonObject m = message(room, "caller", content, true);
            api.server.event("%s wrote to the client of order %d: %s", w.account.login, orderId, content);
            return data(o("message", m, "room", view(room)));
        }
        if (c.is("POST", "/api/sozv/chat/client") || c.is("POST", "/api/sozv/call/client")) {
            final long orderId = lng(c.body, "order_id", 0);
            final Orders.Order order = api.server.orders.all.get((int) orderId);
            final JsonObject passenger = passenger(w, orderId);
            if ((order == null || !w.account.login.equals(order.driver)) && passenger == null)
                throw new ApiError(404, "ORDER_NOT_FOUND", "No order " + orderId);
            if (passenger == null && order.outcome != null)
                return data(o("call_available", false, "call_unavailable_reason", "ORDER_CLOSED",
                        "call_fallback_phone", order.proto.getClient().getPhone()));
            final JsonObject room = orderRoom(w, orderId, "driver-client");
            room.addProperty("counterparty_name", passenger != null ? str(passenger, "name", "")
                    : order.proto.getClient().getName());
            return data(opened(room));
        }
        if (c.matches("POST", "api", "sozv", "call", "client", "*", "cancel")) {
            final JsonObject room = room(w, c.id(4));
            room.addProperty("status", "closed");
            room.addProperty("state", "cancelled");
            return data(o("state", "cancelled"));
        }
        if (c.is("POST", "/api/sozv/call/operator")) {
            if (c.body.has("assistant")) // topic driver-assistant: the chat of that assistant agent
                return data(opened(agentRoom(w, assistant(w, str(c.body, "assistant", "")))));
            final JsonObject agent = objects(arr(w.state, "support_agents")).isEmpty()
                    ? o("id", 900, "person", o("name", "Support")) : objects(arr(w.state, "support_agents")).get(0).deepCopy();
            final JsonObject room = newRoom(w, "driver-operator", 0);
            room.addProperty("counterparty_name", str(obj(agent, "person"), "name", "Support"));
            room.addProperty("callee_person_id", lng(agent, "id", 0));
            final JsonObject out = opened(room);
            out.add("agent", agent);
            return data(out);
        }
        if (c.is("POST", "/api/sozv/doctor-driver")) {
            final long runId = lng(c.body, "run_id", 0);
            final JsonObject run = byId(w.list("runs"), "id", runId);
            if (run == null || !WorkerRuns.doctor(run))
                throw new ApiError(404, "RUN_NOT_FOUND", "No doctor's run " + runId);
            JsonObject room = null;
            for (JsonObject r : objects(w.list("rooms")))
                if ("driver-doctor".equals(str(r, "kind", "")) && lng(r, "run_id", 0) == runId && !"closed".equals(str(r, "status", "")))
                    room = r;
            if (room == null) {
                room = newRoom(w, "driver-doctor", 0);
                room.addProperty("run_id", runId);
                room.addProperty("counterparty_name", str(obj(obj(run, "visit"), "doctor"), "name", "Doctor"));
            }
            return data(opened(room));
        }
        if (c.is("GET", "/api/sozv/agents")) { // the support team, each with is_available (ChatsView counts them)
            final JsonArray items = new JsonArray();
            for (JsonObject agent : objects(arr(w.state, "support_agents"))) {
                final JsonObject a = agent.deepCopy();
                a.addProperty("is_available", bool(agent, "is_available", true));
                items.add(a);
            }
            return data(o("items", items));
        }
        return null;
    }

    // ---------- rooms ----------

    /** The passenger of a run of the driver whose order this is, or null. */
    private static JsonObject passenger(Worker w, long orderId) {
        for (JsonObject run : objects(w.list("runs")))
            for (JsonObject p : objects(arr(run, "passengers")))
                if (lng(p, "order_id", 0) == orderId)
                    return p;
        return null;
    }

    /** The assistant agent the app names (by its id or, case aside, its name). */
    private static JsonObject assistant(Worker w, String named) throws ApiError {
        for (JsonObject agent : objects(arr(w.state, "agents")))
            if (named.equals(String.valueOf(lng(agent, "id", 0))) || named.equalsIgnoreCase(str(agent, "name", "")))
                return agent;
        throw new ApiError(404, "AGENT_NOT_FOUND", "No assistant " + named);
    }

    /** The driver's room with an assistant agent, made on first use (the chat stand-in answers in it). */
    private JsonObject agentRoom(Worker w, JsonObject agent) {
        for (JsonObject r : objects(w.list("rooms")))
            if ("agent".equals(str(r, "kind", "")) && lng(r, "agent_id", 0) == lng(agent, "id", 0))
                return r;
        final JsonObject room = newRoom(w, "agent", 0);
        room.addProperty("agent_id", lng(agent, "id", 0));
        room.addProperty("counterparty_name", str(agent, "name", "Assistant"));
        room.add("metadata", o("assistant", str(agent, "name", "assistant")));
        return room;
    }

    private static String token() {
        final byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return String.format("%024x", new java.math.BigInteger(1, b));
    }

    private JsonObject newRoom(Worker w, String kind, long orderId) {
        final long now = System.currentTimeMillis();
        final JsonObject room = o("id", nextRoom++, "kind", kind, "order_id", orderId, "status", "active",
                "room_token", token(), "caller_token", token(), "callee_token", token(),
                "created_at", iso(now), "updated_at", iso(now), "messages", new JsonArray(), "metadata", new JsonObject(),
                "initiator_role", "driver");
        final rf.taxisoft.standin.chat.ChatServer chat = api.chat;
        if (chat != null) {
            // the room lives in the chat/call stand-in: its id and tokens
            final rf.taxisoft.standin.chat.Room r = chat.createRoom(kind, orderId, kind.equals("agent"));
            room.addProperty("id", r.id);
            room.addProperty("room_token", r.token);
            room.addProperty("caller_token", r.tokenOf("caller"));
            room.addProperty("callee_token", r.tokenOf("callee"));
        }
        w.list("rooms").add(room);
        api.server.event("%s: room %d (%s) opened", w.account.login, lng(room, "id", 0), kind);
        return room;
    }

    JsonObject orderRoom(Worker w, long orderId, String kind) {
        for (JsonObject room : objects(w.list("rooms")))
            if (kind.equals(str(room, "kind", "")) && lng(room, "order_id", 0) == orderId && !"closed".equals(str(room, "status", "")))
                return room;
        return newRoom(w, kind, orderId);
    }

    private static JsonObject room(Worker w, long id) throws ApiError {
        final JsonObject room = byId(w.list("rooms"), "id", id);
        if (room == null)
            throw new ApiError(404, "ROOM_NOT_FOUND", "No room " + id);
        return room;
    }

    /** A participant's link to the room at the chat/call stand-in. */
    String url(JsonObject room, String role) {
        return api.roomOrigin() + "/room/" + str(room, "room_token", "") + "?token="
                + str(room, role + "_token", "") + "&role=" + role;
    }

    /** The room of the chat/call stand-in, when there is one. */
    private rf.taxisoft.standin.chat.Room chatRoom(JsonObject room) {
        final rf.taxisoft.standin.chat.ChatServer chat = api.chat;
        return chat == null ? null : chat.room(str(room, "room_token", ""));
    }

    /** Messages of the chat/call stand-in's room join those kept here (read marks stay here). */
    private void pull(JsonObject room) {
        final rf.taxisoft.standin.chat.Room r = chatRoom(room);
        if (r == null)
            return;
        final JsonArray kept = arr(room, "messages");
        final List<rf.taxisoft.standin.chat.Room.Message> all = r.messages();
        for (int i = kept.size(); i < all.size(); i++) {
            final rf.taxisoft.standin.chat.Room.Message m = all.get(i);
            kept.add(o("id", m.id, "role", m.role, "content", m.content, "is_own", "caller".equals(m.role),
                    "created_at", iso(m.createdAt), "read", "caller".equals(m.role)));
        }
        room.addProperty("updated_at", iso(r.updatedAt()));
        if (r.closed())
            room.addProperty("status", "closed");
    }

    private static int unread(JsonObject room) {
        int n = 0;
        for (JsonObject m : objects(arr(room, "messages")))
            if (!bool(m, "is_own", false) && !bool(m, "read", false))
                n++;
        return n;
    }

    private JsonObject view(JsonObject room) {
        pull(room);
        final JsonObject v = room.deepCopy();
        v.remove("messages");
        v.remove("caller_token");
        v.remove("callee_token");
        v.addProperty("room_url", url(room, "caller"));
        v.addProperty("room_direct_url", url(room, "caller"));
        v.addProperty("unread_count", unread(room));
        v.addProperty("call_available", !"closed".equals(str(room, "status", "")));
        final List<JsonObject> messages = objects(arr(room, "messages"));
        v.add("last_message", messages.isEmpty() ? null : messages.get(messages.size() - 1).deepCopy());
        return v;
    }

    private JsonObject opened(JsonObject room) {
        final JsonObject v = view(room);
        return o("room", v, "room_url", str(v, "room_url", ""), "room_token", str(room, "room_token", ""),
                "call_available", true, "state", "opened");
    }

    private JsonObject message(JsonObject room, String role, String content, boolean own) {
        final rf.taxisoft.standin.chat.Room r = chatRoom(room);
        if (r != null) {
            pull(room);
            r.post(role, content);
            pull(room);
            final JsonArray kept = arr(room, "messages");
            return kept.get(kept.size() - 1).getAsJsonObject();
        }
        final long now = System.currentTimeMillis();
        final JsonObject m = o("id", arr(room, "messages").size() + 1, "role", role, "content", content,
                "is_own", own, "created_at", iso(now), "read", own);
        arr(room, "messages").add(m);
        room.addProperty("updated_at", iso(now));
        return m;
    }

    /** The rooms of a driver (for the chat/call stand-in): id, kind, tokens, status. */
    synchronized List<JsonObject> rooms(Worker w) {
        return objects(w.list("rooms"));
    }

    /** Dispatcher: a client (of an order, when given) writes to the driver; the room's id and token. */
    Object dispatcherRoom(Data.Account a, Worker w, java.util.Map<String, List<String>> p) {
        final String order = WorkerApi.one(p, "order");
        final JsonObject room;
        synchronized (api.server) {
            room = order.isEmpty() ? newRoom(w, "driver-client", 0) : orderRoom(w, Long.parseLong(order), "driver-client");
            if (!WorkerApi.one(p, "name").isEmpty())
                room.addProperty("counterparty_name", WorkerApi.one(p, "name"));
            if (!WorkerApi.one(p, "text").isEmpty())
                message(room, "callee", WorkerApi.one(p, "text"), false);
        }
        return WorkerApi.mapOf("driver", a.login, "room", lng(room, "id", 0), "room_token", str(room, "room_token", ""));
    }

    /** A message from the other participant of a room (the client, operator or doctor). */
    void post(Worker w, long roomId, String content) throws ApiError {
        synchronized (api.server) {
            message(room(w, roomId), "callee", content, false);
        }
    }
}
