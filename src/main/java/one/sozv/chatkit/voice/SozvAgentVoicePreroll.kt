package one.sozv.chatkit.voice

/**
 * Listening before the agent's voice call is connected, so the user's first words are not lost:
 * a [Recognizer] reports to [Events] while the call starts.
 */
internal object SozvAgentVoicePreroll {

    interface Recognizer {
        fun start(events: Events)
        fun stop()
        fun release()
    }

    interface Events {
        fun onHypothesis(text: String)
        fun onSegmentEnd()
        fun onFinal(text: String)
        fun onSpeechStart()
        fun onSpeechEnd()

        /** [code] is a [android.speech.SpeechRecognizer] error code. */
        fun onError(code: Int)
    }
}
