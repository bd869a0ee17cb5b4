/*
 * Lists why a route fetch fired: start, retarget, off-route or retry.
 */
package org.lansania.navigation

enum class NavigationRouteReason { START, RETARGET, OFF_ROUTE, RETRY }
