package one.sozv.chatkit.voice

import one.sozv.chatkit.SozvAgentSnippetEvent
import one.sozv.chatkit.SozvSnippetAction

/**
 * Optional events for one voice session. Every method has a default, so
 * implement only what you need.
 */
interface SozvAgentVoiceListener {

  /** The session collapsed to the pill or expanded back. */
  fun onCollapsedChanged(collapsed: Boolean) {}

  /** The session ended with the given raw reason. */
  fun onEnded(reason: String) {}

  /** The car action was chosen. */
  fun onOpenCar() {}

  /**
   * The chat action was chosen. Return `true` when the host handled it;
   * `false` is the default.
   */
  fun onOpenChat(): Boolean = false

  /** A snippet was rendered into the call. */
  fun onSnippet(event: SozvAgentSnippetEvent) {}

  /** The user interacted with a control inside a snippet. */
  fun onSnippetAction(action: SozvSnippetAction) {}

  /** The session state changed. */
  fun onState(state: SozvAgentVoiceState) {}

  /**
   * A transcript line of the call, with the speaker's role; `isFinal == false`
   * marks a partial line.
   */
  fun onTranscript(role: String, text: String, isFinal: Boolean) {}
}
