/*
 * Reads the support chat settings from the manifest meta-data once, caches them in static fields
 * and substitutes built-in defaults for missing or empty values. initialize loads the URL, project
 * id and title prefix. The getters fill in defaults if initialize has not run yet. isEnabled
 * caches its flag separately, and resetCache clears only the three strings so that the next
 * initialize reads the manifest again.
 */
package rf.taxisoft.driver.android_base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Конфигурация чата поддержки. Значения читаются из <meta-data> AndroidManifest.
 * Если значения не удалось прочитать или они пустые, применяются значения по умолчанию.
 *
 * Ключи:
 *   - ChatEnabled              (boolean, default true)
 *   - ChatUrl                  (string,  default https://chat-widget.blackcoach.com/index.html)
 *   - ChatProjectId            (string)
 *   - ChatWidgetTitlePrefix    (string,  default BlackCoach)
 */
public class ChatConfig {
    private static final String DEFAULT_CHAT_URL = "https://chat-widget.blackcoach.com/index.html";
    private static final String DEFAULT_CHAT_PROJECT_ID = "YOUR_CHAT_PROJECT_ID";
    private static final String DEFAULT_CHAT_WIDGET_TITLE_PREFIX = "BlackCoach";

    /**
     * Cached separately from the strings and not cleared by resetCache, so the flag is read once
     * per process.
     */
    private static Boolean enabled = null;
    private static String chatUrl = null;
    private static String chatProjectId = null;
    private static String chatWidgetTitlePrefix = null;

    public static boolean isEnabled(Context context) {
        if (enabled == null) {
            boolean value = true; // по умолчанию включено
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    // A missing key also yields true, as do missing meta-data and a lookup
                    // failure.
                    value = ai.metaData.getBoolean("ChatEnabled", true);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            enabled = value;
        }
        return enabled;
    }

    public static void initialize(Context context) {
        // A non-null chatUrl marks the strings as loaded.
        if (chatUrl != null) {
            return; // уже инициализировано
        }

        // Empty strings mark the cache as loaded, and they let applyFallbackIfEmpty replace any
        // value the manifest lacks.
        chatUrl = "";
        chatProjectId = "";
        chatWidgetTitlePrefix = "";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            String url = ai.metaData != null ? ai.metaData.getString("ChatUrl") : null;
            String projectId = ai.metaData != null ? ai.metaData.getString("ChatProjectId") : null;
            String prefix = ai.metaData != null ? ai.metaData.getString("ChatWidgetTitlePrefix") : null;

            // TextUtils.isEmpty treats both null and "" as absent, so a key with an empty value
            // keeps the default.
            if (!TextUtils.isEmpty(url)) {
                chatUrl = url;
            }

            if (!TextUtils.isEmpty(projectId)) {
                chatProjectId = projectId;
            }

            if (!TextUtils.isEmpty(prefix)) {
                chatWidgetTitlePrefix = prefix;
            }

            applyFallbackIfEmpty();

            Log.d("ChatConfig", "Инициализирован чат: URL=" + chatUrl +
                    ", ProjectId=" + chatProjectId +
                    ", Prefix=" + chatWidgetTitlePrefix);
        } catch (PackageManager.NameNotFoundException e) {
            applyFallbackIfEmpty();
            Log.d("ChatConfig", "Ошибка чтения манифеста, используются fallback значения");
        }
    }

    public static String getChatUrl() {
        if (chatUrl == null) {
            // Fills defaults for all three fields at once. A getter called before initialize makes
            // chatUrl non-null, so initialize then returns early and ignores the manifest until
            // resetCache runs.
            applyFallbackIfEmpty();
        }
        return chatUrl;
    }

    public static String getChatProjectId() {
        if (chatProjectId == null) {
            applyFallbackIfEmpty();
        }
        return chatProjectId;
    }

    public static String getChatWidgetTitlePrefix() {
        if (chatWidgetTitlePrefix == null) {
            applyFallbackIfEmpty();
        }
        return chatWidgetTitlePrefix;
    }

    /**
     * Clearing the strings makes the next initialize call read the manifest again.
     */
    public static void resetCache() {
        chatUrl = null;
        chatProjectId = null;
        chatWidgetTitlePrefix = null;
    }

    /**
     * Подставляет значения по умолчанию для пустых полей.
     */
    private static void applyFallbackIfEmpty() {
        // Each field is checked separately, so the manifest values that are present are kept.
        if (TextUtils.isEmpty(chatUrl)) {
            chatUrl = DEFAULT_CHAT_URL;
        }

        if (TextUtils.isEmpty(chatProjectId)) {
            chatProjectId = DEFAULT_CHAT_PROJECT_ID;
        }

        if (TextUtils.isEmpty(chatWidgetTitlePrefix)) {
            chatWidgetTitlePrefix = DEFAULT_CHAT_WIDGET_TITLE_PREFIX;
        }
    }
}
