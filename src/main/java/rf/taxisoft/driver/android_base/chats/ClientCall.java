package rf.taxisoft.driver.android_base.chats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * «Позвонить клиенту» — выбор способа связи с клиентом:
 * <ul>
 *   <li>через приложение (sozv);</li>
 *   <li>по телефону;</li>
 *   <li>запрос обратного звонка.</li>
 * </ul>
 * Доступные способы зависят от ответа сервера по заказу и от ограничений администратора.
 */
public final class ClientCall {

    /** Способы связи; эти же значения хранятся в настройках. */
    public static final String SOZV = "sozv";
    public static final String PHONE = "phone";
    public static final String CALLBACK = "callback";
    /** Не выбрано — способ выбирается автоматически. */
    public static final String AUTO = "auto";

    private static final String TAG = "DriverChats";
    private static final String PREFS = "UI";
    private static final String KEY = "client_call_method";
    /** Способы, разрешённые администратором, и способ по умолчанию. */
    private static final String ADMIN_METHODS = "client_call_admin_methods";
    private static final String ADMIN_DEFAULT = "client_call_admin_default";

    /** Сколько живёт закэшированный ответ /communication. */
    static final long TTL_MS = 60_000;

    /**
     * Cache of /communication answers keyed by order id. Entries are only replaced, never removed,
     * and are ignored once they are older than TTL_MS.
     */
    private static final Map<Long, Flags> FLAGS = new ConcurrentHashMap<>();
    /**
     * Order ids with a request in flight. Both callbacks remove the id, so a later prefetch can
     * ask again.
     */
    private static final Map<Long, Boolean> ASKING = new ConcurrentHashMap<>();

    private ClientCall() { }

    /** Сохранённый выбор; пусто и мусор — {@link #AUTO}. */
    public static String chosen(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Свой выбор важнее способа по умолчанию от администратора.
        boolean own = p.contains(KEY);
        // Whether KEY exists decides this, not its value. After choose(ctx, AUTO), the admin
        // default no longer applies. Any value other than the three methods, including an unknown
        // admin default, reads as AUTO.
        String v = p.getString(own ? KEY : ADMIN_DEFAULT, AUTO);
        return SOZV.equals(v) || PHONE.equals(v) || CALLBACK.equals(v) ? v : AUTO;
    }

    /**
     * Запоминает способы, разрешённые администратором ({@code client_call_methods}), и способ
     * по умолчанию ({@code client_call_default}). Без поля {@code client_call_methods} ничего
     * не меняет.
     */
    static void rememberPolicy(Context ctx, JSONObject client) {
        // A missing field keeps the previous policy. An empty array stores an empty string, which
        // allowedByAdmin treats as no restriction.
        if (client == null || !client.has("client_call_methods")) return;
        String allowed = methodsOf(client.optJSONArray("client_call_methods"));
        // The default is stored as sent; chosen() turns unknown values into AUTO.
        String dflt = client.optString("client_call_default", AUTO);
        prefs(ctx).edit()
                .putString(ADMIN_METHODS, allowed)   // может быть пустым — тогда ограничений нет
                .putString(ADMIN_DEFAULT, dflt)
                .apply();
    }

    /** id способов через запятую в порядке массива; неизвестные и повторы отбрасываются. */
    static String methodsOf(JSONArray methods) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; methods != null && i < methods.length(); i++) {
            String m = methods.optString(i, "").trim().toLowerCase(Locale.ROOT);
            // indexOf works as a duplicate check because no method id contains another. Example:
            // ["Phone", " sozv", "phone", "x"] gives "phone,sozv".
            if ((SOZV.equals(m) || PHONE.equals(m) || CALLBACK.equals(m))
                    && sb.indexOf(m) < 0) {
                if (sb.length() > 0) sb.append(',');
                sb.append(m);
            }
        }
        return sb.toString();
    }

    /** Разрешённые администратором способы; без ограничений — все три. */
    public static List<String> offered(Context ctx) {
        List<String> got = allowedByAdmin(ctx);
        if (got != null) return got;
        return Arrays.asList(SOZV, PHONE, CALLBACK);
    }

    /** Что разрешил администратор; {@code null} — ограничений нет (настройка не пришла
     *  или пуста). */
    static List<String> allowedByAdmin(Context ctx) {
        String s = prefs(ctx).getString(ADMIN_METHODS, null);
        if (s == null || s.trim().isEmpty()) return null;
        List<String> out = new ArrayList<>();
        for (String m : s.split(",")) {
            if (!m.trim().isEmpty()) out.add(m.trim());
        }
        // A string of only commas also counts as no restriction.
        return out.isEmpty() ? null : out;
    }

    public static void choose(Context ctx, String method) {
        prefs(ctx).edit().putString(KEY, method).apply();
    }

    /** Выбор способа показываем, только если доступны чаты и клиентский SDK звонков. */
    public static boolean shown(Context ctx) {
        return Chats.isSupported(ctx) && CallTransport.clientSdk(ctx);
    }

    /** Короткая подпись текущего выбора («Авто» или короткое имя способа). */
    public static String summary(Context ctx) {
        switch (chosen(ctx)) {
            case SOZV: return ctx.getString(R.string.client_call_sozv_short);
            case PHONE: return ctx.getString(R.string.client_call_phone_short);
            case CALLBACK: return ctx.getString(R.string.client_call_callback_short);
            default: return ctx.getString(R.string.client_call_auto);
        }
    }

    /** Подпись способа. */
    public static String title(Context ctx, String method) {
        // Every value other than SOZV and PHONE, AUTO included, gets the callback title.
        switch (method) {
            case SOZV: return ctx.getString(R.string.client_call_via_sozv);
            case PHONE: return ctx.getString(R.string.client_call_by_phone);
            default: return ctx.getString(R.string.client_call_request_callback);
        }
    }

    static final class Flags {
        /** Звонок клиенту через приложение возможен. */
        final boolean sozv;
        /** Звонок клиенту по телефону разрешён. */
        final boolean phone;
        /** Телефон клиента из ответа /communication; пусто, если не пришёл. */
        final String clientPhone;
        /**
         * at and TTL_MS are measured on SystemClock.elapsedRealtime(), so wall-clock changes do
         * not affect freshness.
         */
        final long at;

        Flags(boolean sozv, boolean phone, String clientPhone, long at) {
            this.sozv = sozv;
            this.phone = phone;
            this.clientPhone = clientPhone == null ? "" : clientPhone.trim();
            this.at = at;
        }

        boolean fresh(long now) {
            // Example: an entry with at = 1000 is fresh until now = 60999 and stale from 61000.
            return now - at < TTL_MS;
        }
    }

    /** Заранее запрашивает у сервера способы связи для заказа; пока ответ свеж или запрос
     *  уже идёт, повторно не спрашивает. */
    public static void prefetch(Context ctx, long orderId) {
        // There is nothing to ask when the chooser is hidden or the order id is not positive.
        if (!shown(ctx) || orderId <= 0) return;
        Flags cached = FLAGS.get(orderId);
        if (cached != null && cached.fresh(SystemClock.elapsedRealtime())) return;
        // putIfAbsent makes the in-flight check and the mark one atomic step, so concurrent calls
        // send a single request.
        if (ASKING.putIfAbsent(orderId, Boolean.TRUE) != null) return;
        Chats.api(ctx).requestParallel("GET",
                "/api/orders/" + orderId + "/communication", null,
                new ShiftsApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        ASKING.remove(orderId);
                        FLAGS.put(orderId, parse(TripData.data(data),
                                SystemClock.elapsedRealtime()));
                    }

                    @Override
                    public void onError(String error) {
                        ASKING.remove(orderId);
                        // On error the cache keeps its old entry; flags() stops returning it once
                        // it goes stale.
                        Log.w(TAG, "order " + orderId + " communication: " + error);
                    }
                });
    }

    /** Без данных оба способа считаются доступными; без {@code can_phone_client} звонок по
     *  телефону разрешён. */
    static Flags parse(JSONObject data, long now) {
        if (data == null) return new Flags(true, true, null, now);
        // When data exists, a missing can_call_client blocks the app call, while a missing
        // can_phone_client allows the phone.
        return new Flags(data.optBoolean("can_call_client", false),
                data.optBoolean("can_phone_client", true),
                data.optString("client_phone", ""), now);
    }

    static Flags flags(long orderId) {
        Flags f = FLAGS.get(orderId);
        // A stale entry reads as no answer, and available() treats that as no server restriction.
        return f != null && f.fresh(SystemClock.elapsedRealtime()) ? f : null;
    }

    /** Есть ли в заказе телефон клиента и разрешает ли компания звонить по нему. */
    static boolean companyGivesPhone(TaxiSoftApp app, ActiveOrder order) {
        String phone = order.getClientPhone();
        if (phone == null || phone.trim().isEmpty()) return false;
        // Any runtime failure while reading company settings counts as no phone permission.
        try {
            WatchableValue.IReader<Settings> company = app.getCompanySettings();
            return company.hasValue() && company.getValue().hasCallClientByPhone();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Способы для этого заказа с учётом ответа сервера и ограничений администратора. */
    public static List<String> available(Context ctx, TaxiSoftApp app, ActiveOrder order) {
        return allowed(available(shown(ctx), order.hasClient(),
                flags(order.getId()), companyGivesPhone(app, order)),
                allowedByAdmin(ctx));
    }

    /** Пересечение с разрешёнными администратором; если не осталось ни одного способа,
     *  оставляем первый доступный, иначе звонить будет нечем. */
    static List<String> allowed(List<String> fromScreen, List<String> byAdmin) {
        if (byAdmin == null) return fromScreen;
        List<String> out = new ArrayList<>();
        for (String m : fromScreen) if (byAdmin.contains(m)) out.add(m);
        // Example: fromScreen [sozv, callback] with byAdmin [phone] gives [sozv].
        if (out.isEmpty() && !fromScreen.isEmpty()) out.add(fromScreen.get(0));
        return out;
    }

    /** Доступные способы; обратный звонок доступен всегда. */
    static List<String> available(boolean sdk, boolean hasClient, Flags flags, boolean companyPhone) {
        List<String> out = new ArrayList<>();
        // flags == null (no fresh answer) blocks neither method. CALLBACK is added last and
        // unconditionally, so the list is never empty.
        if (sdk && hasClient && (flags == null || flags.sozv)) out.add(SOZV);
        if (companyPhone && (flags == null || flags.phone)) out.add(PHONE);
        out.add(CALLBACK);
        return out;
    }

    /** Сохранённый способ, если он доступен, иначе первый доступный. */
    static String resolve(String chosen, List<String> available) {
        if (!AUTO.equals(chosen) && available.contains(chosen)) return chosen;
        // When the list comes from available(ctx, app, order), it is never empty here: CALLBACK is
        // always added and allowed() keeps at least one method.
        return available.get(0);
    }

    /** Нажатие «позвонить клиенту»: способ берётся из выбора или определяется автоматически. */
    public static void call(TaxiSoftApp app, Context ctx, ActiveOrder order) {
        List<String> available = available(ctx, app, order);
        String chosen = chosen(ctx);
        boolean auto = AUTO.equals(chosen);
        // auto only marks the log line and is handed on to Chats.clientCall.
        call(app, ctx, order, resolve(chosen, available), auto);
    }

    /** Звонок заранее выбранным способом. */
    public static void call(TaxiSoftApp app, Context ctx, ActiveOrder order, String method) {
        call(app, ctx, order, method, false);
    }

    private static void call(TaxiSoftApp app, Context ctx, ActiveOrder order,
                             String method, boolean auto) {
        Log.i(TAG, "client call order " + order.getId() + " way=" + method
                + (auto ? " (auto)" : ""));
        if (SOZV.equals(method)) {
            String name = order.isHidden(Objects.OrderProperties.CLIENT_NAME)
                    ? ctx.getString(R.string.order_client) : order.getClientName();
            Chats.Contact contact = new Chats.Contact(name,
                    ctx.getString(R.string.order_client_role), "#" + order.getId(), null);
            // Если звонок через приложение не состоялся — запасной путь.
            Chats.clientCall(ctx, order.getId(), contact, auto, (error, data) -> {
                String fallback = data == null ? null : data.optString("call_fallback_phone", "");
                String why = data == null ? null : data.optString("call_unavailable_reason", "");
                // When data is present, error is not passed on, so the toast shows the generic
                // no-app text and the server reason is only logged.
                boolean dead = data != null;
                Log.i(TAG, "client call order " + order.getId() + " sozv fallback: "
                        + (dead ? why : error));
                fallback(app, ctx, order, fallback, dead ? null : error);
            });
        } else if (PHONE.equals(method)) {
            dialPhone(ctx, order.getClientPhone());
        } else {
            // Any method other than SOZV and PHONE, unknown values included, requests a callback.
            order.callClient();
        }
    }

    /** Запасной путь после неудачного звонка через приложение: по телефону, если есть номер,
     *  иначе запрос обратного звонка. */
    private static void fallback(TaxiSoftApp app, Context ctx, ActiveOrder order,
                                 String phone, String error) {
        // canPhone is decided before phone is replaced. It is true if the company allows calling
        // the order's phone or the server sent a fallback number, and that number takes priority
        // over the order's phone.
        boolean canPhone = companyGivesPhone(app, order)
                || (phone != null && !phone.isEmpty());
        if (phone == null || phone.isEmpty()) phone = order.getClientPhone();
        String reason = error == null || error.isEmpty()
                ? ctx.getString(R.string.client_call_no_app) : error;
        Toast.makeText(ctx, ctx.getString(canPhone
                        ? R.string.client_call_fallback_phone : R.string.client_call_fallback_callback,
                reason), Toast.LENGTH_LONG).show();
        if (canPhone) dialPhone(ctx, phone);
        else order.callClient();
    }

    private static void dialPhone(Context ctx, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            Toast.makeText(ctx, R.string.journey_no_dialer, Toast.LENGTH_LONG).show();
            return;
        }
        String number = phone.trim();
        try {
            // ACTION_CALL звонит сразу; если не вышло — запасной путь через Chats.dialOrSay.
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_CALL needs the CALL_PHONE permission. Without it, or without a handler,
            // startActivity throws a RuntimeException. NEW_TASK is needed because ctx may be a
            // non-Activity context.
            ctx.startActivity(call);
        } catch (RuntimeException denied) {
            Chats.dialOrSay(ctx, phone, null);
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // This always uses the application context, so every caller reads and writes the same
        // preferences file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
