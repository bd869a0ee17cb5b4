package rf.taxisoft.driver.android_base.push;

import java.util.Map;

/**
 * Where a tapped push leads, read from its data (or from the extras of the intent the tap
 * opened), and the texts a push carries.
 *
 * The notifications this app posts put the target into "push_target" ("trips", "chat") and the
 * chat room into "push_chat_room"; server pushes are recognised by their keys.
 */
public final class PushNavigation {

    /** The screen a push opens. */
    public enum Target {
        /** Nothing to open: the app just comes to the front. */
        NONE,
        /** The trips/orders list. */
        TRIPS,
        /** One chat room. */
        CHAT
    }

    public static final String EXTRA_TARGET = "push_target";
    public static final String EXTRA_CHAT_ROOM = "push_chat_room";

    private PushNavigation() {
    }

    public static Target targetOf(Map<String, String> data) {
        if (data == null || data.isEmpty()) return Target.NONE;
        String explicit = clean(data.get(EXTRA_TARGET));
        if (explicit != null) {
            if ("chat".equalsIgnoreCase(explicit)) return Target.CHAT;
            if ("trips".equalsIgnoreCase(explicit) || "trip".equalsIgnoreCase(explicit)
                    || "orders".equalsIgnoreCase(explicit)) return Target.TRIPS;
            return Target.NONE;
        }
        if (chatRoom(data) != null) return Target.CHAT;
        if (tripId(data) != null) return Target.TRIPS;
        String type = clean(data.get("type"));
        if (type != null) {
            String t = type.toLowerCase(java.util.Locale.ROOT);
            if (t.contains("order") || t.contains("trip")) return Target.TRIPS;
        }
        return Target.NONE;
    }

    /** The trip or order the push is about, or null. */
    public static String tripId(Map<String, String> data) {
        if (data == null) return null;
        return first(clean(data.get("trip_id")), clean(data.get("order_id")));
    }

    /** The chat room a push addresses, or null. */
    public static String chatRoom(Map<String, String> data) {
        if (data == null) return null;
        String room = clean(data.get(EXTRA_CHAT_ROOM));
        return room != null ? room : ChatPushes.roomOf(data);
    }

    /** The notification title, else the data's "title". */
    public static String title(String notificationTitle, Map<String, String> data) {
        return first(clean(notificationTitle), data == null ? null : clean(data.get("title")));
    }

    /** The notification body, else the data's "body", "message" or "text". */
    public static String body(String notificationBody, Map<String, String> data) {
        if (data == null) return clean(notificationBody);
        return first(clean(notificationBody), clean(data.get("body")), clean(data.get("message")),
                clean(data.get("text")));
    }

    private static String first(String... values) {
        for (String value : values)
            if (value != null) return value;
        return null;
    }

    /** Trimmed; empty strings and the literal "null" count as absent. */
    private static String clean(String value) {
        if (value == null) return null;
        value = value.trim();
        return value.isEmpty() || "null".equals(value) ? null : value;
    }
}
