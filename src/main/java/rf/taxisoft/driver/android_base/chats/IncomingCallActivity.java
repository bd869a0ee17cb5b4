/*
 * Full-screen incoming call screen that shows over the lock screen and turns the screen on. It is
 * started from intent() with the push data as extras. If the intent carries an accept or decline
 * flag from a notification button, route acts on it before any layout is built. Otherwise the
 * screen shows the caller's avatar and name, with Decline and Answer buttons. accept first tries
 * the room address from the push. If that fails, it looks the room up by id or token in a list
 * from the server, and shows a toast and closes if nothing starts. A chat action chosen by the
 * initiator's role is handed to the call start.
 */
package rf.taxisoft.driver.android_base.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiScale;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * Полноэкранный экран входящего звонка: показывается поверх экрана блокировки и позволяет
 * принять или отклонить звонок. Действия с кнопок уведомления приходят в интенте
 * ({@link #EXTRA_ACCEPT} / {@link #EXTRA_DECLINE}).
 */
public class IncomingCallActivity extends Activity {

    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_ORDER = "order_id";
    static final String EXTRA_ACCEPT = "accept";
    static final String EXTRA_DECLINE = "decline";
    /** Данные комнаты из пуша: адрес, id и токен. */
    private static final String EXTRA_URL = "room_direct_url";
    private static final String EXTRA_ID = "room_id";
    private static final String EXTRA_TOKEN = "room_token";
    /** Роль того, кто начал звонок. */
    private static final String EXTRA_INITIATOR = "initiator_role";

    private boolean busy;

    /**
     * Push keys are copied one-to-one into extras; a key missing from the map becomes a null
     * extra, which accept and chatWithCaller handle. NEW_TASK is needed because the caller's
     * context may not be an Activity.
     */
    static Intent intent(Context ctx, Map<String, String> data, String name) {
        return new Intent(ctx, IncomingCallActivity.class)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_URL, data.get("room_direct_url"))
                .putExtra(EXTRA_ID, data.get("room_id"))
                .putExtra(EXTRA_TOKEN, data.get("room_token"))
                .putExtra(EXTRA_ORDER, data.get("order_id"))
                .putExtra(EXTRA_INITIATOR, data.get("initiator_role"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UiScale.apply(this, base);
    }

    @Override
    protected void onCreate(Bundle state) {
        Ui.apply(this);
        super.onCreate(state);
        // Показ поверх экрана блокировки и включение экрана.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Экран не гаснет, пока показан входящий звонок.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        Ui.barIcons(getWindow());

        // A notification-button action is handled right away without building the layout. decline
        // finishes at once, while accept may finish only after the room request returns.
        if (route(getIntent())) return;

        String caller = getIntent().getStringExtra(EXTRA_NAME);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Ui.BG);
        int pad = ChatUi.dp(this, 24);
        root.setPadding(pad, ChatUi.dp(this, 96), pad, ChatUi.dp(this, 64));

        root.addView(ChatUi.avatar(this, caller, 112), new LinearLayout.LayoutParams(
                ChatUi.dp(this, 112), ChatUi.dp(this, 112)));

        TextView name = ChatUi.text(this, 28, Ui.TEXT, true);
        name.setGravity(Gravity.CENTER);
        name.setText(caller);
        name.setPadding(0, ChatUi.dp(this, 20), 0, ChatUi.dp(this, 6));
        root.addView(name);

        TextView sub = ChatUi.text(this, 16, Ui.GRAY, false);
        sub.setGravity(Gravity.CENTER);
        sub.setText(getString(R.string.chats_incoming_call_from, getString(R.string.brand_name)));
        root.addView(sub);

        // Растягивающийся промежуток прижимает кнопки к низу экрана.
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 on both columns splits the row into two equal halves.
        actions.addView(labeled(R.drawable.ic_chat_call_end, Ui.RED,
                getString(R.string.chats_incoming_decline), v -> decline()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(labeled(R.drawable.ic_chat_call, Ui.GREEN,
                getString(R.string.chats_incoming_answer), v -> accept()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Действие с кнопки уведомления может прийти новым интентом в уже открытый экран.
        setIntent(intent);
        route(intent);
    }

    private boolean route(Intent intent) {
        // Decline is checked first, so an intent carrying both flags declines.
        if (intent.getBooleanExtra(EXTRA_DECLINE, false)) { decline(); return true; }
        if (intent.getBooleanExtra(EXTRA_ACCEPT, false)) { accept(); return true; }
        return false;
    }

    private LinearLayout labeled(int icon, int color, String caption, View.OnClickListener click) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView disc = ChatUi.roundButton(this, icon, color, caption);
        disc.setOnClickListener(click);
        int size = ChatUi.dp(this, 72);
        col.addView(disc, new LinearLayout.LayoutParams(size, size));
        TextView cap = ChatUi.text(this, 15, Ui.TEXT, false);
        cap.setGravity(Gravity.CENTER);
        cap.setText(caption);
        cap.setPadding(0, ChatUi.dp(this, 8), 0, 0);
        col.addView(cap);
        return col;
    }

    private void decline() {
        OwnIncomingCalls.cancel(this);
        finish();
    }

    private void accept() {
        // accept can be reached both from the button and from a notification intent, so a second
        // call returns while the first is running. busy is never cleared, because every path ends
        // in finish.
        if (busy) return;
        busy = true;
        OwnIncomingCalls.cancel(this);

        Intent in = getIntent();
        String caller = in.getStringExtra(EXTRA_NAME);
        String order = in.getStringExtra(EXTRA_ORDER);
        // The subtitle shows the order as, for example, "#123" for order "123", and is empty when
        // no order id came.
        Chats.Contact contact = new Chats.Contact(caller, "", order == null ? "" : "#" + order, null);
        String url = in.getStringExtra(EXTRA_URL);
        String roomId = in.getStringExtra(EXTRA_ID);
        String token = in.getStringExtra(EXTRA_TOKEN);
        // Built once here and passed to both start attempts below.
        Runnable toChat = chatWithCaller(in.getStringExtra(EXTRA_INITIATOR), order, contact);

        // Сначала пробуем адрес комнаты из пуша.
        if (NativeCalls.start(this, url, token, contact, false, false, toChat)) {
            // A true result from the push address closes this screen; false falls through to the
            // room lookup.
            finish();
            return;
        }
        // Иначе ищем комнату в списке по id или токену; не нашли — сообщаем и закрываемся.
        Chats.api(this).request("GET", "/api/sozv/rooms?limit=50", null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray items = TripData.data(data).optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    // Because && binds tighter than ||, the id and token tests are guarded
                    // separately. For example, roomId "42" matches an item with id 42, and tokens
                    // match regardless of case.
                    if (roomId != null && roomId.equals(String.valueOf(item.optLong("id")))
                            || token != null && token.equalsIgnoreCase(item.optString("room_token"))) {
                        // Uses the room URL and token from the list, not the ones from the push.
                        // If this start fails, the loop goes on to later matching items.
                        if (NativeCalls.start(IncomingCallActivity.this, item.optString("room_url"),
                                item.optString("room_token"), contact, false, false, toChat)) {
                            finish();
                            return;
                        }
                    }
                }
                // Reached when items is missing, nothing matched, or every matching start returned
                // false.
                fail();
            }

            // A failed request ends the same way as an empty result.
            @Override
            public void onError(String error) { fail(); }
        });
    }

    /** Какой чат открыть из звонка: чат поддержки, если звонил агент или администратор;
     *  чат с клиентом по заказу, если звонил клиент; иначе никакой. */
    private Runnable chatWithCaller(String initiator, String orderId, Chats.Contact contact) {
        // The Runnable may run after this Activity has finished, so it captures the application
        // context.
        Context app = getApplicationContext();
        // A call from an agent or admin opens the support chat whatever the order is.
        if ("agent".equals(initiator) || "admin".equals(initiator)) {
            return () -> Chats.support(app, "chat");
        }
        // Stays 0 when the id is missing or not a number. For example, "abc" gives 0 and no client
        // chat, while " 15 " is trimmed to 15.
        long order = 0;
        try { if (orderId != null) order = Long.parseLong(orderId.trim()); } catch (NumberFormatException ignored) { }
        if (order > 0 && "client".equals(initiator)) {
            long target = order;
            return () -> Chats.client(app, target, "chat", contact, null);
        }
        // No matching role or order, so no chat follows the call.
        return null;
    }

    private void fail() {
        Toast.makeText(this, R.string.chats_incoming_gone, Toast.LENGTH_LONG).show();
        finish();
    }
}
