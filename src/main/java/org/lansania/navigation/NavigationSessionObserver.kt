/*
 * Callback told whenever a navigation session's state changes.
 */
package org.lansania.navigation

interface NavigationSessionObserver {
    fun onNavigationStateChanged(session: NavigationSession)
}
