/*
 * Reads the BaseImageUrl metadata entry once, normalizes it to an https origin and caches it in a
 * static volatile field. origin fills the cache on its first call, and known only reads the cache,
 * returning an empty string until origin has run.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Origin для путей /files/... из BaseImageUrl в metadata приложения.
 * Принимается только https, иначе пустая строка.
 */
final class FilesHost {

    private static volatile String origin;

    private FilesHost() {}

    static String origin(Context context) {
        String cached = origin;
        if (cached != null) return cached;
        String value = "";
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            if (meta != null) value = meta.getString("BaseImageUrl", "");
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
        String clean = value == null ? "" : value.trim()
                .replaceAll("/+$", "")
                .replaceAll("/files$", "");
        if (!clean.startsWith("https://")) clean = "";
        // An empty result is cached too, so a missing or non-https value is not read again;
        // concurrent first calls compute the same string.
        origin = clean;
        return clean;
    }

    static String known() {
        String cached = origin;
        return cached == null ? "" : cached;
    }
}
