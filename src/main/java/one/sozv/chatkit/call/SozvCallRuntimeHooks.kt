package one.sozv.chatkit.call

/** Optional decisions a signaling makes for the runtime. */
interface SozvCallRuntimeHooks {
    /** On offer glare with [peerId], whether this side keeps its own offer. */
    fun shouldWinGlare(peerId: String): Boolean

    fun onMediaConnectionChanged(connected: Boolean) {}
}
