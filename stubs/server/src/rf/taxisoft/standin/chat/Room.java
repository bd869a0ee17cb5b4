package rf.taxisoft.standin.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the chat server that can't be had here: one room of {@link ChatServer}, its
 * participants (caller and callee, each with a participant token; an agent room also answers as
 * "agent"), the sockets joined to it and the messages it was sent.
 */
public final class Room {
    public final long id;
    public final String token;
    /** Free label the Worker API stand-in keeps with the room (e.g. "driver-client"). */
    public final String kind;
    public final long orderId;
    /** An assistant room: every message of a person is answered by the agent. */
    public final boolean agent;
    public final String callerToken;
    public final String calleeToken;

    private final ChatServer server;
    private final List<Message> messages = new ArrayList<>();
    final Set<SocketIo> members = new CopyOnWriteArraySet<>();
    final Set<SocketIo> inCall = new CopyOnWriteArraySet<>();
    private volatile boolean closed;
    private volatile long updatedAt = System.currentTimeMillis();

    /** One message of the room as the chat kit reads it. */
    public static final class Message {
        public final String id;
        /** caller, callee or agent. */
        public final String role;
        public final String participantToken;
        public final String content;
        public final long createdAt;
        /** JSON text of the metadata the sender gave, or null. */
        public final String metadata;
        final String clientId;

        Message(String id, String role, String participantToken, String content, String metadata, String clientId) {
            this.id = id;
            this.role = role;
            this.participantToken = participantToken;
            this.content = content;
            this.metadata = metadata;
            this.clientId = clientId;
            this.createdAt = System.currentTimeMillis();
        }

        JSONObject json() {
            final JSONObject o = new JSONObject();
            try {
                o.put("id", id).put("content", content).put("role", role).put("created_at", iso(createdAt));
                if (participantToken != null)
                    o.put("participantToken", participantToken);
                if (metadata != null)
                    o.put("metadata", new JSONObject(metadata));
                if (clientId != null)
                    o.put("clientId", clientId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return o;
        }
    }

    Room(ChatServer server, long id, String kind, long orderId, boolean agent) {
        this(server, id, kind, orderId, agent, ChatServer.randomToken(), ChatServer.randomToken(), ChatServer.randomToken());
    }

    Room(ChatServer server, long id, String kind, long orderId, boolean agent, String token, String callerToken,
         String calleeToken) {
        this.server = server;
        this.id = id;
        this.kind = kind;
        this.orderId = orderId;
        this.agent = agent;
        this.token = token;
        this.callerToken = callerToken;
        this.calleeToken = calleeToken;
    }

    /** The room link of a participant: {origin}/room/{token}?token={participant}&amp;role={role}. */
    public String url(String role) {
        return server.origin() + "/room/" + token + "?token=" + tokenOf(role) + "&role=" + role;
    }

    public String tokenOf(String role) {
        if ("caller".equals(role))
            return callerToken;
        if ("callee".equals(role))
            return calleeToken;
        throw new IllegalArgumentException("no participant " + role);
    }

    /** caller or callee for a participant token of this room, else null. */
    String roleOf(String participantToken) {
        if (callerToken.equals(participantToken))
            return "caller";
        if (calleeToken.equals(participantToken))
            return "callee";
        return null;
    }

    /** A message of another participant (caller, callee or agent), sent to the joined sockets. */
    public Message post(String role, String content) {
        return add(role, "agent".equals(role) ? null : tokenOf(role), content, null, null, null);
    }

    Message add(String role, String participantToken, String content, String metadata, String clientId,
                SocketIo from) {
        final Message m;
        synchronized (messages) {
            m = new Message("m" + id + "-" + (messages.size() + 1), role, participantToken, content, metadata, clientId);
            messages.add(m);
        }
        updatedAt = m.createdAt;
        server.stored(this, m);
        for (SocketIo s : members)
            if (s != from)
                s.emit("direct_chat_message", ChatServer.obj("roomToken", token, "message", m.json()));
        return m;
    }

    public List<Message> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** The newest message, or null. */
    public Message last() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    JSONArray history(int limit) {
        final JSONArray a = new JSONArray();
        final List<Message> all = messages();
        for (Message m : all.subList(Math.max(0, all.size() - Math.max(1, limit)), all.size()))
            a.put(m.json());
        return a;
    }

    /** The roles whose sockets have joined the room's chat now. */
    public Set<String> members() {
        final Set<String> roles = new LinkedHashSet<>();
        for (SocketIo s : members)
            if (s.role != null)
                roles.add(s.role);
        return roles;
    }

    public boolean closed() {
        return closed;
    }

    public long updatedAt() {
        return updatedAt;
    }

    /** Ends the room: joined sockets get direct_chat_closed; sends are refused from now on. */
    public void close() {
        closed = true;
        updatedAt = System.currentTimeMillis();
        for (SocketIo s : members)
            s.emit("direct_chat_closed", ChatServer.obj("roomToken", token));
    }

    static String iso(long ms) {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
