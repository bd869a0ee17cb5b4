package one.sozv.chatkit

/**
 * Setup of a [SozvAgentQuickBar]: the agent whose suggestions it shows, the chip [size]
 * ([SIZE_REGULAR] or [SIZE_COMPACT]), the theme (null follows the system) and the language.
 */
data class SozvAgentQuickBarConfig(
    val agent: SozvChatAgent,
    val size: Int = SIZE_REGULAR,
    val isDarkTheme: Boolean? = null,
    val locale: String? = null,
) {
    class Builder(private val agent: SozvChatAgent) {
        private var size = SIZE_REGULAR
        private var isDarkTheme: Boolean? = null
        private var locale: String? = null

        fun size(value: Int) = apply { size = if (value == SIZE_COMPACT) SIZE_COMPACT else SIZE_REGULAR }
        fun darkTheme(value: Boolean?) = apply { isDarkTheme = value }
        fun locale(value: String?) = apply { locale = value?.trim()?.takeIf { it.isNotEmpty() } }
        fun build() = SozvAgentQuickBarConfig(agent, size, isDarkTheme, locale)
    }

    companion object {
        const val SIZE_REGULAR = 0
        const val SIZE_COMPACT = 1

        @JvmStatic
        fun builder(agent: SozvChatAgent) = Builder(agent)
    }
}
