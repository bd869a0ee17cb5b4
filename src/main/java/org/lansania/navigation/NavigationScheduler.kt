/*
 * Host hooks for running work, delayed cancellable work and reading the current time.
 */
package org.lansania.navigation

interface NavigationScheduler {
    fun runOnHost(work: () -> Unit)
    fun postDelayed(delaySeconds: Double, work: () -> Unit): NavigationCancellable
    fun nowMillis(): Long
}
