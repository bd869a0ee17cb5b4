package one.sozv.chatkit.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import one.sozv.chatkit.R
import one.sozv.chatkit.SozvForeground
import one.sozv.chatkit.SozvNotice

/**
 * Call-related banner toasts. Post-call toasts ("Call ended · 01:42",
 * "Couldn't place the call", ...) are deferred and retried until the native
 * call Activity is gone and the host window is attached.
 */
object SozvCallToast {
    fun endedSpec(
        name: String,
        durationSec: Long,
        onCallBack: (() -> Unit)?,
        locale: String? = null,
        titleKey: String = ENDED_TITLE,
    ): SozvNotice.Spec {
        val duration = formatDuration(durationSec)
        val who = name.trim()
        // The subtitle is "Name · duration", or just the duration without a name.
        val subtitle = if (who.isNotEmpty()) "$who · $duration" else duration
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t(titleKey, locale),
            body = subtitle,
            iconRes = R.drawable.ic_native_phone_down_fill,
            iconTone = SozvNotice.Tone.CALL_MUTE,
            actions = listOfNotNull(
                onCallBack?.let { callBack ->
                    SozvNotice.Action(NativeCallL10n.t("Call back", locale), R.drawable.ic_native_phone_fill) {
                        callBack()
                    }
                },
            ),
            durationMs = DURATION_MS,
            call = true,
        )
    }

    fun busySpec(name: String, locale: String? = null): SozvNotice.Spec {
        val who = name.trim()
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t("Line busy", locale),
            body = if (who.isNotEmpty()) {
                // The placeholder is replaced after translation, so every translation must keep
                // "{name}". Without a name the subtitle is empty.
                NativeCallL10n.t("{name} is on another call", locale).replace("{name}", who)
            } else {
                ""
            },
            iconRes = R.drawable.ic_native_phone_fill,
            iconTone = SozvNotice.Tone.CALL_WARN,
            durationMs = DURATION_MS,
            call = true,
        )
    }

    fun declinedSpec(name: String, locale: String? = null): SozvNotice.Spec {
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t("Call declined", locale),
            body = name.trim(),
            iconRes = R.drawable.ic_native_phone_fill,
            iconTone = SozvNotice.Tone.CALL_WARN,
            durationMs = DURATION_MS,
            call = true,
        )
    }

    // A persistent banner with a dedup key: it stays up until
    // hideReconnecting() dismisses it.
    fun reconnectingSpec(locale: String? = null): SozvNotice.Spec {
        // The key is what lets hideReconnecting() find this banner through isShowing(); no
        // duration keeps it up until then.
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t("Reconnecting…", locale),
            body = NativeCallL10n.t("The connection dropped, the call will continue on its own", locale),
            iconRes = R.drawable.ic_native_wifi,
            iconTone = SozvNotice.Tone.CALL_WARN,
            durationMs = 0L,
            key = RECONNECT_KEY,
            call = true,
        )
    }

    fun failedSpec(message: String?, locale: String? = null): SozvNotice.Spec {
        // A null message gives an empty subtitle, not the text "null".
        return SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t(FAILED_TITLE, locale),
            body = message?.trim().orEmpty(),
            iconRes = R.drawable.ic_native_phone_fill,
            iconTone = SozvNotice.Tone.CALL_WARN,
            durationMs = DURATION_MS,
            call = true,
        )
    }

    /** "Call ended · 01:42" with an optional "Call back" action. */
    fun showEnded(name: String, durationSec: Long, onCallBack: (() -> Unit)?) =
        showEnded(name, durationSec, ENDED_TITLE, onCallBack)

    /** Title-override variant (e.g. PEER_ENDED_TITLE). */
    internal fun showEnded(
        name: String,
        durationSec: Long,
        titleKey: String,
        onCallBack: (() -> Unit)?,
    ) {
        showAfterCallScreen(endedSpec(name, durationSec, titleKey = titleKey, onCallBack = onCallBack))
    }

    fun showBusy(name: String) = showAfterCallScreen(busySpec(name))

    fun showDeclined(name: String) = showAfterCallScreen(declinedSpec(name))

    fun showFailed(message: String?) = showAfterCallScreen(failedSpec(message))

    /** Post-call toast with a caller-provided title and optional body. */
    internal fun showTransferred(title: String, body: String?) {
        showAfterCallScreen(
            SozvNotice.Spec(
                kind = SozvNotice.Kind.BANNER,
                title = title,
                body = body?.trim().orEmpty(),
                iconRes = R.drawable.ic_native_forward,
                iconTone = SozvNotice.Tone.CALL_MUTE,
                durationMs = DURATION_MS,
                call = true,
            ),
        )
    }

    /**
     * Shows the persistent "Reconnecting…" banner on the current foreground
     * activity, if any.
     */
    fun showReconnecting() {
        // This runs on the main looper. Unlike the post-call toasts it never retries, so with no
        // foreground activity the banner is simply not shown.
        handler.post {
            val host = SozvForeground.activity() ?: return@post
            SozvNotice.present(host, reconnectingSpec())
        }
    }

    /** Removes the "Reconnecting…" banner if it is showing. */
    fun hideReconnecting() {
        handler.post {
            // dismiss() is only called when the showing banner carries RECONNECT_KEY, so a
            // different banner that replaced it stays up.
            if (SozvNotice.isShowing(RECONNECT_KEY)) SozvNotice.dismiss()
        }
    }

    /**
     * Shown when an audio route change did not take effect. `route` is the
     * chosen route's title; `actual` the route now in use.
     */
    fun showAudioRouteFailed(route: String, actual: String) {
        // Like showReconnecting(), this is shown at once or not at all, with no wait for the call
        // screen to close.
        handler.post {
            val host = SozvForeground.activity() ?: return@post
            SozvNotice.present(host, audioRouteFailedSpec(route, actual))
        }
    }

    /** Locale-resolved title with `{route}`/`{actual}` substituted. */
    fun audioRouteFailedSpec(route: String, actual: String, locale: String? = null): SozvNotice.Spec =
        SozvNotice.Spec(
            kind = SozvNotice.Kind.BANNER,
            title = NativeCallL10n.t("Couldn't switch audio to “{route}” — now: {actual}", locale)
                .replace("{route}", route.trim()).replace("{actual}", actual.trim()),
            iconRes = R.drawable.ic_native_speaker_wave_3_fill,
            iconTone = SozvNotice.Tone.CALL_WARN,
            durationMs = DURATION_MS,
            call = true,
        )

    private fun showAfterCallScreen(spec: SozvNotice.Spec, attempt: Int = 0) {
        // Deferred, and retried (bounded) while there is no host, the call
        // Activity is still in front, or the host window isn't attached yet.
        handler.postDelayed({
            val host = SozvForeground.activity()
            // onResume runs before the window attaches: wait one more cycle
            // (bounded) instead of inserting a toast into a detached decor.
            val windowReady = host != null && host !is NativeCallActivity && host.window?.decorView?.windowToken != null
            // After 12 retries (13 runs, about 120 + 12 × 180 = 2280 ms), the toast is shown even
            // if the window is still detached, provided a host other than the call screen exists.
            // Otherwise it is dropped.
            if (windowReady || attempt >= 12) {
                if (host != null && host !is NativeCallActivity) {
                    Log.i(TAG, "toast on ${host.javaClass.simpleName} title=${spec.title} attempt=$attempt")
                    SozvNotice.present(host, spec)
                } else {
                    Log.i(TAG, "toast skipped title=${spec.title} attempt=$attempt activity=${host?.javaClass?.simpleName}")
                }
            } else {
                showAfterCallScreen(spec, attempt + 1)
            }
        }, if (attempt == 0) 120L else 180L)
    }

    /**
     * reconnectingSpec() and hideReconnecting() both use this key. Changing it in one place only
     * would leave the banner up.
     */
    const val RECONNECT_KEY = "call-reconnecting"
    private const val DURATION_MS = 4_000L
    internal const val ENDED_TITLE = "Call ended"
    internal const val PEER_ENDED_TITLE = "The other person ended the call"
    internal const val FAILED_TITLE = "Couldn't place the call"
    private val handler = Handler(Looper.getMainLooper())
    private const val TAG = "SozvCallToast"

    fun formatDuration(totalSec: Long): String {
        // Negative input shows as "00:00". For example, 102 s gives "01:42" and 3725 s gives
        // "1:02:05", with hours unpadded. Locale.US keeps ASCII digits whatever the device locale.
        val s = totalSec.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) {
            String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, sec)
        } else {
            String.format(java.util.Locale.US, "%02d:%02d", m, sec)
        }
    }
}
