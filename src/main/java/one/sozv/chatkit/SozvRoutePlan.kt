package one.sozv.chatkit

/**
 * Чистая (без Context/Intent/Uri) логика выбора навигационных приложений для «маршрута к точке».
 *
 * Решение «какой список показать» и «сразу открыть или лист с выбором» — чистые функции.
 *
 * Связка «приложение → пакет» живёт здесь одним списком [builtIn]. [SozvRouteNavigator] передаёт
 * в [candidates] функцию «какие пакеты обрабатывают этот URL».
 */
internal object SozvRoutePlan {

    /**
     * The template for the "Other" entry, which is always opened through the system chooser rather
     * than a fixed package.
     */
    const val GEO_TEMPLATE = "geo:{lat},{lon}?q={lat},{lon}({label})"

    /** Встроенные навигаторы и их пакеты для автовыбора. */
    val builtIn: List<Pair<SozvSnippet.RouteApp, String>> = listOf(
        SozvSnippet.RouteApp(SozvRouteNavigator.WRUM_ID, "Wrum", null, "wrum://drive?to={lat},{lon}&label={label}", true) to "app.wrum",
        SozvSnippet.RouteApp(SozvRouteNavigator.GOOGLE_ID, "Google Maps", null, "google.navigation:q={lat},{lon}", false) to "com.google.android.apps.maps",
        SozvSnippet.RouteApp(SozvRouteNavigator.YANDEX_NAVI_ID, "Яндекс Навигатор", null, "yandexnavi://build_route_on_map?lat_to={lat}&lon_to={lon}", false) to "ru.yandex.yandexnavi",
        SozvSnippet.RouteApp(SozvRouteNavigator.YANDEX_MAPS_ID, "Яндекс Карты", null, "yandexmaps://maps.yandex.ru/?rtext=~{lat},{lon}&rtt=auto", false) to "ru.yandex.yandexmaps",
        SozvSnippet.RouteApp(SozvRouteNavigator.WAZE_ID, "Waze", null, "waze://?ll={lat},{lon}&navigate=yes", false) to "com.waze",
    )

    /**
     * None means nothing is installed, Open launches directly, and Sheet asks the user with one
     * entry preselected.
     */
    sealed class Decision {
        object None : Decision()
        data class Open(val candidate: Candidate) : Decision()
        data class Sheet(val candidates: List<Candidate>, val preselectId: String?) : Decision()
    }

    /** Кандидат как есть: отрисованный url и опц. целевой пакет (null = дать выбирать системе). */
    data class Candidate(val app: SozvSnippet.RouteApp, val url: String, val packageName: String?, val chooser: Boolean = false)

    /** Итоговый список для пикера: host (если задан с шаблоном) → встроенные → «Другое». */
    fun apps(
        host: SozvSnippet.RouteApp?,
        otherTitle: String,
        titles: Map<String, String> = emptyMap(),
    ): List<SozvSnippet.RouteApp> {
        /**
         * A host without a URL template is ignored. A kept host always gets supportsVias = true.
         */
        val hostApp = host?.takeIf { !it.urlTemplate.isNullOrBlank() }?.copy(supportsVias = true)
        val builtins = builtIn
            .map { (app, _) -> titles[app.id]?.let { app.copy(title = it) } ?: app }
            .filter { it.id != hostApp?.id }
        /**
         * "Other" goes last so that every specific package is already in taken when its handlers
         * are checked.
         */
        return listOfNotNull(hostApp) + builtins +
            SozvSnippet.RouteApp(SozvRouteNavigator.OTHER_ID, otherTitle, null, GEO_TEMPLATE, false)
    }

    /**
     * Оставляет приложения, для url которых [handlers] вернул пакеты. Встроенным предпочитаем
     * пакет из [builtIn], иначе первый обработчик; один пакет — один кандидат. «Другое» — через
     * системный выбор, если есть обработчик, ещё не занятый другим кандидатом.
     */
    fun candidates(
        apps: List<SozvSnippet.RouteApp>,
        lat: Double,
        lon: Double,
        label: String,
        handlers: (String) -> List<String>,
    ): List<Candidate> {
        val point = SozvSnippet.Point(label = label, lat = lat, lon = lon)
        val result = mutableListOf<Candidate>()
        val taken = mutableSetOf<String>()
        for (app in apps) {
            val template = app.urlTemplate ?: continue
            val url = SozvRouteAppsSheet.buildUrl(template, point)
            val pkgs = handlers(url)
            if (app.id == SozvRouteNavigator.OTHER_ID) {
                // For example, if only the Google Maps package handles geo: and Google Maps is
                // already a candidate, "Other" is dropped.
                if (pkgs.any { it !in taken }) {
                    result.add(Candidate(app, url, packageName = null, chooser = true))
                }
                continue
            }
            // The mapped package from builtIn is preferred if it handles the URL; otherwise the
            // first handler is used; no handlers means the app is skipped.
            val pkg = builtIn.firstOrNull { it.first.id == app.id }?.second?.takeIf { it in pkgs } ?: pkgs.firstOrNull() ?: continue
            // The first app in list order claims a package, so the host wins over a built-in
            // resolving to the same package.
            if (pkg in taken) continue
            taken.add(pkg)
            result.add(Candidate(app, url, pkg))
        }
        return result
    }

    /**
     * Решение «сразу открыть или лист»: приложение «всегда» или единственный кандидат открываются
     * сразу, иначе лист с предвыбором последнего использованного (или первого).
     */
    fun decide(candidates: List<Candidate>, alwaysId: String?, lastId: String?): Decision {
        if (candidates.isEmpty()) return Decision.None
        if (alwaysId != null) {
            // An "always" id that is no longer among the candidates is ignored, and the choice
            // falls through.
            candidates.firstOrNull { it.app.id == alwaysId }?.let { return Decision.Open(it) }
        }
        // A single candidate opens directly, whatever the last-used id is.
        if (candidates.size == 1) return Decision.Open(candidates.first())
        // A last-used id missing from the candidates falls back to the first candidate.
        val preselect = if (lastId != null && candidates.any { it.app.id == lastId }) lastId else candidates.first().app.id
        return Decision.Sheet(candidates, preselect)
    }
}
