package org.lansania.navigation

import java.util.Locale
import kotlin.math.roundToInt

/**
 * The navigation controller. It glues together a location source, the
 * routing service, the [NavigationEngine] and the voice:
 *
 *     start(...)                       → seed/await a fix → fetch route
 *   → fresh fix                        → engine.update → speak + snapshot
 *   → off-route                        → fetch a new route (rate-limited)
 *
 * Every platform-flavoured dependency is a port the integrator supplies:
 *
 *   * [locationSource] — where fixes come from;
 *   * [routeProvider]  — how a route is fetched / re-fetched;
 *   * [voice]          — how it is spoken;
 *   * [snapshotSink]   — where the live state snapshot goes;
 *   * [scheduler]      — where the host and delayed callbacks run.
 *
 * Route results are applied on the host through the scheduler, with a
 * staleness guard (`requestSerial`), so a route that lands after the session
 * was stopped or re-targeted is simply ignored.
 */
class NavigationSession {

  companion object {
    /** Process-wide shared instance, created lazily. */
    val shared: NavigationSession by lazy { NavigationSession() }
  }

  // ── Integrator-supplied ports (assign before start) ──────────────────

  var locationSource: NavigationLocationSource? = null
  var routeProvider: NavigationRouteProvider? = null

  /** How turns are spoken. Defaults to the inert [SilentNavigationVoice]. */
  var voice: NavigationVoice = SilentNavigationVoice()
  var snapshotSink: NavigationSnapshotSink? = null
  var scheduler: NavigationScheduler = DefaultNavigationScheduler()

  /** The driving language; set by [start]. */
  var language: String = "en-US"
    private set

  /** Optional `(message)` tap for the session's narration log. */
  var logger: ((String) -> Unit)? = null

  /** Fired whenever the running flag flips. */
  var onRunningChanged: ((Boolean) -> Unit)? = null

  // ── Tuning ───────────────────────────────────────────────────────────

  var rerouteCooldown = 15.0
  var retryAttempts = 3
  var retryDelay = 3.0
  var locatingTimeout = 20.0
  var seedMaxAge = 600.0
  var engineTuning = NavigationEngine.Tuning()
  var alertMinInterval = 8.0

  // ── Public state ─────────────────────────────────────────────────────

  /** True while a drive (or its start) is in progress. */
  var isRunning = false
    private set
  var route: NavRoute? = null
    private set
  var progress: NavProgress? = null
    private set
  var lastPhrase: String? = null
    private set
  var error: String? = null
    private set
  /** `true` while the session is waiting for the first position fix. */
  var locating = false
    private set
  /** The latest delivered fix. */
  var lastLocation: NavLocation? = null
    private set
  /** Why the last route request failed; cleared again once a route lands. */
  var failure: NavigationRouteFailure? = null
    private set
  var destination: NavCoordinate? = null
    private set

  private val observers: MutableList<NavigationSessionObserver> = mutableListOf()

  fun addObserver(observer: NavigationSessionObserver) {
    observers.add(observer)
  }

  fun removeObserver(observer: NavigationSessionObserver) {
    observers.remove(observer)
  }

  private fun notifyObservers() {
    // A copy is iterated so observers can add or remove themselves during notification.
    for (observer in observers.toList()) observer.onNavigationStateChanged(this)
  }

  private var engine: NavigationEngine? = null
  private var requestSerial = 0
  private var lastRerouteAtMillis: Long? = null
  private var wasOffRoute = false
  private var awaitingFix = false
  private var locatingTimer: NavigationCancellable? = null
  private var lastAlertAtMillis: Long? = null
  private var lastAlertKind: NavAnnouncement.Kind? = null
  private var lastAlertIndex: Int? = null

  // Snapshot publish throttle (avoid spamming the snapshot sink).
  private var snapshotLastKey: String = ""
  private var snapshotLastSentAtMillis: Long? = null

  private fun log(format: String, vararg args: Any?) {
    val l = logger ?: return
    // Locale.ROOT keeps decimal separators stable. Without args the text is not run through
    // String.format.
    val msg = if (args.isEmpty()) format else String.format(Locale.ROOT, format, *args)
    l(msg)
  }

  private fun secondsSince(millis: Long): Double =
    (scheduler.nowMillis() - millis) / 1000.0

  /**
   * Launch a drive: seed from the last known position when fresh enough,
   * otherwise wait for the first delivered fix, then fetch a route.
   *
   * @param language the driving language, e.g. `"en-US"`.
   * @param destination where to drive to, or null for none.
   */
  fun start(language: String, destination: NavCoordinate? = null) {
    // Starting always tears down any previous drive, including its pending route results.
    stop()
    this.language = language
    this.destination = destination
    this.error = null
    this.failure = null
    this.isRunning = true
    onRunningChanged?.invoke(true)

    log("[Nav] старт ведения, язык %s", language)
    voice.use(language)

    // Fixes are moved onto the host, so handle() runs where route results are applied.
    locationSource?.startUpdates { loc ->
      scheduler.runOnHost { handle(loc) }
    }

    val seed = locationSource?.lastKnownLocation
    if (seed != null && secondsSince(seed.timestampMillis) <= seedMaxAge) {
      lastLocation = seed
      log("[Nav] маршрут от последнего фикса (%.0f с назад)", secondsSince(seed.timestampMillis))
      requestRoute(seed, NavigationRouteReason.START, retryAttempts)
    } else {
      awaitingFix = true
      locating = true
      log("[Nav] позиции ещё нет — ждём первый фикс")
      locatingTimer = scheduler.postDelayed(locatingTimeout) {
        // The timer can still fire after the first fix, so it acts only while a fix is still
        // awaited.
        if (awaitingFix) {
          locating = false
          error = "Location unavailable"
          log("[Nav] первый фикс не пришёл за %.0f с", locatingTimeout)
          notifyObservers()
        }
      }
    }
    notifyObservers()
  }

  /** Change the destination mid-drive without tearing navigation down: a fresh
   *  route is requested from the last known fix. */
  fun retarget(destination: NavCoordinate) {
    if (!isRunning) return
    this.destination = destination
    log("[Nav] смена цели без перезапуска ведения")
    requestRoute(lastLocation, NavigationRouteReason.RETARGET, retryAttempts)
  }

  fun stop() {
    val wasRunning = isRunning
    locationSource?.stopUpdates()
    // Bumping the serial invalidates every in-flight route result and pending retry, so nothing
    // from this drive lands after teardown.
    requestSerial++
    engine = null
    route = null
    progress = null
    lastPhrase = null
    destination = null
    lastRerouteAtMillis = null
    lastAlertAtMillis = null
    lastAlertKind = null
    lastAlertIndex = null
    wasOffRoute = false
    lastLocation = null
    awaitingFix = false
    locating = false
    locatingTimer?.cancel()
    locatingTimer = null
    voice.stop()
    if (wasRunning) {
      log("[Nav] ведение остановлено")
      clearSnapshot()
    }
    isRunning = false
    if (wasRunning) {
      onRunningChanged?.invoke(false)
      notifyObservers()
    }
  }

  // ── Route fetching ──────────────────────────────────────────────────

  private fun requestRoute(location: NavLocation?, reason: NavigationRouteReason, retriesLeft: Int) {
    if (!isRunning) return
    val provider = routeProvider
    if (provider == null) {
      error = "Route provider is not configured"
      log("[Nav] некому принести маршрут: routeProvider не задан")
      notifyObservers()
      return
    }
    requestSerial++
    val serial = requestSerial
    val request = NavigationRouteRequest(
      origin = location?.coordinate,
      destination = destination,
      language = language,
      reason = reason,
    )
    provider.route(request) { result ->
      scheduler.runOnHost {
        // Stale-result guard. Both stop() and every newer request bump requestSerial, so a result
        // from a superseded or stopped request is dropped here before it can touch state.
        if (serial != requestSerial || !isRunning) return@runOnHost
        when (result) {
          is NavigationRouteResult.Failure -> {
            log("[Nav] маршрут не получен: %s", result.failure.message)
            if (result.failure.isRetryable && retriesLeft > 0) {
              scheduler.postDelayed(retryDelay) {
                // The serial is checked again after the delay because a newer request or a stop
                // may have happened meanwhile. The retry prefers the freshest fix and falls back
                // to the original location.
                if (isRunning && serial == requestSerial) {
                  requestRoute(lastLocation ?: location, NavigationRouteReason.RETRY, retriesLeft - 1)
                }
              }
            } else {
              failure = result.failure
              error = result.failure.message
              notifyObservers()
            }
          }
          is NavigationRouteResult.Success -> {
            val parsed = NavigationRouteParser.parse(result.json)
            if (parsed == null) {
              failure = NavigationRouteFailure.Unparsable
              error = NavigationRouteFailure.Unparsable.message
              log("[Nav] ответ получен, но маршрут не разобрался")
              notifyObservers()
              return@runOnHost
            }
            accept(parsed)
          }
        }
      }
    }
  }

  private fun accept(parsed: NavRoute) {
    // A language carried by the route overrides the voice language set at start.
    parsed.language?.let { voice.use(it) }
    route = parsed
    error = null
    failure = null

    val eng = engine
    if (eng != null) {
      eng.replace(parsed)
    } else {
      engine = NavigationEngine(parsed, engineTuning)
    }
    publishSnapshot(forceSpeak = true)

    log(
      "[Nav] маршрут: %d точек линии, %d манёвров, %.1f км, %d мин",
      parsed.shape.size, parsed.maneuvers.size, parsed.totalDistance / 1000, (parsed.totalTime / 60).toInt(),
    )

    // A freshly accepted route is run against the last fix at once, so progress reflects it
    // without waiting for the next fix.
    lastLocation?.let { process(it) } ?: notifyObservers()
  }

  // ── Fix handling ────────────────────────────────────────────────────

  private fun handle(location: NavLocation) {
    if (!isRunning) return
    lastLocation = location

    // The first fix only triggers the route request. There is no engine yet, so it is not
    // processed.
    if (awaitingFix) {
      awaitingFix = false
      locating = false
      locatingTimer?.cancel()
      locatingTimer = null
      error = null
      log("[Nav] первый фикс получен — запрашиваем маршрут")
      requestRoute(location, NavigationRouteReason.START, retryAttempts)
      notifyObservers()
      return
    }
    process(location)
  }

  private fun process(location: NavLocation) {
    val eng = engine ?: return
    val (prog, announcement) = eng.update(location)
    progress = prog

    var speakKind: String? = null
    if (announcement != null) {
      lastPhrase = announcement.text
      voice.speak(announcement.text, announcement.succinct)
      log("[Nav] ГОЛОС (%s, за %d м): %s", announcement.kind.name.lowercase(), prog.distanceToManeuver.toInt(), announcement.text)
      speakKind = alertKind(announcement.kind, prog.upcomingManeuverIndex)
    }

    if (prog.offRoute) {
      // The reroute tone plays only on the transition into off-route, only when no announcement
      // tone was already chosen, and only if the alert interval allows.
      if (!wasOffRoute && speakKind == null && allowAlert(scheduler.nowMillis())) {
        speakKind = "reroute"
      }
      requestRerouteIfNeeded(location)
    }

    // This is updated after the transition check above, so the next fix compares against this one.
    wasOffRoute = prog.offRoute
    publishSnapshot(forceSpeak = speakKind != null, spokenKind = speakKind)
    notifyObservers()
  }

  // ── Voice alerts ────────────────────────────────────────────────────

  /** Which alert tone a spoken line warrants, after de-duplication. */
  private fun alertKind(kind: NavAnnouncement.Kind, maneuverIndex: Int): String? {
    val now = scheduler.nowMillis()
    return when (kind) {
      NavAnnouncement.Kind.PRE -> {
        // A PRE for the same maneuver is suppressed if an ALERT sounded less than 10 s ago. A
        // missing timestamp counts as infinitely long ago.
        val dupPre = lastAlertKind == NavAnnouncement.Kind.ALERT
          && lastAlertIndex == maneuverIndex
          && (lastAlertAtMillis?.let { (now - it) / 1000.0 } ?: Double.MAX_VALUE) < 10
        if (dupPre) null else if (allowAlert(now)) "pre" else null
      }
      NavAnnouncement.Kind.ALERT -> if (allowAlert(now)) "alert" else null
      // Arrival bypasses the minimum alert interval.
      NavAnnouncement.Kind.ARRIVAL -> "arrival"
    }?.also {
      lastAlertAtMillis = now
      lastAlertKind = kind
      lastAlertIndex = maneuverIndex
    }
  }

  private fun allowAlert(nowMillis: Long): Boolean {
    lastAlertAtMillis?.let { return (nowMillis - it) / 1000.0 >= alertMinInterval }
    return true
  }

  private fun requestRerouteIfNeeded(location: NavLocation) {
    val last = lastRerouteAtMillis
    if (last != null && secondsSince(last) < rerouteCooldown) return
    // The timestamp is set before the request, so a failed reroute still counts towards the
    // cooldown.
    lastRerouteAtMillis = scheduler.nowMillis()
    log("[Nav] пересчёт маршрута от текущей позиции")
    // Off-route reroutes get no retries. The cooldown above is what limits how often they go out.
    requestRoute(location, NavigationRouteReason.OFF_ROUTE, retriesLeft = 0)
  }

  // ── Snapshot publishing ─────────────────────────────────────────────

  private fun publishSnapshot(forceSpeak: Boolean = false, spokenKind: String? = null) {
    val currentRoute = route ?: return
    val sink = snapshotSink ?: return
    if (!isRunning) return

    val mIdx = progress?.upcomingManeuverIndex ?: 0
    // An out-of-range index falls back to the first maneuver. With no maneuvers, m is null and the
    // instruction is empty.
    val m = currentRoute.maneuvers.getOrNull(mIdx) ?: currentRoute.maneuvers.firstOrNull()

    // Throttle key: maneuver index + distance bucket, so near-identical fixes
    // don't hammer the sink.
    val dist = progress?.distanceToManeuver ?: 0.0
    val bucket = when {
      dist < 100 -> 10.0
      dist < 1000 -> 50.0
      else -> 100.0
    }
    // The key is the maneuver index plus the distance rounded to its bucket. For example, 230 m at
    // index 2 uses 50 m buckets, 230/50 = 4.6, which rounds to 5, giving "2:5". 80 m uses 10 m
    // buckets and gives "2:8".
    val key = "$mIdx:${(dist / bucket).roundToInt()}"
    val now = scheduler.nowMillis()
    if (!forceSpeak) {
      // An empty last key never counts as the same maneuver, so the first publish is never
      // time-throttled.
      val sameManeuver = key.substringBefore(':') == snapshotLastKey.ifEmpty { null }?.substringBefore(':')
      // Unforced snapshots with an unchanged key are dropped. Bucket changes within the same
      // maneuver go out at most once every 5 s. A change of maneuver goes out at once.
      if (key == snapshotLastKey) return
      if (sameManeuver) {
        val last = snapshotLastSentAtMillis
        if (last != null && (now - last) / 1000.0 < 5.0) return
      }
    }
    snapshotLastKey = key
    snapshotLastSentAtMillis = now

    // Until progress exists, the route totals are used.
    val remT = progress?.timeRemaining ?: currentRoute.totalTime
    val symbol = NavManeuver.symbol(m?.type)
    val instruction = m?.instruction ?: ""
    val meters = progress?.distanceRemaining ?: currentRoute.totalDistance
    val totalM = currentRoute.totalDistance
    // Arrival is in epoch milliseconds. For example, now = 1,000,000 ms and remT = 120 s gives
    // (1000 + 120) × 1000 = 1,120,000.
    val arrival = (now / 1000.0 + remT) * 1000
    val offRoute = progress?.offRoute ?: false

    sink.navigationSnapshotChanged(
      NavigationSnapshot(
        true,
        symbol,
        dist,
        instruction,
        meters,
        remT,
        totalM,
        arrival,
        offRoute,
        spokenKind,
        voice.isMuted,
      ),
    )
  }

  /** Sets the voice mute flag and re-publishes a forced snapshot so the
   *  sink reflects it. */
  fun setMuted(muted: Boolean) {
    voice.isMuted = muted
    // Forcing the snapshot bypasses the throttle so the mute flag shows at once.
    publishSnapshot(forceSpeak = true)
  }

  private fun clearSnapshot() {
    snapshotLastKey = ""
    snapshotLastSentAtMillis = null
    snapshotSink?.navigationSnapshotChanged(null)
  }
}
