/*
 * Receives each new navigation snapshot, which may be null.
 */
package org.lansania.navigation

interface NavigationSnapshotSink {
    fun navigationSnapshotChanged(snapshot: NavigationSnapshot?)
}
