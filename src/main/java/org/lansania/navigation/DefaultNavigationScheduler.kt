/*
 * Implements NavigationScheduler on the JVM with the system wall clock and one lazily created
 * daemon timer thread. Host work runs inline on the caller's thread. Delayed work goes to the
 * timer, and each call returns a handle that cancels that one task.
 */
package org.lansania.navigation

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max

class DefaultNavigationScheduler : NavigationScheduler {
    /**
     * Created on first postDelayed, so a scheduler that never delays anything starts no thread;
     * every delayed task shares this single thread and runs one at a time.
     */
    private val timer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "oggo-navigation-timer").apply {
                // A daemon thread does not keep the JVM alive when only pending timers remain.
                isDaemon = true
            }
        }
    }

    override fun nowMillis(): Long = System.currentTimeMillis()

    override fun runOnHost(work: () -> Unit) {
        work()
    }

    override fun postDelayed(delaySeconds: Double, work: () -> Unit): NavigationCancellable {
        // Seconds become whole milliseconds, rounded: 1.2345 s gives 1235 ms. A negative delay
        // such as -0.5 s gives -500, which is clamped to 0, so it runs at once.
        val delayMillis = max(0L, Math.round(delaySeconds * 1000))
        val future = timer.schedule(
            {
                try {
                    work()
                } catch (error: Throwable) {
                    val thread = Thread.currentThread()
                    // Without this, a scheduled task's exception would be stored in its future and
                    // go unseen; this hands it to the thread's uncaught-exception handler.
                    thread.uncaughtExceptionHandler.uncaughtException(thread, error)
                }
            },
            delayMillis,
            TimeUnit.MILLISECONDS
        )
        // Passing false stops a task that has not started, but does not interrupt one that is
        // already running.
        return NavigationCancellable { future.cancel(false) }
    }
}
