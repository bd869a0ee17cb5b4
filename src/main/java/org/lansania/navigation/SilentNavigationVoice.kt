/*
 * Implements NavigationVoice with empty methods; only isMuted holds state, and nothing here reads
 * it.
 */
package org.lansania.navigation

/**
 * No-op voice: speaks nothing.
 */
public class SilentNavigationVoice : NavigationVoice {
    override var isMuted: Boolean = false

    override fun use(language: String) { }

    override fun speak(text: String, fallback: String?) { }

    override fun stop() { }
}
