package one.sozv.chatkit.list

/** Botões da linha de suporte; [key] é o modo passado ao host ("chat", "call", "video"). */
enum class SozvSupportAction(val key: String) {
    CHAT("chat"),
    CALL("call"),
    VIDEO("video"),
}
