/*
 * Opens a route to a coordinate in an external navigation app. open() asks PackageManager which
 * packages handle each app's rendered URL and passes that lookup to SozvRoutePlan.candidates.
 * SozvRoutePlan.decide then uses the saved "always" and last-used ids from SozvRouteAppsSheet to
 * either launch one entry directly or show the sheet. toEntry turns each plan candidate into a
 * sheet entry.
 */
package one.sozv.chatkit

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri

/**
 * Открывает внешние навигаторы для точки.
 *
 * Набор приложений и решение «сразу открыть или лист выбора» описаны в [SozvRoutePlan];
 * здесь — подбор обработчиков через PackageManager. Ничего не находит → false, хост сам решает fallback.
 */
object SozvRouteNavigator {

    /**
     * These ids are compared against RouteApp ids in SozvRoutePlan and against the stored "always"
     * and last-used ids; OTHER_ID gets the system-chooser treatment in candidates.
     */
    internal const val WRUM_ID = "wrum"
    internal const val GOOGLE_ID = "google"
    internal const val YANDEX_NAVI_ID = "yandex_navi"
    internal const val YANDEX_MAPS_ID = "yandex_maps"
    internal const val WAZE_ID = "waze"
    internal const val OTHER_ID = "other"

    /**
     * Host-навигатор как [SozvSnippet.RouteApp]; пустой заголовок заменяется на id.
     */
    @JvmStatic
    fun hostNavigator(id: String, title: String, urlTemplate: String): SozvSnippet.RouteApp =
        SozvSnippet.RouteApp(id.trim(), title.trim().ifEmpty { id.trim() }, null, urlTemplate.trim(), true)

    /**
     * Строит список (host + встроенные), отсекает непоставленные, решает лист/автооткрытие и
     * открывает. Возвращает false, если подходящих приложений не нашлось. [accent]/[onAccent]/
     * [isDarkTheme] пробрасываются в лист.
     */
    @JvmStatic
    @JvmOverloads
    fun open(
        context: Context,
        lat: Double,
        lon: Double,
        label: String? = null,
        hostNavigator: SozvSnippet.RouteApp? = null,
        accent: Int = SozvSnippetView.DEFAULT_ACCENT,
        onAccent: Int = Color.WHITE,
        isDarkTheme: Boolean? = null,
        language: String? = null,
    ): Boolean {
        val pm = context.packageManager
        // Пакеты, открывающие обычные веб-ссылки, не считаются навигаторами.
        val chooserPkgs = handlers(pm, "https://example.com/").toSet()
        // A null or whitespace-only label, such as "  ", trims to empty and falls back to the
        // localized point text.
        val pointLabel = label?.trim()?.takeIf { it.isNotEmpty() } ?: SozvRouteStrings.text(language, "route_point")

        // Only the two Yandex entries get localized titles; other built-ins keep their fixed
        // titles.
        val titles = mapOf(YANDEX_NAVI_ID to SozvRouteStrings.text(language, "app_yandex_navi"), YANDEX_MAPS_ID to SozvRouteStrings.text(language, "app_yandex_maps"))
        val apps = SozvRoutePlan.apps(hostNavigator, SozvRouteStrings.text(language, "route_other"), titles)
        // Browser packages are removed before candidates runs, so "other" survives only if some
        // non-browser geo handler is still unclaimed.
        val candidates = SozvRoutePlan.candidates(apps, lat, lon, pointLabel) { url ->
            handlers(pm, url).filterNot { it in chooserPkgs }
        }

        // For example, with candidates [google, waze], no "always" id and last id "waze", the
        // result is a Sheet preselecting waze; with google alone, it is Open.
        val decision = SozvRoutePlan.decide(candidates, SozvRouteAppsSheet.alwaysAppId(context), SozvRouteAppsSheet.lastAppId(context))
        val point = SozvSnippet.Point(label = pointLabel, lat = lat, lon = lon)
        val snippet = SozvSnippet.Builder(SozvSnippet.Type.PLACE, "route-to", pointLabel).build()
        return when (decision) {
            SozvRoutePlan.Decision.None -> false
            is SozvRoutePlan.Decision.Open -> {
                SozvRouteAppsSheet.launchEntry(context, decision.candidate.toEntry(), snippet, point, language)
            }
            is SozvRoutePlan.Decision.Sheet -> SozvRouteAppsSheet.showEntries(
                context,
                snippet,
                decision.candidates.map { it.toEntry() },
                point,
                accent,
                onAccent,
                isDarkTheme,
                language,
                decision.preselectId,
            )
        }
    }

    /**
     * chooser is true only for the "other" candidate, whose packageName is null.
     */
    private fun SozvRoutePlan.Candidate.toEntry() = SozvRouteAppsSheet.Entry(
        app = app,
        uri = Uri.parse(url),
        packageName = packageName,
        chooser = chooser,
    )

    /**
     * Any exception from the query yields an empty list, so that URL produces no candidate;
     * distinct collapses several activities from one package.
     */
    private fun handlers(pm: PackageManager, url: String): List<String> =
        runCatching {
            pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(url)), PackageManager.MATCH_DEFAULT_ONLY)
                .map { it.activityInfo.packageName }
                .distinct()
        }.getOrDefault(emptyList())
}
