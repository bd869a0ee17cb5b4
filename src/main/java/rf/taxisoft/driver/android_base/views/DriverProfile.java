/*
 * Builds the data shown in the driver header (name, avatar, service, car, plate and rating) by
 * merging local DriverInfo with profile and vehicle data fetched from the server. get builds a new
 * instance on each call, takes non-placeholder values from DriverInfo, then fills gaps from a
 * static cache tied to the current SID. If there is no cache yet and a field is missing, get
 * starts one background load. That load runs the profile request and then the vehicles request,
 * whether or not the profile request succeeded. finish stores the result only if the SID is
 * unchanged and then runs every listener; setAvatar also changes the cache and notifies listeners.
 */
package rf.taxisoft.driver.android_base.views;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.CarInfo;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.lk.ProfileRules;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/** Данные водителя/авто для шапок рабочих экранов.
 *
 *  Имя/фото/авто берём из DriverInfo, а при пустых полях — разовая загрузка профиля и авто
 *  через ShiftsApi. Загруженное кэшируется в пределах текущего SID. */
final class DriverProfile {
    /** Заглушка вместо имени — не показываем как настоящее имя. */
    static final String UNDEFINED = "Undefined worker";

    /**
     * String fields default to "" so views can compare them with equals; rating stays null until a
     * profile response has a rating.
     */
    String name = "";
    /** Абсолютный URL аватара ("" — показываем инициалы). */
    String avatarUrl = "";
    String service = "";
    String carName = "";
    String plate = "";
    /** Фото авто ("" — иконка авто). */
    String carPhotoUrl = "";
    /** Рейтинг водителя текстом; заполняется из /api/settings/profile. */
    String rating;

    /**
     * The SID the cached data belongs to; when it changes, get and refresh drop the cache.
     */
    private static String cachedSid = "";
    private static DriverProfile cached;
    /** Аватар явно удалён — пустой URL перекрывает данные DriverInfo. */
    private boolean avatarCleared;
    /**
     * Keeps a second load from starting while one runs; get resets it when the SID changes, so a
     * new session can load even if an old request is still pending.
     */
    private static boolean loading;
    /**
     * Listeners run on a copy of this list, so a listener may remove itself while it is being
     * called.
     */
    private static final List<Runnable> listeners = new ArrayList<>();

    /**
     * A null SID or an IllegalStateException both give "", which counts as no session, so no load
     * is started.
     */
    private static String sid(TaxiSoftApp app) {
        try {
            String current = app.getCurrentSID();
            return current == null ? "" : current;
        } catch (IllegalStateException ignored) {
            return "";
        }
    }

    static DriverProfile get(TaxiSoftApp app) {
        String sid = sid(app);
        FilesHost.origin(app);
        // After a SID switch, an older request still running reaches finish with a mismatched SID
        // and is discarded.
        if (!sid.equals(cachedSid)) {
            cached = null;
            cachedSid = sid;
            loading = false;
        }
        DriverProfile p = new DriverProfile();
        DriverInfo i = app.getDriverInfo().getValue();
        if (i != null) {
            if (usable(i.getName())) p.name = i.getName().trim();
            if (usable(i.getAvatarUrl())) p.avatarUrl = i.getAvatarUrl();
            CarInfo car = i.getCurrentCar();
            if (car != null) {
                if (usable(car.getName())) p.carName = car.getName().trim();
                if (usable(car.getNumber())) p.plate = car.getNumber().trim();
                if (usable(car.getAvatarUrl())) p.carPhotoUrl = car.getAvatarUrl();
            }
        }
        p.service = serviceName(app.workerServices().snapshot().services());
        if (cached != null) {
            // DriverInfo wins for the name, car name and car photo; car name and plate come from
            // the cache together. The cached avatar wins when it is non-empty or was explicitly
            // cleared: a DriverInfo URL "a" with a cleared cache gives "".
            if (p.name.isEmpty()) p.name = cached.name;
            if (!cached.avatarUrl.isEmpty() || cached.avatarCleared) p.avatarUrl = cached.avatarUrl;
            p.rating = cached.rating;
            if (p.carName.isEmpty()) { p.carName = cached.carName; p.plate = cached.plate; }
            if (p.carPhotoUrl.isEmpty()) p.carPhotoUrl = cached.carPhotoUrl;
        } else if (!loading && !sid.isEmpty() && ShiftsApi.isAvailable(app)
                && (p.name.isEmpty() || p.avatarUrl.isEmpty()
                    || p.carName.isEmpty() || p.carPhotoUrl.isEmpty())) {
            load(app, sid);
        }
        return p;
    }

    /** Перезагружает профиль с сервера, если загрузка ещё не идёт. */
    static void refresh(TaxiSoftApp app) {
        String sid = sid(app);
        if (!sid.isEmpty()
                && ShiftsApi.isAvailable(app) && !loading) {
            // Unlike get, this keeps the loading flag and, for the same SID, the current cache,
            // which goes on serving get until finish replaces it.
            if (!sid.equals(cachedSid)) { cached = null; cachedSid = sid; }
            load(app, sid);
        }
    }

    /** Новый аватар перекрывает кэш; пустой — фото удалено. */
    static void setAvatar(String avatarUrl) {
        // With no cache yet, an empty profile is created to hold the avatar; its other fields are
        // empty, so get falls back to DriverInfo for them and skips its own load branch.
        if (cached == null) cached = new DriverProfile();
        cached.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        cached.avatarCleared = cached.avatarUrl.isEmpty();
        for (Runnable l : new ArrayList<>(listeners)) l.run();
    }

    /** Подписка на обновление данных профиля. */
    static void addListener(Runnable r) { if (!listeners.contains(r)) listeners.add(r); }

    static void removeListener(Runnable r) { listeners.remove(r); }

    /** Пришедшее с сервера значение пригодно к показу (невалидное считается отсутствием данных). */
    static boolean usable(String s) {
        // The literal "null" and the UNDEFINED placeholder (matched ignoring case) both count as
        // missing.
        if (s == null || s.trim().isEmpty() || "null".equals(s.trim())) return false;
        return !UNDEFINED.equalsIgnoreCase(s.trim());
    }

    static String initials(String name) {
        if (name == null) return "";
        StringBuilder sb = new StringBuilder();
        // Takes the uppercased first code point of up to two words, e.g. "  ivan petrov sidorov"
        // gives "IP". The check uses char length, so one initial outside the BMP (two chars)
        // already stops the loop.
        for (String w : name.trim().split("\\s+"))
            if (!w.isEmpty()) {
                sb.appendCodePoint(Character.toUpperCase(w.codePointAt(0)));
                if (sb.length() >= 2) break;
            }
        return sb.toString();
    }

    /** name активного сервиса, иначе первого валидного. */
    static String serviceName(JSONArray services) {
        String fallback = "";
        // A null array gives "".
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject o = services.optJSONObject(i);
            if (o == null) continue;
            String nm = o.optString("service_name", "").trim();
            if (nm.isEmpty() || "null".equals(nm)) continue;
            // The first ACTIVE entry with a valid name wins, e.g. [A blocked, B active] gives "B";
            // with no active entry, the first valid name is used.
            if ("ACTIVE".equalsIgnoreCase(o.optString("status"))) return nm;
            if (fallback.isEmpty()) fallback = nm;
        }
        return fallback;
    }

    /** Подпись под именем: «Сервис · Авто». */
    String subtitle() {
        if (service.isEmpty()) return carName;
        // Empty parts are left out together with the separator, e.g. service "X" and no car give
        // just "X".
        return carName.isEmpty() ? service : service + " · " + carName;
    }

    private static void load(TaxiSoftApp app, String sid) {
        // Set before the request so that get and refresh will not start a parallel load.
        loading = true;
        // This one instance collects both responses and becomes the cache in finish.
        DriverProfile p = new DriverProfile();
        ShiftsApi api = new ShiftsApi(app);
        api.request("GET", "/api/settings/profile", null, new ShiftsApi.Callback() {
            public void onSuccess(JSONObject r) {
                acceptProfile(p, r);
                // Тот же ответ несёт список экранов для WorkerScreens.
                WorkerScreens.accept(app, WorkerScreens.screensOf(r));
                loadVehicle(app, api, sid, p);
            }
            // A failed profile request still goes on to the vehicles request; the profile fields
            // of p keep their defaults.
            public void onError(String e) { loadVehicle(app, api, sid, p); }
        });
    }

    private static void loadVehicle(TaxiSoftApp app, ShiftsApi api, String sid, DriverProfile p) {
        api.request("GET", "/api/vehicles", null, new ShiftsApi.Callback() {
            public void onSuccess(JSONObject r) {
                acceptVehicles(p, r);
                finish(api, sid, p);
            }
            public void onError(String e) { finish(api, sid, p); }
        });
    }

    private static void finish(ShiftsApi api, String sid, DriverProfile p) {
        // Reached once per load, on success or error, so the API is closed after both requests.
        api.close();
        // A stale result is dropped, and loading is left to whatever the new session's get or
        // refresh set.
        if (!sid.equals(cachedSid)) return; // сессию сменили во время загрузки
        // Replaces the whole cache, including any avatar set through setAvatar while the load was
        // running.
        cached = p;
        loading = false;
        for (Runnable l : new ArrayList<>(listeners)) l.run();
    }

    static void acceptProfile(DriverProfile p, JSONObject profile) {
        // Accepts the profile either bare or wrapped in a "data" object.
        if (profile.optJSONObject("data") != null) profile = profile.optJSONObject("data");
        // Missing or "null" parts become "" and trim drops the spare space, e.g. "Ivan" with no
        // last name gives "Ivan"; both empty gives "", which is not usable.
        String name = (clean(profile.optString("first_name")) + " "
                + clean(profile.optString("last_name"))).trim();
        if (usable(name)) p.name = name;
        Object image = profile.opt("image_uuid");
        // Uses image_uuid.url first and falls back to thumbUrl.
        String raw = image instanceof JSONObject ? clean(((JSONObject) image).optString("url")) : "";
        if (raw.isEmpty() && image instanceof JSONObject)
            raw = clean(((JSONObject) image).optString("thumbUrl"));
        String avatarUrl = ProfileRules.absoluteUrl(raw, FilesHost.known());
        if (!avatarUrl.isEmpty()) p.avatarUrl = avatarUrl;
        else if (profile.has("image_uuid") && profile.isNull("image_uuid"))
            p.avatarCleared = true;
        if (profile.has("rating"))
            p.rating = ProfileRules.ratingLabel(profile.optJSONObject("rating"));
    }

    static void acceptVehicles(DriverProfile p, JSONObject vehicles) {
        // Three response shapes are accepted: top-level items, data.items, or data as the array
        // itself.
        JSONArray items = vehicles.optJSONArray("items");
        if (items == null && vehicles.optJSONObject("data") != null)
            items = vehicles.optJSONObject("data").optJSONArray("items");
        if (items == null) items = vehicles.optJSONArray("data");
        if (items == null || items.length() == 0) return;
        // Defaults to the first item, which is replaced by the first one marked is_default.
        JSONObject vehicle = items.optJSONObject(0);
        for (int i = 0; i < items.length(); i++) {
            JSONObject candidate = items.optJSONObject(i);
            if (candidate != null && candidate.optBoolean("is_default")) {
                vehicle = candidate;
                break;
            }
        }
        // No vehicle is set when the first entry is not an object and none is marked default.
        if (vehicle == null) return;
        p.carName = (clean(vehicle.optString("make")) + " "
                + clean(vehicle.optString("model"))).trim();
        p.plate = clean(vehicle.optString("plate"));
        String image = ProfileRules.absoluteUrl(vehicle.optString("image"), FilesHost.known());
        // An empty image leaves carPhotoUrl as "", so the avatar shows the car icon.
        if (!image.isEmpty()) p.carPhotoUrl = image;
    }

    private static String clean(String value) {
        // Maps both null and the literal "null" (which org.json optString returns for JSON null)
        // to "".
        return value == null || "null".equals(value) ? "" : value.trim();
    }
}
