package one.sozv.chatkit

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

/**
 * Route-apps picker — the bottom sheet behind a route snippet's open button.
 * Shown in its own [BottomSheetDialog], fully expanded and theme-aware, with
 * apps in grouped rows with real app icons, a "don't ask again" switch and a
 * full-width accent CTA.
 *
 * A templated app is listed when an installed app other than a browser handles
 * its link — checked via [PackageManager] only, never by launching. A web link
 * only a browser can open is kept as a browser fallback while no app opens
 * natively; an own app whose link nothing handles is still listed and delegates
 * through [SozvSnippetActionListener]. A lone entry still shows the sheet; a
 * saved "always" app opens directly unless [show]'s `ignoreAlways` is set.
 */
object SozvRouteAppsSheet {

    /** Action id of the delegated route-app action. */
    const val HOST_ACTION_ID = "route_app"

    /**
     * A route-app entry with everything its row shows. [chooser] wraps the
     * launch in the system chooser.
     */
    class Entry(val app: SozvSnippet.RouteApp, val uri: Uri?, val packageName: String?, val chooser: Boolean = false) {
        /** Launches itself — no delegation to the host app. */
        val opensItself: Boolean get() = uri != null
    }

    /**
     * Opens the picker for a pressed route button. [accent] drives selection,
     * switch and CTA; [onAccent] is the CTA's label colour.
     * Returns false when there is no activity or no app to offer.
     * [destination] is preferred over [SozvSnippet.Route.to] — a tapped POI row.
     * [ignoreAlways] surfaces the picker even when a preferred app is saved.
     */
    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context,
        snippet: SozvSnippet,
        accent: Int = SozvSnippetView.DEFAULT_ACCENT,
        onAccent: Int = Color.WHITE,
        isDarkTheme: Boolean? = null,
        destination: SozvSnippet.Point? = null,
        onHostApp: SozvSnippetActionListener? = null,
        ignoreAlways: Boolean = false,
        language: String? = null,
    ): Boolean {
        val activity = context.findActivity() ?: return false
        val dest = resolveDestination(destination, snippet)
        val opening = entries(activity, snippet, dest)
        // The sheet never opens empty. SheetUi relies on this through entries.first().
        if (opening.isEmpty()) return false
        val launch: (Entry) -> Unit = { entry ->
            open(activity, entry, snippet, dest, onHostApp, language)
        }
        // A saved app that is missing from this list falls through to the sheet. Once a saved app
        // is launched, true is returned whatever the launch outcome.
        val preferred = if (ignoreAlways) null else alwaysAppId(activity)
        if (preferred != null) {
            opening.firstOrNull { it.app.id == preferred }?.let { launch(it); return true }
        }
        SheetUi(activity, snippet, opening, dest, accent, onAccent,
            SozvSnippetView.resolveDark(activity, isDarkTheme), language, null, launch).show()
        return true
    }

    /**
     * Shows a picker over already-resolved entries. No "always" shortcut.
     * [preselectId] is the app selected when the sheet opens.
     */
    internal fun showEntries(
        context: Context,
        snippet: SozvSnippet,
        entries: List<Entry>,
        dest: SozvSnippet.Point?,
        accent: Int,
        onAccent: Int,
        isDarkTheme: Boolean?,
        language: String?,
        preselectId: String?,
    ): Boolean {
        val activity = context.findActivity() ?: return false
        if (entries.isEmpty()) return false
        // No host listener is passed here, so a delegated entry or a failed start only shows the
        // route_error notice.
        val launch: (Entry) -> Unit = { entry -> open(activity, entry, snippet, dest, null, language) }
        val result = SheetUi(activity, snippet, entries, dest, accent, onAccent,
            SozvSnippetView.resolveDark(activity, isDarkTheme), language, preselectId, launch)
        result.show()
        return true
    }

    /** One already-resolved entry launches straight away — no sheet, no switch. */
    internal fun launchEntry(context: Context, entry: Entry, snippet: SozvSnippet, dest: SozvSnippet.Point?, language: String?): Boolean {
        // Same open path as the sheet, without the switch or saved preferences.
        val activity = context.findActivity() ?: return false
        return open(activity, entry, snippet, dest, null, language)
    }

    // MARK: Preferences

    /** The last app picked in the sheet. */
    @JvmStatic
    fun lastAppId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST, null)

    internal fun setLastApp(context: Context, id: String) {
        // apply() writes asynchronously, and the in-memory value is readable at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST, id).apply()
    }

    /** The app picked with "don't ask again" — launched without the sheet. */
    @JvmStatic
    fun alwaysAppId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ALWAYS, null)

    /**
     * After clearing, show() presents the sheet again instead of opening directly.
     */
    @JvmStatic
    fun clearAlwaysApp(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_ALWAYS).apply()
    }

    internal fun setAlwaysApp(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ALWAYS, id).apply()
    }

    /**
     * Fills the `{lat}`, `{lon}`, `{label}`, `{from_lat}` and `{from_lon}`
     * slots of [template]; a missing coordinate leaves its slot empty.
     */
    @JvmStatic
    fun buildUrl(template: String, to: SozvSnippet.Point, from: SozvSnippet.Point? = null): String {
        // Six decimals at most, trailing zeros and a bare dot trimmed.
        fun coord(value: Double?): String =
            value?.let { String.format(Locale.US, "%.6f", it).trimEnd('0').trimEnd('.') } ?: ""
        // Locale.US keeps "." as the decimal separator. For example, 55.7500001 gives "55.750000",
        // then "55.75", and 37.0 gives "37.".
        val withCoords = template
            .replace("{lat}", coord(to.lat))
            .replace("{lon}", coord(to.lon))
        // URLEncoder turns a space into "+", which becomes "%20" here. A literal "+" was already
        // encoded as "%2B", so only spaces are affected: "Red Square" becomes "Red%20Square".
        val label = URLEncoder.encode(to.label, "UTF-8").replace("+", "%20")
        return withCoords
            .replace("{label}", label)
            .replace("{from_lat}", coord(from?.lat))
            .replace("{from_lon}", coord(from?.lon))
    }

    /**
     * The launchable destination: a point with coordinates wins, the explicit
     * [destination] (a tapped POI row) before the envelope's `route.to`;
     * without coordinates the same order applies.
     */
    internal fun resolveDestination(destination: SozvSnippet.Point?, snippet: SozvSnippet): SozvSnippet.Point? =
        destination?.takeIf { it.hasCoordinates }
            ?: snippet.route?.to?.takeIf { it.hasCoordinates }
            ?: destination
            ?: snippet.route?.to

    /** Coordinate slots need coordinates; without them only a label template fits. */
    internal fun templateFits(template: String, dest: SozvSnippet.Point?): Boolean {
        // A missing destination fits no template.
        dest ?: return false
        if (dest.hasCoordinates) return true
        val coordinateKeys = listOf("{lat}", "{lon}")
        // Without coordinates, a {lat} or {lon} slot would stay empty, so such templates are
        // refused. {from_lat} and {from_lon} are not checked.
        if (coordinateKeys.any { template.contains(it) }) return false
        return template.contains("{label}")
    }

    /**
     * The host-app payload for a delegated tap: the app id, title and the
     * destination, plus the resolved `url` when the entry has one.
     */
    internal fun hostPayload(app: SozvSnippet.RouteApp, dest: SozvSnippet.Point?, url: String?): JSONObject {
        val payload = JSONObject().apply {
            put("app_id", app.id)
            put("title", app.title)
            dest?.let {
                put("label", it.label)
                it.lat?.let { lat -> put("lat", lat) }
                it.lon?.let { lon -> put("lon", lon) }
            }
        }
        if (url != null) payload.put("url", url)
        return payload
    }

    private fun entries(context: Context, snippet: SozvSnippet, dest: SozvSnippet.Point?): List<Entry> {
        val pm = context.packageManager
        val browsers = browserPackages(pm)
        val opening = mutableListOf<Entry>()
        val browserOnly = mutableListOf<Entry>()
        snippet.routeApps.forEach { app ->
            val template = app.urlTemplate
            if (template == null) {
                // No link: listed as is, opened through the host app.
                opening += Entry(app, null, null)
                return@forEach
            }
            // Without a destination, a templated app cannot be filled, so it is skipped. A
            // link-less app is still listed above.
            val dest = dest ?: return@forEach
            if (!templateFits(template, dest)) return@forEach
            // A URL that fails to parse drops the app instead of failing the whole list.
            val uri = runCatching { Uri.parse(buildUrl(template, dest, snippet.route?.from)) }
                .getOrNull() ?: return@forEach
            // Browser packages are skipped, so only a dedicated app counts as a handler. The first
            // remaining package in query order is the one launched and the one whose icon is
            // shown.
            val handler = handlers(pm, uri).firstOrNull { it !in browsers }
            // Only http and https links can fall back to a browser. Any other scheme needs a real
            // handler or is dropped.
            val needsHandler = uri.scheme != "http" && uri.scheme != "https"
            when {
                handler != null -> opening += Entry(app, uri, handler)
                // Only a browser would take the web link.
                !needsHandler -> browserOnly += Entry(app, uri, null)
                // Nothing handles the scheme: an own app delegates to the host.
                app.own -> opening += Entry(app, null, null)
            }
        }
        // Browser fallback only when no app opens natively.
        if (opening.none { it.opensItself }) {
            opening += browserOnly
        }
        // Ranked, then own apps ahead of the rest.
        val ranked = opening.sortedBy { snippet.routeApps.indexOf(it.app) }
        // Own apps come first, and each group keeps the template order.
        return ranked.filter { it.app.own } + ranked.filter { !it.app.own }
    }

    /**
     * Every handler package of [uri], via [PackageManager] only — no launch.
     * A failing query yields no handlers.
     */
    private fun handlers(pm: PackageManager, uri: Uri): List<String> = runCatching {
        // BROWSABLE with MATCH_DEFAULT_ONLY matches the activities a tapped link would reach.
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        @Suppress("DEPRECATION")
        val resolved = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // One package can expose several matching activities, so packages are de-duplicated.
        resolved.map { it.activityInfo.packageName }.distinct()
    }.getOrDefault(emptyList())

    /**
     * Any package that takes a generic https link counts as a browser, including an app that
     * claims all https links.
     */
    private fun browserPackages(pm: PackageManager): Set<String> =
        handlers(pm, Uri.parse("https://example.com/")).toSet()

    /** Opens [entry]: its app directly, else the host-app delegate with the url. */
    private fun open(
        activity: Activity, entry: Entry, snippet: SozvSnippet,
        dest: SozvSnippet.Point?, onHostApp: SozvSnippetActionListener?, language: String? = null,
    ): Boolean {
        val uri = entry.uri
        if (uri != null) {
            var intent = Intent(Intent.ACTION_VIEW, uri)
            // Target the resolved handler package directly; a failed start
            // falls through to the host delegate.
            entry.packageName?.let { intent.setPackage(it) }
            // setPackage is applied to the inner intent, so the chooser offers only that package.
            if (entry.chooser) intent = Intent.createChooser(intent, entry.app.title)
            try {
                activity.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        // Without a listener a delegated tap can't be completed. The notice is shown and false
        // tells the caller nothing opened.
        val onHostApp = onHostApp ?: run {
            SozvNotice.show(activity, SozvRouteStrings.text(language, "route_error"))
            return false
        }
        // The url key is present only when the entry had a link. That includes a link whose start
        // failed.
        val payload = hostPayload(entry.app, dest, uri?.toString())
        onHostApp.onAction(SozvSnippetAction(HOST_ACTION_ID, payload, snippet.id))
        return true
    }

    private fun Context.findActivity(): Activity? {
        var current: Context? = this
        while (current != null) {
            if (current is Activity) return current
            // Non-wrapper contexts end the walk with null, and show then returns false.
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    // MARK: Sheet

    private class SheetUi(
        private val activity: Activity,
        private val snippet: SozvSnippet,
        private val entries: List<Entry>,
        private val dest: SozvSnippet.Point?,
        private val accent: Int,
        private val onAccent: Int,
        isDark: Boolean,
        private val language: String?,
        preselectId: String?,
        private val launch: (Entry) -> Unit,
    ) {
        private val p = SnippetPalette.of(isDark)
        private val dialog = BottomSheetDialog(
            activity,
            if (isDark) com.google.android.material.R.style.Theme_Design_BottomSheetDialog
            else com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog,
        )
        private val checks = mutableMapOf<Entry, View>()
        /**
         * These are assigned while show() builds the views. select() reads them, so it must not
         * run before alwaysRow() and goButton exist.
         */
        private lateinit var alwaysSwitch: SwitchCompat
        private lateinit var alwaysTitle: TextView
        private lateinit var goButton: TextView
        /**
         * Falls back to the first entry when preselectId is null or not present. This needs a
         * non-empty list.
         */
        private var selected: Entry = entries.firstOrNull { it.app.id == preselectId } ?: entries.first()

        private fun t(key: String, arg: String? = null) = SozvRouteStrings.text(language, key, arg)
        private fun dp(value: Int) = SozvSnippetView.dp(activity, value)

        fun show() {
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(p.sheetFill)
                    cornerRadii = floatArrayOf(
                        dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(),
                        0f, 0f, 0f, 0f,
                    )
                }
                val base = dp(16)
                setPadding(base, dp(10), base, base)
                // Keep the content clear of the navigation bar and display cutout.
                ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                    val i = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
                    // The top padding stays 10dp. The sides and bottom add the navigation-bar and
                    // cutout insets to the 16dp base.
                    v.setPadding(base + i.left, dp(10), base + i.right, base + i.bottom)
                    insets
                }
            }
            root.addView(View(activity).apply {
                // Alpha 60 out of 255 is about 24% of the primary colour.
                background = SozvSnippetView.rounded(ColorUtils.setAlphaComponent(p.primary, 60), dp(2))
            }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(14)
            })
            root.addView(text(t("sheet_title"), 20f, p.primary, heavy = true))
            subtitle()?.let { root.addView(text(it, 14f, p.secondary),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(2) }) }

            // The app groups and the switch scroll on their own.
            val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val own = entries.filter { it.app.own }
            val rest = entries.filter { !it.app.own }
            listOf(own, rest).filter { it.isNotEmpty() }.forEach { items ->
                list.addView(group(items),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = dp(12) })
            }
            // "Don't ask again" switch.
            list.addView(alwaysRow(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(14) })
            root.addView(
                ScrollView(activity).apply { isFillViewport = true; addView(list) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )

            goButton = text("", 16f, onAccent, bold = true).apply {
                gravity = Gravity.CENTER
                minHeight = dp(52)
                setPadding(dp(16), dp(10), dp(16), dp(10))
                background = SozvSnippetView.rounded(accent, dp(16))
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // Preferences are written before the dismiss and launch, so a failed start
                    // still remembers the choice. "Last" is always saved, and "always" only when
                    // the switch is on.
                    if (alwaysSwitch.isChecked) setAlwaysApp(activity, selected.app.id)
                    setLastApp(activity, selected.app.id)
                    dialog.dismiss()
                    // The launch runs after dismiss, so the sheet is not left over the opened app.
                    launch(selected)
                }
            }
            root.addView(goButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(14) })
            // This runs after the switch title and goButton exist, giving them the initial labels
            // and checkmark.
            select(selected)

            dialog.setContentView(root)
            // The Material container and behaviour are adjusted on show, when the dialog has
            // attached the content to its container.
            dialog.setOnShowListener {
                // The sheet root owns its rounded panel: clear the framework
                // container so no square surface shows behind or above it.
                (dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet))
                    ?.background = ColorDrawable(Color.TRANSPARENT)
                // Open fully expanded, with no collapsed stop.
                dialog.behavior.skipCollapsed = true
                // skipCollapsed is set first, so hiding by drag goes straight from expanded to
                // hidden.
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            dialog.show()
        }

        private fun subtitle(): String? {
            val who = dest?.label?.takeIf { it.isNotBlank() }
            // A label starting with the snippet title replaces it as the name. For example, title
            // "Cafe" and label "Cafe Roma" give "Cafe Roma · 10 min".
            val name = if (who != null && who.startsWith(snippet.title)) who else snippet.title
            // A different label is shown as an address after the title, for example "Cafe · Main
            // St · 10 min".
            val address = if (who != null && who != name) who else null
            // An empty result, with no parts at all, becomes null and no subtitle row is added.
            return listOfNotNull(name, address, snippet.route?.eta).joinToString(" · ").ifBlank { null }
        }

        /**
         * One grouped card with apps divided by hairlines — groups on a light
         * fill, separators between rows.
         */
        private fun group(items: List<Entry>): View {
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = SozvSnippetView.rounded(p.groupFill, dp(16))
            }
            items.forEachIndexed { index, entry ->
                if (index > 0) {
                    card.addView(View(activity).apply { setBackgroundColor(p.divider) },
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply { marginStart = dp(62) })
                }
                card.addView(row(entry))
            }
            return card
        }

        private fun row(entry: Entry): View =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                isClickable = true
                isFocusable = true
                setOnClickListener { select(entry) }
                addView(appTile(entry), LinearLayout.LayoutParams(dp(38), dp(38)).apply { marginEnd = dp(12) })
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(entry.app.title, 16f, p.primary, bold = true))
                    entry.app.subtitle?.let { addView(text(it, 13f, if (entry.app.own) accent else p.secondary)) }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                val check = ImageView(activity).apply {
                    setImageResource(R.drawable.ic_native_checkmark)
                    imageTintList = ColorStateList.valueOf(accent)
                }
                // Entry uses identity equality, so each row maps to its own checkmark.
                checks[entry] = check
                addView(check, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(8) })
            }

        /**
         * The app's real icon on a transparent rounded tile; own apps get an
         * accented tile with the navigation glyph, any other app a coloured
         * monogram tile.
         */
        private fun appTile(entry: Entry): View {
            // This is the tile corner radius, not its size, which is set to 38dp by row().
            val size = dp(10)
            val frame = FrameLayout(activity).apply {
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
            val pm = activity.packageManager
            // Only entries with a resolved package get an icon. An uninstalled package makes
            // getApplicationIcon throw and falls back to a tile.
            val icon = entry.packageName?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() }
            when {
                icon != null -> {
                    frame.background = SozvSnippetView.rounded(Color.TRANSPARENT, size)
                    frame.addView(
                        ImageView(activity).apply { setImageDrawable(icon) },
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                    )
                }
                entry.app.own -> {
                    frame.background = SozvSnippetView.rounded(accent, size)
                    frame.addView(
                        ImageView(activity).apply {
                            setImageResource(R.drawable.ic_sozv_snippet_nav)
                            imageTintList = ColorStateList.valueOf(onAccent)
                        },
                        FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER),
                    )
                }
                else -> {
                    frame.background = SozvSnippetView.rounded(tileColor(entry.app.id), size)
                    frame.addView(
                        text(entry.app.title.take(1).uppercase(), 15f, Color.WHITE, heavy = true)
                            .apply { gravity = Gravity.CENTER },
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                    )
                }
            }
            return frame
        }

        private fun tileColor(id: String): Int =
            when (id.lowercase()) {
                "google" -> Color.parseColor("#3E7BF0")
                "apple" -> Color.parseColor("#5B6B8C")
                "yandex" -> Color.parseColor("#F2413A")
                "2gis" -> Color.parseColor("#19AA1E")
                "waze" -> Color.parseColor("#33B7E8")
                else -> Color.parseColor("#6B7383")
            }

        private fun alwaysRow(): View =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(4), 0, dp(4), 0)
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    alwaysTitle = text("", 16f, p.primary, bold = true)
                    addView(alwaysTitle)
                    addView(text(t("sheet_dont_ask"), 13f, p.secondary))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                alwaysSwitch = SwitchCompat(activity).apply {
                    // The first matching state wins, and the empty set matches everything, so it
                    // must stay last.
                    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    thumbTintList = ColorStateList(states, intArrayOf(
                        Color.WHITE, ColorUtils.setAlphaComponent(p.primary, 140),
                    ))
                    trackTintList = ColorStateList(states, intArrayOf(
                        accent, ColorUtils.setAlphaComponent(p.primary, 40),
                    ))
                }
                addView(alwaysSwitch)
                // Tapping anywhere on the row flips the switch, not only the switch itself.
                setOnClickListener { alwaysSwitch.toggle() }
            }

        private fun select(entry: Entry) {
            selected = entry
            // INVISIBLE keeps the checkmark's 20dp slot, so titles don't shift between rows.
            checks.forEach { (key, tick) -> tick.visibility = if (key === entry) View.VISIBLE else View.INVISIBLE }
            alwaysTitle.text = t("sheet_always", entry.app.title)
            goButton.text = t("sheet_go", entry.app.title)
        }

        private fun text(value: String, sp: Float, color: Int, bold: Boolean = false, heavy: Boolean = false) =
            TextView(activity).apply {
                text = value
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
                setTextColor(color)
                typeface = when {
                    heavy -> SozvSnippetView.heavyTypeface()
                    bold -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
                // Drop the extra font padding so lines sit tight.
                includeFontPadding = false
                // Adds 2dp between lines on top of the normal line height.
                setLineSpacing(dp(2).toFloat(), 1f)
            }
    }

    /**
     * Both keys live in the same preferences file, so clearing one leaves the other.
     */
    private const val KEY_LAST = "route_app_last"
    private const val KEY_ALWAYS = "route_app_always"
    private const val PREFS = "one.sozv.chatkit.snippets"
}
