/*
 * Sends one call to the worker API over a blocking OkHttp call and returns the JSON reply. Every
 * failure is thrown as an ApiException whose message is "CODE: text" or "HTTP nnn: text", the
 * forms ShiftErrors.parse reads. A missing or ended token fails before any request is sent. A 401
 * is reported to SessionEnd, and then the body is still parsed for error details.
 */
package rf.taxisoft.driver.android_base.shifts;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Worker API calls of the shifts module. */
public final class ShiftHttpTransport {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Extends IOException, so callers that catch network failures also catch API errors.
     */
    public static final class ApiException extends IOException {
        ApiException(String message) { super(message); }
    }

    public static JSONObject execute(OkHttpClient http, String baseUrl, String token,
                                     String locale, String method, String path,
                                     JSONObject body) throws IOException {
        // The SESSION_EXPIRED code makes ShiftErrors show the sign-in screen.
        if (token == null || token.trim().isEmpty()) throw new ApiException("SESSION_EXPIRED: Sign in again to manage your shifts.");
        // A token whose session already ended is not sent again.
        if (SessionEnd.isEnded(token)) throw new ApiException("SESSION_EXPIRED: The session has ended. Sign in again.");
        // Only paths under /api/ are appended to baseUrl. Anything else is refused before the
        // request is built.
        if (path == null || !path.startsWith("/api/")) throw new ApiException("Invalid worker API request.");
        Request.Builder builder = new Request.Builder()
                .url(baseUrl + path)
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .header("Accept-Language", locale)
                .header("X-Client-Runtime", "native")
                .header("X-Client-Platform", "android");
        if ("GET".equals(method)) builder.get();
        else if ("POST".equals(method) || "PATCH".equals(method)) {
            // A POST or PATCH with no body sends an empty JSON object.
            builder.method(method, RequestBody.create(body == null ? "{}" : body.toString(), JSON));
        } else if ("DELETE".equals(method)) builder.delete();
        else throw new ApiException("Unsupported worker API request.");
        // Try-with-resources closes the response. execute() blocks the calling thread until the
        // reply arrives.
        try (Response response = http.newCall(builder.build()).execute()) {
            if (response.code() == 401) {
                // Reports the denied call with the path stripped of its query.
                int query = path.indexOf('?');
                SessionEnd.report(token, method + " "
                        + (query >= 0 ? path.substring(0, query) : path) + " -> 401");
            }
            ResponseBody responseBody = response.body();
            // A null body is treated as empty.
            String payloadText = responseBody == null ? "" : responseBody.string();
            JSONObject payload;
            try {
                String trimmed = payloadText.trim();
                // An empty body becomes an empty object. A top-level array is wrapped, so "[1,2]"
                // becomes {"items":[1,2]}. Callers always get a JSONObject.
                payload = trimmed.isEmpty() ? new JSONObject()
                        : trimmed.startsWith("[") ? new JSONObject().put("items", new JSONArray(trimmed))
                        : new JSONObject(trimmed);
            } catch (JSONException error) {
                // For a 2xx status the prefix is empty, so this message carries no code.
                throw new ApiException(errorPrefix(response.code()) + "The server returned an unexpected response. Please retry.");
            }
            Object envelope = payload.opt("error");
            // A 2xx reply still fails if it holds an error object, a non-empty error string, or
            // status "error" in any letter case.
            boolean fail = envelope instanceof JSONObject
                    || envelope instanceof String && !((String) envelope).isEmpty()
                    || "error".equalsIgnoreCase(payload.optString("status"));
            if (!response.isSuccessful() || fail) {
                JSONObject shown = envelope instanceof JSONObject ? (JSONObject) envelope : payload;
                // The code and message come from the error object if there is one, then from the
                // top-level fields. A plain error string is used as the message when nothing else
                // gives one.
                String code = shown.optString("code", payload.optString("code", ""));
                String message = shown.optString("message", payload.optString("message", ""));
                if (message.isEmpty() && envelope instanceof String) message = (String) envelope;
                if (message.isEmpty()) message = "Could not complete the request. Please retry.";
                // "CODE: message" when the server named the failure, else the HTTP status prefix.
                throw new ApiException((code.isEmpty() ? errorPrefix(response.code()) : code + ": ") + message);
            }
            return payload;
        }
    }

    /** Error-code prefix derived from the HTTP status, e.g. "HTTP 403: ". */
    private static String errorPrefix(int status) {
        // For example, 401 gives "SESSION_EXPIRED: ", 404 gives "HTTP 404: ", and 200 gives an
        // empty prefix.
        if (status == 401) return "SESSION_EXPIRED: ";
        if (status >= 300) return "HTTP " + status + ": ";
        return "";
    }
}
