/*
 * Routes call audio on Android by listing the available outputs, asking the system to use one of
 * them, and checking a short time later which device is actually in use. On API 31 and above,
 * routing goes through setCommunicationDevice with the AudioDeviceInfo saved during listing; on
 * older versions it toggles speakerphone and Bluetooth SCO. start must run first and release last;
 * reapply, select and setSpeaker all refresh the device list and then go through apply. Device
 * callbacks and delayed checks run on the main handler, and each change of current or available
 * ends in publish.
 */
package one.sozv.chatkit.call

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Маршрутизация звука звонка: сам перечисляет устройства, сам применяет
 * вывод, сам проверяет результат, сам переезжает, когда ушло текущее.
 * Выбор маршрута делают функции SozvAudioRoutePolicy.
 *
 *   • на время звонка держится режим MODE_IN_COMMUNICATION;
 *   • ошибка переключения показывается как нативный тост;
 *   • на смену канала или вывода — только обновление состояния,
 *     явного «переключено на …» нет.
 */
internal class SozvAudioRouter(
    context: Context,
    private val callId: String,
    private val isVideo: () -> Boolean,
    private val isActive: () -> Boolean,
    private val onChanged: (SozvAudioRouteState) -> Unit,
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Device callbacks, the communication-device listener, the debounced refresh and the delayed
     * verification are all posted to this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set to the requested target as soon as apply runs, before verification. It is later
     * overwritten with the observed device on a mismatch or when the system changes the device
     * itself.
     */
    private var current: SozvAudioRoute? = null
    /**
     * Holds the most recent enumerate result. Lookups by id in apply, actualRoute and reapply all
     * use this list.
     */
    private var available = emptyList<SozvAudioRoute>()

    // AudioDeviceInfo по id маршрута — для setCommunicationDevice на API 31+.
    private val devices = HashMap<String, AudioDeviceInfo>()

    /** Встроенный маршрут, к которому возвращаемся; внешние устройства
     * базой не становятся. */
    private var base = SozvAudioRouteKind.EARPIECE
    /**
     * started is set before the audioManager null check, so a missing AudioManager turns start
     * into a one-time no-op. released blocks all later work.
     */
    private var started = false
    private var released = false
    /**
     * Holds the single outstanding verification, if any. While it is set,
     * onCommunicationDeviceChanged ignores system events.
     */
    private var pendingVerify: Runnable? = null

    /**
     * Builds a fresh snapshot from callId, current and available. publish sends this snapshot out.
     */
    fun state(): SozvAudioRouteState = SozvAudioRouteState(callId, current, available)

    /**
     * Первая активация: режим связи, начальный маршрут и подписки
     * на смену устройств.
     */
    fun start() {
        if (started || released) return
        started = true
        val am = audioManager ?: return

        // Режим связи на всё время звонка.
        runCatching { am.setMode(AudioManager.MODE_IN_COMMUNICATION) }

        available = enumerate()
        // The fallback base for this call is set from the call type here; select, setSpeaker,
        // verification and system changes can move it later.
        base = if (isVideo()) SozvAudioRouteKind.SPEAKER else SozvAudioRouteKind.EARPIECE
        val start = SozvAudioRoutePolicy.initial(available, isVideo())
        // "video_default" is logged only when a video call starts on the speaker. Both this reason
        // and "start" suppress the failure toast in verifyLater.
        val reason = if (start?.kind == SozvAudioRouteKind.SPEAKER && isVideo()) {
            "video_default"
        } else {
            "start"
        }
        log(reason, before = null, after = start, ok = true,
            detail = "available=${available.joinToString(",") { it.id }}")
        // If the policy finds no route, for example because the device list is empty, the state is
        // published without switching anything.
        if (start != null) apply(start, reason) else publish()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The callback is registered with the main handler, so added and removed events arrive
            // on the main thread.
            runCatching { am.registerAudioDeviceCallback(deviceCallback, main) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val listener = AudioManager.OnCommunicationDeviceChangedListener {
                onCommunicationDeviceChanged()
            }
            runCatching {
                // The executor posts each callback to main. The listener is stored only if
                // registration succeeded, so release removes only a listener that was actually
                // added.
                am.addOnCommunicationDeviceChangedListener({ main.post(it) }, listener)
            }.onSuccess { communicationListener = listener }
        }
    }

    /**
     * Вернуть маршрут после паузы: прежний, если он ещё доступен,
     * иначе начальный по базе (спикер или наушник).
     *
     * Явного «переключено на …» нет — только пересчёт состояния.
     */
    fun reapply() {
        // This does nothing before start or after release.
        if (!started || released) return
        val am = audioManager ?: return
        // Режим связи ставим заново.
        runCatching { am.setMode(AudioManager.MODE_IN_COMMUNICATION) }
        available = enumerate()
        // The saved route is kept if its id is still listed. Otherwise the policy picks again,
        // with the speaker flag taken from base rather than the call type. Example: a voice call
        // where the user chose the speaker, which is then lost, resumes on the speaker.
        val route = current?.let { saved -> available.firstOrNull { it.id == saved.id } }
            ?: SozvAudioRoutePolicy.initial(available, base == SozvAudioRouteKind.SPEAKER)
        if (route != null) apply(route, "resume") else publish()
    }

    /**
     * Returns false only after release or for an id the policy cannot resolve. A true result means
     * the switch was requested, not confirmed.
     */
    fun select(routeId: String, reason: String): Boolean {
        if (released) return false
        available = enumerate()
        val route = SozvAudioRoutePolicy.resolve(available, routeId)
        if (route == null) {
            // On an unknown id, the toast receives the raw requested id and the label of the
            // current route. The state is still republished so the UI matches the fresh list.
            log("mismatch", current, null, ok = false, detail = "unknown id=$routeId")
            SozvCallToast.showAudioRouteFailed(routeId, SozvAudioRoutePolicy.label(current, NativeCallL10n.preferredLocale))
            publish()
            return false
        }
        // Встроенный спикер/наушник — точка возврата после паузы.
        // Внешнее устройство базой не становится.
        if (!route.isExternal) base = route.kind
        apply(route, reason)
        return true
    }

    /** Включить или выключить спикер. */
    fun setSpeaker(enabled: Boolean, reason: String) {
        if (released) return
        available = enumerate()
        // If the policy has no matching route, this returns silently with no publish, although
        // available was already refreshed.
        val route = SozvAudioRoutePolicy.forSpeaker(available, enabled) ?: return
        if (!route.isExternal) base = route.kind
        apply(route, reason)
    }

    fun release() {
        if (released) return
        released = true
        // Pending callbacks are removed before anything else, so neither a debounced refresh nor a
        // verification can run after release.
        main.removeCallbacks(refreshRunnable)
        pendingVerify?.let(main::removeCallbacks)
        pendingVerify = null

        // If AudioManager is missing, the router is still marked released but nothing is
        // unregistered or reset.
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching { am.unregisterAudioDeviceCallback(deviceCallback) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (communicationListener as? AudioManager.OnCommunicationDeviceChangedListener)?.let {
                runCatching { am.removeOnCommunicationDeviceChangedListener(it) }
            }
            communicationListener = null
            // This clears any device chosen with setCommunicationDevice. Legacy versions undo
            // their own SCO and speakerphone flags instead.
            runCatching { am.clearCommunicationDevice() }
        } else {
            runCatching {
                stopSco(am)
                am.isSpeakerphoneOn = false
            }
        }
        // The audio mode returns to normal only after routing has been reset.
        runCatching { am.setMode(AudioManager.MODE_NORMAL) }
        log("release", current, null, ok = true)
    }

    // ── применение ───────────────────────────────────────────────────

    private fun apply(target: SozvAudioRoute, reason: String) {
        val am = audioManager ?: return
        val before = current
        // Пока звонок неактивен, только запоминаем цель без переключения.
        if (!isActive()) {
            // No system call and no verification happen here. reapply later re-applies this target
            // if its id is still available once the call is active.
            current = target
            publish()
            return
        }

        var requested = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The device comes from the map filled by the last enumerate. If the id is missing,
            // requested stays false, but current still becomes the target and verification still
            // runs.
            val device = devices[target.id]
            if (device != null) {
                // Результат запроса; фактический маршрут проверит verifyLater.
                requested = runCatching { am.setCommunicationDevice(device) }.getOrDefault(false)
            }
        } else {
            // Returns true whenever the legacy calls did not throw. That does not show that the
            // route changed.
            requested = applyLegacy(am, target)
        }

        // Текущим записываем цель сразу; расхождение покажет проверка.
        current = target
        log(reason, before, target, requested, "requested")
        publish()

        // Legacy routing waits longer before the check than API 31 does; both delays are defined
        // in the companion object.
        verifyLater(
            target,
            reason,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) VERIFY_MS else VERIFY_LEGACY_MS,
        )
    }

    /** До API 31 внешние устройства не выбрать напрямую. */
    @Suppress("DEPRECATION")
    private fun applyLegacy(am: AudioManager, target: SozvAudioRoute): Boolean = runCatching {
        when (target.kind) {
            SozvAudioRouteKind.SPEAKER -> {
                stopSco(am)
                am.isSpeakerphoneOn = true
            }
            SozvAudioRouteKind.EARPIECE, SozvAudioRouteKind.WIRED -> {
                stopSco(am)
                am.isSpeakerphoneOn = false
            }
            // Bluetooth and car routes share one SCO path. The specific headset cannot be chosen
            // here, which is why sameKind exists.
            SozvAudioRouteKind.BLUETOOTH, SozvAudioRouteKind.CAR -> {
                am.isSpeakerphoneOn = false
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
            }
        }
        true
    }.getOrDefault(false)

    @Suppress("DEPRECATION")
    private fun stopSco(am: AudioManager) {
        runCatching {
            // The SCO flag is cleared before stopping SCO. Both calls are wrapped, so failures are
            // ignored.
            if (am.isBluetoothScoOn) am.isBluetoothScoOn = false
            am.stopBluetoothSco()
        }
    }

    /** Через delayMs сверяет фактический маршрут с целью. */
    private fun verifyLater(target: SozvAudioRoute, reason: String, delayMs: Long) {
        // Only the latest apply is verified. Example: selecting the speaker and then a headset 200
        // ms later cancels the speaker check.
        pendingVerify?.let(main::removeCallbacks)
        val runnable = Runnable {
            pendingVerify = null
            // The verification is skipped after release or while the call is inactive, so no toast
            // appears for a call that is no longer running.
            if (released || !isActive()) return@Runnable
            val actual = actualRoute()
            // A null actual counts as success because the device could not be read. Example on a
            // legacy version: the target is Bluetooth id 5 and SCO is on, so actualRoute returns
            // the first Bluetooth or car route, say id 7; the ids differ, but sameKind accepts it.
            val ok = actual == null || actual.id == target.id || sameKind(actual, target)
            log(if (ok) "verify" else "mismatch", target, actual, ok, detail = "after=$reason")
            if (!ok) {
                // On a mismatch the observed route replaces the target. It becomes base only if it
                // is built-in.
                current = actual
                if (actual != null && !actual.isExternal) base = actual.kind
                // Стартовое применение тостом не сообщаем.
                if (reason != "start" && reason != "video_default") {
                    val locale = NativeCallL10n.preferredLocale
                    SozvCallToast.showAudioRouteFailed(
                        SozvAudioRoutePolicy.label(target, locale),
                        SozvAudioRoutePolicy.label(actual, locale),
                    )
                }
                publish()
            }
        }
        pendingVerify = runnable
        main.postDelayed(runnable, delayMs)
    }

    /**
     * On API 31 and above this is always false, so only an id match or a null actual passes
     * verification.
     */
    private fun sameKind(actual: SozvAudioRoute, target: SozvAudioRoute): Boolean =
        // На legacy-пути все BT-устройства спрятаны под одним SCO —
        // различить их по списку нельзя, считаем совпадением по типу.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S && actual.kind == target.kind

    // ── перечисление ─────────────────────────────────────────────────

    private val deviceCallback: AudioDeviceCallback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both additions and removals only schedule a refresh; refreshDevices works out what
            // changed.
            object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) =
                    scheduleRefresh()

                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) =
                    scheduleRefresh()
            }
        } else {
            null
        }

    /**
     * Stored as Any? and cast back in release, only behind the API 31 check.
     */
    private var communicationListener: Any? = null

    /** Устройства приходят пачкой — пересчёт один на серию. */
    private fun scheduleRefresh() {
        // Each event restarts the timer. Example: three events 100 ms apart lead to one refresh
        // 400 ms after the last event.
        main.removeCallbacks(refreshRunnable)
        main.postDelayed(refreshRunnable, REFRESH_DEBOUNCE_MS)
    }

    private val refreshRunnable = Runnable { refreshDevices("devices") }

    private fun refreshDevices(reason: String) {
        if (released || !started) return
        val previous = available
        available = enumerate()
        // The comparison uses ordered id lists. If the ids are unchanged, only the new list is
        // republished, without logging or a policy decision.
        if (available.map { it.id } == previous.map { it.id }) {
            publish()
            return
        }
        log(reason, before = null, after = null, ok = true,
            detail = "available=${available.joinToString(",") { it.id }}")
        val next = SozvAudioRoutePolicy.afterDevicesChanged(previous, available, current, base)
        if (next != null && next.id != current?.id) {
            // Политика выбрала другой маршрут — переезжаем на него.
            apply(
                next,
                if (available.size > previous.size) "device_connected" else "device_disconnected",
            )
            return
        }
        // When the policy keeps the route or returns null, current is re-resolved against the new
        // list. If its id is gone, the observed device is used instead, and that can be null.
        current = current?.let { saved -> available.firstOrNull { it.id == saved.id } }
            ?: actualRoute()
        publish()
    }

    /** Система сменила устройство связи не по нашему запросу. */
    private fun onCommunicationDeviceChanged() {
        // Events are ignored while a verification is pending, so the system's reaction to our own
        // setCommunicationDevice cannot change current before the check.
        if (released || !isActive() || pendingVerify != null) return
        val actual = actualRoute() ?: return
        if (actual.id == current?.id) return
        log("system", current, actual, ok = true)
        current = actual
        if (!actual.isExternal) base = actual.kind
        publish()
    }

    private fun actualRoute(): SozvAudioRoute? {
        val am = audioManager ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = runCatching { am.communicationDevice }.getOrNull() ?: return null
            // The entry from available is preferred over the freshly mapped route, so name and
            // kind match the listed one.
            return routeOf(device)?.let { raw -> available.firstOrNull { it.id == raw.id } ?: raw }
        }
        @Suppress("DEPRECATION")
        return when {
            // Legacy versions expose only flags. The route is inferred in order: speaker, then
            // SCO, then wired, then earpiece. Each step picks the first matching kind in
            // available, so it can return null.
            am.isSpeakerphoneOn -> available.firstOrNull { it.kind == SozvAudioRouteKind.SPEAKER }
            am.isBluetoothScoOn -> available.firstOrNull {
                it.kind == SozvAudioRouteKind.BLUETOOTH || it.kind == SozvAudioRouteKind.CAR
            }
            else -> available.firstOrNull { it.kind == SozvAudioRouteKind.WIRED }
                ?: available.firstOrNull { it.kind == SozvAudioRouteKind.EARPIECE }
        }
    }

    /** Доступные маршруты в порядке SozvAudioRoutePolicy.ordered. */
    private fun enumerate(): List<SozvAudioRoute> {
        val am = audioManager ?: return emptyList()
        // The map is rebuilt on every enumeration. Below API 31 it stays empty, and apply does not
        // use it there.
        devices.clear()
        val list = ArrayList<SozvAudioRoute>()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            val outputs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                runCatching { am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList() }
                    .getOrDefault(emptyList())
            } else {
                emptyList()
            }

            // Наушник телефона: если выходы неизвестны, если он среди
            // выходов или если устройство умеет звонить.
            when {
                // This covers versions before API 23, where outputs is always empty, and a failed
                // getDevices call.
                outputs.isEmpty() -> list += SozvAudioRoute.EARPIECE
                outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } ->
                    list += SozvAudioRoute.EARPIECE
                appContext.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY) ->
                    list += SozvAudioRoute.EARPIECE
            }
            // The speaker is always listed on the legacy path.
            list += SozvAudioRoute.SPEAKER

            // Внешние устройства — по одному на вид.
            for (device in outputs) {
                val route = routeOf(device) ?: continue
                if (!route.isExternal) continue
                // Only the first device of each external kind is kept. Example: two Bluetooth
                // headsets produce one Bluetooth route.
                if (list.any { it.kind == route.kind }) continue
                list += route
            }

            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && am.isWiredHeadsetOn) {
                // Before API 23 a wired headset is found only through isWiredHeadsetOn, and it
                // gets the fixed id "0" and no name.
                list += SozvAudioRoute.device(SozvAudioRouteKind.WIRED, "0", null)
            }
        } else {
            // S+ отдаёт ровно то, что можно назначить связи.
            val outputs =
                runCatching { am.availableCommunicationDevices }.getOrDefault(emptyList())
            for (device in outputs) {
                val route = routeOf(device) ?: continue
                // Duplicate ids are dropped. Only kept devices are stored for
                // setCommunicationDevice.
                if (list.any { it.id == route.id }) continue
                list += route
                devices[route.id] = device
            }
        }
        return SozvAudioRoutePolicy.ordered(list)
    }

    private fun routeOf(device: AudioDeviceInfo): SozvAudioRoute? {
        // The name becomes null if it is blank or equals the phone model name.
        val name = device.productName?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeUnless { it.equals(Build.MODEL, ignoreCase = true) }
        val id = device.id.toString()
        return when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> SozvAudioRoute.EARPIECE
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> SozvAudioRoute.SPEAKER
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            -> SozvAudioRoute.device(SozvAudioRouteKind.WIRED, id, name)
            // Every Bluetooth-like type becomes a car route whenever the UI is in car mode.
            // TYPE_BUS is always a car route.
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            TYPE_BLE_HEADSET,
            TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_HEARING_AID,
            -> SozvAudioRoute.device(
                if (inCar()) SozvAudioRouteKind.CAR else SozvAudioRouteKind.BLUETOOTH,
                id,
                name,
            )
            AudioDeviceInfo.TYPE_BUS ->
                SozvAudioRoute.device(SozvAudioRouteKind.CAR, id, name)
            else -> null
        }
    }

    /**
     * This is read at each mapping, so a change of UI mode takes effect at the next enumeration.
     * Any failure counts as not in a car.
     */
    private fun inCar(): Boolean = runCatching {
        val manager = appContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        manager?.currentModeType == Configuration.UI_MODE_TYPE_CAR
    }.getOrDefault(false)

    // ── уведомление ──────────────────────────────────────────────────

    private fun publish() {
        val state = state()
        // The global publish goes first; a failing onChanged is logged and does not stop routing.
        SozvAudioRoutes.publish(state)
        runCatching { onChanged(state) }
            .onFailure { Log.w(TAG, "audio_route onChanged failed callId=$callId", it) }
    }

    private fun log(
        reason: String,
        before: SozvAudioRoute?,
        after: SozvAudioRoute?,
        ok: Boolean,
        detail: String? = null,
    ) {
        // A missing route is printed as "-"; for example, a start with no route logs "audio_route
        // -→- reason=start".
        val b = before?.id ?: "-"
        val a = after?.id ?: "-"
        val extra = if (detail == null) "" else " $detail"
        Log.i(TAG, "audio_route $b→$a reason=$reason ok=$ok callId=$callId$extra")
    }

    private companion object {
        const val TAG = "SozvCall"

        /** Сколько ждём setCommunicationDevice перед проверкой. */
        const val VERIFY_MS = 600L

        /** Задержка проверки до API 31. */
        const val VERIFY_LEGACY_MS = 2_000L

        /** AudioDeviceInfo.TYPE_BLE_HEADSET — до API 31 этой константы нет. */
        const val TYPE_BLE_HEADSET = 26

        /** AudioDeviceInfo.TYPE_BLE_SPEAKER — BLE Audio speaker. */
        const val TYPE_BLE_SPEAKER = 27

        /** Пачка подключений — один пересчёт, не десяток. */
        const val REFRESH_DEBOUNCE_MS = 400L
    }
}
