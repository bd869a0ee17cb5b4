package org.lansania.navigation

/** Etwas, das sich wieder abbrechen lässt. */
public fun interface NavigationCancellable {
    /**
     * The caller gets no return value reporting whether anything was cancelled.
     */
    public fun cancel()
}
