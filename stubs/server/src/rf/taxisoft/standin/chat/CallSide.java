package rf.taxisoft.standin.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the call server that can't be had here: the call side of {@link ChatServer}, at the
 * same origin.
 *
 * Tenant rooms (SozvTenantRoomSignaling): external_group_signal {to, type, sdp | candidate} is
 * passed to the room's participant named by to (caller or callee) as external_group_signal with
 * from = the sender's role. Once both are in, both get external_group_state {active, organizer:
 * caller, participants [{peer: caller | callee, display_name (see {@link #name}), status, hold,
 * organizer}]}; external_group_action {action, participant} of the organizer: hold / unhold →
 * ack {success, group} and external_group_state to both; end_for_all → external_room_ended to
 * both; directory → ack {success, sections: []}. The other external_* call events are
 * {@link ChatServer}'s.
 *
 * App calls (SozvAppCallSignaling), made with {@link #createCall}:
 *   GET /api/calls/{id}/native/bootstrap → {websocketUrl, iceServers: [], call {id, caller_id,
 *     receiver_id, status}}
 *   POST /api/calls/{id}/control/claim-runtime, /control/heartbeat-runtime → {control
 *     {controlState, runtime, runtimeInstanceId}}; 409 {status: ended} once the call ended
 *   PUT /api/calls/{id}/end?userId= → the call ends, its sockets get call_ended
 *   GET /api/calls/{id}/chat/context?userId= → {chat {contextType: direct, callId, contactUserId}}
 *   socket: join_call {callId, peerId} → joined_call to the joiner, peer_joined to the others
 *     and call_status {status: accepted} to all once two are in; webrtc_offer/answer/ice and
 *     peer_media_state go to the others (to targetPeerId when given); call_hold/call_resume → the
 *     others get call_hold_state {held, peerId}; leave_call or a lost socket → peer_left
 *     {socketId, peerId} to the others.
 *
 * Use: chatServer.calls: createCall(callerId, receiverId) and callUrl(call) for an app call's URLs
 * (callUrl + /native/bootstrap, /control/claim-runtime, ...); name(room, role, name) and
 * held(room, role) for a tenant room's group state.
 */
public final class CallSide {
    private static final Pattern CALL_PATH = Pattern.compile("/api/calls/([^/?]+)(/[^?]*)?(?:\\?(.*))?");

    private final ChatServer server;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Display names of the rooms' participants and the participants on hold, by "room token/role". */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Set<String> held = ConcurrentHashMap.newKeySet();

    /** One app call: its two users, status and the sockets joined to it. */
    public static final class Call {
        public final String id;
        public final long callerId;
        public final long receiverId;
        /** ringing, accepted or ended. */
        public volatile String status = "ringing";
        /** The reason of the PUT end request, once it came. */
        public volatile String endReason;
        /** The control states the runtimes claimed and beat, in order. */
        public final List<String> controlStates = new CopyOnWriteArrayList<>();
        final Map<SocketIo, String> peers = new ConcurrentHashMap<>();

        Call(String id, long callerId, long receiverId) {
            this.id = id;
            this.callerId = callerId;
            this.receiverId = receiverId;
        }

        JSONObject json() {
            return ChatServer.obj("id", id, "caller_id", callerId, "receiver_id", receiverId, "status", status);
        }
    }

    CallSide(ChatServer server) {
        this.server = server;
    }

    /** A new app call between two users; ids count from 1. */
    public Call createCall(long callerId, long receiverId) {
        synchronized (calls) {
            final Call call = new Call(String.valueOf(calls.size() + 1), callerId, receiverId);
            calls.put(call.id, call);
            return call;
        }
    }

    public Call call(String id) {
        return calls.get(id);
    }

    /** The name a participant (caller or callee) of a room shows in the group state. */
    public void name(Room room, String role, String displayName) {
        names.put(room.token + "/" + role, displayName);
    }

    /** Whether the participant (caller or callee) of a room is on hold. */
    public boolean held(Room room, String role) {
        return held.contains(room.token + "/" + role);
    }

    /** {origin}/api/calls/{id}: the base of a call's bootstrap, control and end URLs. */
    public String callUrl(Call call) {
        return server.origin() + "/api/calls/" + call.id;
    }

    // --- REST -----------------------------------------------------------------------------

    /** Answers a request under /api/calls/; false for another path. */
    boolean http(Socket s, InputStream in, String method, String path, Map<String, String> headers) throws IOException {
        final Matcher m = CALL_PATH.matcher(path);
        if (!m.matches())
            return false;
        final int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        final byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            final int n = in.read(body, read, length - read);
            if (n < 0)
                break;
            read += n;
        }
        final Call call = calls.get(m.group(1));
        final String action = m.group(2) == null ? "" : m.group(2);
        if (call == null) {
            ChatServer.reply(s, 404, ChatServer.obj("error", "call_not_found"));
            return true;
        }
        switch (method + " " + action) {
            case "GET /native/bootstrap":
                ChatServer.reply(s, 200, ChatServer.obj("websocketUrl", server.origin(), "iceServers", new JSONArray(),
                        "call", call.json()));
                return true;
            case "POST /control/claim-runtime":
            case "POST /control/heartbeat-runtime": {
                if (call.status.equals("ended")) {
                    ChatServer.reply(s, 409, ChatServer.obj("error", "call already ended", "status", "ended"));
                    return true;
                }
                final JSONObject claim = length == 0 ? new JSONObject() : json(body);
                call.controlStates.add(claim.optString("controlState"));
                ChatServer.reply(s, 200, ChatServer.obj("control", ChatServer.obj("controlState", claim.optString("controlState"),
                        "runtime", claim.optString("runtime"), "runtimeInstanceId", claim.optString("runtimeInstanceId"))));
                return true;
            }
            case "PUT /end":
                call.endReason = length == 0 ? "" : json(body).optString("reason");
                end(call);
                ChatServer.reply(s, 200, ChatServer.obj("call", call.json()));
                return true;
            case "GET /chat/context": {
                final long user = query(m.group(3), "userId");
                ChatServer.reply(s, 200, ChatServer.obj("chat", ChatServer.obj("contextType", "direct", "callId", call.id,
                        "contactUserId", user == call.callerId ? call.receiverId : call.callerId)));
                return true;
            }
            default:
                ChatServer.reply(s, 404, ChatServer.obj("error", "not_found"));
                return true;
        }
    }

    /** Ends an app call: its sockets get call_ended. */
    public void end(Call call) {
        call.status = "ended";
        for (SocketIo peer : call.peers.keySet())
            peer.emit("call_ended", ChatServer.obj("callId", call.id));
    }

    // --- Socket.IO ------------------------------------------------------------------------

    /** Caller and callee of a room are both in the call: they get its group state. */
    void joined(Room room) {
        final JSONObject state = groupState(room);
        for (SocketIo s : room.inCall)
            s.emit("external_group_state", state);
    }

    private JSONObject groupState(Room room) {
        final JSONArray participants = new JSONArray();
        for (String role : new String[] {"caller", "callee"}) {
            final JSONObject p = ChatServer.obj("id", participants.length() + 1, "peer", role, "role", role,
                    "status", "joined", "organizer", role.equals("caller"), "hold", held.contains(room.token + "/" + role));
            if (names.containsKey(room.token + "/" + role))
                put(p, "display_name", names.get(room.token + "/" + role));
            participants.put(p);
        }
        final JSONObject state = ChatServer.obj("room_token", room.token, "limit", 4, "active", true,
                "organizer", "caller", "participants", participants);
        if (room.orderId > 0)
            put(state, "order_id", String.valueOf(room.orderId));
        return state;
    }

    private void groupAction(SocketIo c, JSONObject data, Integer ack) {
        Room room = null;
        for (Room r : server.rooms())
            if (r.inCall.contains(c))
                room = r;
        final String action = data.optString("action");
        if (room == null || !"caller".equals(c.role)) {
            c.ack(ack, ChatServer.obj("success", false, "error", room == null ? "not_in_call" : "forbidden"));
            return;
        }
        switch (action) {
            case "hold":
            case "unhold": {
                final String key = room.token + "/" + data.optString("participant");
                if (action.equals("hold"))
                    held.add(key);
                else
                    held.remove(key);
                final JSONObject state = groupState(room);
                c.ack(ack, ChatServer.obj("success", true, "group", state));
                for (SocketIo s : room.inCall)
                    s.emit("external_group_state", state);
                return;
            }
            case "end_for_all":
                c.ack(ack, ChatServer.obj("success", true));
                for (SocketIo s : room.inCall)
                    s.emit("external_room_ended", ChatServer.obj("reason", "ended"));
                return;
            case "directory":
                c.ack(ack, ChatServer.obj("success", true, "sections", new JSONArray()));
                return;
            default:
                c.ack(ack, ChatServer.obj("success", false, "error", "not_supported"));
        }
    }

    /** Handles a call event; false for an event that is not the call side's. */
    boolean onEvent(SocketIo c, String event, JSONObject data, Integer ack) {
        if (event.equals("external_group_action")) {
            groupAction(c, data, ack);
            return true;
        }
        if (event.equals("external_group_signal")) {
            final Room room = server.room(data.optString("roomToken", data.optString("room_token")));
            if (room == null || c.role == null || !room.inCall.contains(c))
                return true;
            final JSONObject signal = copy(data);
            put(signal, "from", c.role);
            for (SocketIo s : room.inCall)
                if (s != c && data.optString("to").equals(s.role))
                    s.emit(event, signal);
            return true;
        }
        final Call call = calls.get(data.optString("callId"));
        switch (event) {
            case "join_call": {
                if (call == null || call.status.equals("ended")) {
                    c.emit("call_forbidden", ChatServer.obj("callId", data.optString("callId"), "error", "call_not_found"));
                    return true;
                }
                final String peer = data.optString("peerId");
                call.peers.put(c, peer);
                c.emit("joined_call", ChatServer.obj("callId", call.id, "peerId", peer));
                others(call, c, "peer_joined", ChatServer.obj("callId", call.id, "peerId", peer, "socketId", c.sid));
                if (call.peers.size() >= 2 && call.status.equals("ringing")) {
                    call.status = "accepted";
                    for (SocketIo s : call.peers.keySet())
                        s.emit("call_status", ChatServer.obj("callId", call.id, "status", "accepted"));
                }
                return true;
            }
            case "webrtc_offer":
            case "webrtc_answer":
            case "webrtc_ice":
            case "peer_media_state":
                if (call != null && call.peers.containsKey(c)) {
                    final String target = data.optString("targetPeerId");
                    for (Map.Entry<SocketIo, String> peer : call.peers.entrySet())
                        if (peer.getKey() != c && (target.isEmpty() || target.equals(peer.getValue())))
                            peer.getKey().emit(event, data);
                }
                return true;
            case "call_hold":
            case "call_resume":
                if (call != null)
                    others(call, c, "call_hold_state", ChatServer.obj("callId", call.id, "held", event.equals("call_hold"),
                            "peerId", data.optString("peerId")));
                return true;
            case "leave_call":
                if (call != null)
                    leave(call, c);
                return true;
            case "room_moderation":
            case "room_moderation_sync":
                return true;
            default:
                return false;
        }
    }

    /** A socket went away: it leaves the app calls it joined. */
    void gone(SocketIo c) {
        for (Call call : calls.values())
            leave(call, c);
    }

    private void leave(Call call, SocketIo c) {
        final String peer = call.peers.remove(c);
        if (peer != null)
            others(call, c, "peer_left", ChatServer.obj("callId", call.id, "peerId", peer, "socketId", c.sid));
    }

    private static void others(Call call, SocketIo from, String event, JSONObject data) {
        for (SocketIo s : call.peers.keySet())
            if (s != from)
                s.emit(event, data);
    }

    // --- helpers --------------------------------------------------------------------------

    private static JSONObject json(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject copy(JSONObject data) {
        try {
            return new JSONObject(data.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static long query(String query, String name) {
        if (query == null)
            return 0;
        for (String part : query.split("&")) {
            final String[] kv = part.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name))
                try {
                    return Long.parseLong(URLDecoder.decode(kv[1], "UTF-8"));
                } catch (Exception e) {
                    return 0;
                }
        }
        return 0;
    }
}
