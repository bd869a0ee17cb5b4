package org.lansania.navigation

/**
 * Fetches a route for [request] and reports the outcome through [completion].
 */
fun interface NavigationRouteProvider {
    /**
     * Success and failure both arrive through completion as a NavigationRouteResult.
     */
    fun route(request: NavigationRouteRequest, completion: (NavigationRouteResult) -> Unit)
}
