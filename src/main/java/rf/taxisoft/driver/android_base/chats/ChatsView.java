package rf.taxisoft.driver.android_base.chats;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.sozv.chatkit.SozvAgentMascotView;
import one.sozv.chatkit.SozvAgentQuickBar;
import one.sozv.chatkit.SozvAgentQuickBarConfig;
import one.sozv.chatkit.SozvChatAgent;
import one.sozv.chatkit.SozvChatInitialAction;
import one.sozv.chatkit.SozvMessageText;
import one.sozv.chatkit.list.SozvConversationItem;
import one.sozv.chatkit.list.SozvConversationListArgs;
import one.sozv.chatkit.list.SozvConversationListDataSource;
import one.sozv.chatkit.list.SozvConversationListLayout;
import one.sozv.chatkit.list.SozvConversationListListener;
import one.sozv.chatkit.list.SozvConversationListLoadResult;
import one.sozv.chatkit.list.SozvConversationListPageResult;
import one.sozv.chatkit.list.SozvConversationListSnapshot;
import one.sozv.chatkit.list.SozvConversationListView;
import one.sozv.chatkit.list.SozvSupportAction;
import one.sozv.chatkit.list.SozvSupportRow;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripActions;
import rf.taxisoft.driver.android_base.trips.TripData;

public class ChatsView extends INavigationItem {

    private static final String[] CLOSED =
            {"ended", "closed", "expired", "cancelled"};

    private static volatile String pendingFocus;

    private final Map<String, Runnable> actions = new HashMap<>();
    // Handlers for rows of closed-room pages; kept apart so that rebuilding the
    // live rows does not drop them.
    private final Map<String, Runnable> closedActions = new HashMap<>();

    private ShiftsApi api;
    private JSONArray rooms;
    private Map<Long, Integer> lastUnread = new HashMap<>();
    private Integer closedCount;

    private SozvConversationListView list;
    private TextView agentBadge, agentLine;

    public static void focusOnShow(String kind) {
        pendingFocus = kind;
    }

    @Override
    public String getTitle() {
        return isAdded() ? getString(R.string.chats_title) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        api = new ShiftsApi(TaxiSoftApp.getApp(this));
        list = new SozvConversationListView(context);
        list.setArgs(SozvConversationListArgs.builder()
                .locale(NativeCalls.language(context))
                .darkTheme(Ui.DARK)
                .accentColor(ContextCompat.getColor(context, R.color.ui_accent))
                .layout(SozvConversationListLayout.SECTIONS)
                .showsTime(true)
                .build());
        if (Chats.hasAgent(context)) list.setHeaderView(agentSection(context));
        list.setListener(new SozvConversationListListener() {
            @Override public void onSelect(SozvConversationItem item) {
                Runnable action = actions.get(item.getId());
                if (action == null) action = closedActions.get(item.getId());
                if (action != null) action.run();
            }
            @Override public void onSupport(SozvSupportAction action) {
                Chats.support(context, action.getKey());
            }
        });
        list.setDataSource(new SozvConversationListDataSource() {
            @Override public void load(SozvConversationListLoadResult result) {
                new Load(context, result).start();
            }
            @Override public void loadClosed(int offset, int pageSize, SozvConversationListPageResult result) {
                loadClosedPage(context, offset, pageSize, result);
            }
            @Override public boolean getSupportsClosedPages() { return true; }
        });
        applyFocus();
        return list;
    }

    @Override public void onDestroyView() {
        if (api != null) api.close();
        api = null;
        list = null;
        agentBadge = null;
        agentLine = null;
        super.onDestroyView();
    }

    public void applyFocus() {
        String kind = pendingFocus;
        if (kind != null && list != null) {
            pendingFocus = null;
            list.getState().focus(kind);
        }
    }

    private SozvConversationListSnapshot snapshot(Load load) {
        Context context = load.context;
        rooms = load.loadedRooms;
        closedCount = load.loadedClosedCount;
        Map<Long, Integer> unreadByRoom = unreadByRoom(load.unread);
        lastUnread = unreadByRoom;
        actions.clear();
        List<SozvConversationItem> items = new ArrayList<>();
        if (load.run != null) tripItems(context, load, unreadByRoom, items);
        if (rooms != null) for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && !TextUtils.isEmpty(room.optString("room_url"))
                    && !Chats.isAgentRoom(room)) {
                items.add(roomItem(context, room, unreadByRoom, actions));
            }
        }
        updateAgentSection(context, unreadByRoom);
        return SozvConversationListSnapshot.builder()
                .support(supportRow(context, load))
                .items(items)
                .closedCount(closedCount)
                .build();
    }

    private void loadClosedPage(Context context, int offset, int pageSize,
                                SozvConversationListPageResult result) {
        if (api == null) {
            result.failure(new IllegalStateException("closed"));
            return;
        }
        api.request("GET", "/api/sozv/rooms?status=closed&limit=" + pageSize + "&offset=" + offset,
                null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray items = TripData.data(response).optJSONArray("items");
                int rawCount = items == null ? 0 : items.length();
                List<SozvConversationItem> page = new ArrayList<>();
                for (int i = 0; i < rawCount; i++) {
                    JSONObject room = items.optJSONObject(i);
                    if (room == null || !closed(room)) continue;
                    if (TextUtils.isEmpty(room.optString("room_url"))
                            || Chats.isAgentRoom(room)) continue;
                    page.add(roomItem(context, room, lastUnread, closedActions));
                }
                Integer total = closedCount;
                boolean more = rawCount == pageSize
                        && (total == null || offset + rawCount < total);
                result.success(page, more);
            }

            @Override public void onError(String error) {
                Log.w("OGGOChats", "closed rooms: " + error);
                result.failure(new RuntimeException(error));
            }
        });
    }

    private SozvSupportRow supportRow(Context context, Load load) {
        JSONArray consoleTeam = load.agents == null ? null : load.agents.optJSONArray("items");
        int online = 0;
        for (int i = 0; consoleTeam != null && i < consoleTeam.length(); i++) {
            JSONObject agent = consoleTeam.optJSONObject(i);
            if (agent != null && agent.optBoolean("is_available")) online++;
        }
        if (Chats.hasAgent(context) && !load.notConfigured && online == 0) return null;
        String subtitle = load.notConfigured ? context.getString(R.string.chats_support_not_set_up)
                : load.agents == null ? context.getString(R.string.chats_support_modes)
                : online > 0 ? context.getString(R.string.chats_support_online, online)
                : context.getString(R.string.chats_support_offline);
        boolean action = !load.notConfigured;
        return SozvSupportRow.builder()
                .title(context.getString(R.string.chats_support_team))
                .subtitle(subtitle)
                .available(action && (load.agents == null || online > 0))
                .chat(action).call(action).video(action)
                .build();
    }

    private SozvConversationItem roomItem(Context context, JSONObject room,
                                          Map<Long, Integer> unreadByRoom,
                                          Map<String, Runnable> target) {
        long roomId = room.optLong("id");
        String name = TripData.value(room, "counterparty_name",
                context.getString(R.string.chats_conversation));
        long orderId = room.optLong("order_id");
        Chats.Contact contact = new Chats.Contact(name, "",
                orderId > 0 ? "#" + orderId : "", room.optString("counterparty_avatar", null));
        JSONObject lastMessage = room.optJSONObject("last_message");
        String id = String.valueOf(roomId);
        target.put(id, () -> Chats.openRoom(context, room, contact));
        Integer unread = unreadByRoom.get(roomId);
        return SozvConversationItem.builder(id, name)
                .avatarUrl(contact.avatarUrl)
                .contextText(orderId > 0 ? context.getString(R.string.chats_trip, "#" + orderId) : null)
                .preview(lastMessage != null ? TripData.value(lastMessage, "content", null) : null)
                .previewTexts(lastMessage != null
                        ? SozvMessageText.texts(lastMessage.optJSONObject("metadata")) : null)
                .previewIsOwn(lastMessage != null && lastMessage.optBoolean("is_own"))
                .updatedAt(timestamp(room.optString("updated_at")))
                .unread(unread != null ? unread : 0)
                .live(!closed(room))
                .build();
    }

    private void tripItems(Context context, Load load, Map<Long, Integer> unreadByRoom,
                           List<SozvConversationItem> result) {
        JSONObject run = load.run;
        String trip = TripData.value(run, "trip_id", "FR" + run.optLong("id"));
        boolean doctorRun = TripActions.isDoctor(run);
        if (doctorRun) {
            JSONObject doctor = TripData.object(TripData.object(run, "visit"), "doctor");
            long orderId = doctor.optLong("order_id");
            String phone = TripData.value(doctor, "phone", "");
            if (orderId > 0 || !phone.isEmpty()) result.add(person(context, "doctor",
                    TripData.value(doctor, "name", context.getString(R.string.trip_actions_doctor)),
                    "doctor", trip, orderId, phone, "", unreadOfOrder(load.unread, orderId)));
        }
        for (int i = 0; load.people != null && i < load.people.length(); i++) {
            JSONObject person = load.people.optJSONObject(i);
            if (person == null) continue;
            long orderId = person.optLong("order_id");
            String role = doctorRun ? "patient" : "passenger";
            String name = TripData.value(person, "name", doctorRun
                    ? context.getString(R.string.journey_patient, i + 1)
                    : context.getString(R.string.trips_passenger_number, orderId));
            String preview = doctorRun ? TripData.appointmentLabel(context, person)
                    : TripData.value(person, "from_label", "");
            int unread = Math.max(person.optInt("unread_count"), unreadOfOrder(load.unread, orderId));
            result.add(person(context, "p" + i, name, role, trip, orderId,
                    TripData.value(person, "phone", ""), preview, unread));
        }
    }

    private SozvConversationItem person(Context context, String id, String name, String role,
                                        String trip, long orderId, String phone, String preview,
                                        int unread) {
        Chats.Contact contact = new Chats.Contact(name, role, trip, null);
        String key = "trip:" + trip + ":" + id;
        if (orderId > 0) actions.put(key, () -> Chats.client(context, orderId, "chat",
                contact, phone.isEmpty() ? null : phone));
        else actions.put(key, () -> Chats.dialOrSay(context, phone,
                context.getString(R.string.chats_no_chat_patient)));
        String contextText = Chats.subtitle(context, role, trip);
        return SozvConversationItem.builder(key, name)
                .contextText(contextText)
                .preview(TextUtils.isEmpty(preview) ? null : preview)
                .unread(unread)
                .live(true)
                .build();
    }

    private final class Load {
        final Context context;
        final SozvConversationListLoadResult result;
        JSONArray loadedRooms;
        Integer loadedClosedCount;
        JSONObject agents;
        JSONObject run;
        JSONArray people;
        JSONObject unread;
        String roomsError;
        boolean notConfigured;
        int waiting = 4;

        Load(Context context, SozvConversationListLoadResult result) {
            this.context = context;
            this.result = result;
        }

        void start() {
            if (api == null) {
                result.failure(new IllegalStateException("closed"));
                return;
            }
            get("/api/sozv/agents", json -> agents = json, null);
            get("/api/sozv/rooms?limit=50&status=active&with_closed_count=1", json -> {
                loadedRooms = json.optJSONArray("items");
                loadedClosedCount = json.has("closed_count") && !json.isNull("closed_count")
                        ? json.optInt("closed_count") : null;
                Chats.noteRooms(loadedRooms);
            }, error -> roomsError = error);
            get("/api/sozv/chat/unread", json -> unread = json, null);
            loadRun();
        }

        private void loadRun() {
            api.requestParallel("GET", "/api/pooling/runs?scope=upcoming", null,
                    callback(runs -> {
                JSONObject target = TripActions.homeRun(TripData.data(runs).optJSONArray("items"),
                        System.currentTimeMillis());
                if (target == null) {
                    done();
                    return;
                }
                long id = target.optLong("id");
                api.request("GET", "/api/pooling/runs/" + id, null, callback(detail -> {
                    run = TripData.data(detail);
                    if (TripActions.isDoctor(run)) {
                        people = TripData.object(run, "visit").optJSONArray("patients");
                        done();
                        return;
                    }
                    api.request("GET", "/api/pooling/runs/" + id + "/passengers", null,
                            callback(passengers -> {
                        people = TripData.data(passengers).optJSONArray("items");
                        done();
                    }));
                }));
            }));
        }

        private ShiftsApi.Callback callback(Got ready) {
            return new ShiftsApi.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    ready.got(response);
                }
                @Override public void onError(String error) {
                    Load.this.done();
                }
            };
        }

        private void get(String path, Got ready, Failed failed) {
            api.requestParallel("GET", path, null, new ShiftsApi.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    ready.got(TripData.data(response));
                    Load.this.done();
                }
                @Override public void onError(String error) {
                    Log.w("OGGOChats", path + ": " + error);
                    if (error != null && error.contains("SOZVONE_NOT_CONFIGURED")) {
                        notConfigured = true;
                    }
                    if (failed != null) failed.failed(error);
                    Load.this.done();
                }
            });
        }

        private void done() {
            if (--waiting > 0) return;
            if (loadedRooms == null && roomsError != null && !notConfigured) {
                result.failure(new RuntimeException(roomsError));
                return;
            }
            result.success(ChatsView.this.snapshot(this));
        }
    }

    private interface Got {
        void got(JSONObject json);
    }

    private interface Failed {
        void failed(String error);
    }

    private static Map<Long, Integer> unreadByRoom(JSONObject json) {
        Map<Long, Integer> result = new HashMap<>();
        JSONArray items = json == null ? null : json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject unread = items.optJSONObject(i);
            if (unread != null) result.put(unread.optLong("room_id"), unread.optInt("unread_count"));
        }
        return result;
    }

    private static int unreadOfOrder(JSONObject unread, long orderId) {
        if (orderId <= 0 || unread == null) return 0;
        JSONArray items = unread.optJSONArray("items");
        int total = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject room = item == null ? null : item.optJSONObject("room");
            if (room != null) {
                if (room.optLong("order_id") == orderId && !closed(room)) {
                    total += item.optInt("unread_count");
                }
            }
        }
        return total;
    }

    private static boolean closed(JSONObject room) {
        String status = room.optString("status");
        for (String entry : CLOSED) if (entry.equalsIgnoreCase(status)) return true;
        return false;
    }

    private static Long timestamp(String value) {
        long ts = TripData.timestamp(value);
        return ts > 0 ? ts : null;
    }

    // Agent card: tapping the row or a quick-bar entry opens the agent chat.
    private View agentSection(Context context) {
        String name = getString(R.string.chats_agent_name);
        SozvChatAgent agent = Chats.agentBlock(context);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ChatUi.rounded(Ui.CARD, dp(context, 16)));
        card.setClipToOutline(true);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 14), dp(context, 12), dp(context, 8), dp(context, 12));
        row.setMinimumHeight(dp(context, 64));
        row.addView(new SozvAgentMascotView.Builder(context)
                        .sizeDp(42)
                        .agent(agent)
                        .shape(0)
                        .build(),
                new LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)));

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(context, 12), 0, dp(context, 6), 0);
        TextView title = ChatUi.text(context, 16, Ui.TEXT, true);
        title.setText(name);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        agentLine = ChatUi.text(context, 13, Ui.GRAY, false);
        agentLine.setText(R.string.chats_agent_line);
        agentLine.setSingleLine(true);
        agentLine.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(agentLine);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        agentBadge = ChatUi.badge(context, 0);
        row.addView(agentBadge, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(v -> openAgent(context, name, null));
        TypedValue feedback = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, feedback, true);
        row.setBackgroundResource(feedback.resourceId);
        card.addView(row);

        SozvAgentQuickBar bar = new SozvAgentQuickBar(context);
        bar.setConfig(SozvAgentQuickBarConfig.builder(agent)
                .size(0)
                .darkTheme(Ui.DARK)
                .locale(NativeCalls.language(context))
                .build());
        if (getActivity() != null) bar.setActivity(getActivity());
        bar.setListener(event -> openAgent(context, name,
                "suggestion".equals(event.getKind())
                        && event.getText() == null ? null : event.getInitialAction()));
        LinearLayout.LayoutParams quickParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        quickParams.setMargins(dp(context, 14), 0, dp(context, 14), dp(context, 12));
        card.addView(bar, quickParams);

        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dp(context, 12));
        wrap.addView(card, cardParams);
        return wrap;
    }

    private void updateAgentSection(Context context, Map<Long, Integer> unreadByRoom) {
        if (agentLine == null) return;
        JSONObject agent = agentRoom();
        JSONObject last = agent == null ? null : agent.optJSONObject("last_message");
        String text = last == null ? "" : TripData.value(last, "content", "");
        agentLine.setText(text.isEmpty() ? context.getString(R.string.chats_agent_line)
                : (last.optBoolean("is_own") ? context.getString(R.string.chats_you) : "")
                + context.getString(R.string.chats_quote, text));
        Integer unread = agent == null ? null : unreadByRoom.get(agent.optLong("id"));
        ChatUi.setBadge(agentBadge, unread != null ? unread : 0);
    }

    private void openAgent(Context context, String name,
                           SozvChatInitialAction initialAction) {
        JSONObject agent = agentRoom();
        if (agent != null)
            Chats.openRoom(context, agent, new Chats.Contact(name, "", "", null), initialAction);
        else Chats.agent(context, initialAction);
    }

    private JSONObject agentRoom() {
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && Chats.isAgentRoom(room) && !closed(room)
                    && !TextUtils.isEmpty(room.optString("room_url"))) return room;
        }
        return null;
    }

    private static int dp(Context context, float value) {
        return ChatUi.dp(context, value);
    }

    @Override public boolean handleBack() { return false; }

}
