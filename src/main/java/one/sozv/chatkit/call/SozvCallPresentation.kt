package one.sozv.chatkit.call

import one.sozv.chatkit.SozvChatAgent

/** How a call presents itself: AI analysis on, and the AI agent of an agent call. */
data class SozvCallPresentation(
    val aiAnalysis: Boolean = false,
    val agent: SozvChatAgent? = null,
)
