package one.sozv.chatkit

import android.graphics.Bitmap

/**
 * One face on the live map: [id] is "self" for the current user; [avatar] is the loaded photo,
 * null while there is none (the map then draws the initials of [name]).
 */
data class SozvLivePerson(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val avatar: Bitmap? = null,
)
