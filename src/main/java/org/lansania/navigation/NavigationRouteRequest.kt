package org.lansania.navigation

/**
 * One route fetch. `language` is the route language tag; `reason`
 * records why it fired.
 */
data class NavigationRouteRequest(
    val origin: NavCoordinate?,
    val destination: NavCoordinate?,
    val language: String,
    val reason: NavigationRouteReason,
)
