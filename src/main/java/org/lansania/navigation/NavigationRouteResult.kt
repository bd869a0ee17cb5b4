/*
 * A route fetch outcome: decoded JSON on success, or a failure reason.
 */
package org.lansania.navigation

sealed class NavigationRouteResult {
    class Success(val json: Any) : NavigationRouteResult()
    class Failure(val failure: NavigationRouteFailure) : NavigationRouteResult()
}
