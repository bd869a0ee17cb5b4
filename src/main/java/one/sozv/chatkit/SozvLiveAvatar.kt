package one.sozv.chatkit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/** Round avatar of the live share: the photo when there is one, otherwise initials on the accent. */
class SozvLiveAvatar(context: Context) : FrameLayout(context) {
    val initials = TextView(context)
    private val photo = ImageView(context)
    private val fill = GradientDrawable().apply { shape = GradientDrawable.OVAL }

    init {
        background = fill
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
        initials.apply {
            gravity = Gravity.CENTER
            textSize = 12f
            typeface = SozvLiveType.semibold
            setTextColor(Color.WHITE)
            includeFontPadding = false
        }
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        photo.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(photo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun bind(name: String?, photo: Bitmap?, accent: Int) {
        fill.setColor(accent)
        initials.text = SozvLiveMapView.initialsOf(name.orEmpty())
        this.photo.setImageBitmap(photo)
        this.photo.visibility = if (photo != null) View.VISIBLE else View.GONE
    }
}
