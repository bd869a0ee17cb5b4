package one.sozv.chatkit.call

/** Audio-record events of the WebRTC audio module. */
interface NativeAudioRecordListener {
    fun onRecordStarted()

    fun onRecordStopped()

    /** [kind] is "init", "start-<code>" or "record". */
    fun onRecordError(kind: String, message: String?)
}
