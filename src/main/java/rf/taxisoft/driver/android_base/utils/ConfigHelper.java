package rf.taxisoft.driver.android_base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ConfigHelper {
    /**
     * Cached for the process after the first read; resetCache makes the next call read the
     * manifest again.
     */
    private static String baseImageUrl = null;

    /**
     * Получает базовый URL для загрузки изображений из манифеста
     * Если значение не найдено, возвращает дефолтное значение
     */
    public static String getBaseImageUrl(Context context) {
        if (baseImageUrl == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                baseImageUrl = ai.metaData == null ? null : ai.metaData.getString("BaseImageUrl");
                // Missing or empty manifest values both take the built-in default.
                if (baseImageUrl == null || baseImageUrl.isEmpty()) {
                    // Дефолтное значение
                    baseImageUrl = "http://192.168.3.153:5810/files/";
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Дефолтное значение в случае ошибки
                baseImageUrl = "http://192.168.3.153:5810/files/";
            }
        }
        return baseImageUrl;
    }

    /** The manifest meta-data text {@code key}, trimmed; {@code fallback} when it is not set. */
    public static String metaData(Context context, String key, String fallback) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? fallback : meta.getString(key, fallback).trim();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return fallback;
        }
    }

    public static void resetCache() {
        baseImageUrl = null;
    }
}
