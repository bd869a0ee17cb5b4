/*
 * Polls the chat-rooms endpoint every 15 seconds for one order and reports the newest incoming
 * message in that order's rooms to a listener. start() and stop() switch the polling on and off.
 * poll() reschedules itself on the main-thread handler and issues at most one request at a time.
 * pick() reduces the response to one Message, and time() formats its timestamp. The static RUNNING
 * set holds every started watcher, so that takeNotice() can force an immediate poll in each of
 * them and isChatNotice()/withoutLink() can recognise and strip room links in message bodies.
 */
package rf.taxisoft.driver.android_base.order;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.chats.Chats;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public final class OrderMessages {
    interface Listener {
        void changed(Message message);
    }

    static final class Message {
        final String author;
        final String text;
        final String time;
        final JSONObject room;

        Message(String author, String text, String time, JSONObject room) {
            this.author = author;
            this.text = text;
            this.time = time;
            this.room = room;
        }

        /**
         * Identity used to suppress repeated notifications: author, text and formatted time joined
         * by newlines; the room object is not part of it.
         */
        String key() {
            return author + "\n" + text + "\n" + time;
        }
    }

    private static final long PERIOD_MS = 15000;
    /**
     * Watchers between start() and stop(); read by takeNotice() to trigger them all at once.
     */
    private static final Set<OrderMessages> RUNNING = new HashSet<>();
    /**
     * Matches optional leading whitespace followed by an http or https URL whose path contains
     * /w/v<digits>/room/.
     */
    private static final Pattern ROOM_LINK = Pattern.compile("\\s*https?://\\S+/w/v\\d+/room/\\S+");

    private final TaxiSoftApp app;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private ShiftsApi api;
    private long orderId;
    private Message last;
    private boolean running;
    /**
     * Set while a rooms request is in flight so that ticks arriving meanwhile do not start a
     * second one.
     */
    private boolean busy;

    OrderMessages(TaxiSoftApp app, Listener listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * Any RuntimeException from the chat capability check is treated as "not supported", so
     * start() silently does nothing.
     */
    static boolean supported(TaxiSoftApp app) {
        try {
            return Chats.isSupported(app);
        } catch (RuntimeException e) {
            return false;
        }
    }

    void start(long orderId) {
        if (!supported(app)) {
            return;
        }
        // Switching to another order forgets the previous message, so the first message of the new
        // order is always reported. The id is updated even if polling is already running, so the
        // next tick queries the new order.
        if (this.orderId != orderId) {
            last = null;
            this.orderId = orderId;
        }
        if (running) {
            return;
        }
        running = true;
        RUNNING.add(this);
        // The API client is created lazily on the first start and reused across stop/start cycles.
        if (api == null) {
            api = new ShiftsApi(app);
        }
        handler.post(poll);
    }

    /**
     * Only cancels the pending tick; a request already in flight still completes, but its result
     * is not passed to the listener once running is false.
     */
    void stop() {
        running = false;
        RUNNING.remove(this);
        handler.removeCallbacks(poll);
    }

    Message last() {
        return last;
    }

    public static boolean isChatNotice(String body) {
        return body != null && ROOM_LINK.matcher(body).find();
    }

    public static String withoutLink(String body) {
        if (body == null) {
            return null;
        }
        return ROOM_LINK.matcher(body).replaceAll("").trim();
    }

    /**
     * Немедленно перезапрашивает чаты во всех запущенных наблюдателях,
     * не дожидаясь очередного тика.
     */
    public static boolean takeNotice() {
        // Returns false when no watcher is running. Otherwise each watcher's pending delayed tick
        // is replaced by an immediate one, and poll() schedules the next 15-second tick itself.
        // The set is copied before iterating.
        if (RUNNING.isEmpty()) {
            return false;
        }
        for (OrderMessages watcher : new ArrayList<>(RUNNING)) {
            watcher.handler.removeCallbacks(watcher.poll);
            watcher.handler.post(watcher.poll);
        }
        return true;
    }

    private void poll() {
        if (!running) {
            return;
        }
        // The next tick is scheduled before any early return or request, so a busy request or
        // order id 0 only skips this round and never stops the loop.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, PERIOD_MS);
        if (busy || orderId == 0) {
            return;
        }
        busy = true;
        api.request("GET", "/api/sozv/rooms?limit=50", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                busy = false;
                // Net effect of the condition: the listener fires only for a non-null message that
                // differs by key() from the last one reported. A poll that finds nothing keeps the
                // previous last value.
                Chats.noteRooms(json.optJSONArray("items"));
                Message message = pick(json.optJSONArray("items"), orderId);
                if ((message != null || last != null)
                        && (message == null || last == null || !message.key().equals(last.key()))
                        && message != null) {
                    last = message;
                    if (running) {
                        listener.changed(message);
                    }
                }
            }

            @Override
            public void onError(String reason) {
                busy = false;
            }
        });
    }

    /** Самое свежее входящее сообщение по этому заказу. */
    static Message pick(JSONArray rooms, long orderId) {
        // A room qualifies only if it belongs to orderId and its last message is not the driver's
        // own and has non-blank content. Among qualifying rooms, the one with the greatest
        // updated_at string wins; this is a plain string comparison, which orders uniformly
        // formatted ISO timestamps chronologically.
        if (rooms == null) {
            return null;
        }
        JSONObject freshest = null;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room == null || room.optLong("order_id") != orderId) {
                continue;
            }
            JSONObject lastMessage = room.optJSONObject("last_message");
            if (lastMessage == null || lastMessage.optBoolean("is_own")
                    || lastMessage.optString("content", "").trim().isEmpty()) {
                continue;
            }
            if (freshest == null || room.optString("updated_at")
                    .compareTo(freshest.optString("updated_at")) > 0) {
                freshest = room;
            }
        }
        if (freshest == null) {
            return null;
        }
        JSONObject lastMessage = freshest.optJSONObject("last_message");
        // The message time falls back to the room's updated_at when created_at is absent.
        String when = lastMessage.optString("created_at", freshest.optString("updated_at", ""));
        return new Message(freshest.optString("counterparty_name", ""),
                lastMessage.optString("content").trim(), time(when), freshest);
    }

    /**
     * Strings shorter than 16 characters yield "". Otherwise Joda parses the value, converts it to
     * the device time zone and formats it as hh:mm. If parsing fails, characters 11 to 15 are
     * returned as they stand, i.e. the HH:mm part of a yyyy-MM-ddTHH:mm string, without zone
     * conversion.
     */
    static String time(String iso) {
        if (iso == null || iso.length() < 16) {
            return "";
        }
        try {
            return OrderTexts.hhmm(new DateTime(iso).toDateTime(DateTimeZone.getDefault()));
        } catch (RuntimeException e) {
            return iso.substring(11, 16);
        }
    }
}
