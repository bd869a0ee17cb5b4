/*
 * Stateless helpers that turn server JSON and form input into display strings, string resource ids
 * and change sets for the profile, shift and vehicle screens. Null input maps to "", null, 0 or an
 * empty array rather than throwing. clean treats the literal "null", which org.json's optString
 * returns for a JSON null, as empty.
 */
package rf.taxisoft.driver.android_base.lk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;

/**
 * Правила профиля, смены и автомобиля.
 */
public final class ProfileRules {

    public static final int MIN_VOTES = 10;

    /**
     * Имя, похожее на код: заглавные латинские буквы и цифры, хотя бы одна
     * цифра, части разделены дефисом, подчеркиванием или точкой.
     */
    private static final Pattern CODE = Pattern.compile(
            "^(?=.*\\d)[A-Z0-9]+(?:[-_.][A-Z0-9]+)*$"
    );

    private ProfileRules() {
    }

    /**
     * Null or blank input also counts as a code name. "DRV-102" matches; "ABC" fails because it
     * has no digit; "Abc1" fails because of the lowercase letters.
     */
    public static boolean isCodeName(String value) {
        if (value == null) {
            return true;
        }
        String normalized = value.trim();
        return normalized.isEmpty() || CODE.matcher(normalized).matches();
    }

    public static String ratingLabel(JSONObject rating) {
        // Returns null when there is no rating object, but "" when the value is missing, zero,
        // negative or not numeric.
        if (rating == null) {
            return null;
        }
        Object value = rating.opt("value");
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number > 0d) {
                // Locale.US keeps the decimal point a dot, so 4.66 becomes "★ 4.7".
                return String.format(Locale.US, "★ %.1f", number);
            }
        }
        return "";
    }

    public static int vehicleLock(boolean hasActiveShift, boolean inProgressTrip) {
        // An active shift wins over a trip in progress. A return of 0 means the vehicle is not
        // locked.
        if (hasActiveShift) {
            return R.string.rules_lock_shift;
        }
        if (inProgressTrip) {
            return R.string.rules_lock_trip;
        }
        return 0;
    }

    public static int vehicleStatus(int status) {
        // Codes 1 to 7 map to labels; any other code returns 0, meaning no label.
        switch (status) {
            case 1: return R.string.rules_status_active;
            case 2: return R.string.rules_status_moderation;
            case 3: return R.string.rules_status_rejected;
            case 4: return R.string.rules_status_inactive;
            case 5: return R.string.rules_status_license_off;
            case 6: return R.string.rules_status_documents_expired;
            case 7: return R.string.rules_status_not_finished;
            default: return 0;
        }
    }

    /**
     * Выбрать можно только машину со статусом 1.
     */
    public static boolean selectable(JSONObject vehicle) {
        return vehicle != null && vehicle.optInt("status") == 1;
    }

    public static boolean onShift(JSONArray schedule) {
        // Any one workday flagged is_on_workday is enough; a null array gives false.
        for (int index = 0; schedule != null && index < schedule.length(); index++) {
            JSONObject workday = schedule.optJSONObject(index);
            if (workday != null && workday.optBoolean("is_on_workday")) {
                return true;
            }
        }
        return false;
    }

    public static boolean onTrip(JSONArray trips) {
        for (int index = 0; trips != null && index < trips.length(); index++) {
            JSONObject trip = trips.optJSONObject(index);
            // The status must be exactly "IN_PROGRESS", and the comparison is case-sensitive.
            if (trip != null && "IN_PROGRESS".equals(trip.optString("status"))) {
                return true;
            }
        }
        return false;
    }

    // ────────────────────────────────────────────────────────────
    // автомобили

    public static JSONArray vehicles(JSONObject list) {
        if (list == null) {
            return new JSONArray();
        }
        // The shapes are tried in order: top-level items, then data.items, then data as an array.
        // For example, {"data":{"items":[...]}} yields the inner array. The result is never null.
        JSONArray result = list.optJSONArray("items");
        JSONObject nested = list.optJSONObject("data");
        if (result == null && nested != null) {
            result = nested.optJSONArray("items");
        }
        if (result == null) {
            result = list.optJSONArray("data");
        }
        return result == null ? new JSONArray() : result;
    }

    public static String vehicleTitle(JSONObject vehicle) {
        if (vehicle == null) {
            return "";
        }
        // With make and model both empty, the title falls back to the plate; if only one of them
        // is set, it stands alone without extra spaces.
        String title = (clean(vehicle.optString("make")) + " "
                + clean(vehicle.optString("model"))).trim();
        return title.isEmpty() ? clean(vehicle.optString("plate")) : title;
    }

    public static String vehicleSubtitle(JSONObject vehicle) {
        if (vehicle == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        String plate = clean(vehicle.optString("plate"));
        if (!plate.isEmpty()) {
            parts.add(plate);
        }
        int year = vehicle.optInt("year");
        // optInt gives 0 when the year is absent, so years up to 1900 count as unknown. A plate
        // with year 2019 gives "A123BC · 2019".
        if (year > 1900) {
            parts.add(String.valueOf(year));
        }
        return join(parts, " · ");
    }

    // ────────────────────────────────────────────────────────────
    // профиль

    public static JSONObject changedFields(JSONObject profile,
                                           String firstName,
                                           String lastName,
                                           String birthDate,
                                           String email) {
        // The result holds only the fields that changed. A null argument means the field was not
        // edited and is skipped; an empty string means it was cleared and is sent as JSON null.
        JSONObject result = new JSONObject();
        put(result, profile, "first_name", firstName);
        put(result, profile, "last_name", lastName);
        put(result, profile, "birth_date", birthDate);
        put(result, profile, "email", email);
        return result;
    }

    public static String datePart(String value) {
        String normalized = clean(value);
        // Only the dashes at positions 4 and 7 are checked, not the digits. "1990-05-01T00:00:00"
        // gives "1990-05-01", while "01.05.1990" gives "".
        return normalized.length() >= 10
                && normalized.charAt(4) == '-'
                && normalized.charAt(7) == '-'
                ? normalized.substring(0, 10)
                : "";
    }

    // ────────────────────────────────────────────────────────────
    // разное

    public static String maskedPhone(String phone) {
        String source = clean(phone);
        String digits = source.replaceAll("[^0-9]", "");
        // With fewer than 7 digits, the cleaned input is returned unmasked.
        if (digits.length() < 7) {
            return clean(phone);
        }
        // The last 9 digits form the number and anything before them is the country part. For
        // example, 12 digits "380501234567" give "+380 5•• ••• 567", and 7 digits "1234567" give
        // "1•• ••• 567".
        String country = digits.length() > 9 ? digits.substring(0, digits.length() - 9) : "";
        String number = digits.substring(country.length());
        return (country.isEmpty() ? "" : "+" + country + " ")
                + number.charAt(0)
                + "•• ••• "
                + number.substring(number.length() - 3);
    }

    public static String absoluteUrl(String value, String origin) {
        String result = clean(value);
        if (result.startsWith("https://") || result.startsWith("http://")) {
            return result;
        }
        // Trailing slashes are stripped from the origin, so a path starting with "/" joins it with
        // exactly one slash. A path without a leading slash, or an origin that does not start with
        // http, gives "".
        String base = clean(origin).replaceAll("/+$", "");
        return result.startsWith("/") && base.startsWith("http") ? base + result : "";
    }

    /**
     * Убирает из сообщения префикс-код вида "VALIDATION_ERROR: ".
     */
    public static String errorText(String value, String fallback) {
        String message = clean(value);
        int separator = message.indexOf(": ");
        // The prefix is removed only when the text before the first ": " is uppercase letters,
        // digits, underscores or spaces. "VALIDATION_ERROR: Email is taken" becomes "Email is
        // taken", while "Error: x" is kept as it is.
        if (separator > 0 && message.substring(0, separator).matches("[A-Z0-9_ ]+")) {
            message = message.substring(separator + 2);
        }
        return message.isEmpty() ? fallback : message;
    }

    private static void put(JSONObject output, JSONObject profile, String key, String value) {
        if (value == null) {
            return;
        }
        String previous = profile == null ? "" : clean(profile.optString(key));
        // Дату рождения сравниваем без времени.
        if ("birth_date".equals(key)) {
            // A stored value such as "1990-05-01T00:00:00" becomes "1990-05-01", so an unchanged
            // form date is not reported as an edit.
            previous = datePart(previous);
        }
        String normalized = value.trim();
        // The comparison uses trimmed text, so added spaces alone do not count as a change.
        if (normalized.equals(previous)) {
            return;
        }
        try {
            // A JSONException, which is possible in principle from put, is swallowed, and that
            // field is left out of the result.
            output.put(key, normalized.isEmpty() ? JSONObject.NULL : normalized);
        } catch (JSONException ignored) {
        }
    }

    private static String join(List<String> values, String separator) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(value);
        }
        return result.toString();
    }

    private static String clean(String value) {
        // The literal "null" becomes "", so a JSON null never shows up as text.
        return value == null || "null".equals(value) ? "" : value.trim();
    }
}
