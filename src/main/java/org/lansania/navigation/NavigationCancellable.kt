package org.lansania.navigation

/** Etwas, das sich wieder abbrechen lässt. */
public interface NavigationCancellable {
    /**
     * The caller gets no return value reporting whether anything was cancelled.
     */
    public fun cancel()
}
