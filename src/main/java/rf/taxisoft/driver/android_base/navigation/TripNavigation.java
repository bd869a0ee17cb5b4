package rf.taxisoft.driver.android_base.navigation;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import kotlin.Unit;

import org.lansania.navigation.NavCoordinate;
import org.lansania.navigation.NavigationSession;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Driver-app glue around the shared {@link NavigationSession}: wires its
 * scheduler, location source, voice, logger and snapshot sink, and forwards
 * every snapshot to {@link NavigationService}.
 */
public final class TripNavigation {

    /**
     * Same tag as TtsNavigationVoice, so session and voice messages appear under one log filter.
     */
    private static final String TAG = "OGGONav";

    /**
     * Read once per call in language(); a non-empty value wins over the resource and the device
     * locale.
     */
    static volatile String languageOverride;

    private static TripNavigation instance;

    /**
     * Lazy process-wide instance. Only the first caller's context is used, and only as its
     * application context; later contexts are ignored.
     */
    public static synchronized TripNavigation get(Context context) {
        if (instance == null) instance = new TripNavigation(context);
        return instance;
    }

    /**
     * Marks a phone call as active or over. Process-global: while on, phrases
     * are spoken quieter and no audio focus is taken.
     */
    public static void setInCall(boolean on) {
        TtsNavigationVoice.inCall = on;
    }

    /** Opens `to` in an external navigator app. */
    public static void openExternal(Context context, NavCoordinate to) {
        NavigatorChoice.openExternal(context, to);
    }

    /** The run being guided (`0` when guiding an order or idle). */
    private long runId;
    /** The order being guided (`0` when guiding a run or idle). */
    private long orderId;
    /** Backend client, created on first use. */
    private ShiftsApi api;
    private String title = "";
    /** `leg_key` the session is pointed at; a change means a phase advanced. */
    private String legKey = "";

    private final NavigationSession session;
    private final Context context;
    private final ServerNavigationVoice voice;

    private TripNavigation(Context context) {
        // The application context is kept so the process-wide instance never holds an Activity.
        this.context = context.getApplicationContext();
        this.session = NavigationSession.Companion.getShared();
        this.voice = new ServerNavigationVoice(
                this.context,
                new TtsNavigationVoice(this.context),
                (path, body) -> api().requestBlocking("POST", path, body));
        session.setScheduler(new MainThreadScheduler());
        session.setLocationSource(new GpsLocationSource(this.context));
        session.setVoice(voice);
        // title is read when each snapshot arrives, so a retitle in syncOrder shows from the next
        // snapshot on.
        session.setSnapshotSink(snapshot ->
                NavigationService.update(this.context, title, snapshot));
        session.setLogger(message -> {
            Log.i(TAG, message);
            // Java lambdas for Kotlin function types must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        session.setOnRunningChanged(running -> {
            if (!running) NavigationService.stopIfIdle(this.context, session);
            return Unit.INSTANCE;
        });
    }

    private synchronized ShiftsApi api() {
        // The cast assumes the application context is a TaxiSoftApp; any other context throws
        // ClassCastException.
        if (api == null) api = new ShiftsApi((TaxiSoftApp) context);
        return api;
    }

    public NavigationSession session() {
        return session;
    }

    /** Trip title shown in the notification. */
    public String title() {
        return title;
    }

    public boolean isRunning() {
        return session.isRunning();
    }

    /** `true` only while this run is the one guided. */
    public boolean isGuiding(long runId) {
        // orderId == 0 marks run mode, so this is false for any runId while an order is guided.
        return session.isRunning() && orderId == 0L
                && runId == this.runId;
    }

    /** `true` only while this order is the one guided. */
    public boolean isGuidingOrder(long orderId) {
        // The orderId != 0 check keeps isGuidingOrder(0) false while a run is guided, when
        // this.orderId is 0.
        return session.isRunning() && orderId != 0L && this.orderId == orderId;
    }

    /**
     * The language guidance and voice speak: the override when set, then the
     * {@code nav_language} resource, then the device locale.
     */
    static String language(Context context) {
        String override = languageOverride;
        if (override != null && !override.isEmpty()) return override;
        String fromResources = context.getString(R.string.nav_language);
        if (fromResources != null && !fromResources.isEmpty()) return fromResources;
        return language(Locale.getDefault());
    }

    /** `ru-RU` and `ka-GE` for Russian and Georgian, `en-US` otherwise. */
    static String language(Locale locale) {
        String code = locale.getLanguage();
        if ("ru".equals(code)) return "ru-RU";
        if ("ka".equals(code)) return "ka-GE";
        return "en-US";
    }

    /**
     * Start guiding the active run toward the next handoff point.
     */
    public void start(long runId, String title, NavCoordinate destination, String legKey) {
        // Clearing orderId switches isGuiding/isGuidingOrder to run mode before the session
        // starts.
        this.runId = runId;
        this.orderId = 0L;
        this.title = title == null ? "" : title;
        this.legKey = legKey == null ? "" : legKey;
        // The route provider is replaced before session.start, so the first fetch is for this run
        // and not for the previous trip.
        session.setRouteProvider(new TripRouteProvider(api(), runId, voice::prefetchRoute));
        NavigationService.start(context, this.title);
        session.start(language(context), destination);
    }

    /**
     * Reconcile the live session with the polled active run: retarget on a
     * phase advance, stop once the run is finished or has no destination left.
     */
    public void sync(long runId, NavCoordinate dest, String legKey, boolean finished) {
        // Ignores polls for other runs and polls made after the session stopped.
        if (!isGuiding(runId)) return;
        if (finished || dest == null) { stop(); return; }
        // A null legKey counts as no change. Retargeting only on a new key keeps repeated polls
        // from re-routing.
        if (legKey != null && !legKey.equals(this.legKey)) {
            this.legKey = legKey;
            session.retarget(dest);
        }
    }

    /**
     * Start guiding an order. `destination` is the point the session starts
     * from; every later leg comes through {@link #syncOrder}.
     */
    public void startOrder(long orderId, String title, NavCoordinate destination, String legKey) {
        this.runId = 0L;
        this.orderId = orderId;
        this.title = title == null ? "" : title;
        this.legKey = legKey == null ? "" : legKey;
        session.setRouteProvider(new OrderRouteProvider(api(), orderId, voice::prefetchRoute));
        NavigationService.start(context, this.title);
        session.start(language(context), destination);
    }

    /**
     * Reconcile the live session with the polled order: stop once it is
     * finished; on a leg change retarget, or stop when the new leg has no
     * destination.
     */
    public void syncOrder(long orderId, String title, NavCoordinate dest, String legKey, boolean finished) {
        if (!isGuidingOrder(orderId)) return;
        if (finished) { stop(); return; }
        if (legKey != null && !legKey.equals(this.legKey)) {
            this.legKey = legKey;
            // legKey is recorded before stopping, and stop() makes later polls for this order
            // no-ops.
            if (dest == null) { stop(); return; }
            // A null title keeps the current notification title.
            if (title != null) this.title = title;
            session.retarget(dest);
        }
    }

    public void stop() {
        session.stop();
    }

    public static String voiceLanguage(Context context) {
        return language(context);
    }

    /** Forwards a change of the selected voice to the navigation voice. */
    void voiceChanged() {
        voice.voiceChanged();
    }

    public void setMuted(boolean muted) {
        session.setMuted(muted);
    }

    public boolean isMuted() {
        return voice.isMuted();
    }
}
