/*
 * Shows a call's group panel as one dialog whose scrollable content is rebuilt from the session on
 * every change. show registers a session listener that calls render, and dismissing the dialog
 * removes it again. render picks the roster or the directory by the mode field; the directory runs
 * searches through session.directory and keeps only the replies for the text still typed. Roster
 * buttons (hold, remove, transfer completion, hold all, end for all) call the session directly and
 * rely on its change events to redraw.
 */
package one.sozv.chatkit.call

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The group panel of a call: the roster with statuses and, for those allowed, hold and remove;
 * adding people from the directory; transferring the call. Re-renders on session changes.
 */
class SozvGroupPanel(
    private val activity: Activity,
    private val session: SozvGroupSession,
    private val callId: String,
) {
    private val locale = session.locale
    /**
     * The language is fixed when the panel is built, and every label is Russian or English from
     * then on.
     */
    private val ru = SozvGroupText.ru(locale)
    private val density = activity.resources.displayMetrics.density
    /**
     * Pixels are truncated: at density 2.625, dp(20) is 52.5 and becomes 52.
     */
    private fun dp(value: Int): Int = (value * density).toInt()

    /**
     * The single view the dialog shows; render empties and refills it on every pass.
     */
    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(12))
    }
    /**
     * Null shows the roster; a mode shows the directory for inviting or transferring.
     */
    private var mode: SozvGroupDirectoryMode? = null
    /**
     * The text last searched for; directory replies for any other text are dropped.
     */
    private var query = ""
    private var results: List<SozvGroupDirectorySection> = emptyList()
    private var dialog: AlertDialog? = null
    /**
     * Kept as one instance so that removeListener on dismiss gets the same object that addListener
     * got.
     */
    private val listener: () -> Unit = { render() }

    /** Opens the panel; with a [directoryMode] straight in the directory. */
    @JvmOverloads
    fun show(directoryMode: SozvGroupDirectoryMode? = null) {
        mode = directoryMode
        val created = AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton(if (ru) "Закрыть" else "Close", null)
            .create()
        // Without this the session would keep calling render for a dialog that is gone.
        created.setOnDismissListener { session.removeListener(listener) }
        dialog = created
        session.addListener(listener)
        render()
        created.show()
        // Opening straight in the directory starts an empty search so that results appear without
        // typing.
        if (directoryMode != null) search("")
    }

    private fun render() {
        // Nothing is drawn once the activity is finishing.
        if (activity.isFinishing) return
        content.removeAllViews()
        val current = mode
        if (current != null) renderDirectory(current) else renderRoster()
        // The session's notice shows in red under either view.
        session.notice?.let { content.addView(line(it, Color.parseColor("#FFE5484D"), 13f)) }
    }

    private fun renderRoster() {
        content.addView(line(if (ru) "Участники разговора" else "Participants", Color.BLACK, 18f, bold = true))
        val state = session.state
        val me = session.me
        if (state != null) {
            for (p in SozvGroupPlan.visible(state, me)) {
                val isSelf = p.peer == me
                // Each row's status text and colour come from SozvGroupPlan.status, given whether
                // it is this user and the peer's link state.
                val (status, tone) = SozvGroupPlan.status(p, isSelf, session.linkStates[p.peer], locale)
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(8), 0, dp(8))
                }
                val who = SozvGroupText.kind(p.kind, locale)?.let { "${p.name} · $it" } ?: p.name
                row.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(line(who, Color.BLACK, 15f))
                    addView(line(status, toneColor(tone), 13f))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Hold and remove appear only for other peers who have joined, and only when the
                // session allows moderation.
                if (!isSelf && p.status == "joined" && session.canModerate) {
                    // The label shows the opposite of the peer's current hold, and a tap asks for
                    // exactly that.
                    row.addView(action(if (p.hold) (if (ru) "Вернуть" else "Resume") else (if (ru) "Удержать" else "Hold")) {
                        session.hold(p.peer, !p.hold)
                    })
                    row.addView(action(if (ru) "Отключить" else "Remove") { session.remove(p.peer) })
                }
                content.addView(row)
            }
        }
        if (session.consult != null) {
            // During a consult transfer only the side that drives it gets connect and cancel;
            // everyone else sees a note.
            if (session.drivesConsult) {
                content.addView(action(if (ru) "Соединить" else "Connect them") { session.completeTransfer() })
                content.addView(action(if (ru) "Отменить перевод" else "Cancel the transfer") { session.cancelTransfer() })
            } else {
                content.addView(line(if (ru) "Идёт перевод" else "Transfer in progress", Color.GRAY, 13f))
            }
        }
        if (session.canAdd) content.addView(action(if (ru) "Добавить в разговор" else "Add to call") { search("", SozvGroupDirectoryMode.INVITE) })
        if (session.canTransferAnywhere) {
            content.addView(action(SozvDeskTransferText.entry(locale)) { search("", SozvGroupDirectoryMode.TRANSFER) })
        }
        // Group-wide actions need moderation rights and an active state; a null state hides them.
        if (session.canModerate && state?.active == true) {
            content.addView(action(if (ru) "Удержать всех / вернуть" else "Hold all / resume") { session.toggleHoldAll() })
            content.addView(action(if (ru) "Завершить для всех" else "End for everyone") { session.endForAll() })
        }
    }

    private fun renderDirectory(current: SozvGroupDirectoryMode) {
        // Back clears only the mode; query and results stay until the next search replaces them.
        content.addView(action(if (ru) "‹ Участники" else "‹ Participants") {
            mode = null
            render()
        })
        val field = EditText(activity).apply {
            hint = if (ru) "Поиск" else "Search"
            setText(query)
            // Each render builds a new field, so the cursor goes back to the end here and focus is
            // requested again below.
            setSelection(query.length)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    val next = s?.toString().orEmpty()
                    // setText runs before the watcher is attached, so only user edits reach here,
                    // and an unchanged text starts no search.
                    if (next != query) search(next)
                }
            })
        }
        content.addView(field)
        field.requestFocus()
        // Devices of the same person come first when the call can move there.
        val desk = session.desk
        if (current == SozvGroupDirectoryMode.TRANSFER && desk != null) {
            for (target in desk.targets) {
                content.addView(action(target.label) {
                    // Starting a transfer to one of the person's devices also closes the whole
                    // panel.
                    desk.start(target)
                    dialog?.dismiss()
                })
            }
        }
        for (section in results) {
            // A section with an empty title lists its items without a heading.
            if (section.title.isNotEmpty()) content.addView(line(section.title, Color.GRAY, 13f, bold = true))
            for (item in section.items) {
                val label = item.subtitle?.let { "${item.name} · $it" } ?: item.name
                content.addView(action(label) { pick(current, item) })
            }
        }
    }

    private fun pick(current: SozvGroupDirectoryMode, item: SozvGroupDirectoryItem) {
        // Only a success (null error) returns to the roster; after an error the directory stays
        // open.
        val done: (String?) -> Unit = { error ->
            if (error == null) {
                mode = null
                render()
            }
        }
        // In transfer mode a pick always starts a consult transfer; in invite mode the person is
        // invited.
        if (current == SozvGroupDirectoryMode.TRANSFER) session.transfer(item, consult = true, done = done)
        else session.invite(item, done)
    }

    private fun search(text: String, next: SozvGroupDirectoryMode? = mode) {
        query = text
        // Query and mode are set before asking, so the reply can be checked against the text; with
        // no mode nothing is asked.
        mode = next
        val asked = next ?: return
        // Only replies for the current text count: typing "an" then "ann" keeps the "ann" results
        // even when the "an" reply arrives last.
        session.directory(text, asked) { sections ->
            if (query != text) return@directory
            results = sections
            render()
        }
        // Redraws at once with the previous results; the reply redraws again when it lands.
        render()
    }

    private fun toneColor(tone: SozvGroupPlan.Tone): Int = when (tone) {
        SozvGroupPlan.Tone.OK -> Color.parseColor("#FF30A46C")
        SozvGroupPlan.Tone.RING -> Color.parseColor("#FFE5A000")
        SozvGroupPlan.Tone.BAD -> Color.parseColor("#FFE5484D")
        SozvGroupPlan.Tone.MUTED -> Color.GRAY
    }

    /**
     * A plain text row; textSize is in sp, and padding is in dp through dp().
     */
    private fun line(text: String, color: Int, size: Float, bold: Boolean = false): TextView = TextView(activity).apply {
        this.text = text
        setTextColor(color)
        textSize = size
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * A clickable, bold blue label that serves as every button of the panel.
     */
    private fun action(text: String, onClick: () -> Unit): TextView = TextView(activity).apply {
        this.text = text
        setTextColor(Color.parseColor("#FF5A82EA"))
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(dp(8), dp(10), dp(8), dp(10))
        isClickable = true
        setOnClickListener { onClick() }
        visibility = View.VISIBLE
    }
}
