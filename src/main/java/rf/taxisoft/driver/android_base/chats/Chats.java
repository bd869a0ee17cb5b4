package rf.taxisoft.driver.android_base.chats;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import one.sozv.chatkit.SozvChatAgent;
import one.sozv.chatkit.SozvChatAgentAction;
import one.sozv.chatkit.SozvChatAgentSuggestion;
import one.sozv.chatkit.SozvChatArgs;
import one.sozv.chatkit.SozvChatDelegate;
import one.sozv.chatkit.SozvChatInitialAction;
import one.sozv.chatkit.SozvChatKit;
import one.sozv.chatkit.call.SozvTenantCall;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.push.ChatPushes;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;
import rf.taxisoft.driver.android_base.utils.ChatConfig;

/**
 * Chats and calls over SOZVONE rooms: the server hands out a room, which is
 * shown in the chat kit's messenger or, for calls, on the native call screen.
 */
public final class Chats {
    private Chats() {
    }

    private static final String TAG = "FleetChats";

    /** Client-call room endpoint. */
    static final String CLIENT_CALL_PATH = "/api/sozv/call/client";

    /**
     * The other side of a conversation: the name shown in the header, its role
     * and trip for the subtitle, and an optional photo URL.
     */
    public static final class Contact {
        public final String name;
        public final String role;
        public final String trip;
        public final String avatarUrl; // null if there is no photo

        public Contact(String name, String role, String trip,
                       String avatarUrl) {
            this.name = name == null ? "" : name.trim();
            this.role = role == null ? "" : role;
            this.trip = trip == null ? "" : trip;
            this.avatarUrl = avatarUrl == null || avatarUrl.trim().isEmpty()
                    ? null : avatarUrl.trim();
        }

        /** The name for the header, or a generic label when there is none. */
        String shownName(Context context) {
            return name.isEmpty() ? context.getString(R.string.chats_contact)
                    : name;
        }

        /** The single role+trip line under the name. */
        String subtitle(Context context) {
            return Chats.subtitle(context, role, trip);
        }
    }

    /** Where a call (or a chat) from a conversation leads to. */
    interface CallTarget {
        void call(Context context, String mode);
    }

    /** Receives the total number of unread messages. */
    public interface Count {
        void got(int unread);
    }

    /** Called when a room could not be delivered. */
    public interface Fallback {
        void run(String message, JSONObject reply);
    }

    /** A readable role label for a role code; unknown codes are shown as is. */
    static String role(Context context, String role) {
        if (role == null) {
            return "";
        }
        switch (role) {
            case "passenger":
                return context.getString(R.string.chats_role_passenger);
            case "doctor":
                return context.getString(R.string.chats_role_doctor);
            case "patient":
                return context.getString(R.string.chats_role_patient);
            case "support":
                return context.getString(R.string.chats_role_support);
            default:
                return role;
        }
    }

    /** The role and the trip joined into one subtitle line. */
    static String subtitle(Context context, String role, String trip) {
        StringBuilder line = new StringBuilder(role(context, role));
        if (trip != null && !trip.isEmpty()) {
            line.append(line.length() > 0 ? " · " : "")
                    .append(context.getString(R.string.chats_trip, trip));
        }
        return line.toString();
    }

    /** Chats need API 24+, an available server and chats enabled in the config. */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= 24
                && ShiftsApi.isAvailable(context)
                && ChatConfig.isEnabled(context);
    }

    /** One shared transport for all chat requests. */
    private static ShiftsApi api;

    /** Application context of the last opened chat, used by the delegate. */
    private static volatile Context appContext;

    /** Chat room token a call was started from; consumed by the next request. */
    private static volatile String callFromChat;

    /** Call targets of the opened chats, by room token. */
    private static final Map<String, CallTarget> CALLS =
            new ConcurrentHashMap<>();

    /** Reopens an opened chat, by room token. */
    private static final Map<String, Runnable> REOPEN =
            new ConcurrentHashMap<>();

    private static final SozvChatDelegate DELEGATE = new SozvChatDelegate() {
        @Override
        public void onChatAction(String action, JSONObject payload) {
            boolean video = "video_call".equals(action);
            if (video || "call".equals(action)) {
                Context context = appContext;
                if (context != null) {
                    String chatId = payload.optString("chatId");
                    CallTarget target = CALLS.get(chatId);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (target == null) {
                            dialOrSay(context, null,
                                    context.getString(R.string.chats_no_in_app_call));
                            return;
                        }
                        callFromChat = chatId;
                        target.call(context, video ? "video" : "call");
                    });
                }
            }
        }

        @Override
        public void onSessionRejected(String code, String message) {
            Context context = appContext;
            if (context != null && "session_invalid".equals(code)) {
                new Handler(Looper.getMainLooper()).post(
                        () -> unreadTotal(context, unread -> {
                        }));
            }
        }
    };

    /** Sums the unread counters of all rooms. */
    public static void unreadTotal(Context context, Count got) {
        api(context).request("GET", "/api/sozv/chat/unread", null,
                new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        JSONArray items = TripData.data(reply)
                                .optJSONArray("items");
                        int total = 0;
                        for (int i = 0; items != null && i < items.length();
                             i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) {
                                total += Math.max(0, item.optInt("unread_count"));
                            }
                        }
                        got.got(total);
                    }

                    @Override
                    public void onError(String message) {
                        // The count stays unknown.
                    }
                });
    }

    /** Opens a chat or a call with driver support. */
    public static void support(Context context, String mode) {
        support(context, mode, 0L);
    }

    /** {@link #support(Context, String)} aimed at a given agent when the id is positive. */
    static void support(Context context, String mode, long agentPersonId) {
        JSONObject body = new JSONObject();
        put(body, "topic", "driver-support");
        put(body, "mode", "video".equals(mode) ? "hybrid" : mode);
        if (agentPersonId > 0L) {
            put(body, "agent_person_id", agentPersonId);
        }
        request(context,
                "/api/sozv/call/operator",
                body,
                mode,
                null,
                reply -> {
                    JSONObject agent = reply.optJSONObject("agent");
                    String name = context.getString(R.string.chats_support_team);
                    if (agent != null) {
                        JSONObject agentPerson = agent.optJSONObject("person");
                        if (agentPerson == null) {
                            agentPerson = agent;
                        }
                        String named = TripData.value(agentPerson, "name", "");
                        if (named.isEmpty()) {
                            named = (TripData.value(agentPerson, "first_name", "")
                                    + " " + TripData.value(agentPerson, "last_name", "")).trim();
                        }
                        if (!named.isEmpty()) {
                            name = context.getString(R.string.chats_support_agent, named);
                        }
                    }
                    return new Contact(name, "support", "", null);
                },
                reply -> {
                    JSONObject agent = reply.optJSONObject("agent");
                    long agentId = agent == null ? 0L
                            : agent.optLong("id", agent.optLong("person_id"));
                    // Calls from this chat go to the agent who answered, if known.
                    return supportCalls(agentId > 0L ? agentId : agentPersonId);
                });
    }

    /** Calls support again, aimed at the same agent. */
    private static CallTarget supportCalls(long agentPersonId) {
        return (ctx, mode) -> support(ctx, mode, agentPersonId);
    }

    /** The assistant agent id from resources; empty when there is none. */
    public static String agentId(Context context) {
        return context.getString(R.string.sozv_agent_id).trim();
    }

    /** True when chats are supported and an assistant agent is configured. */
    public static boolean hasAgent(Context context) {
        return isSupported(context) && !agentId(context).isEmpty();
    }

    /** True when the room's metadata names an assistant. */
    public static boolean isAgentRoom(JSONObject room) {
        JSONObject meta = room == null ? null : room.optJSONObject("metadata");
        return meta != null && !meta.optString("assistant", "").trim().isEmpty();
    }

    /** Opens a chat with the assistant agent. */
    public static void agent(Context context) {
        agent(context, null);
    }

    /** Opens a chat with the assistant agent, with an optional initial action. */
    public static void agent(Context context, SozvChatInitialAction initialAction) {
        JSONObject body = new JSONObject();
        put(body, "topic", "driver-assistant");
        put(body, "mode", "chat");
        put(body, "assistant", agentId(context));
        request(context,
                "/api/sozv/call/operator",
                body,
                "chat",
                null,
                reply -> new Contact(
                        context.getString(R.string.chats_agent_name), "", "", null),
                reply -> {
                    JSONObject room = reply.optJSONObject("room");
                    return supportCalls(room == null ? 0L
                            : room.optLong("callee_person_id"));
                },
                initialAction);
    }

    /** The assistant block: name, greeting, suggestions and an optional accent color. */
    static SozvChatAgent agentBlock(Context context) {
        SozvChatAgent.Builder builder = SozvChatAgent.builder(agentId(context))
                .name(context.getString(R.string.chats_agent_name))
                .greeting(context.getString(R.string.chats_agent_greeting))
                .addSuggestion(SozvChatAgentSuggestion.builder(
                                context.getString(R.string.chats_agent_suggestion_shift))
                        .id("shift")
                        .build())
                .addSuggestion(SozvChatAgentSuggestion.builder(
                                context.getString(R.string.chats_agent_suggestion_order))
                        .id("order")
                        .build())
                .addSuggestion(SozvChatAgentSuggestion.builder(
                                context.getString(R.string.chats_agent_suggestion_human))
                        .id("human")
                        .action(SozvChatAgentAction.handoff())
                        .build())
                .callEnabled(true);
        String accent = context.getString(R.string.sozv_agent_accent).trim();
        if (!accent.isEmpty()) {
            builder.accentColor(accent);
        }
        return builder.build();
    }

    /** Chat or call with the doctor of a run; {@code phone} is the fallback. */
    public static void doctor(Context context, long runId, String mode,
                              Contact contact, String phone) {
        JSONObject body = new JSONObject();
        put(body, "run_id", runId);
        // The doctor endpoint has no video mode; it is asked as a call.
        put(body, "mode", "video".equals(mode) ? "call" : mode);
        request(context,
                "/api/sozv/doctor-driver",
                body,
                mode,
                phone,
                reply -> contact,
                reply -> (ctx, m) -> doctor(ctx, runId, m, contact, phone));
    }

    /** Chat or call with the client of an order; {@code phone} is the fallback. */
    public static void client(Context context, long orderId, String mode,
                              Contact contact, String phone) {
        JSONObject body = new JSONObject();
        put(body, "order_id", orderId);
        boolean chat = "chat".equals(mode);
        if (!chat) {
            put(body, "mode", "call");
        }
        request(context,
                chat ? "/api/sozv/chat/client" : CLIENT_CALL_PATH,
                body,
                mode,
                phone,
                reply -> contact,
                reply -> (ctx, m) -> client(ctx, orderId, m, contact, phone));
    }

    /** A call to the client of an order with a caller-supplied fallback. */
    public static void clientCall(Context context, long orderId,
                                  Contact contact, boolean requireVoip,
                                  Fallback fallback) {
        JSONObject body = new JSONObject();
        put(body, "order_id", orderId);
        put(body, "mode", "call");
        if (requireVoip) {
            put(body, "require_app", true);
        }
        requestFalling(context,
                CLIENT_CALL_PATH,
                body,
                "call",
                fallback,
                reply -> contact,
                reply -> (ctx, m) -> client(ctx, orderId, m, contact, null),
                null);
    }

    /** Opens a room the server already returned. */
    public static void openRoom(Context context, JSONObject room,
                                Contact contact) {
        openRoom(context, room, contact, null);
    }

    /** Opens a room the server already returned, with an optional initial action for agent rooms. */
    public static void openRoom(Context context, JSONObject room,
                                Contact contact, SozvChatInitialAction initialAction) {
        boolean callsEnabled = room.optBoolean("call_available", true);
        // The agent block is used only for agent rooms when an agent is configured.
        SozvChatAgent agent = isAgentRoom(room) && hasAgent(context)
                ? agentBlock(context) : null;
        if (!openChat(context,
                room.optString("room_url"),
                room.optString("room_token"),
                contact,
                room.optLong("id"),
                callsOf(room, contact),
                callsEnabled,
                agent,
                agent == null ? null : initialAction)) {
            Toast.makeText(
                    context, R.string.chats_cannot_open, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The call target of a room: the agent of a worker/agent room, support for
     * support contacts, otherwise the client of the room's order, if any.
     */
    static CallTarget callsOf(JSONObject room, Contact contact) {
        String kind = room.optString("kind");
        long person = "worker-agent".equals(kind)
                ? room.optLong("callee_person_id")
                : "agent-worker".equals(kind)
                ? room.optLong("caller_person_id") : 0L;
        if (person <= 0L && !"support".equals(contact.role)) {
            long payout = room.optLong("order_id");
            return payout > 0L ? (ctx, mode) ->
                    client(ctx, payout, mode, contact, null) : null;
        }
        return supportCalls(person);
    }

    /** Builds the contact from the server reply. */
    private interface ContactOf {
        Contact of(JSONObject reply);
    }

    /** Builds the call target from the server reply. */
    private interface CallsOf {
        CallTarget of(JSONObject reply);
    }

    private static void request(Context context, String path, JSONObject body,
                                String mode, String fallbackPhone,
                                ContactOf contactOf) {
        request(context, path, body, mode, fallbackPhone, contactOf,
                reply -> null);
    }

    private static void request(Context context, String path, JSONObject body,
                                String mode, String fallbackPhone,
                                ContactOf contactOf, CallsOf callsOf) {
        request(context, path, body, mode, fallbackPhone,
                contactOf, callsOf, null);
    }

    private static void request(Context context, String path, JSONObject body,
                                String mode, String fallbackPhone,
                                ContactOf contactOf, CallsOf callsOf,
                                SozvChatInitialAction initialAction) {
        requestFalling(context, path, body, mode,
                (message, reply) -> dialOrSay(context, fallbackPhone, message),
                contactOf, callsOf, initialAction);
    }

    /**
     * Asks the server for a room and opens it as a chat or a call; runs
     * {@code fallback} when the room cannot be delivered.
     */
    private static void requestFalling(Context context, String path,
                                       JSONObject body, String mode,
                                       Fallback fallback,
                                       ContactOf contactOf,
                                       CallsOf callsOf,
                                       SozvChatInitialAction initialAction) {
        // The chat a call was started from is used once.
        String fromChat = "chat".equals(mode) ? null : callFromChat;
        callFromChat = null;
        if (!isSupported(context)) {
            fallback.run(context.getString(R.string.chats_not_supported), null);
            return;
        }
        boolean clientCall = !"chat".equals(mode)
                && CLIENT_CALL_PATH.equals(path);
        boolean microphone = !"chat".equals(mode) && CallTransport.sdk(context) && (clientCall
                ? NativeCalls.missing(context, "video".equals(mode)).length > 0
                : !SozvTenantCall.hasMicrophonePermission(context));
        if (microphone) {
            // Ask for the permissions first and retry the request once granted.
            NativeCallStartActivity.askMicrophone(context,
                    "video".equals(mode), granted -> {
                        if (!granted) {
                            Toast.makeText(context, R.string.chats_call_no_mic,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        callFromChat = fromChat;
                        requestFalling(context, path, body, mode,
                                fallback, contactOf, callsOf, initialAction);
                    });
            return;
        }
        // A client call shows the dialing screen right away; hanging up there sets the flag.
        final boolean[] cancelled = {false};
        final String dialing = clientCall
                ? NativeCalls.dial(context, contactOf.of(new JSONObject()),
                "video".equals(mode), () -> cancelled[0] = true)
                : null;
        if (dialing == null) {
            Toast.makeText(context, "chat".equals(mode)
                            ? R.string.chats_opening : R.string.chats_connecting,
                    Toast.LENGTH_SHORT).show();
        }
        api(context).request("POST", path, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject reply) {
                JSONObject data = TripData.data(reply);
                if (data.has("call_available")
                        && !data.optBoolean("call_available", true)) {
                    NativeCalls.endDialing(dialing);
                    fallback.run(null, data);
                    return;
                }
                JSONObject room = data.optJSONObject("room");
                String roomUrl = data.optString("room_url",
                        room != null ? room.optString("room_url") : "");
                String roomToken = room != null ? room.optString("room_token")
                        : "";
                long roomId = room != null ? room.optLong("id") : 0L;
                Contact contact = contactOf.of(data);
                // Use the room's counterparty avatar when the contact has none.
                if (room != null && contact.avatarUrl == null) {
                    String avatar = room.optString("counterparty_avatar", "");
                    if (!avatar.isEmpty()) {
                        contact = new Contact(contact.name, contact.role,
                                contact.trip, avatar);
                    }
                }
                SozvChatAgent agent = body.has("assistant")
                        ? agentBlock(context) : null;
                Runnable cancelTrigger = clientCall && roomId > 0L
                        ? () -> cancelClientCall(context, roomId) : null;
                if (dialing != null) {
                    // 1: hung up before the room was ready, 2: the room could not be joined.
                    int outcome = cancelled[0]
                            ? 1
                            : NativeCalls.connect(context, dialing, roomUrl,
                            roomToken, contact, "video".equals(mode),
                            chatOfCall(context, fromChat,
                                    callsOf.of(data)), cancelTrigger);
                    if (outcome == 1) {
                        Log.i(TAG, "client call: hung up before the room "
                                + roomId);
                        if (roomId > 0L) {
                            cancelClientCall(context, roomId);
                        }
                        return;
                    }
                    if (outcome == 2) {
                        fallback.run(context.getString(R.string.chats_room_failed),
                                null);
                    }
                    return;
                }
                boolean delivered = "chat".equals(mode)
                        ? openChat(context, roomUrl, roomToken, contact,
                        roomId, callsOf.of(data), true, agent,
                        agent == null ? null : initialAction)
                        : NativeCalls.start(context, roomUrl, roomToken,
                        contact, "video".equals(mode),
                        true, chatOfCall(context, fromChat,
                                callsOf.of(data)), cancelTrigger);
                if (!delivered) {
                    fallback.run(context.getString(R.string.chats_room_failed),
                            null);
                }
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, path + " failed: " + message);
                // No operator available: disable calls in the chat the call came from.
                if (fromChat != null && message != null
                        && (message.contains("SOZVONE_AGENT_UNAVAILABLE")
                        || message.contains("SOZVONE_NO_AGENTS_AVAILABLE")
                        || message.contains("оператор недоступен"))) {
                    SozvChatKit.setCallsEnabled(false, fromChat);
                }
                NativeCalls.endDialing(dialing);
                fallback.run(readable(context, message), null);
            }
        });
    }

    /**
     * What to open after a call: the chat the call was started from, or a
     * new chat through the call target.
     */
    private static Runnable chatOfCall(Context context, String fromChat,
                                       CallTarget back) {
        Runnable fromBacklist = fromChat == null ? null : REOPEN.get(fromChat);
        if (fromBacklist != null) {
            return fromBacklist;
        }
        if (back == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return () -> back.call(app, "chat");
    }

    /** Opens a room in the chat kit; calls are enabled when a target is given. */
    static boolean openChat(Context context, String roomUrl, String roomToken,
                            Contact contact, long roomId, CallTarget callTarget) {
        return openChat(context, roomUrl, roomToken, contact, roomId,
                callTarget, true, null);
    }

    /** Applies the rooms' {@code call_available} flags to the opened chats. */
    public static void noteRooms(JSONArray rooms) {
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room == null || !room.has("call_available")) {
                continue;
            }
            String token = room.optString("room_token");
            if (token.isEmpty() || !CALLS.containsKey(token)) {
                continue; // not an opened chat
            }
            boolean allowed = room.optBoolean("call_available", true);
            new Handler(Looper.getMainLooper()).post(
                    () -> SozvChatKit.setCallsEnabled(allowed, token));
        }
    }

    static boolean openChat(Context context, String roomUrl, String roomToken,
                            Contact contact, long roomId,
                            CallTarget callTarget, boolean sozvVoice,
                            SozvChatAgent agent) {
        return openChat(context, roomUrl, roomToken, contact, roomId,
                callTarget, sozvVoice, agent, null);
    }

    /**
     * Opens a room in the chat kit.
     *
     * @return false when the room link cannot be parsed or the API level is below 24
     */
    static boolean openChat(Context context, String roomUrl, String roomToken,
                            Contact contact, long roomId,
                            CallTarget callTarget, boolean sozvVoice,
                            SozvChatAgent agent, SozvChatInitialAction initialAction) {
        SozvRoomLink link = SozvRoomLink.parse(roomUrl, roomToken);
        if (link == null || Build.VERSION.SDK_INT < 24) {
            return false;
        }
        appContext = context.getApplicationContext();
        if (callTarget != null) {
            CALLS.put(link.roomToken, callTarget);
        } else {
            CALLS.remove(link.roomToken);
        }
        SozvChatKit.setDelegate(DELEGATE);
        boolean dark = Ui.DARK;
        String contextLabel = contact.subtitle(context);
        SozvChatArgs.Builder args = SozvChatArgs
                .builder(link.roomToken, link.origin, link.origin)
                .currentUserId(link.currentUserId())
                .contactUserId(link.contactUserId())
                .contactName(contact.shownName(context))
                .contactAvatarUrl(contact.avatarUrl)
                .contextLabel(contextLabel.isEmpty() ? null : contextLabel)
                .locale(Locale.getDefault().getLanguage())
                .callsEnabled(callTarget != null && sozvVoice)
                .isDarkTheme(dark)
                .themeMode(dark ? "dark" : "light")
                .roomToken(link.roomToken)
                .participantToken(link.participantToken)
                .reactionsEnabled(false)
                .pinsEnabled(false)
                .secureTasksEnabled(false)
                .messageActionsEnabled(true)
                .liquidGlass(true)
                .agent(agent);
        SozvChatArgs opened = args.build();
        SozvChatKit.present(context,
                initialAction == null ? opened
                        : args.initialAction(initialAction).build());
        // Remembered so that the chat can be reopened after a call, without the initial action.
        Context app = context.getApplicationContext();
        REOPEN.put(link.roomToken,
                () -> SozvChatKit.present(app, opened));
        Log.i(TAG, "chat opened room=" + roomId
                + (agent != null ? " agent" : ""));
        if (roomId > 0) {
            markRead(context, roomId);
            ChatPushes.cancel(context, roomId);
        }
        return true;
    }

    /** Cancels a client-call room on the server. */
    static void cancelClientCall(Context context, long roomId) {
        api(context).request("POST",
                CLIENT_CALL_PATH + "/" + roomId + "/cancel",
                new JSONObject(), new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        Log.i(TAG, "client call room " + roomId
                                + " cancel: "
                                + TripData.data(reply).optString("state"));
                    }

                    @Override
                    public void onError(String message) {
                        Log.w(TAG, "client call room " + roomId
                                + " cancel: " + message);
                    }
                });
    }

    /** Marks the room's messages as read; failures are only logged. */
    static void markRead(Context context, long roomId) {
        JSONObject body = new JSONObject();
        put(body, "room_id", roomId);
        api(context).request("POST", "/api/sozv/chat/read", body,
                new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                    }

                    @Override
                    public void onError(String message) {
                        Log.w(TAG, "chat/read: " + message);
                    }
                });
    }

    /** Server error → a message for the driver. */
    static String readable(Context context, String message) {
        if (message == null) {
            return "";
        }
        if (message.contains("SOZVONE_NOT_CONFIGURED")) {
            return context.getString(R.string.chats_not_configured);
        }
        if (message.contains("SOZVONE_NO_AGENTS_AVAILABLE")) {
            return context.getString(R.string.chats_no_agents);
        }
        return message;
    }

    /** Dials the phone, telling that there is no in-app call. */
    public static void dial(Context context, String phone) {
        dialOrSay(context, phone,
                context.getString(R.string.chats_no_in_app_call));
    }

    /**
     * Opens the dialer for {@code phone}; without a phone only shows the message.
     *
     * @param message why the in-app call is not possible
     */
    static void dialOrSay(Context context, String phone, String message) {
        if (phone == null || phone.trim().isEmpty()) {
            if (message != null && !message.isEmpty()) {
                try {
                    new AlertDialog.Builder(context, Ui.alertTheme())
                            .setMessage(message)
                            .setPositiveButton(R.string.episodes_ok, null)
                            .show();
                } catch (RuntimeException shellDied) {
                    // No window for a dialog here (e.g. a non-activity context).
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (message != null) {
            Toast.makeText(context,
                    context.getString(R.string.chats_calling_by_phone, message),
                    Toast.LENGTH_LONG).show();
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", phone.trim(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException noDialer) {
            Toast.makeText(context, R.string.journey_no_dialer,
                    Toast.LENGTH_LONG).show();
        }
    }

    /** The shared API client, created on first use. */
    static synchronized ShiftsApi api(Context context) {
        if (api == null) {
            api = new ShiftsApi((TaxiSoftApp) context.getApplicationContext());
        }
        return api;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (Exception ignored) {
        }
    }
}
