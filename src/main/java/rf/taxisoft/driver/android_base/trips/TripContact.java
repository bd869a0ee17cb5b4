package rf.taxisoft.driver.android_base.trips;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.chats.Chats;

/**
 * One place where contacts turn into our chats.
 *
 * <p>Every contact action goes through {@link #call}, {@link #chat} or {@link #video}. When the
 * person can be reached in the app's chats (a client by order id, a doctor by run id), the chat
 * is opened. Otherwise:
 *
 * <ul>
 *   <li>a chat action hands the {@code smsto:} address to the messaging app;</li>
 *   <li>any other action dials the number;</li>
 *   <li>a person with no number just says so.</li>
 * </ul>
 */
public final class TripContact {

    private TripContact() {
    }

    /** Whether the in-app chats are available at all. */
    public static boolean inApp(Context context) {
        return Chats.isSupported(context);
    }

    /** A contactable participant of the ride. */
    public static final class Person {

        /** Role word, e.g. {@code "doctor"}. */
        public final String role;
        public final String name;
        public final String phone;
        /** The run id; {@code 0} when unknown. */
        public final long runId;
        /** The order id; {@code 0} when unknown. */
        public final long orderId;
        /** The trip name. May be blank. */
        public final String trip;

        public Person(String role, String name, String phone, long runId, long orderId, String trip) {
            this.role = role;
            // Nulls become "" so later phone.isEmpty() checks cannot fail. role is kept as given,
            // and doctor() tolerates null.
            this.name = name == null ? "" : name;
            this.phone = phone == null ? "" : phone;
            this.runId = runId;
            this.orderId = orderId;
            this.trip = trip == null ? "" : trip;
        }

        boolean doctor() {
            return "doctor".equals(role);
        }
    }

    /** Call a participant in our chat, or dial their number when we cannot. */
    public static void call(Context context, Person person) {
        open(context, person, "call");
    }

    /** Text a participant in our chat, or hand the number to the messaging app when we cannot. */
    public static void chat(Context context, Person person) {
        open(context, person, "chat");
    }

    /** Video-call a participant in our chat, or dial their number when we cannot. */
    public static void video(Context context, Person person) {
        open(context, person, "video");
    }

    /**
     * The single decision behind every action: our chat by the participant's own id (client by
     * order, doctor by run) when chats are available, an external app by their number otherwise.
     */
    private static void open(Context context, Person person, String mode) {
        Chats.Contact contact = new Chats.Contact(person.name, person.role, person.trip, null);
        // The order id is checked first, so a doctor that carries an order id opens the client
        // chat.
        if (inApp(context) && person.orderId > 0) {
            Chats.client(context, person.orderId, mode, contact, person.phone);
            return;
        }
        // A doctor chat needs both the "doctor" role and a run id.
        if (inApp(context) && person.doctor() && person.runId > 0) {
            Chats.doctor(context, person.runId, mode, contact, person.phone);
            return;
        }
        // Reached only when no in-app chat applies.
        if (person.phone.isEmpty()) {
            toast(context, context.getString(R.string.trips_contact_unreachable, person.name));
            return;
        }
        // Only the chat action goes to SMS; call and video both dial.
        if ("chat".equals(mode)) {
            open(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + person.phone)));
            return;
        }
        Chats.dial(context, person.phone);
    }

    /**
     * Opens the default messaging app with every number in the recipient field. An empty list
     * says so rather than opening an empty form.
     */
    public static void textAll(Context context, List<String> phones) {
        // An empty list toasts; the list itself must not be null.
        if (phones.isEmpty()) {
            toast(context, context.getString(R.string.trips_contact_no_phones));
            return;
        }
        // All numbers are joined with commas into one smsto: address.
        open(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(",", phones))));
    }

    /** Starts an external activity, possibly from outside an activity context. */
    public static void open(Context context, Intent intent) {
        try {
            // NEW_TASK lets this start an activity from a non-Activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            toast(context, context.getString(R.string.trips_contact_no_app));
        }
    }

    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
