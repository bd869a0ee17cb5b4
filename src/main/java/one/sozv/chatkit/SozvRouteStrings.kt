/*
 * Looks up the route dialog's labels by key in per-language tables. The table is chosen from the
 * first two letters of a language code, or of the default locale. A missing key falls back to
 * English and then to the key itself, and an optional value replaces each "%s".
 */
package one.sozv.chatkit

import java.util.Locale

/**
 * Локализованные надписи диалога выбора навигатора.
 * Язык передаётся строкой; пустой или отсутствующий — берётся системный.
 * Неизвестный язык → английский → сам ключ.
 */
object SozvRouteStrings {
    fun text(language: String?, key: String, value: String? = null): String {
        // A null, empty or whitespace-only language uses Locale.getDefault().language instead.
        val l = language?.takeIf { it.isNotBlank() } ?: Locale.getDefault().language
        // Only the first two letters are used, lowercased, so "RU" and "ru-RU" both pick Russian,
        // while "de" falls back to English.
        val table = when (l.take(2).lowercase()) {
            "ru" -> ru
            "ka" -> ka
            "es" -> es
            else -> en
        }
        // For example, a key that no table contains, such as "unknown", is returned as "unknown".
        val base = table[key] ?: en[key] ?: key
        // Every "%s" is replaced, so "sheet_always" with "Yandex Maps" gives "Always open in
        // Yandex Maps". A label with no "%s" comes back unchanged.
        return if (value != null) base.replace("%s", value) else base
    }

    /**
     * This table also serves as the fallback for keys missing from the other tables.
     */
    private val en = mapOf(
        "sheet_title" to "Get there with",
        "sheet_dont_ask" to "don't ask again",
        "sheet_always" to "Always open in %s",
        "sheet_go" to "Go with %s",
        "route_build" to "Get directions",
        "route_other" to "Other app…",
        "route_point" to "Map point",
        "route_error" to "Couldn't open the navigator",
        "app_yandex_navi" to "Yandex Navigator",
        "app_yandex_maps" to "Yandex Maps",
    )
    private val ru = mapOf(
        "sheet_title" to "Чем ехать",
        "sheet_dont_ask" to "больше не спрашивать",
        "sheet_always" to "Всегда открывать в %s",
        "sheet_go" to "Поехали в %s",
        "route_build" to "Проложить маршрут",
        "route_other" to "Другое приложение…",
        "route_point" to "Точка на карте",
        "route_error" to "Не удалось открыть навигатор",
        "app_yandex_navi" to "Яндекс Навигатор",
        "app_yandex_maps" to "Яндекс Карты",
    )
    /**
     * The app names stay in Latin script here, as in the Spanish table.
     */
    private val ka = mapOf(
        "sheet_title" to "რით წავიდეთ",
        "sheet_dont_ask" to "აღარ მკითხო",
        "sheet_always" to "ყოველთვის გაიხსნას: %s",
        "sheet_go" to "წავიდეთ: %s",
        "route_build" to "მარშრუტის აგება",
        "route_other" to "სხვა აპლიკაცია…",
        "route_point" to "წერტილი რუკაზე",
        "route_error" to "ნავიგატორი ვერ გაიხსნა",
        "app_yandex_navi" to "Yandex Navigator",
        "app_yandex_maps" to "Yandex Maps",
    )
    private val es = mapOf(
        "sheet_title" to "Cómo ir",
        "sheet_dont_ask" to "no volver a preguntar",
        "sheet_always" to "Abrir siempre en %s",
        "sheet_go" to "Ir con %s",
        "route_build" to "Cómo llegar",
        "route_other" to "Otra aplicación…",
        "route_point" to "Punto en el mapa",
        "route_error" to "No se pudo abrir el navegador",
        "app_yandex_navi" to "Yandex Navigator",
        "app_yandex_maps" to "Yandex Maps",
    )
}
