package one.sozv.chatkit.call

/** Kinds of call audio output; [wire] prefixes the route ids of devices. */
enum class SozvAudioRouteKind(val wire: String) {
    EARPIECE("earpiece"),
    SPEAKER("speaker"),
    WIRED("wired"),
    BLUETOOTH("bluetooth"),
    CAR("car"),
}
