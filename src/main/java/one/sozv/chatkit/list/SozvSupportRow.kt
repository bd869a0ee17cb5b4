/*
 * Describes the support row and which of its three action buttons are on. isEnabled maps each
 * SozvSupportAction to its flag, and Builder supplies defaults for anything not set.
 */
package one.sozv.chatkit.list

/**
 * A linha de suporte no topo da lista: título, linha de agentes ([subtitle]), se há agentes
 * disponíveis e quais botões ([SozvSupportAction]) aparecem.
 */
data class SozvSupportRow(
    val title: String,
    val subtitle: String?,
    val available: Boolean,
    val chat: Boolean,
    val call: Boolean,
    val video: Boolean,
) {
    /**
     * The when covers every SozvSupportAction, so a new enum entry fails to compile here until it
     * gets a flag.
     */
    fun isEnabled(action: SozvSupportAction): Boolean = when (action) {
        SozvSupportAction.CHAT -> chat
        SozvSupportAction.CALL -> call
        SozvSupportAction.VIDEO -> video
    }

    /**
     * With nothing set, the builder gives an available row with only chat on and an empty title.
     */
    class Builder {
        private var title = ""
        private var subtitle: String? = null
        private var available = true
        private var chat = true
        private var call = false
        private var video = false

        fun title(value: String?) = apply { title = value?.trim().orEmpty() }
        /**
         * A null or blank subtitle is stored as null rather than as an empty string, while a null
         * title becomes "".
         */
        fun subtitle(value: String?) = apply { subtitle = value?.trim()?.takeIf { it.isNotEmpty() } }
        fun available(value: Boolean) = apply { available = value }
        fun chat(value: Boolean) = apply { chat = value }
        fun call(value: Boolean) = apply { call = value }
        fun video(value: Boolean) = apply { video = value }
        fun build() = SozvSupportRow(title, subtitle, available, chat, call, video)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
