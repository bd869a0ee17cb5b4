package rf.taxisoft.driver.android_base.views;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;

/** Защита от звонка из портального WebView: страницу комнаты созвона не
 *  загружаем, а отдаём ответ 403 без обращения к сети — звонки идут нативным
 *  путём приложения. */
public final class PortalCallGuard {
    private PortalCallGuard() {}

    /** Путь страницы комнаты созвона: /w/v<N>/room/<id>, с необязательным слешем в конце. */
    private static final Pattern ROOM_PAGE = Pattern.compile("^/w/v\\d+/room/[^/]+/?$");

    public static boolean isSozvRoomPage(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            // Only http and https pages can be refused; other schemes load normally.
            if (scheme == null || !(scheme.equals("https") || scheme.equals("http"))) return false;
            return isRoomPath(u.getPath());
        } catch (RuntimeException e) {
            return false; // неразбираемый url — обычная загрузка
        }
    }

    /**
     * Matches "/w/v2/room/abc" and "/w/v2/room/abc/", but not "/w/v2/room/abc/x" or
     * "/w/vx/room/abc". A null path never matches.
     */
    static boolean isRoomPath(String path) {
        return path != null && ROOM_PAGE.matcher(path).matches();
    }

    /** Комнату отбиваем 403-ответом без похода в сеть (null ⇒ обычная загрузка). */
    public static WebResourceResponse intercept(WebResourceRequest req) {
        // Returning null lets the WebView load the request itself.
        if (req == null || req.getUrl() == null) return null;
        if (!isSozvRoomPage(req.getUrl().toString())) return null;
        android.util.Log.i("OGGOChats",
                "portal: Sozv room page refused (calls go the native way)");
        // A 403 with an empty HTML page is returned, and no request reaches the network.
        return new WebResourceResponse("text/html", "utf-8", 403,
                "Calls go through the app", Collections.emptyMap(),
                new ByteArrayInputStream("<!doctype html><meta charset=utf-8><title></title>"
                        .getBytes(StandardCharsets.UTF_8)));
    }
}
