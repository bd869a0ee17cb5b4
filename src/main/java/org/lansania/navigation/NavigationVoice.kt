package org.lansania.navigation

/**
 * Speaks navigation prompts aloud.
 */
public interface NavigationVoice {
    /**
     * Whether prompts are muted.
     */
    public var isMuted: Boolean

    /**
     * Sets the spoken language from a language tag ("ka-GE", "en-US").
     */
    public fun use(language: String)

    /**
     * Speaks [text], or [fallback] when [text] can't be pronounced in the active voice language.
     */
    public fun speak(text: String, fallback: String?)

    /**
     * Stops any current utterance.
     */
    public fun stop()
}
