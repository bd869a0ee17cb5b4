package org.lansania.navigation

/** Why the route cannot drive a reliable turn-by-turn session. */
sealed class NavigationRouteFailure {
    data class Transport(val error: Throwable) : NavigationRouteFailure()
    data class Unreliable(val code: String?, val serverMessage: String?) : NavigationRouteFailure()
    object Unparsable : NavigationRouteFailure()

    /** Re-requesting the same route may succeed. */
    val isRetryable: Boolean get() = this is Transport

    /**
     * Transport falls back to toString() when the throwable has no message, so this text is never
     * null.
     */
    val message: String get() = when (this) {
        is Transport -> error.message ?: error.toString()
        is Unreliable -> serverMessage ?: "Route is not reliable here"
        Unparsable -> "Route could not be parsed"
    }
}
