/*
 * Masks secrets in log text with "***", keeping any surrounding quotes. It covers "tok:" values,
 * Bearer credentials, and values assigned to keys whose names contain password, secret, token, api
 * key or pin code, or keys named sid or session id.
 */
package rf.taxisoft.driver.android_base.core.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogRedactor
{
    public static final String HIDDEN = "***";
    /**
     * Group 1 is the key, group 2 an optional closing quote plus ":" or "=", group 3 the quoted or
     * bare value. Literals true, false and null are left alone. For example, {"password": "abc"}
     * becomes {"password": "***"}.
     */
    private static final Pattern FIELD = Pattern.compile(
            "(?i)(\\b[A-Za-z_]*(?:password|passwd|pwd|secret|token|api_?key|pin_?code)[A-Za-z_]*|\\b(?:sid|session_?id|session_?key))(\"?\\s*[:=]\\s*)(?!(?:true|false|null)\\b)(\"[^\"]*\"|'[^']*'|[^\\s,;{}&)\\]\"']+)");
    private static final Pattern BEARER = Pattern.compile("(?i)(\\bBearer\\s+)[A-Za-z0-9._~+/=-]+");
    private static final Pattern TOKEN_PASSWORD = Pattern.compile("\\btok:[A-Za-z0-9._~+/=-]+");

    private LogRedactor()
    {
    }

    public static String redact(String text)
    {
        if (text == null || text.isEmpty())
        {
            return text;
        }
        text = TOKEN_PASSWORD.matcher(text).replaceAll("tok:" + HIDDEN);
        text = BEARER.matcher(text).replaceAll("$1" + HIDDEN);
        Matcher matcher = FIELD.matcher(text);
        if (!matcher.find())
        {
            return text;
        }
        StringBuffer out = new StringBuffer();
        do
        {
            String value = matcher.group(3);
            String quote = value.startsWith("\"") ? "\"" : value.startsWith("'") ? "'" : "";
            // quoteReplacement stops "$" or "\" in the kept key text from being read as group
            // references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + quote + HIDDEN + quote));
        }
        while (matcher.find());
        matcher.appendTail(out);
        return out.toString();
    }

    public static String maskLogin(String login)
    {
        if (login == null || login.trim().isEmpty())
        {
            return "none";
        }
        String value = login.trim();
        // For example, " driver42 " becomes "***42", while logins of two characters or fewer
        // become just "***".
        return value.length() <= 2 ? HIDDEN : HIDDEN + value.substring(value.length() - 2);
    }

    public static String presence(String value)
    {
        return value == null || value.isEmpty() ? "none" : HIDDEN;
    }
}
