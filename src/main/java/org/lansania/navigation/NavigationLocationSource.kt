/*
 * Pushes location fixes to a handler between start and stop.
 */
package org.lansania.navigation

public interface NavigationLocationSource {
    public val lastKnownLocation: NavLocation?

    public fun startUpdates(handler: (NavLocation) -> Unit)

    public fun stopUpdates()
}
