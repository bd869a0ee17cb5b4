/*
 * Turns worker API error messages into a Parsed value and then into text for the screen. parse
 * accepts a "CODE: text" message or an "Error 403: text" message and splits off the code. The
 * Parsed constructor picks a Kind from the code. title and text turn that Kind, or a known code,
 * into string resources. text falls back to the server's own text, and then to a generic
 * unknown-error string.
 */
package rf.taxisoft.driver.android_base.shifts;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rf.taxisoft.driver.android_base.R;

/**
 * Classification and localization of the API error codes of the shifts module.
 *
 * <p>Known codes get texts from the client resources; session and network codes are
 * classified for whole-screen presentation.
 */
public final class ShiftErrors {

    /** How the error must be presented: inline, or as a whole-screen overlay take-over. */
    public enum Kind { OTHER, NETWORK, OTHER_DEVICE, SIGN_IN, NOT_CONFIRMED }

    /**
     * Only four exact codes get a whole-screen Kind. "HTTP nnn" codes, the empty code and any
     * other code all become OTHER and are shown inline.
     */
    public static final class Parsed {
        public final Kind kind;
        public final String code;
        public final String text;
        Parsed(String code, String text) {
            this.code = code;
            this.text = text;
            kind = "NETWORK".equals(code) ? Kind.NETWORK
                    : "SESSION_NOT_ACTIVE".equals(code) ? Kind.OTHER_DEVICE
                    : "SESSION_EXPIRED".equals(code) ? Kind.SIGN_IN
                    : "WORKDAY_NOT_CONFIRMED".equals(code) ? Kind.NOT_CONFIRMED
                    : Kind.OTHER;
        }
    }

    /**
     * Maps codes that need client-side wording to string resources. Both early-end codes share one
     * text. The map is filled once in the static block and only read afterwards.
     */
    private static final Map<String, Integer> OWN = new HashMap<>();
    static {
        OWN.put("PLANNED_SHIFT_ALREADY_EXISTS", R.string.shift_error_plan_exists);
        OWN.put("PLANNED_SHIFT_TOO_SOON", R.string.shift_error_plan_too_soon);
        OWN.put("PLANNED_SHIFT_TOO_FAR", R.string.shift_error_plan_too_far);
        OWN.put("PLANNED_SHIFT_DURATION_TOO_SHORT", R.string.shift_error_plan_too_short);
        OWN.put("PLANNED_SHIFT_DURATION_TOO_LONG", R.string.shift_error_plan_too_long);
        OWN.put("PLANNED_SHIFTS_DISABLED", R.string.shift_error_plan_disabled);
        OWN.put("MAX_PAUSE_REACHED", R.string.shift_error_pause_limit);
        OWN.put("EARLY_END_BLOCKED", R.string.shift_error_early_end);
        OWN.put("EARLY_END_MODERATOR_APPROVAL_REQUIRED", R.string.shift_error_early_end);
    }

    private ShiftErrors() {}

    /** Extracts the API code from the two supported message formats. */
    public static Parsed parse(String message) {
        String s = message == null ? "" : message.trim();
        // First format: an uppercase identifier or "HTTP" plus three digits, then a colon. For
        // example, "MAX_PAUSE_REACHED: Limit hit" gives code MAX_PAUSE_REACHED and text "Limit
        // hit". A mixed-case word such as "Error" fails this pattern, because its second letter is
        // lowercase.
        Matcher code = Pattern.compile("^([A-Z][A-Z0-9_]*|HTTP \\d{3}): *").matcher(s);
        if (code.find()) return new Parsed(code.group(1), s.substring(code.end()).trim());
        // Second format: the word Error, in English or Russian, then an optional colon and a
        // three-digit status. For example, "Error 502: Bad gateway" is normalised to code "HTTP
        // 502" with text "Bad gateway".
        Matcher http = Pattern.compile("^(?:Error|Ошибка) *:? *(\\d{3}) *: *").matcher(s);
        if (http.find()) return new Parsed("HTTP " + http.group(1), s.substring(http.end()).trim());
        // With no recognised prefix, the code is empty and the whole trimmed message is the text.
        // A null message gives an empty text, which text() later replaces with the unknown-error
        // string.
        return new Parsed("", s);
    }

    /** Whole-screen overlay title; null for inline kinds. */
    public static String title(Context c, Parsed e) {
        switch (e.kind) {
            case NETWORK: return c.getString(R.string.shift_error_network_title);
            case OTHER_DEVICE: return c.getString(R.string.shift_error_device_title);
            case SIGN_IN: return c.getString(R.string.shift_error_sign_in_title);
            case NOT_CONFIRMED: return c.getString(R.string.shift_error_not_confirmed_title);
            default: return null;
        }
    }

    public static String text(Context c, Parsed e) {
        switch (e.kind) {
            case NETWORK: return c.getString(R.string.shift_error_network_text);
            case OTHER_DEVICE: return c.getString(R.string.shift_error_device_text);
            case SIGN_IN: return c.getString(R.string.shift_error_sign_in_text);
            case NOT_CONFIRMED: return c.getString(R.string.shift_error_not_confirmed_text);
            default: break;
        }
        // Precedence: whole-screen kinds always use fixed texts. After that come mapped codes,
        // then the server text, then the unknown-error string when the server text is empty.
        Integer own = OWN.get(e.code);
        if (own != null) return c.getString(own);
        return e.text.isEmpty() ? c.getString(R.string.sheet_error_unknown) : e.text;
    }
}
