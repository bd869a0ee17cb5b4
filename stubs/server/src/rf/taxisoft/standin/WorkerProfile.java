/*
 * Answers worker API calls by trying the request's method and path against one route after
 * another, and returns null when none matches. Settings, bank accounts, payouts and privacy
 * requests are JSON kept in the worker's state and changed in place. The profile name, the cars
 * and the money views are built from the TCP account and merged with extra fields from that state.
 * A withdrawal posts a negative transaction through the server and records a PENDING payout.
 * Rejected input raises ApiError with an HTTP status and an error code.
 */
package rf.taxisoft.standin;

import static rf.taxisoft.standin.WorkerApi.arr;
import static rf.taxisoft.standin.WorkerApi.bool;
import static rf.taxisoft.standin.WorkerApi.byId;
import static rf.taxisoft.standin.WorkerApi.data;
import static rf.taxisoft.standin.WorkerApi.iso;
import static rf.taxisoft.standin.WorkerApi.lng;
import static rf.taxisoft.standin.WorkerApi.num;
import static rf.taxisoft.standin.WorkerApi.o;
import static rf.taxisoft.standin.WorkerApi.obj;
import static rf.taxisoft.standin.WorkerApi.objects;
import static rf.taxisoft.standin.WorkerApi.page;
import static rf.taxisoft.standin.WorkerApi.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.standin.Data.Account;
import rf.taxisoft.standin.WorkerApi.ApiError;
import rf.taxisoft.standin.WorkerApi.Call;
import rf.taxisoft.standin.WorkerApi.Worker;

/**
 * Stand-in for the taxi server that can't be had here: the worker API's settings (profile,
 * screens, privacy, city, call channels), vehicles, documents, finance and navigation voices.
 * The profile's name and the vehicles start from the TCP account (DriverInfo), the default
 * vehicle is the TCP side's current car; money is the TCP account's balance and transactions,
 * and a withdrawal is a transaction there. Banks are the TCP side's banks.
 */
final class WorkerProfile implements WorkerApi.Area {
    private final WorkerApi api;

    WorkerProfile(WorkerApi api) {
        this.api = api;
    }

    @Override
    public JsonElement handle(Call c) throws ApiError {
        final Worker w = c.worker;
        final Account a = w.account;
        // ----- settings
        if (c.is("GET", "/api/settings/profile"))
            return data(profile(w));
        if (c.is("PATCH", "/api/settings/profile")) {
            final JsonObject p = w.object("profile");
            final String[] keys = {"first_name", "last_name", "email", "birth_date"};
            // all fields are checked before any is stored
            for (String key : keys)
                if (c.body.has(key)) {
                    final String value = str(c.body, key, "").trim();
                    if (key.equals("first_name") && value.isEmpty())
                        throw new ApiError(422, "VALIDATION_ERROR", "The first name is required");
                    if (key.equals("email") && !value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                        throw new ApiError(422, "VALIDATION_ERROR", "The e-mail address is not valid");
                    if (key.equals("birth_date") && !value.isEmpty() && !value.matches("\\d{4}-\\d{2}-\\d{2}"))
                        throw new ApiError(422, "VALIDATION_ERROR", "The birth date is not valid");
                }
            if (c.body.has("image_uuid") && !c.body.get("image_uuid").isJsonNull()
                    && !api.uploads.containsKey(str(c.body, "image_uuid", "")))
                throw new ApiError(422, "VALIDATION_ERROR", "No uploaded file " + str(c.body, "image_uuid", ""));
            for (String key : keys)
                if (c.body.has(key))
                    p.addProperty(key, str(c.body, key, "").trim());
            if (c.body.has("image_uuid")) {
                if (c.body.get("image_uuid").isJsonNull())
                    p.add("image_uuid", null);
                else {
                    final String uuid = str(c.body, "image_uuid", "");
                    final String url = "/files/uploads/" + uuid + ".jpg";
                    p.add("image_uuid", o("uuid", uuid, "url", url, "thumbUrl", url));
                }
            }
            if (c.body.has("first_name") || c.body.has("last_name"))
                a.info.setName((str(p, "first_name", "") + " " + str(p, "last_name", "")).trim());
            api.server.event("%s changed the profile", a.login);
            return data(profile(w));
        }
        if (c.is("GET", "/api/settings/screens"))
            return data(o("screens", w.object("screens")));
        if (c.is("PATCH", "/api/settings/screens")) {
            final JsonObject screens = WorkerApi.obj(c.body, "screens");
            if (screens != null)
                for (Map.Entry<String, JsonElement> e : screens.entrySet())
                    w.object("screens").add(e.getKey(), e.getValue().deepCopy());
            return data(o("screens", w.object("screens")));
        }
        if (c.is("GET", "/api/settings/privacy"))
            return data(privacy(w));
        if (c.is("POST", "/api/settings/privacy/request")) {
            final JsonObject p = privacy(w);
            final boolean account = bool(c.body, "account", false);
            final List<String> wanted = new ArrayList<>();
            for (JsonElement e : arr(c.body, "categories"))
                wanted.add(e.getAsString());
            if (!account && wanted.isEmpty())
                throw new ApiError(422, "VALIDATION_ERROR", "Choose what to delete");
            for (String category : account ? CATEGORIES : wanted.toArray(new String[0])) {
                if (!arrContains(CATEGORIES, category))
                    throw new ApiError(422, "VALIDATION_ERROR", "Unknown category " + category);
                obj(p, "categories").add(category, o("request_status", "REQUESTED"));
            }
            if (account)
                p.add("account", o("request_status", "REQUESTED"));
            p.addProperty("status", "REQUESTED");
            p.addProperty("requested_at", iso(System.currentTimeMillis()));
            api.server.event("%s asked to delete %s", a.login, account ? "the account" : String.join(", ", wanted));
            return data(privacy(w));
        }
        if (c.is("POST", "/api/settings/privacy/cancel")) {
            final JsonObject p = privacy(w);
            if (!"REQUESTED".equals(str(p, "status", "")))
                throw new ApiError(409, "PRIVACY_NOT_CANCELLABLE", "The request can't be cancelled any more");
            for (String category : CATEGORIES)
                obj(p, "categories").add(category, o("request_status", "CANCELLED"));
            p.add("account", o("request_status", "NONE"));
            p.addProperty("status", "CANCELLED");
            return data(privacy(w));
        }
        if (c.is("POST", "/api/settings/city/detect")) {
            final Objects.Location at = Objects.Location.newBuilder().setLatitude(num(c.body, "latitude", 0))
                    .setLongitude(num(c.body, "longitude", 0)).build();
            final int city = api.server.data.cityAt(at);
            final JsonObject cities = w.object("cities");
            final JsonObject known = obj(cities, String.valueOf(city));
            return data(o("detected_city", city == 0 ? null
                    : o("id", city, "name", str(known, "name", "City " + city), "map", obj(known, "map"))));
        }
        if (c.is("GET", "/api/settings/call-channels"))
            return data(callChannels(w));
        if (c.is("PATCH", "/api/settings/call-channels")) {
            final JsonArray channels = new JsonArray();
            for (JsonElement e : arr(c.body, "channels"))
                if (e.getAsString().equals("driver_app") || e.getAsString().equals("sozvon"))
                    channels.add(e.getAsString());
            if (channels.size() == 0)
                throw new ApiError(422, "VALIDATION_ERROR", "Keep one way to take calls");
            w.object("call_channels").add("channels", channels);
            return data(callChannels(w));
        }
        if (c.is("POST", "/api/settings/call-channels/sozvon-connect")) {
            final String code = String.format("%06d", (a.login.hashCode() & 0x7fffffff) % 1000000);
            return data(o("code", code, "expires_at", iso(System.currentTimeMillis() + 15 * 60_000L),
                    "download_url", api.roomOrigin() + "/download", "app_url", api.roomOrigin() + "/connect?code=" + code));
        }
        if (c.is("POST", "/api/location/answer")) {
            // the answer to a dispatcher's location request (push): where the driver is, or unavailable
            final boolean unavailable = bool(c.body, "unavailable", false);
            api.server.event("%s answered location request %s: %s", a.login, str(c.body, "request_id", "-"),
                    unavailable ? "unavailable" : num(c.body, "latitude", 0) + ", " + num(c.body, "longitude", 0));
            return data(o("accepted", true));
        }
        if (c.is("GET", "/api/auth/webauthn/credentials"))
            return data(o("items", arr(w.state, "credentials").deepCopy()));
        // ----- vehicles
        if (c.is("GET", "/api/vehicles"))
            return data(o("items", vehicles(w)));
        if (c.matches("PATCH", "api", "vehicles", "*", "default")) {
            final long id = c.id(2);
            final JsonObject v = byId(vehicles(w), "id", id);
            if (v == null)
                throw new ApiError(404, "VEHICLE_NOT_FOUND", "No vehicle " + id);
            if (lng(v, "status", 1) != 1)
                throw new ApiError(409, "VEHICLE_NOT_ACTIVE", "The vehicle can't be chosen");
            final Objects.Workday.Builder wd = a.workday;
            if (wd != null && (wd.getStatus() == Objects.WorkdayStatus.WORKS || wd.getStatus() == Objects.WorkdayStatus.PAUSE))
                throw new ApiError(409, "VEHICLE_LOCKED_BY_WORKDAY", "End the shift to change the car");
            a.info.setCurrentCarId((int) id);
            api.server.event("%s drives car %d now", a.login, id);
            return data(o("items", vehicles(w)));
        }
        // ----- documents
        if (c.is("GET", "/api/documents"))
            return data(documents(w));
        // ----- finance
        if (c.is("GET", "/api/finance/summary"))
            return data(summary(w));
        if (c.is("GET", "/api/finance/transactions"))
            return data(page(c, transactions(w, c)));
        if (c.matches("GET", "api", "finance", "transactions", "*")) {
            final List<JsonObject> all = transactions(w, null);
            for (JsonObject t : all)
                if (lng(t, "id", -1) == c.id(3))
                    return data(operation(w, t));
            throw new ApiError(404, "TRANSACTION_NOT_FOUND", "No operation " + c.parts[3]);
        }
        if (c.is("GET", "/api/finance/payouts"))
            return data(o("items", w.list("payouts").deepCopy()));
        if (c.is("GET", "/api/finance/banks"))
            return data(o("items", banks(w), "currencies", WorkerApi.a(currency(w, 1))));
        if (c.is("GET", "/api/finance/bank-accounts")) {
            final JsonArray items = new JsonArray();
            for (JsonObject account : objects(w.list("bank_accounts")))
                items.add(view(w, account));
            return data(o("items", items));
        }
        if (c.is("POST", "/api/finance/bank-accounts")) {
            final JsonObject bank = byId(banks(w), "id", lng(c.body, "bank_id", 0));
            if (bank == null)
                throw new ApiError(404, "BANK_NOT_FOUND", "No bank " + lng(c.body, "bank_id", 0));
            final JsonObject fields = fields(bank, WorkerApi.obj(c.body, "fields"), null);
            final JsonObject account = o("id", w.nextId++, "bank", o("id", lng(bank, "id", 0), "name", str(bank, "name", ""),
                    "image", str(bank, "image", "")), "currency", currency(w, lng(c.body, "currency_id", 1)),
                    "fields", fields, "is_default", w.list("bank_accounts").size() == 0, "is_enabled", true);
            number(account);
            w.list("bank_accounts").add(account);
            bank.addProperty("linked", true);
            api.server.event("%s added an account at %s", a.login, str(bank, "name", ""));
            return data(view(w, account));
        }
        if (c.matches("GET", "api", "finance", "bank-accounts", "*"))
            return data(view(w, account(w, c.id(3))));
        if (c.matches("PATCH", "api", "finance", "bank-accounts", "*")) {
            final JsonObject account = account(w, c.id(3));
            if (c.body.has("fields")) {
                final JsonObject bank = byId(banks(w), "id", lng(obj(account, "bank"), "id", 0));
                account.add("fields", fields(bank, WorkerApi.obj(c.body, "fields"), obj(account, "fields")));
                number(account);
            }
            if (c.body.has("is_enabled")) {
                if (!bool(c.body, "is_enabled", true) && bool(account, "is_default", false))
                    throw new ApiError(409, "DEFAULT_ACCOUNT", "The main account can't be switched off");
                account.addProperty("is_enabled", bool(c.body, "is_enabled", true));
            }
            if (bool(c.body, "is_default", false)) {
                for (JsonObject other : objects(w.list("bank_accounts")))
                    other.addProperty("is_default", false);
                account.addProperty("is_default", true);
                account.addProperty("is_enabled", true);
            }
            return data(view(w, account));
        }
        if (c.matches("DELETE", "api", "finance", "bank-accounts", "*")) {
            final JsonObject account = account(w, c.id(3));
            w.list("bank_accounts").remove(account);
            if (bool(account, "is_default", false) && w.list("bank_accounts").size() > 0)
                w.list("bank_accounts").get(0).getAsJsonObject().addProperty("is_default", true);
            return data(o("id", lng(account, "id", 0), "deleted", true));
        }
        if (c.is("GET", "/api/finance/withdrawals/options"))
            return data(withdrawOptions(w));
        if (c.is("POST", "/api/finance/withdrawals"))
            return data(withdraw(w, c.body));
        // ----- navigation voices
        if (c.is("GET", "/api/navigation/voices")) {
            final String language = c.query.getOrDefault("language", "en");
            final JsonArray voices = new JsonArray();
            for (JsonObject v : objects(arr(w.state, "voices"))) {
                final JsonObject voice = v.deepCopy();
                voice.add("sample", o("status", "ready", "url", api.server.httpUrl() + "phrases/"
                        + HttpSide.hex(str(v, "label", "voice")) + ".wav"));
                voices.add(voice);
            }
            return data(o("language", language, "enabled", true, "voices", voices));
        }
        if (c.is("POST", "/api/navigation/voice")) {
            // no server voice here: the app's own text-to-speech speaks
            return data(o("enabled", false, "language", str(c.body, "language", "en"), "voice", str(c.body, "voice", ""),
                    "items", new JsonArray()));
        }
        return null;
    }

    private static final String[] CATEGORIES = {"profile", "ride", "chat", "payment"};

    private static boolean arrContains(String[] all, String s) {
        for (String x : all)
            if (x.equals(s))
                return true;
        return false;
    }

    // ---------- profile ----------

    private JsonObject profile(Worker w) {
        final JsonObject p = w.object("profile");
        if (!p.has("first_name")) {
            final String[] name = w.account.name().split(" ", 2);
            p.addProperty("first_name", name[0]);
            p.addProperty("last_name", name.length > 1 ? name[1] : "");
        }
        if (!p.has("email"))
            p.addProperty("email", w.account.info.getEmail());
        final JsonObject out = p.deepCopy();
        out.addProperty("phone", "+" + w.account.login.replaceAll("\\D", ""));
        out.add("rating", o("value", rating(w.account.info.getRate())));
        final JsonArray services = new JsonArray();
        for (JsonObject s : objects(w.list("services")))
            services.add(o("service_name", str(s, "service_name", ""), "class_name", str(s, "class_name", ""),
                    "status", lng(s, "status", 1) == 1 ? "ACTIVE" : "PENDING"));
        out.add("services", services);
        return out;
    }

    private static double rating(String rate) {
        try {
            return Double.parseDouble(rate);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private JsonObject privacy(Worker w) {
        final JsonObject p = w.object("privacy");
        if (!p.has("status")) {
            p.addProperty("status", "NONE");
            final JsonObject categories = new JsonObject();
            for (String category : CATEGORIES)
                categories.add(category, o("request_status", "NONE"));
            p.add("categories", categories);
            p.add("account", o("request_status", "NONE"));
        }
        final boolean open = "REQUESTED".equals(str(p, "status", ""));
        p.addProperty("cancellable", open);
        final JsonArray cancellable = new JsonArray();
        for (String category : CATEGORIES)
            if (open && "REQUESTED".equals(str(obj(obj(p, "categories"), category), "request_status", "")))
                cancellable.add(category);
        p.add("cancellable_categories", cancellable);
        p.addProperty("cancellable_account", open && "REQUESTED".equals(str(obj(p, "account"), "request_status", "")));
        return p;
    }

    private JsonObject callChannels(Worker w) {
        final JsonObject cc = w.object("call_channels");
        if (!cc.has("channels"))
            cc.add("channels", WorkerApi.a("driver_app"));
        final JsonObject out = cc.deepCopy();
        out.add("sozvon", o("connected", arr(cc, "channels").contains(new com.google.gson.JsonPrimitive("sozvon")), "call_here", 0));
        out.add("company", o("name", api.server.data.companyValue("name", "")));
        return out;
    }

    // ---------- vehicles, documents ----------

    /** The TCP account's cars with the details the worker state adds (make, model, year, status). */
    private JsonArray vehicles(Worker w) {
        final JsonObject extra = w.object("vehicles");
        final JsonArray out = new JsonArray();
        final int current = w.account.info.getCurrentCarId();
        for (Objects.CarInfo car : w.account.info.getCarsList()) {
            final JsonObject more = obj(extra, String.valueOf(car.getId()));
            final String[] name = car.getName().split(",")[0].split(" ", 2);
            final JsonObject v = o("id", car.getId(), "make", name[0], "model", name.length > 1 ? name[1] : "",
                    "plate", car.getNumber(), "name", car.getName(), "status", 1, "is_default", car.getId() == current,
                    "image", "/static/cars/" + car.getId() + ".png");
            if (more != null)
                for (Map.Entry<String, JsonElement> e : more.entrySet())
                    v.add(e.getKey(), e.getValue().deepCopy());
            out.add(v);
        }
        return out;
    }

    private JsonObject documents(Worker w) {
        final JsonArray docs = w.list("documents");
        final long now = System.currentTimeMillis();
        final JsonArray blockers = new JsonArray();
        final JsonArray missing = new JsonArray();
        for (JsonObject d : objects(docs)) {
            final boolean uploaded = d.has("document_id") && !d.get("document_id").isJsonNull();
            final String end = str(d, "end_date", "");
            final boolean expired = !end.isEmpty() && java.time.LocalDate.parse(end.substring(0, 10))
                    .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() < now;
            if (bool(d, "required", false) && (!uploaded || expired || lng(d, "status", 0) == 5))
                missing.add(lng(d, "type_id", 0));
        }
        if (missing.size() > 0)
            blockers.add(o("type", "DOCUMENTS", "reason", "Documents are missing or expired", "type_ids", missing));
        return o("can_work", missing.size() == 0, "blockers", blockers, "documents", docs.deepCopy());
    }

    // ---------- finance ----------

    private JsonObject currency(Worker w, long id) {
        final JsonObject c = api.currency(w);
        c.addProperty("id", id);
        return c;
    }

    private JsonObject summary(Worker w) {
        final Account a = w.account;
        final double balance = a.balance.getBalance();
        final double hold = num(w.object("finance"), "on_hold", 0);
        final JsonObject options = withdrawOptions(w);
        return o("balance", balance, "bonuses", (double) a.balance.getBonuses(), "on_hold", hold,
                "available_for_payout", Math.max(0, balance - hold), "currency", api.currency(w),
                "withdrawal", o("enabled", bool(options, "enabled", false), "blocked_reason", options.get("blocked_reason")));
    }

    /** Operation kinds (type_code) by the words of the TCP side's comments. */
    private static int typeCode(String comment, double amount) {
        final String c = comment.toLowerCase();
        if (c.startsWith("withdrawal"))
            return 6;
        if (c.startsWith("commission"))
            return 12;
        if (c.startsWith("order"))
            return 3;
        if (c.contains("top-up") || c.contains("promise"))
            return 1;
        if (c.contains("fee"))
            return 13;
        return amount >= 0 ? 15 : 7;
    }

    /** The TCP account's transactions, newest first, numbered from the oldest (1 on). */
    private List<JsonObject> transactions(Worker w, Call c) {
        final List<Objects.AccountTransaction> all = new ArrayList<>(w.account.transactions.getTransactionsList());
        all.sort((x, y) -> Integer.compare(y.getTime(), x.getTime()));
        final List<JsonObject> out = new ArrayList<>();
        double after = w.account.balance.getBalance();
        final JsonObject cur = api.currency(w);
        final List<String> codes = new ArrayList<>();
        if (c != null)
            for (Map.Entry<String, String> e : c.query.entrySet())
                if (e.getKey().startsWith("filters[operations]"))
                    codes.add(e.getValue());
        for (int i = 0; i < all.size(); i++) {
            final Objects.AccountTransaction t = all.get(i);
            final int code = typeCode(t.getComment(), t.getAmount());
            final JsonObject row = o("id", all.size() - i, "created_at", iso(t.getTime() * 1000L),
                    "amount", (double) t.getAmount(), "type", t.getComment(), "type_code", code, "comment", t.getComment(),
                    "currency_sign", str(cur, "sign", ""), "currency_after", bool(cur, "after", true),
                    "balance_after", Math.round(after * 100) / 100.0);
            after -= t.getAmount();
            if (codes.isEmpty() || codes.contains(String.valueOf(code)))
                out.add(row);
        }
        return out;
    }

    private JsonObject operation(Worker w, JsonObject row) {
        final JsonObject out = row.deepCopy();
        final JsonArray lines = WorkerApi.a(o("label", "Operation", "value", str(row, "type", "")),
                o("label", "Date", "value", str(row, "created_at", "").substring(0, 10)));
        final java.util.regex.Matcher m = Pattern.compile("(?i)order (\\d+)").matcher(str(row, "comment", ""));
        if (m.find()) {
            final Orders.Order o = api.server.orders.all.get(Integer.parseInt(m.group(1)));
            if (o != null) {
                final Objects.Order p = o.proto.build();
                out.add("order", o("id", o.id, "status", o.outcome != null && o.outcome.startsWith("finished") ? 12 : 13,
                        "status_name", o.outcome == null ? "" : o.outcome, "class_name",
                        api.server.data.rate(p.getRateId()) == null ? "" : api.server.data.rate(p.getRateId()).getName(),
                        "from", p.getFrom().getName(), "to", p.getToCount() > 0 ? p.getTo(p.getToCount() - 1).getName() : "",
                        "amount", o.price()));
            }
        }
        out.add("data_lines", lines);
        return out;
    }

    /** The TCP side's banks with the fields an account there needs. */
    private JsonArray banks(Worker w) {
        final JsonObject extra = w.object("banks");
        final JsonArray out = new JsonArray();
        for (rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages.Bank b
                : api.server.data.banks.getBankItemsList()) {
            boolean linked = false;
            for (JsonObject account : objects(w.list("bank_accounts")))
                linked |= lng(obj(account, "bank"), "id", 0) == b.getBankId();
            final JsonObject bank = o("id", b.getBankId(), "name", b.getBankName(), "image", "/static/banks/" + b.getBankId() + ".svg",
                    "linked", linked, "fields", WorkerApi.a(
                            o("key", "number", "label", "Card or account number", "placeholder", "4276 0000 0000 0000",
                                    "type", "number", "required", true, "pattern", "^[0-9 ]{12,34}$",
                                    "hint", "12 to 34 digits"),
                            o("key", "holder", "label", "Holder", "placeholder", "IVAN PETROV", "type", "text",
                                    "required", true, "hint", "As on the card")));
            final JsonObject more = obj(extra, String.valueOf(b.getBankId()));
            if (more != null)
                for (Map.Entry<String, JsonElement> e : more.entrySet())
                    bank.add(e.getKey(), e.getValue().deepCopy());
            out.add(bank);
        }
        return out;
    }

    /** Checks the fields a bank asks for and merges them into what the account had. */
    private static JsonObject fields(JsonObject bank, JsonObject given, JsonObject before) throws ApiError {
        final JsonObject out = before == null ? new JsonObject() : before.deepCopy();
        if (given != null)
            for (Map.Entry<String, JsonElement> e : given.entrySet())
                out.add(e.getKey(), e.getValue().deepCopy());
        for (JsonObject f : objects(arr(bank, "fields"))) {
            final String value = str(out, str(f, "key", ""), "");
            if (bool(f, "required", false) && value.isEmpty())
                throw new ApiError(422, "VALIDATION_ERROR", str(f, "label", "A field") + " is required");
            if (!value.isEmpty() && f.has("pattern") && !value.matches(str(f, "pattern", ".*")))
                throw new ApiError(422, "VALIDATION_ERROR", str(f, "label", "A field") + ": " + str(f, "hint", "not valid"));
        }
        return out;
    }

    private static void number(JsonObject account) {
        final String number = str(obj(account, "fields"), "number", "").replace(" ", "");
        account.addProperty("number", number);
        account.addProperty("number_masked", number.length() > 4
                ? "•••• " + number.substring(number.length() - 4) : number);
        account.addProperty("holder", str(obj(account, "fields"), "holder", ""));
        account.addProperty("share_link", "https://pay.example/to/" + number);
    }

    /** An account as the app reads it: its bank whole, with the fields an account there has. */
    private JsonObject view(Worker w, JsonObject account) {
        final JsonObject v = account.deepCopy();
        final JsonObject bank = byId(banks(w), "id", lng(obj(account, "bank"), "id", 0));
        if (bank != null)
            v.add("bank", bank);
        return v;
    }

    private JsonObject account(Worker w, long id) throws ApiError {
        final JsonObject account = byId(w.list("bank_accounts"), "id", id);
        if (account == null)
            throw new ApiError(404, "BANK_ACCOUNT_NOT_FOUND", "No account " + id);
        return account;
    }

    private JsonObject withdrawOptions(Worker w) {
        final JsonObject f = w.object("finance");
        final double available = Math.max(0, w.account.balance.getBalance() - num(f, "on_hold", 0));
        final JsonArray destinations = new JsonArray();
        for (JsonObject account : objects(w.list("bank_accounts")))
            if (bool(account, "is_enabled", true))
                destinations.add(o("type", "bank_account", "id", lng(account, "id", 0),
                        "title", str(obj(account, "bank"), "name", ""), "fee", num(f, "withdrawal_fee", 0),
                        "min_amount", num(f, "withdrawal_min", 100), "eta_hours", num(f, "withdrawal_eta_hours", 24)));
        final String blocked = f.has("withdrawal_blocked") ? str(f, "withdrawal_blocked", "")
                : destinations.size() == 0 ? "WITHDRAWAL_NO_DESTINATIONS" : null;
        return o("enabled", blocked == null, "blocked_reason", blocked, "available", available,
                "destinations", destinations, "rental_damage", obj(f, "rental_damage"));
    }

    private JsonObject withdraw(Worker w, JsonObject body) throws ApiError {
        final JsonObject options = withdrawOptions(w);
        if (!bool(options, "enabled", false))
            throw new ApiError(409, str(options, "blocked_reason", "WITHDRAWAL_DISABLED"), "Withdrawal is closed");
        final JsonObject target = obj(body, "destination");
        JsonObject destination = null;
        for (JsonObject d : objects(arr(options, "destinations")))
            if (str(d, "type", "").equals(str(target, "type", "")) && lng(d, "id", 0) == lng(target, "id", 0))
                destination = d;
        if (destination == null)
            throw new ApiError(404, "WITHDRAWAL_DESTINATION_NOT_FOUND", "No such destination");
        final double amount = num(body, "amount", 0);
        if (amount < num(destination, "min_amount", 0))
            throw new ApiError(422, "WITHDRAWAL_BELOW_MIN", "The amount is below the minimum");
        if (amount > num(options, "available", 0) + 0.005)
            throw new ApiError(422, "WITHDRAWAL_NO_FUNDS", "The amount is more than you can withdraw");
        final double fee = num(destination, "fee", 0);
        api.server.transaction(w.account, "Withdrawal to " + str(destination, "title", "account"), -amount);
        final JsonObject payout = o("id", w.nextId++, "amount", amount, "fee", fee, "status", "PENDING",
                "created_at", iso(System.currentTimeMillis()), "destination", target.deepCopy(),
                "title", str(destination, "title", ""), "withheld", o("amount", 0));
        w.list("payouts").add(payout);
        return payout;
    }
}
