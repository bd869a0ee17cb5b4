package one.sozv.chatkit

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The full card of a snippet in a bottom sheet, opened from a card or a pinned bar. */
object SozvSnippetDetailSheet {

    /** Returns false when there is no activity to show the sheet in. */
    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context,
        snippet: SozvSnippet,
        accent: Int = SozvSnippetView.DEFAULT_ACCENT,
        onAccent: Int = Color.WHITE,
        isDarkTheme: Boolean? = null,
        onAction: SozvSnippetActionListener? = null,
    ): Boolean {
        val activity = context.findActivity() ?: return false
        val dark = SozvSnippetView.resolveDark(activity, isDarkTheme)
        val p = SnippetPalette.of(dark)
        val dialog = BottomSheetDialog(
            activity,
            if (dark) com.google.android.material.R.style.Theme_Design_BottomSheetDialog
            else com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog,
        )
        val pad = SozvSnippetView.dp(activity, 16)
        val card = SozvSnippetView(activity).apply {
            setDarkTheme(dark)
            // The card inside the sheet is the detail itself, so its tap opens nothing further;
            // an action closes the sheet before the host handles it.
            bind(snippet, accent, onAccent, full = true, opensDetail = false, compact = false) { action ->
                if (action.id != "open") {
                    dialog.dismiss()
                    onAction?.onAction(action)
                }
            }
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = SozvSnippetView.rounded(p.sheetFill, SozvSnippetView.dp(activity, 24))
            addView(card)
        }
        dialog.setContentView(ScrollView(activity).apply { addView(root) })
        dialog.setOnShowListener {
            dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?.background = ColorDrawable(Color.TRANSPARENT)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.show()
        return true
    }

    private fun Context.findActivity(): Activity? {
        var current: Context? = this
        while (current != null) {
            if (current is Activity) return current
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }
}
