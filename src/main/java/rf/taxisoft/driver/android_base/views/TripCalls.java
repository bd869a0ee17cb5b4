package rf.taxisoft.driver.android_base.views;

import android.content.Context;

import rf.taxisoft.driver.android_base.chats.Chats;

/**
 * Starts a call from order screens: through the in-app chat when it is
 * supported and an id is known, otherwise via the system dialer.
 */
public final class TripCalls {
    private TripCalls() {
    }

    /**
     * In-app calling needs a positive user id and chat support. Otherwise, including id 0, the
     * phone goes to the dialer.
     */
    public static void call(Context context, long userId, String type, String name,
                            String role, String phone) {
        if (userId > 0L && Chats.isSupported(context)) {
            Chats.client(context, userId, "call",
                    new Chats.Contact(type, name, role, null),
                    phone);
            return;
        }
        Chats.dial(context, phone);
    }
}
