/*
 * Adds a badge row under an anchor view in a call activity. The row shows a tappable roster
 * summary, a pending desk-transfer line with a cancel button, and a hold notice, all read from the
 * SozvGroupSession found through SozvGroupCalls. bind creates the row once per activity and stores
 * it in rows. It registers a session listener that rebuilds the row and then runs the caller's
 * header callback. A lifecycle callback drops the row and its listener when the activity is
 * destroyed. The lookup helpers return null when no session exists for the call id.
 */
package one.sozv.chatkit.call

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.WeakHashMap

/**
 * Wires the group call UI into the call activity. The activity calls
 * [bind] after laying out its views.
 */
object SozvGroupScreen {
    /**
     * Keeps the exact listener instance next to its session so that the same lambda can later be
     * passed to removeListener.
     */
    private class Row(val view: LinearLayout, val session: SozvGroupSession, val listener: () -> Unit)

    /** One badge row per activity; weak keys let destroyed activities be collected. */
    private val rows = WeakHashMap<Activity, Row>()

    /** Header name for the call from the group plan, or null when there is no session. */
    fun headerName(callId: String?): String? {
        val s = SozvGroupCalls.get(callId) ?: return null
        return SozvGroupPlan.headerName(s.state, s.me)
    }

    /** Label for the call's entry button; null while there is no badge yet. */
    fun entryLabel(callId: String?): String? = SozvGroupCalls.get(callId)?.badge?.buttonLabel

    /** Open the group panel for a call (the entry button's target). */
    fun open(activity: Activity, callId: String?) {
        val s = SozvGroupCalls.get(callId) ?: return
        SozvGroupPanel(activity, s, s.callId).show()
    }

    /**
     * Returns the localized transfer entry text only when a session exists and canTransferAnywhere
     * is true, otherwise null.
     */
    fun transferEntry(callId: String?): String? {
        val session = SozvGroupCalls.get(callId) ?: return null
        return if (session.canTransferAnywhere) SozvDeskTransferText.entry(session.locale) else null
    }

    /**
     * Opens the same panel as open, but in TRANSFER directory mode; does nothing without a
     * session.
     */
    fun openTransfer(activity: Activity, callId: String?) {
        val session = SozvGroupCalls.get(callId) ?: return
        SozvGroupPanel(activity, session, session.callId).show(
            SozvGroupDirectoryMode.TRANSFER
        )
    }

    /** Attach the badge row under [anchor] and re-render it whenever the
     *  session changes; [onHeader] runs after each such re-render. A row
     *  still bound to another session is removed first. */
    fun bind(
        activity: Activity,
        anchor: View,
        callId: String,
        onHeader: (() -> Unit)? = null
    ) {
        val session = SozvGroupCalls.get(callId)
        var row = rows[activity]
        // The identity check also covers a null session: a stored row then never matches, so its
        // listener and view are torn down and the old session can no longer redraw this activity.
        if (row != null && row.session !== session) {
            row.session.removeListener(row.listener)
            (row.view.parent as? ViewGroup)?.removeView(row.view)
            rows.remove(activity)
            row = null
        }
        // With no session nothing is shown; any earlier row was already removed above.
        if (session == null) return
        if (row == null) {
            // The row is inserted as the sibling right after anchor, so bind silently does nothing
            // unless anchor's parent is a LinearLayout.
            val parent = anchor.parent as? LinearLayout ?: return
            val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT. The 10dp margin becomes
            // pixels through density, for example 10 × 2.75 = 27.
            val lp = LinearLayout.LayoutParams(-1, -2).apply { topMargin = (10 * activity.resources.displayMetrics.density).toInt() }
            parent.addView(view, parent.indexOfChild(anchor) + 1, lp)
            // The listener must refer to the Row that holds it. It only runs after newRow is
            // assigned below, because addListener comes after that assignment.
            lateinit var newRow: Row
            val listener = {
                render(activity, newRow)
                runCatching { onHeader?.invoke() }
                Unit
            }
            newRow = Row(view, session, listener)
            session.addListener(listener)
            rows[activity] = newRow
            releaseOnDestroy(activity)
            row = newRow
        }
        // Runs for both new and reused rows, so calling bind again with the same session just
        // refreshes the row.
        render(activity, row)
    }

    /** Detaches the activity's row from its session when the activity is destroyed. */
    private fun releaseOnDestroy(activity: Activity) {
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(a: Activity) {
                // Lifecycle callbacks are application-wide, so only this activity's destruction is
                // handled, and the callback unregisters itself.
                if (a !== activity) return
                a.application.unregisterActivityLifecycleCallbacks(this)
                // remove yields null if bind already dropped this row, and then nothing is
                // detached.
                rows.remove(a)?.let { it.session.removeListener(it.listener) }
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
    }

    /** Rebuilds the row from the session's badge and pending desk transfer. */
    private fun render(activity: Activity, row: Row) {
        val badge = row.session.badge
        val dp = activity.resources.displayMetrics.density
        // Each render rebuilds the children from scratch rather than updating them.
        row.view.removeAllViews()
        val summary = badge?.summary
        val transfer = row.session.desk?.transfer
        // GONE hides the row and frees its space when there is no summary, no hold text and no
        // pending transfer.
        if (summary == null && badge?.holdText == null && transfer == null) {
            row.view.visibility = View.GONE
            return
        }
        row.view.visibility = View.VISIBLE
        fun dp(v: Int) = (v * dp).toInt()
        // The roster pill needs a summary; a badge with only hold text skips straight to the later
        // sections.
        if (badge != null && summary != null) {
            val roster = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(6), dp(5), dp(12), dp(5))
                background = GradientDrawable().apply {
                    setColor(Color.argb(36, 255, 255, 255))
                    // A radius far larger than half the height gives fully rounded pill ends.
                    cornerRadius = dp(999).toFloat()
                }
                isClickable = true
                contentDescription = summary
                setOnClickListener { open(activity, row.session.callId) }
            }
            // Each initials circle is 24dp. Every circle after the first overlaps the previous one
            // by 8dp through a negative start margin, so three circles span 24 + 16 + 16 = 56dp.
            badge.initials.forEachIndexed { index, initials ->
                roster.addView(TextView(activity).apply {
                    text = initials
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    textSize = 9.5f
                    typeface = Typeface.DEFAULT_BOLD
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.argb(56, 255, 255, 255))
                        setStroke(dp(2), Color.parseColor("#59000000"))
                    }
                    // The circles are hidden from accessibility because the roster's
                    // contentDescription already carries the summary.
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dp(24), dp(24)).apply {
                    if (index > 0) marginStart = -dp(8)
                })
            }
            roster.addView(TextView(activity).apply {
                text = "$summary  ›"
                setTextColor(Color.WHITE)
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
            row.view.addView(roster, LinearLayout.LayoutParams(-2, -2))
        }
        transfer?.let { pending ->
            val state = row.session.locale
            val line = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(4), dp(4), dp(4))
                background = GradientDrawable().apply {
                    setColor(Color.argb(46, 255, 184, 77))
                    cornerRadius = dp(999).toFloat()
                }
            }
            line.addView(TextView(activity).apply {
                text = SozvDeskTransferText.ringing(pending.targetLabel, state)
                setTextColor(Color.WHITE)
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                // One ellipsized line keeps a long target label from pushing the cancel button out
                // of view.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
            line.addView(TextView(activity).apply {
                text = SozvDeskTransferText.cancel(state)
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(12), 0, dp(12), 0)
                background = GradientDrawable().apply {
                    setColor(Color.argb(46, 255, 255, 255))
                    cornerRadius = dp(999).toFloat()
                }
                isClickable = true
                contentDescription =
                    SozvDeskTransferText.cancel(state) + ": " +
                        SozvDeskTransferText.ringing(pending.targetLabel, state)
                // desk is read again at click time, so the tap does nothing if the desk is gone by
                // then.
                setOnClickListener { row.session.desk?.cancel() }
            }, LinearLayout.LayoutParams(-2, dp(30)))
            row.view.addView(line, LinearLayout.LayoutParams(-2, -2).apply {
                // The 6dp gap is added only when a roster sits above; otherwise the transfer line
                // is the first child.
                if (summary != null) topMargin = dp(6)
            })
        }
        // The hold notice always gets a 6dp top margin, even when it is the only child.
        badge?.holdText?.let { held ->
            row.view.addView(TextView(activity).apply {
                text = "⏸  $held"
                setTextColor(Color.parseColor("#FFB84D"))
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        }
    }
}
