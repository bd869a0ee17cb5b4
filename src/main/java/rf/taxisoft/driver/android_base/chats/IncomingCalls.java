package rf.taxisoft.driver.android_base.chats;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import one.sozv.chatkit.call.SozvIncomingCallNotification;
import one.sozv.chatkit.call.SozvTenantCall;
import one.sozv.chatkit.call.SozvTenantCallArgs;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.OverlayHelper;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.push.PushNotifier;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

// Calls from the staff, ringing at the top of the screen.
//
// Two call sources come through pushes:
//  — a dispatcher call, answered and declined through the paths the push
//    carries, with a single-use pickup token,
//  — a room call, answered through the room link from the push (or the
//    room found among the rooms) and declined through the room.
//
// Ringing uses the SDK's in-app incoming screen
// (`SozvTenantCall.showIncoming`) with a placeholder call; after answering,
// the room itself is presented.
public final class IncomingCalls {

    private static final String TAG = "FleetCalls";

    static final int NOTIFICATION_ID = 7301;
    static final String CHANNEL = "incoming_calls";

    // Actions and extras of the activity trampoline: raising the call over
    // other apps and the notification buttons.
    static final String ACTION_RAISE = "raise";
    static final String ACTION_ACCEPT = "accept";
    static final String ACTION_DECLINE = "decline";
    static final String EXTRA_ACTION = "incoming_call_action";
    static final String EXTRA_CALL_ID = "incoming_call_id";
    static final String EXTRA_DATA = "incoming_call_data";

    // Extra ringing time of a dispatcher call past its expiry.
    private static final long GRACE_MS = 8_000L;
    // How long a room call rings.
    private static final long ROOM_RING_MS = 45_000L;

    // Attempts at a request while the session is not up yet.
    private static final int SESSION_TRIES = 5;

    private static final String PREFS = "incoming_calls";
    private static final String PREF_MISSED_HIDDEN = "missed_without_notifications";

    private static final Handler main = new Handler(Looper.getMainLooper());

    // «call id → when it was finished»: a late push for a finished call
    // must not ring again.
    private static final Map<String, Long> finished = new LinkedHashMap<>();

    @Nullable private static Active active;
    @Nullable private static Ringtone ringtone;
    // Kept for callbacks that decline without a context of their own.
    @Nullable private static Context appContext;

    private IncomingCalls() {
    }

    // --- entry points ---

    public static boolean handle(Context context, Map<String, String> data,
                                 String title, String body) {
        if (data == null) {
            return false;
        }
        Map<String, String> clean = clean(data);
        boolean staffCall = isDispatcherCall(clean);
        boolean callPush = staffCall || isRoomCall(clean);
        // Call pushes and other pushes ask different transport checks. When the SDK is not the
        // transport, OwnIncomingCalls gets the raw, uncleaned data.
        boolean ours = callPush ? CallTransport.sdkForPush(context) : CallTransport.sdk(context);
        if (!ours) {
            return OwnIncomingCalls.handle(context, data, title, body);
        }
        if (!callPush) {
            return false;
        }
        if (!Chats.isSupported(context)) {
            // Unsupported: a dispatcher push is still reported as handled, while a room push is
            // left to the caller.
            return staffCall;
        }
        // Returning false leaves a room push during a native call to the caller.
        if (!staffCall && NativeCalls.isActive()) {
            return false;
        }
        Context app = appContext = context.getApplicationContext();
        String action = lower(clean.get("action"));
        Log.i(TAG, "push " + (staffCall ? "dispatcher" : "room") + " action=" + action
                + " call=" + clean.get("callId"));
        // Handling moves to the main looper, where this class's timeouts and retries also run.
        // That way the static state is changed from one thread.
        main.post(() -> {
            try {
                if (staffCall && "cancel".equals(action)) {
                    cancel(app, clean.get("callId"));
                } else {
                    ring(app, parse(app, clean, title, body, staffCall));
                }
            } catch (RuntimeException e) {
                // A bad push must not crash the caller.
                Log.w(TAG, "push failed", e);
            }
        });
        // True even if ring later drops the call; the push counts as consumed.
        return true;
    }

    static boolean isDispatcherCall(Map<String, String> clean) {
        return "dispatcher_call".equals(clean.get("type")) || "dispatcher.room_call".equals(clean.get("source"));
    }

    static boolean isRoomCall(Map<String, String> data) {
        String mode = data.get("communication_mode");
        if (!"call".equals(mode) && !"hybrid".equals(mode)) {
            return false;
        }
        // A chat message in a call-mode room is not a call.
        if (data.containsKey("message_id")) {
            return false;
        }
        // The room may come as a direct URL, an id or a token.
        return notEmpty(data.get("room_direct_url")) || notEmpty(data.get("room_id"))
                || notEmpty(data.get("room_token"));
    }

    static Call parse(Context c, Map<String, String> data, @Nullable String title,
                      @Nullable String body, boolean staffCall) {
        String name = caller(c, data, title);
        if (staffCall) {
            // Without the id, the single-use token and the answer path the
            // call cannot be accepted, so it does not ring.
            String id = first(data, "callId", "call_id");
            String token = first(data, "pickupToken", "pickup_token");
            String answer = apiPath(first(data, "answerUrl", "answer_url", "answer_path"));
            if (id == null || token == null || answer == null
                    || !flag(data.get("room_call"))) {
                return null;
            }
            return new Call(id, true, data, name, first(data, "provider_name", "handle"),
                    flag(data.get("video")), date(data.get("expiresAt")), token, answer,
                    apiPath(first(data, "declineUrl", "decline_url", "decline_path")),
                    null, null, first(data, "dispatcher_call_room_id"), null, "agent");
        }
        String token = data.get("room_token");
        String roomId = data.get("room_id");
        // The id prefers the token, then the room id, then the hash of the direct URL. Repeated
        // pushes for the same room therefore map to the same id. isRoomCall ensures at least one
        // of the three is present.
        String id = "room-" + (token != null ? token
                : roomId != null ? roomId : String.valueOf(data.get("room_direct_url")).hashCode());
        // The subtitle: the trip number, or the brand without an order.
        String orderId = data.get("order_id");
        String subtitle = orderId == null
                ? c.getString(R.string.brand_name)
                : c.getString(R.string.chats_trip, "#" + orderId);
        return new Call(id, false, data, name, subtitle, "hybrid".equals(data.get("communication_mode")),
                System.currentTimeMillis() + ROOM_RING_MS, null, null, null,
                data.get("room_direct_url"), token, roomId, orderId, data.get("initiator_role"));
    }

    // Trimmed push data without empty and "null" values.
    static Map<String, String> clean(Map<String, String> data) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String value = entry.getValue();
            // A literal "null" counts as absent, like an empty value. Values are stored trimmed.
            if (notEmpty(value) && !"null".equals(value.trim())) {
                out.put(entry.getKey(), value.trim());
            }
        }
        return out;
    }

    // The caller's name: from the push, else the initiator's role, else the
    // push title, else a generic «incoming call».
    static String caller(Context c, Map<String, String> data, @Nullable String title) {
        boolean staffCall = isDispatcherCall(data);
        if (staffCall && notEmpty(data.get("name"))) {
            return data.get("name").trim();
        }
        String[] keys = {"initiator_name", "caller_name", "counterparty_name"};
        for (String key : keys) {
            if (notEmpty(data.get(key))) {
                return data.get(key).trim();
            }
        }
        String role = initiator(c, staffCall ? "agent" : data.get("initiator_role"));
        if (role != null) {
            return role;
        }
        if (notEmpty(title)) {
            return title.trim();
        }
        return c.getString(R.string.chats_incoming_call);
    }

    @Nullable
    private static String initiator(Context c, @Nullable String role) {
        String key;
        if ("client".equals(role)) {
            key = "passenger";
        } else if ("agent".equals(role) || "admin".equals(role)) {
            key = "support";
        } else {
            key = null;
        }
        if (key == null) {
            return null;
        }
        String label = Chats.role(c, key);
        if (label.isEmpty()) {
            return null;
        }
        return label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1);
    }

    // --- state ---

    private static void ring(Context c, @Nullable Call call) {
        pruneFinished();
        if (call == null) {
            Log.i(TAG, "ring dropped: not a room call");
            return;
        }
        // A repeated push for the ringing call only brings its screen back.
        Active cur = active;
        if (cur != null && cur.call.id.equals(call.id)) {
            // A repeated push only brings the incoming screen back while the call is still ringing
            // and the app is in the foreground. In every other case it is ignored.
            if (cur.phase == Phase.RINGING && isForeground(c)) {
                showIncoming(hostContext(c), cur);
            }
            return;
        }
        // expiresAt 0 means no expiry is known. A call with less than 1 s left is dropped rather
        // than flashed.
        boolean expired = call.expiresAt > 0 && call.expiresAt - System.currentTimeMillis() < 1_000L;
        // Only one call rings at a time. A second call, or one arriving during a native call, is
        // dropped without notice.
        if (expired || finished.containsKey(call.id) || cur != null || NativeCalls.isActive()) {
            Log.i(TAG, "ring dropped call=" + call.id
                    + " expired=" + expired
                    + " busy=" + (cur != null || NativeCalls.isActive()));
            return;
        }
        Active created = new Active(call);
        // `active` is set before the timeout and the notification, so that finish below can clear
        // it.
        active = created;
        armTimeout(created);
        if (!isForeground(c)) {
            Log.i(TAG, "ring background call=" + call.id);
            if (!postNotification(c, call)) {
                // A ring that cannot be delivered ends right away; the
                // driver is told about it the next time
                // (`sayIfMissedWithoutNotifications`).
                Log.w(TAG, "ring dropped call=" + call.id + ": notifications not postable");
                c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putBoolean(PREF_MISSED_HIDDEN, true).apply();
                // No retry; the preference flag makes the next sayIfMissedWithoutNotifications
                // explain the miss.
                finish(created, "no-notification");
            } else {
                raiseOverApps(c, call);
            }
            return;
        }
        Log.i(TAG, "ring foreground call=" + call.id);
        startRingtone(c);
        if (!showIncoming(hostContext(c), created)) {
            finish(created, "show-failed");
        }
    }

    // With the screen on and unlocked, the call screen is raised over other
    // apps through the activity trampoline, if that is allowed; otherwise
    // the background ring is only the heads-up notification.
    private static void raiseOverApps(Context c, Call call) {
        // Only with the screen on and unlocked; otherwise the heads-up alone rings.
        if (!screenInUse(c)) {
            return;
        }
        // Starting an activity from the background needs the «over other apps» permission.
        if (!OverlayHelper.checkPermission(c)) {
            Log.i(TAG, "ring background call=" + call.id
                    + ": heads-up only (no «over other apps»)");
            return;
        }
        try {
            c.startActivity(trampolineIntent(c, call, ACTION_RAISE));
            Log.i(TAG, "ring background call=" + call.id + ": raised over other apps");
        } catch (RuntimeException e) {
            Log.w(TAG, "raise over other apps failed call=" + call.id, e);
        }
    }

    private static boolean screenInUse(Context c) {
        PowerManager power = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        return power != null && power.isInteractive()
                && (keyguard == null || !keyguard.isKeyguardLocked());
    }

    // The server cancelled a call that was still ringing — bring the
    // notification and the incoming screen back down.
    private static void cancel(Context c, @Nullable String callId) {
        Active cur = active;
        // A cancel for a call that is not the active one only marks it finished. A cancel without
        // an id applies to the active call.
        if (cur == null || (callId != null && !cur.call.id.equals(callId))) {
            if (callId != null) {
                finished.put(callId, System.currentTimeMillis()); // a late push must not ring it
            }
            if (cur == null) {
                // A notification without internal state may still hang
                // around after a process restart — it must go down.
                NotificationManagerCompat.from(c).cancel(NOTIFICATION_ID);
            }
            return;
        }
        // Once answered, a cancel from the server no longer ends the call here.
        if (cur.phase != Phase.RINGING) {
            return;
        }
        Log.i(TAG, "cancel call=" + callId);
        finish(cur, "cancel");
    }

    // --- trampoline (tap on the notification, raise over other apps) ---

    // After a process restart the call is restored from the intent extras;
    // a tap on a call already gone explains what happened.
    static void onTrampoline(Activity activity, @Nullable Intent intent) {
        appContext = activity.getApplicationContext();
        String callId = intent == null ? null : intent.getStringExtra(EXTRA_CALL_ID);
        String action = intent == null ? null : intent.getStringExtra(EXTRA_ACTION);
        // Declining needs no active call: it closes the notification and
        // tells the server.
        if (ACTION_DECLINE.equals(action)) {
            declineFromNotification(activity, intent, callId);
            return;
        }
        Active cur = active;
        // Restoring after a process restart requires a call with the same id that has not
        // finished, has not expired, and does not overlap a native call.
        if (cur == null && callId != null && !finished.containsKey(callId)) {
            Call call = fromExtras(activity, intent);
            if (call != null && call.id.equals(callId) && call.expiresAt > System.currentTimeMillis()
                    && !NativeCalls.isActive()) {
                cur = new Active(call);
                active = cur;
                armTimeout(cur);
            }
        }
        boolean raise = ACTION_RAISE.equals(action);
        // Raising applies only to the same call while it is still ringing. A stale raise does
        // nothing and shows no toast.
        if (raise && (cur == null || !cur.call.id.equals(callId) || cur.phase != Phase.RINGING)) {
            return;
        }
        if (cur == null || !cur.call.id.equals(callId)) {
            // The call is gone already — take the notification down and
            // say so.
            NotificationManagerCompat.from(activity).cancel(NOTIFICATION_ID);
            if (callId != null) {
                Toast.makeText(activity, R.string.chats_incoming_gone, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (cur.phase != Phase.RINGING) {
            // Already answered — just bring the call screen into view.
            SozvTenantCall.expand(activity);
            return;
        }
        if (!showIncoming(activity, cur)) {
            finish(cur, "show-failed");
            return;
        }
        if (raise) {
            // The notification of the background ring must not keep
            // showing on top of the ringing screen.
            NotificationManagerCompat.from(activity).cancel(NOTIFICATION_ID);
            // The background ring had only the notification's sound, so the ringtone starts once
            // the screen is up.
            startRingtone(activity.getApplicationContext());
        } else if (ACTION_ACCEPT.equals(action)) {
            // Answer as if the green button of the incoming screen were
            // pressed.
            NotificationManagerCompat.from(activity).cancel(NOTIFICATION_ID);
            // Without a ringing incoming screen this does nothing; the call stays on the screen
            // shown above.
            if (!SozvTenantCall.answerIncoming(activity)) {
                Log.i(TAG, "accept from notification: not ringing");
            }
        }
    }

    @Nullable
    private static Call fromExtras(Context c, @Nullable Intent intent) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_DATA);
        if (bundle == null) {
            return null;
        }
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        boolean staffCall = isDispatcherCall(data);
        boolean roomCall = isRoomCall(data);
        if (!staffCall && !roomCall) {
            return null;
        }
        return parse(c, data, null, null, staffCall);
    }

    // «Decline» in the call notification: a known ringing call is declined
    // as on the screen; otherwise the call is restored from the extras and
    // declined on the server.
    private static void declineFromNotification(Activity activity, @Nullable Intent intent,
                                                @Nullable String callId) {
        NotificationManagerCompat.from(activity).cancel(NOTIFICATION_ID);
        Active cur = active;
        if (cur != null && cur.call.id.equals(callId)) {
            if (cur.phase != Phase.RINGING) {
                return;
            }
            Log.i(TAG, "decline from notification call=" + callId);
            // Drop the placeholder call the SDK is showing — only if it is
            // ours.
            if (cur.shown && placeholderId(cur.call).equals(SozvTenantCall.getCurrentCallId())) {
                endPlaceholder(cur);
            }
            if (active == cur) {
                declined(cur);
            }
            return;
        }
        // Another call is active, there is no id, or the call already finished: the notification
        // is taken down and nothing else happens.
        if (cur != null || callId == null || finished.containsKey(callId)) {
            return;
        }
        Call call = fromExtras(activity, intent);
        if (call == null || !call.id.equals(callId)) {
            return;
        }
        // Marked finished before the request, so that a push arriving during the request cannot
        // ring it.
        finished.put(callId, System.currentTimeMillis()); // a late push must not ring it again
        postDecline(activity.getApplicationContext(), call, false);
    }

    // The id of the placeholder call shown while ringing.
    private static String placeholderId(Call call) {
        // Derived from the same "pending-" token that showIncoming passes as roomToken.
        return SozvTenantCall.callIdFor("pending-" + call.id);
    }

    // --- incoming screen (SDK call-ui) ---

    private static boolean showIncoming(Context ui, Active created) {
        Call call = created.call;
        Map<String, Object> args = new HashMap<>();
        // `SozvTenantCallArgs.fromMap` requires these fields, although there
        // is no room yet while ringing.
        args.put("apiBaseUrl", "https://pending.invalid");
        args.put("roomToken", "pending-" + call.id);
        args.put("participantToken", "pending");
        args.put("role", "callee");
        args.put("contactName", call.name);
        args.put("isVideo", call.video);
        args.put("isDarkTheme", Ui.DARK);
        args.put("locale", NativeCalls.language(ui));
        args.put("accentColor", ContextCompat.getColor(ui, R.color.ui_accent));
        if (call.subtitle != null) {
            args.put("subtitle", call.subtitle);
        }
        SozvTenantCallArgs tenantArgs = SozvTenantCallArgs.fromMap(args);
        if (tenantArgs == null) {
            return false;
        }
        Context app = ui.getApplicationContext();
        try {
            SozvTenantCall.showIncoming(ui, tenantArgs,
                    // Decline with a chat.
                    () -> {
                        // Only marks the wish. The decline callback that follows sends it with the
                        // decline.
                        if (active == created && created.phase == Phase.RINGING) {
                            created.declineWithChat = true;
                        }
                    },
                    () -> placeholderEnded(app, created),
                    () -> declined(created),
                    () -> accepted(app, created));
            created.shown = true;
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "showIncoming failed", e);
            return false;
        }
    }

    // --- answering ---

    private static void accepted(Context app, Active created) {
        // Answering is accepted once, and only from RINGING.
        if (active != created || created.phase != Phase.RINGING) {
            return;
        }
        created.phase = Phase.ANSWERING;
        stopRinging(app, created);
        Log.i(TAG, "answer call=" + created.call.id + " video=" + created.call.video);
        // The microphone is asked for before the answer request.
        if (SozvTenantCall.hasMicrophonePermission(app)) {
            answer(app, created);
            return;
        }
        NativeCallStartActivity.askMicrophone(app, created.call.video, granted -> {
            // The permission answer may come after the call has finished or moved on.
            if (active != created || created.phase != Phase.ANSWERING) {
                return;
            }
            if (granted) {
                answer(app, created);
            } else {
                microphoneDenied(app, created);
            }
        });
    }

    private static void microphoneDenied(Context app, Active created) {
        if (active != created) {
            return;
        }
        Log.i(TAG, "microphone denied call=" + created.call.id);
        endPlaceholder(created);
        finish(created, "no-microphone");
        // The server is told, because the driver pressed answer but cannot talk.
        postDecline(app, created.call, false);
        Toast.makeText(app, R.string.chats_incoming_no_mic, Toast.LENGTH_LONG).show();
    }

    private static void answer(Context app, Active created) {
        if (created.call.dispatcher) {
            postAnswer(app, created);
        } else {
            answerRoom(app, created);
        }
    }

    // A dispatcher call: the server takes the single-use token and returns
    // the room.
    private static void postAnswer(Context app, Active created) {
        Active state = created;
        if (active != state || state.phase != Phase.ANSWERING) {
            return;
        }
        // Lets placeholderEnded defer its decline until this request returns.
        state.answerInFlight = true;
        JSONObject body = new JSONObject();
        put(body, "pickup_token", state.call.pickupToken);
        withSession(app, "POST", state.call.answerPath, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                state.answerInFlight = false;
                // Checked before the active test. When the placeholder ended while this request
                // was in flight, finish has already cleared `active`, yet the server has taken the
                // token and still needs the decline.
                if (state.declineAfterAnswer) {
                    state.declineAfterAnswer = false;
                    postDecline(app, state.call, false);
                    return;
                }
                // The call may have finished during the request.
                if (active != state || state.phase != Phase.ANSWERING) {
                    return;
                }
                JSONObject data = TripData.data(json);
                if (!presentRoom(app, state, data.optString("room_url"),
                        data.optString("room_token"),
                        data.optString("contact_name"), data.optString("subtitle"),
                        data.has("is_video") ? data.optBoolean("is_video") : state.call.video,
                        dispatcherChat(app, data.optJSONObject("chat")))) {
                    failAnswer(app, state);
                }
            }

            @Override
            public void onError(String message) {
                state.answerInFlight = false;
                Log.w(TAG, "answer failed: " + message);
                if (state.declineAfterAnswer) {
                    state.declineAfterAnswer = false;
                    postDecline(app, state.call, false);
                    return;
                }
                failAnswer(app, state);
            }
        });
    }

    // A room call: the room comes with the push, or is looked up among the
    // rooms.
    private static void answerRoom(Context app, Active created) {
        Call call = created.call;
        Runnable chat = roomChat(app, call, call.roomUrl, call.roomToken);
        // The push already names a room, so no lookup is needed.
        if (SozvRoomLink.parse(call.roomUrl, call.roomToken) != null) {
            if (!presentRoom(app, created, call.roomUrl, call.roomToken,
                    null, null, call.video, chat)) {
                failAnswer(app, created);
            }
            return;
        }
        // No room in the push: look for it among the rooms by id or token.
        withSession(app, "GET", "/api/sozv/rooms?limit=50", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (active != created || created.phase != Phase.ANSWERING) {
                    return;
                }
                JSONObject room = findRoom(TripData.data(json).optJSONArray("items"), call);
                if (room == null || !presentRoom(app, created, room.optString("room_url"),
                        room.optString("room_token"), null, null, call.video,
                        roomChat(app, call, room.optString("room_url"), room.optString("room_token")))) {
                    failAnswer(app, created);
                }
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "rooms for the incoming call: " + message);
                failAnswer(app, created);
            }
        });
    }

    // Our call among the rooms: by id or by token.
    @Nullable
    private static JSONObject findRoom(@Nullable JSONArray items, Call call) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // The id is compared in its decimal form, so a pushed id with leading zeros does not
            // match.
            if (call.roomId != null && call.roomId.equals(String.valueOf(item.optLong("id")))) {
                return item;
            }
            // Tokens match regardless of case.
            if (call.roomToken != null && call.roomToken.equalsIgnoreCase(item.optString("room_token"))) {
                return item;
            }
        }
        return null;
    }

    private static boolean presentRoom(Context c, Active created,
                                       @Nullable String roomUrl, @Nullable String token,
                                       @Nullable String contactName, @Nullable String subtitle,
                                       boolean video, @Nullable Runnable chat) {
        SozvRoomLink room = SozvRoomLink.parse(roomUrl, token);
        if (room == null) {
            Log.w(TAG, "answer without a room");
            return false;
        }
        Call call = created.call;
        String name = notEmpty(contactName) ? contactName : call.name;
        String role = call.dispatcher ? "support" : "";
        String order = call.orderId != null ? "#" + call.orderId : "";
        SozvTenantCallArgs args = NativeCalls.args(c, room,
                new Chats.Contact(name, role, order, null), video, false,
                notEmpty(subtitle) ? subtitle : call.subtitle);
        if (args == null) {
            return false;
        }
        // LIVE and `presenting` are set before present, which replaces the placeholder. End
        // callbacks fired during the switch are then ignored by placeholderEnded and liveEnded.
        created.presenting = true;
        created.phase = Phase.LIVE;
        boolean shown;
        try {
            ConnectGuard.watch(c, SozvTenantCall.present(hostContext(c), args, chat, () -> liveEnded(created)));
            shown = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "present failed", e);
            shown = false;
        }
        created.presenting = false;
        if (!shown) {
            try {
                SozvTenantCall.end();
            } catch (RuntimeException ignored) {
            }
            finish(created, "present-failed");
            Toast.makeText(c, R.string.chats_room_failed, Toast.LENGTH_LONG).show();
        }
        // True here also covers a failed present, because finish and the toast have already run. A
        // false return would make the caller report the failure a second time.
        return true;
    }

    private static void failAnswer(Context app, Active created) {
        if (active != created) {
            return;
        }
        endPlaceholder(created);
        finish(created, "answer-failed");
        Toast.makeText(app, R.string.chats_incoming_answer_failed, Toast.LENGTH_LONG).show();
    }

    // --- decline ---

    private static void declined(Active created) {
        if (active != created || created.phase != Phase.RINGING) {
            return;
        }
        Log.i(TAG, "decline call=" + created.call.id);
        Context app = appContext;
        finish(created, "declined");
        if (app != null) {
            postDecline(app, created.call, created.declineWithChat);
        }
    }

    // Tells the server about the decline: a dispatcher call through its
    // decline path with the pickup token, a room call through the room's
    // decline endpoint. With `wantsChat` the chat is opened afterwards.
    private static void postDecline(Context app, Call call, boolean wantsChat) {
        if (call.dispatcher) {
            if (call.declinePath == null) {
                // Without a decline path there is nowhere to send it.
                return;
            }
            JSONObject body = new JSONObject();
            put(body, "pickup_token", call.pickupToken);
            if (wantsChat) {
                put(body, "with_chat", true);
            }
            withSession(app, "POST", call.declinePath, body, new ShiftsApi.Callback() {
                @Override
                public void onSuccess(JSONObject json) {
                    if (!wantsChat) {
                        return;
                    }
                    JSONObject chat = TripData.data(json).optJSONObject("chat");
                    Runnable opening = dispatcherChat(app, chat);
                    if (opening != null) {
                        opening.run();
                    } else {
                        Toast.makeText(app, R.string.chats_cannot_open, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String message) {
                    Log.w(TAG, "decline failed: " + message);
                }
            });
            return;
        }
        if (call.roomId == null) {
            Log.w(TAG, "decline: the push has no room id");
        } else {
            JSONObject body = new JSONObject();
            put(body, "reason", "declined");
            withSession(app, "POST", "/api/sozv/rooms/" + call.roomId + "/decline", body, new ShiftsApi.Callback() {
                @Override
                public void onSuccess(JSONObject json) {
                    Log.i(TAG, "room call declined room=" + call.roomId);
                }

                @Override
                public void onError(String message) {
                    Log.w(TAG, "room decline failed: " + message);
                }
            });
        }
        // The chat opens even when the decline could not be sent for lack of a room id.
        if (wantsChat) {
            // The room's chat opens without waiting for the decline answer.
            Runnable chat = roomChat(app, call, call.roomUrl, call.roomToken);
            if (chat != null) {
                chat.run();
            }
        }
    }

    // Opens the chat the server returned, minimizing the call first.
    @Nullable
    private static Runnable dispatcherChat(Context app, @Nullable JSONObject chat) {
        // Without a room URL there is no chat to open; the decline path then shows «cannot open».
        if (chat == null || chat.optString("room_url").isEmpty()) {
            return null;
        }
        Chats.Contact contact = new Chats.Contact(
                TripData.value(chat, "counterparty_name", app.getString(R.string.chats_support_team)),
                "support", chat.optLong("order_id") > 0 ? "#" + chat.optLong("order_id") : "",
                chat.optString("counterparty_avatar", null));
        return () -> {
            if (SozvTenantCall.isActive()) {
                SozvTenantCall.minimize();
            }
            Chats.openRoom(app, chat, contact);
        };
    }

    // Where the «message» from the call screen leads: the room's chat, the
    // support chat, or the client chat of the order; null without one.
    @Nullable
    private static Runnable roomChat(Context c, Call call, @Nullable String roomUrl, @Nullable String roomToken) {
        Chats.Contact contact = call.contact();
        if (SozvRoomLink.parse(roomUrl, roomToken) != null) {
            long roomId;
            try {
                roomId = call.roomId != null ? Long.parseLong(call.roomId) : 0L;
            } catch (NumberFormatException e) {
                roomId = 0L;
            }
            long id = roomId;
            return () -> {
                if (SozvTenantCall.isActive()) {
                    SozvTenantCall.minimize();
                }
                Chats.openChat(c, roomUrl, roomToken, contact, id, null);
            };
        }
        // A call started by staff leads to the support chat, even without a room.
        if ("agent".equals(call.initiator) || "admin".equals(call.initiator)) {
            return () -> Chats.support(c, "chat");
        }
        long orderId;
        try {
            orderId = call.orderId != null ? Long.parseLong(call.orderId) : 0L;
        } catch (NumberFormatException e) {
            orderId = 0L;
        }
        // A client chat needs a positive, parseable order id and a client initiator.
        if (orderId <= 0 || !"client".equals(call.initiator)) {
            return null;
        }
        long id = orderId;
        return () -> Chats.client(c, id, "chat", contact, null);
    }

    // The placeholder call ended before the room was opened. If it was
    // being answered, the server is told about the decline — after the
    // answer request, if one is still in flight.
    private static void placeholderEnded(Context app, Active created) {
        if (created.presenting || active != created
                || (created.phase != Phase.RINGING && created.phase != Phase.ANSWERING)) {
            return;
        }
        // While ANSWERING the answer may already have reached the server, so a call that ends here
        // has to be declined. While RINGING nothing was sent, and finishing is enough.
        boolean swallowed = created.phase == Phase.ANSWERING;
        finish(created, "ended-before-room");
        if (swallowed) {
            // A decline sent now could reach the server before the pickup token is used. It is
            // deferred until the answer returns.
            if (created.answerInFlight) {
                // The decline runs once the answer returns (`postAnswer`).
                created.declineAfterAnswer = true;
            } else {
                postDecline(app, created.call, false);
            }
        }
    }

    // The call ended inside the room.
    private static void liveEnded(Active created) {
        if (active != created || created.presenting) {
            return;
        }
        finish(created, "ended");
    }

    // --- lifecycle of the active call ---

    private static void endPlaceholder(Active created) {
        // Ending the placeholder fires its end callback. `presenting` makes placeholderEnded
        // return early, so the caller's own finish and decline run instead.
        created.presenting = true; // keeps placeholderEnded out of this end
        try {
            SozvTenantCall.end();
        } catch (RuntimeException ignored) {
        }
        created.presenting = false;
    }

    private static void armTimeout(Active created) {
        // A call with no expiry rings ROOM_RING_MS from now. A dispatcher call that expires in 20
        // s rings for 28 s. The delay is never under 1 s.
        long expiresAt = created.call.expiresAt > 0 ? created.call.expiresAt
                : System.currentTimeMillis() + ROOM_RING_MS;
        // A dispatcher call rings GRACE_MS longer.
        if (created.call.dispatcher) {
            expiresAt += GRACE_MS;
        }
        Runnable timeout = () -> {
            if (active == created && created.phase == Phase.RINGING) {
                finish(created, "timeout");
            }
        };
        created.timeout = timeout;
        main.postDelayed(timeout, Math.max(1_000L, expiresAt - System.currentTimeMillis()));
    }

    private static void finish(Active created, String reason) {
        if (active != created) {
            return;
        }
        Log.i(TAG, "finish call=" + created.call.id + " reason=" + reason + " phase=" + created.phase);
        active = null;
        // Every finished call is remembered, so that a late or repeated push for it does not ring
        // again.
        finished.put(created.call.id, System.currentTimeMillis());
        if (created.timeout != null) {
            main.removeCallbacks(created.timeout);
        }
        created.timeout = null;
        stopRingtone();
        Context app = appContext;
        if (app != null) {
            NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID);
        }
        // The placeholder call is ours to end only while ringing.
        if (created.phase == Phase.RINGING && created.shown) {
            try {
                SozvTenantCall.end();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void stopRinging(Context c, Active created) {
        if (created.timeout != null) {
            main.removeCallbacks(created.timeout);
        }
        created.timeout = null;
        stopRingtone();
        NotificationManagerCompat.from(c).cancel(NOTIFICATION_ID);
    }

    private static void pruneFinished() {
        long cutoff = System.currentTimeMillis() - 600_000L;
        // Entries are kept for 10 minutes (600_000 ms). Pruning runs only when a push arrives in
        // ring.
        finished.values().removeIf(at -> at < cutoff);
    }

    // --- notification (ring in the background) ---

    // Returns `false` if the ring cannot be delivered: notifications are
    // off or the channel is blocked.
    private static boolean postNotification(Context c, Call call) {
        if (!PushNotifier.canPost(c) || !NotificationManagerCompat.from(c).areNotificationsEnabled()) {
            return false;
        }
        String channel = SozvIncomingCallNotification.ensureCallChannel(
                c, CHANNEL, c.getString(R.string.chats_incoming_channel), ch -> {
                    ch.setDescription(c.getString(R.string.chats_incoming_channel_detail));
                    ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build());
                    ch.enableVibration(true);
                    // The pattern starts with the delay: 0 ms, then 800 ms on, 600 ms off,
                    // repeated once.
                    ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
                    return Unit.INSTANCE;
                });
        // The user turned the channel off.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = c.getSystemService(NotificationManager.class);
            NotificationChannel created = manager == null ? null : manager.getNotificationChannel(channel);
            if (created != null && created.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        PendingIntent open = trampoline(c, call, null, 0);
        PendingIntent answer = trampoline(c, call, ACTION_ACCEPT, 0xACC1);
        PendingIntent decline = trampoline(c, call, ACTION_DECLINE, 0xDEC1);
        // The notification times out together with the call.
        long deadline = (call.expiresAt > 0 ? call.expiresAt
                : System.currentTimeMillis() + ROOM_RING_MS) + (call.dispatcher ? GRACE_MS : 0);
        long timeoutMs = Math.max(1_000L, deadline - System.currentTimeMillis());
        SozvIncomingCallNotification.Spec spec = new SozvIncomingCallNotification.Spec(
                call.name, call.subtitle, call.video, NativeCalls.language(c), null,
                Integer.valueOf(ContextCompat.getColor(c, R.color.ui_accent)),
                R.drawable.ic_stat_push,
                open, open, answer, decline,
                Long.valueOf(timeoutMs), true);
        Notification notification = SozvIncomingCallNotification.INSTANCE.build(c, channel, spec);
        // Before API 26 there are no channels, and the sound is set on the notification itself.
        if (Build.VERSION.SDK_INT < 26) {
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        try {
            NotificationManagerCompat.from(c).notify(NOTIFICATION_ID, notification);
            return true;
        } catch (RuntimeException e) {
            // The notification permission may be revoked between the check
            // and the post.
            Log.w(TAG, "notify failed", e);
            // False here is handled like notifications being off.
            return false;
        }
    }

    // A trampoline intent carries the whole push data, read back by
    // `onTrampoline`.
    private static PendingIntent trampoline(Context c, Call call, @Nullable String action, int request) {
        // PendingIntents that differ only in extras count as the same one, and FLAG_UPDATE_CURRENT
        // would overwrite the extras of one with another's. Mixing a per-action code into the call
        // id's hash keeps «open», «answer» and «decline» separate, and keeps one call's intents
        // apart from another's.
        return PendingIntent.getActivity(c, request ^ call.id.hashCode(), trampolineIntent(c, call, action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent trampolineIntent(Context c, Call call, @Nullable String action) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : call.raw.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        // NEW_TASK lets the activity start from a non-activity context.
        Intent intent = new Intent(c, IncomingCallTrampoline.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra(EXTRA_CALL_ID, call.id)
                .putExtra(EXTRA_DATA, data);
        if (action != null) {
            intent.putExtra(EXTRA_ACTION, action);
        }
        return intent;
    }

    // Tells the driver about a call missed because notifications were off,
    // offering the notification settings.
    public static void sayIfMissedWithoutNotifications(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_MISSED_HIDDEN, false)) {
            return;
        }
        // Cleared first, so the notice is shown at most once per missed call.
        prefs.edit().putBoolean(PREF_MISSED_HIDDEN, false).apply();
        // Notifications work again — nothing to say.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()
                && PushNotifier.canPost(activity)) {
            return;
        }
        try {
            new AlertDialog.Builder(activity, Ui.alertTheme())
                    .setTitle(R.string.chats_incoming_missed_title)
                    .setMessage(R.string.chats_incoming_missed_text)
                    .setPositiveButton(R.string.chats_incoming_missed_settings, (d, w) -> {
                        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        try {
                            activity.startActivity(settings);
                        } catch (RuntimeException ignored) {
                        }
                    })
                    .setNegativeButton(R.string.chats_incoming_missed_later, null)
                    .show();
        } catch (RuntimeException e) {
            Log.w(TAG, "missed-call notice failed", e);
        }
    }

    // --- ringtone while the app is in the foreground ---

    private static void startRingtone(Context c) {
        stopRingtone();
        try {
            Ringtone tone = RingtoneManager.getRingtone(c,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // Assigned before the null check, so a failed lookup leaves no old ringtone behind.
            ringtone = tone;
            // Without a ringtone the incoming screen still shows.
            if (ringtone == null) {
                return;
            }
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            if (Build.VERSION.SDK_INT >= 28) {
                // Looping needs API 28. Below it the ringtone plays once.
                ringtone.setLooping(true);
            }
            ringtone.play();
        } catch (RuntimeException e) {
            Log.w(TAG, "ringtone failed", e);
            ringtone = null;
        }
    }

    private static void stopRingtone() {
        try {
            if (ringtone != null) {
                ringtone.stop();
            }
        } catch (RuntimeException ignored) {
        }
        ringtone = null;
    }

    // In the foreground only with an unlocked screen and a foreground
    // process.
    private static boolean isForeground(Context c) {
        KeyguardManager keyguard = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            return false;
        }
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // A lower importance number means more important, so this accepts foreground and anything
        // above it.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    // The resumed activity, if there is one, else the given context.
    private static Context hostContext(Context c) {
        // A resumed activity is preferred for showing UI, with the given context as fallback.
        Activity top = NativeCallStartActivity.resumedActivity();
        return top != null ? top : c;
    }

    // --- helpers ---

    @Nullable
    private static String first(Map<String, String> data, String... keys) {
        for (String key : keys) {
            if (notEmpty(data.get(key))) {
                return data.get(key).trim();
            }
        }
        return null;
    }

    private static boolean flag(@Nullable String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        // Only "1", "true" and "yes" (any case) count as true; any other value or null is false.
        return "1".equals(v) || "true".equals(v) || "yes".equals(v);
    }

    // The push action; a push without one rings.
    private static String lower(@Nullable String value) {
        if (value == null) {
            // A push without an action counts as a ring.
            return "ring";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    // Epoch seconds or milliseconds, or a date string; 0 when absent.
    static long date(@Nullable String value) {
        if (value == null) {
            return 0L;
        }
        String v = value.trim();
        if (v.matches("^\\d{10,}$")) {
            long number = Long.parseLong(v);
            // Ten or more digits are an epoch number. Below 100_000_000_000 it is taken as
            // seconds, so 1234567890 becomes 1234567890000 ms; a 13-digit value is already
            // milliseconds and is kept. Shorter numbers and other text go to TripData.timestamp; a
            // negative result counts as absent (0).
            return number < 100_000_000_000L ? number * 1000L : number;
        }
        return Math.max(0L, TripData.timestamp(v));
    }

    // The path (with the query) of an absolute URL, or the path itself.
    @Nullable
    static String apiPath(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // A value starting with "/" is kept as it is. For an absolute URL, path
        // /api/calls/7/answer with query a=1 gives /api/calls/7/answer?a=1. Anything else yields
        // null; without an answer path, parse drops the call.
        if (v.startsWith("/")) {
            return v;
        }
        try {
            URI uri = new URI(v);
            String path = uri.getRawPath();
            if (path != null && path.startsWith("/")) {
                if (uri.getRawQuery() == null) {
                    return path;
                }
                return path + "?" + uri.getRawQuery();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static boolean notEmpty(@Nullable String value) {
        // Whitespace-only counts as empty.
        return value != null && !value.trim().isEmpty();
    }

    private static void withSession(Context app, String method, String path, @Nullable JSONObject body,
                                    ShiftsApi.Callback callback) {
        withSession(app, method, path, body, callback, 1);
    }

    // Retries a request while the session is not up yet, asking the app to
    // connect on the first miss.
    private static void withSession(Context app, String method, String path, @Nullable JSONObject body,
                                    ShiftsApi.Callback callback, int attempt) {
        Chats.api(app).request(method, path, body, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onError(String message) {
                // Only a «Reconnect…» error means the session is not up yet. Any other error goes
                // straight to the callback.
                if (message != null && message.startsWith("Reconnect") && attempt < SESSION_TRIES) {
                    Log.i(TAG, path + ": no session yet, again (" + attempt + ")");
                    // The app is asked to connect only on the first miss; later tries just wait.
                    if (attempt == 1 && app.getApplicationContext() instanceof TaxiSoftApp) {
                        ((TaxiSoftApp) app.getApplicationContext()).connectService();
                    }
                    // The waits grow as 2 s, 4 s, 6 s, 8 s. The fifth try sends its error to the
                    // callback, so a request is made at most SESSION_TRIES times, over about 20 s.
                    main.postDelayed(() -> withSession(app, method, path, body, callback, attempt + 1),
                            attempt * 2_000L);
                    return;
                }
                callback.onError(message);
            }
        });
    }

    /**
     * JSON errors are ignored; the key is then missing from the body.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }

    // --- one incoming call ---

    static final class Call {
        final String id;
        final boolean dispatcher;
        /**
         * The cleaned push data, copied into trampoline intents so that the call can be rebuilt
         * after a restart.
         */
        final Map<String, String> raw;
        final String name;
        final String subtitle;
        final boolean video;
        final long expiresAt;
        // A dispatcher call: the single-use token and the answer and
        // decline paths.
        final String pickupToken;
        final String answerPath;
        final String declinePath;
        // A room call: the room's URL, token and id.
        final String roomUrl;
        final String roomToken;
        final String roomId;
        // The order of a room call.
        final String orderId;
        // The initiator's role.
        final String initiator;

        Call(String id, boolean dispatcher, Map<String, String> raw, String name,
             String subtitle, boolean video, long expiresAt,
             @Nullable String pickupToken, @Nullable String answerPath, @Nullable String declinePath,
             @Nullable String roomUrl, @Nullable String roomToken, @Nullable String roomId,
             @Nullable String orderId, @Nullable String initiator) {
            this.id = id;
            this.dispatcher = dispatcher;
            this.raw = raw;
            this.name = name;
            this.subtitle = subtitle;
            this.video = video;
            this.expiresAt = expiresAt;
            this.pickupToken = pickupToken;
            this.answerPath = answerPath;
            this.declinePath = declinePath;
            this.roomUrl = roomUrl;
            this.roomToken = roomToken;
            this.roomId = roomId;
            this.orderId = orderId;
            this.initiator = initiator;
        }

        // The contact shown for the call's chat.
        Chats.Contact contact() {
            // Staff calls are labelled «support»; an order becomes "#" plus its id.
            return new Chats.Contact(name, dispatcher ? "support" : "",
                    orderId != null ? "#" + orderId : "", null);
        }
    }

    /**
     * The order is RINGING → ANSWERING → LIVE; finish ends the call from any phase.
     */
    private enum Phase {RINGING, ANSWERING, LIVE}

    private static final class Active {
        final Call call;
        Phase phase = Phase.RINGING;
        /**
         * `shown` means the SDK has shown this call's placeholder. `presenting` is true while this
         * class ends or replaces the SDK call itself. `answerInFlight` and `declineAfterAnswer`
         * hold a decline until the dispatcher answer returns.
         */
        boolean shown;
        boolean presenting;
        boolean declineWithChat;
        boolean answerInFlight;
        boolean declineAfterAnswer;
        Runnable timeout;

        Active(Call call) {
            this.call = call;
        }
    }
}
