/*
 * Shows a scrollable list of conversations. Conversations come from a pluggable data source, and
 * archived conversations arrive in pages. Setters, lifecycle events, the refresh timer,
 * pull-to-refresh and row taps call refresh or loadClosedPage. Their results come back through
 * finish or finishClosed, which write into state and call render. render rebuilds the full row
 * list and submits it to one ListAdapter, whose inner row views read the shared palette, accent
 * and texts. Each load is tagged with a fresh token object (inFlight, closedInFlight), so a
 * response whose token is no longer current is dropped. The coroutine scope and listeners exist
 * only between onAttachedToWindow and onDetachedFromWindow, and the resumed flag gates both the
 * timer and every visibility-driven reload.
 */
package one.sozv.chatkit.list

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import one.sozv.chatkit.R
import one.sozv.chatkit.SozvChatKit

/**
 * Список бесед на [RecyclerView] + [RowsAdapter] ([ListAdapter] с DiffUtil). Строки собирает
 * [SozvConversationListRows] из [args] и [state].
 */
class SozvConversationListView : FrameLayout {

    // MARK: Данные и колбэки

    /** Источник данных; смена сбрасывает активные загрузки и перезагружает видимый список. */
    var dataSource: SozvConversationListDataSource? = null
        set(value) {
            // Assigning the same source again is a no-op, so it does not trigger a reload or a
            // timer restart.
            if (field === value) return
            field = value
            // Ответы старого источника больше не применяются.
            inFlight = null
            // With both tokens cleared, finish and finishClosed fail their identity check for any
            // reply the old source still delivers.
            closedInFlight = null
            // Paging through the archive must not continue from the position reached with the
            // previous source, so that position is discarded here.
            state.resetClosedPages()
            // The reload runs only while resumed; otherwise becameVisible loads later. It is quiet
            // when rows already exist, so the old list stays on screen instead of a loading state.
            // minAgeMs = 0 bypasses the freshness check.
            if (value != null && resumed) refresh(quiet = state.snapshot != null, minAgeMs = 0)
            // The tick interval is read from the data source, so a new source needs a new
            // schedule.
            restartTimer()
        }

    /**
     * Host callbacks. Every call into the listener in this class is wrapped in try/catch, so a
     * throwing host only produces a log warning.
     */
    var listener: SozvConversationListListener? = null

    /** Кастомизация строки помощника. */
    var supportRowDecorator: SozvSupportRowDecorator? = null
        set(value) {
            // Identity check, so reassigning the same decorator does not cause a render.
            if (field === value) return
            field = value
            // The decorator is applied in SupportRowView.bind, so the rows must be rebuilt and
            // rebound for it to take effect.
            render()
        }

    /** Собственная шапка над списком; смена отсоединяет старую View и пересобирает строки. */
    var headerView: View? = null
        set(value) {
            val old = field
            // Identity check, so the same View is never detached and re-added.
            if (old === value) return
            (old?.parent as? ViewGroup)?.removeView(old)
            field = value
            // The revision goes into SozvConversationListRows.build and is the only input that
            // changes when just the header View is swapped. That gives the row builder a way to
            // make the host-header row differ, so DiffUtil rebinds the slot.
            headerRevision++
            render()
        }

    /** Состояние списка: снимок, фильтр, поиск, архив, поддержка. */
    var state: SozvConversationListState = SozvConversationListState()
        set(value) {
            if (field === value) return
            // The old state is released from this view before the replacement is stored.
            field.unbind(this)
            field = value
            // A state without prefs gets the same SharedPreferences-backed default that init gives
            // the initial state.
            if (value.prefs == null) value.prefs = SozvConversationListSharedPrefs(context)
            // If the view is not attached yet, onAttachedToWindow performs the bind later. This
            // keeps bind and unbind paired with attach and detach.
            if (isAttachedToWindow) value.bind(this)
            render()
        }

    /** Рисовать ли фон экрана. */
    var drawsBackground: Boolean = true
        set(value) {
            // Equality guard, so an unchanged value skips applyArgs and its full adapter refresh.
            if (field == value) return
            field = value
            applyArgs()
        }

    /** Визуальные параметры. */
    var args: SozvConversationListArgs = SozvConversationListArgs.builder().build()
        set(value) {
            // Structural equality guard: an equal args object does not repaint the list.
            if (field == value) return
            field = value
            applyArgs()
        }

    // MARK: Состояние

    private val main = Handler(Looper.getMainLooper())
    /**
     * Exists only while the view is attached. refresh and loadClosedPage return early when it is
     * null, so nothing loads for a detached view.
     */
    private var scope: CoroutineScope? = null
    /**
     * True between becameVisible and becameHidden. It gates the refresh timer, chat-closed
     * refreshes and source-change reloads.
     */
    private var resumed = false

    /**
     * palette, accent and texts are recomputed in applyArgs. These initial values are replaced at
     * the end of init.
     */
    private var palette = ListPalette.of(false)
    private var accent = 0xFF5A82EA.toInt()
    private var texts: Map<String, String> = SozvConversationListStrings.merged(null, null)

    /**
     * True only during a non-quiet load while no snapshot exists. It is passed to the row builder
     * and reset in finish and on detach.
     */
    private var loading = false
    /**
     * Incremented on every headerView change and passed to the row builder.
     */
    private var headerRevision = 0

    /** Маркер активной загрузки: устаревший ответ не применяется. */
    private var inFlight: Any? = null
    /**
     * Start time of the current load. A load older than STALE_LOAD_MS no longer blocks a new one.
     */
    private var inFlightSince = 0L
    /**
     * Sticky request to reset archive pages. Any refresh with resetClosed sets it, even one that
     * then returns because a load is already running. The next finish consumes it.
     */
    private var resetClosedOnFinish = false
    /**
     * Start time of the current archive page request, used for the same staleness rule as
     * inFlightSince.
     */
    private var closedInFlightSince = 0L

    /** Маркер активной загрузки архивной страницы. */
    private var closedInFlight: Any? = null

    // MARK: Вёрстка

    private val swipe = SwipeRefreshLayout(context)
    /**
     * Hosted inside swipe, so SwipeRefreshLayout can detect the pull on the list.
     */
    private val recycler = RecyclerView(context)

    /** Текущий контрол поиска и фильтров. */
    private var controlsView: ControlsView? = null

    /**
     * Created once in the field initializers and attached to recycler in init.
     */
    private val adapter = RowsAdapter()

    /**
     * Kept so a new animation can cancel the running one, and so handlePull can ignore touches
     * while an animation runs.
     */
    private var revealAnimator: ValueAnimator? = null

    /** Дельта вытягивания экрана для раскрытия поиска (0 — покой, 1 — открыт). */
    private var pullProgress = 0f
    /**
     * True once the pull has reached full progress. Release then opens search, and the haptic tick
     * fires only on the transition into this state.
     */
    private var pullArmed = false

    // MARK: Конструкторы

    constructor(context: Context) : super(context)

    /**
     * Used for XML inflation. Both constructors end up in the shared init block below.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Periodic refresh. Each tick reloads quietly and schedules the next one. The chain stops when
     * becameHidden or restartTimer removes the callback, or when scheduleTimer sees the view is
     * not resumed.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            refresh(quiet = true, minAgeMs = 0); scheduleTimer()
        }
    }

    /** Закрытие чата: обновляем список, если он на экране. */
    private val chatClosed: () -> Unit = {
        main.post {
            // Posted to the main looper, so the refresh runs on the UI thread whichever thread the
            // notification comes from. minAgeMs = 1500 skips it if the list loaded less than 1.5 s
            // ago; for example, a load 900 ms ago means no request. resetClosed asks for archive
            // pages to be reloaded after success.
            if (resumed) refresh(quiet = true, minAgeMs = 1500, resetClosed = true)
        }
    }

    /**
     * Remembered so the observer can be removed on detach, and so onWindowVisibilityChanged knows
     * lifecycle events are in charge.
     */
    private var observedLifecycle: Lifecycle? = null
    /**
     * Maps the owner's resume and pause to becameVisible and becameHidden. Adding it to a
     * lifecycle that is already resumed delivers onResume right away.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) = becameVisible()
        override fun onPause(owner: LifecycleOwner) = becameHidden()
    }

    init {
        // Plain vertical list. Every row type spans the full width.
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        // No item animator, so submitList updates appear at once without change or move
        // animations.
        recycler.itemAnimator = null
        // Rows can scroll into the padding area that setContentInsets reserves for host bars.
        recycler.clipToPadding = false
        // Initial value only; applyArgs overwrites it according to pullRevealsSearch.
        recycler.overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        // Applies the default padding of the list.
        setContentInsets(0, 0)
        swipe.addView(recycler, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // A user pull always reloads, whatever the age of the data (minAgeMs = 0), and asks for
        // archive pages to be reset. fromPull makes every early return stop the spinner.
        swipe.setOnRefreshListener { refresh(quiet = true, minAgeMs = 0, fromPull = true, resetClosed = true) }
        // The touch listener only observes: it passes each event to handlePull and returns false,
        // so the RecyclerView never treats the gesture as intercepted here.
        recycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                handlePull(e); return false
            }
        })
        // The whole view is the swipe layout filling this frame.
        addView(swipe, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Gives the initial state the same default prefs that the state setter gives later
        // replacements.
        if (state.prefs == null) state.prefs = SozvConversationListSharedPrefs(context)
        // Runs after all views exist, because applyArgs touches swipe, recycler and the adapter.
        applyArgs()
    }

    /**
     * NaN means no pull start point has been recorded: either no gesture yet, or the list was not
     * at its top.
     */
    private var pullStartY = Float.NaN

    /** Лимит отклонения пальца, в пределах которого жест считается нажатием, а не тягой. */
    private val pressCancelSlop = ViewConfiguration.get(context).scaledTouchSlop / 2f

    // MARK: Публичные действия

    fun setContentInsets(topPx: Int, bottomPx: Int) {
        // Adds fixed margins to the host insets: 16 dp on each side, 8 dp above and 16 dp below.
        // For example, topPx = 100 at density 2 gives a top padding of 116 px. NoticeView
        // subtracts the 16 dp again to find the bottom inset.
        recycler.setPadding(16.dpToPx(), topPx + 8.dpToPx(), 16.dpToPx(), bottomPx + 16.dpToPx())
    }

    fun reload() {
        // A public reload ignores the freshness window. It is quiet once any snapshot exists.
        refresh(quiet = state.snapshot != null, minAgeMs = 0)
    }

    fun setSupportBusy(busy: Boolean) {
        // The flag is stored in state so the row builder can pass it to the support row, which
        // disables its action buttons while busy.
        state.supportBusy = busy
        render()
    }

    /** Открывает беседу, как только она появится в загруженных данных. */
    fun focus(itemId: String) {
        // The id stays pending until it is found, either in the main snapshot or in loaded archive
        // pages. finish and finishClosed retry the match after every load.
        state.pendingFocusId = itemId
        // If the conversation is already loaded, onSelect fires at once. Otherwise a load is
        // started, and its finish performs the match.
        if (!applyPendingFocus()) refresh(quiet = state.snapshot != null, minAgeMs = 0)
    }

    /**
     * Attach order matters. The state is bound and the scope exists before any visibility callback
     * can call refresh.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        state.bind(this)
        // SupervisorJob keeps one failed load from cancelling the scope.
        // Dispatchers.Main.immediate keeps finish on the main thread, without an extra dispatch
        // when already there.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        SozvChatKit.addChatClosedListener(chatClosed)
        // Видимость по жизненному циклу владельца; без него — по видимости окна.
        val owner = findViewTreeLifecycleOwner()
        // With a lifecycle owner, visibility follows its resume and pause. Without one, the view
        // counts as visible now, and onWindowVisibilityChanged handles later changes.
        if (owner != null) {
            observedLifecycle = owner.lifecycle
            owner.lifecycle.addObserver(lifecycleObserver)
        } else becameVisible()
        // Shows the current state immediately, before any load completes.
        render()
    }

    override fun onDetachedFromWindow() {
        // The observer is removed first, so no late onResume can restart loading on a detached
        // view.
        observedLifecycle?.removeObserver(lifecycleObserver)
        observedLifecycle = null
        SozvChatKit.removeChatClosedListener(chatClosed)
        // Stops the timer and clears resumed before the scope is cancelled.
        becameHidden()
        // Cancels any suspend-source loads still running. Their finish calls then fail the token
        // check because inFlight is cleared below.
        scope?.cancel()
        scope = null
        // Ответы, пришедшие после отсоединения, не применяются.
        inFlight = null
        // An archive request dropped here would otherwise leave the archive header spinner on when
        // the view is attached again.
        if (closedInFlight != null) {
            closedInFlight = null
            state.closedLoading = false
        }
        loading = false
        // Stops a pull spinner whose load will never be applied.
        swipe.isRefreshing = false
        // Releases the state, mirroring the bind in onAttachedToWindow.
        state.unbind(this)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Window visibility matters only when no lifecycle is observed and the view is attached;
        // otherwise lifecycle events decide.
        if (observedLifecycle != null || !isAttachedToWindow) return
        if (visibility == VISIBLE) becameVisible() else becameHidden()
    }

    private fun becameVisible() {
        // Idempotent: repeated visible signals from the lifecycle and the window do not call
        // onAppear or reload twice.
        if (resumed) return
        resumed = true
        // Сбой в onAppear хоста только логируется.
        try {
            listener?.onAppear()
        } catch (t: Throwable) {
            Log.w(TAG, "onAppear упал", t)
        }
        // minAgeMs = 2000 prevents quick hide/show cycles from reloading. Data loaded 1.2 s before
        // reappearing is kept; data 3 s old is reloaded.
        refresh(quiet = state.snapshot != null, minAgeMs = 2000)
        // Starts the periodic tick now that resumed is true.
        restartTimer()
    }

    private fun becameHidden() {
        // Clearing resumed also makes any tick already running skip its reschedule in
        // scheduleTimer.
        resumed = false
        // Removes a pending tick, so no background refresh happens while hidden.
        main.removeCallbacks(timerTick)
    }

    private fun restartTimer() {
        // Removes any pending tick first, so a restart never leaves two chains running.
        main.removeCallbacks(timerTick)
        if (resumed) scheduleTimer()
    }

    private fun scheduleTimer() {
        // The interval comes from the current source. A missing source, zero or a negative value
        // disables the timer.
        val sec = dataSource?.refreshIntervalSec ?: 0
        if (sec <= 0 || !resumed) return
        // Seconds become milliseconds; for example, 30 gives a tick every 30 000 ms.
        main.postDelayed(timerTick, sec * 1000L)
    }

    // MARK: Загрузка

    private fun refresh(quiet: Boolean, minAgeMs: Long, fromPull: Boolean = false, resetClosed: Boolean = false) {
        // Starts a full list load unless it is throttled or blocked. quiet suppresses the loading
        // state when there is nothing to show yet. minAgeMs skips the load when the snapshot is
        // fresher than that. fromPull makes early returns stop the pull spinner. resetClosed
        // requests an archive reset after success.
        val source = dataSource
        val scope = scope
        // With no source, or while detached (no scope), nothing can load.
        if (source == null || scope == null) {
            if (fromPull) swipe.isRefreshing = false
            return
        }
        // Freshness applies only once a snapshot exists, so the first load is never skipped. With
        // minAgeMs = 1500 and lastLoadedAt 1000 ms ago, 1000 < 1500 and the call returns.
        if (minAgeMs > 0 && state.snapshot != null && System.currentTimeMillis() - state.lastLoadedAt < minAgeMs) {
            if (fromPull) swipe.isRefreshing = false
            return
        }
        // The flag is set before the in-flight check, so a reset requested while another load runs
        // is applied when that load finishes.
        if (resetClosed) resetClosedOnFinish = true
        // Зависшая загрузка старше STALE_LOAD_MS не блокирует новую.
        if (inFlight != null && System.currentTimeMillis() - inFlightSince < STALE_LOAD_MS) return

        // Пока снимка нет, показываем состояние загрузки.
        if (!quiet && state.snapshot == null) {
            // The loading flag and a cleared error are shown only while no snapshot exists. Quiet
            // or later loads keep the current rows visible.
            state.lastError = null; loading = true; render()
        }

        // A fresh identity token. If a load older than STALE_LOAD_MS is replaced here, its late
        // reply no longer matches inFlight and is ignored.
        val myFlight = Any().also { inFlight = it; inFlightSince = System.currentTimeMillis() }
        // Suspend sources run in the view's scope. runCatching turns any exception into a failure,
        // so finish always runs for this token.
        if (source is SozvSuspendConversationListDataSource) {
            scope.launch { finish(myFlight, runCatching { source.loadSuspend() }) }
            return
        }
        // Callback sources may answer on any thread and at any time. Both outcomes go through one
        // deliver path that ends in finish on the main thread.
        val callbacks = object : SozvConversationListLoadResult {
            override fun success(snapshot: SozvConversationListSnapshot) = deliver(Result.success(snapshot))
            override fun failure(error: Throwable) = deliver(Result.failure(error))

            private fun deliver(outcome: Result<SozvConversationListSnapshot>) {
                // Колбэк может прийти на любом потоке — результат применяется на главном.
                if (Looper.myLooper() == Looper.getMainLooper()) finish(myFlight, outcome)
                else main.post { finish(myFlight, outcome) }
            }
        }
        // A synchronous throw from load is reported as a failure, so the token is released instead
        // of blocking until STALE_LOAD_MS.
        try {
            source.load(callbacks)
        } catch (t: Throwable) {
            finish(myFlight, Result.failure(t))
        }
    }

    private fun finish(flight: Any, outcome: Result<SozvConversationListSnapshot>) {
        if (inFlight !== flight) return // устаревший ответ
        // Clearing the token lets the next refresh start at once.
        inFlight = null
        // Сброс архивных страниц, запрошенный обновлением, применяется только при успехе.
        val resetClosed = resetClosedOnFinish
        resetClosedOnFinish = false
        // On success, the snapshot replaces the previous one and any earlier error is cleared.
        outcome.onSuccess { snap ->
            state.snapshot = snap; state.lastError = null
            if (resetClosed) {
                // Clearing closedInFlight makes an archive page still in flight be ignored,
                // because it was requested against the paging position that is being reset.
                closedInFlight = null; state.resetClosedPages()
            }
        }
        outcome.onFailure { err ->
            Log.w(TAG, "список бесед не загрузился", err)
            // The error text shown comes from the message, or from the exception class name when
            // there is none.
            state.lastError = err.message ?: err.javaClass.simpleName
        }
        // The timestamp advances on failure too, so minAgeMs checks also space out reloads after
        // an error.
        state.lastLoadedAt = System.currentTimeMillis()
        loading = false
        swipe.isRefreshing = false
        render()
        // The focus match runs after render, so the selected conversation is one that the list now
        // contains.
        applyPendingFocus()
        // If the archive section is expanded but no page has been requested, for example after a
        // reset, the first page is fetched now that a snapshot exists. loadClosedPage requires a
        // snapshot.
        if (state.closedExpanded && !state.closedRequested) loadClosedPage()
    }

    /**
     * Archive paging is active only when the source supports it and the layout is not FLAT. The
     * same value gates loadClosedPage and is passed to the row builder.
     */
    private val closedPages: Boolean
        get() = dataSource?.supportsClosedPages == true && args.layout != SozvConversationListLayout.FLAT

    private fun toggleClosed() {
        // При активном поиске архив не переключается.
        if (args.searchEnabled && state.query.isNotBlank()) return
        // The toggle is shown before any request starts.
        val expanded = !state.closedExpanded
        state.closedExpanded = expanded
        render()
        // При открытии грузим первую страницу или повторяем неудавшуюся.
        val failedFirst = state.closedError != null && !state.closedLoadedOnce
        // Opening fetches only when no page was ever requested, or when the very first page
        // failed. Re-opening after a successful first page does not refetch, and a failure on a
        // later page is left to the Show more row.
        if (expanded && (!state.closedRequested || failedFirst)) loadClosedPage()
    }

    private fun loadClosedPage() {
        // Without a source or while detached, the call does nothing and state is not touched.
        val source = dataSource ?: return
        val exec = scope ?: return
        // Не запрашиваем, пока летит прошлая страница, если она не зависла.
        if (!closedPages || state.snapshot == null ||
            (closedInFlight != null && System.currentTimeMillis() - closedInFlightSince < STALE_LOAD_MS)
        ) return
        // Курсор и размер страницы фиксируются на момент запроса.
        val cursor = state.closedFetched
        val limit = args.closedPageSize
        // Same token scheme as refresh: only the reply matching closedInFlight is applied.
        val myFlight = Any().also { closedInFlight = it; closedInFlightSince = System.currentTimeMillis() }
        // Loading, cleared error and requested flags are set, then rendered, so the header and
        // Show more rows show progress before the source is called.
        state.closedLoading = true
        state.closedError = null
        state.closedRequested = true
        render()

        if (source is SozvSuspendConversationListDataSource) {
            // runCatching guarantees a finishClosed call for this token even when the suspend call
            // throws.
            exec.launch { finishClosed(myFlight, runCatching { source.loadClosedSuspend(cursor, limit) }) }
            return
        }
        val callbacks = object : SozvConversationListPageResult {
            override fun success(items: List<SozvConversationItem>, hasMore: Boolean) =
                deliver(Result.success(SozvConversationListPage(items.toList(), hasMore)))

            override fun failure(error: Throwable) = deliver(Result.failure(error))

            private fun deliver(outcome: Result<SozvConversationListPage>) {
                // Same main-thread hand-off as in refresh.
                if (Looper.myLooper() == Looper.getMainLooper()) finishClosed(myFlight, outcome)
                else main.post { finishClosed(myFlight, outcome) }
            }
        }
        try {
            // A synchronous throw becomes a failure, so the loading flag is reset.
            source.loadClosed(cursor, limit, callbacks)
        } catch (t: Throwable) {
            // finishClosed runs right away on the calling thread here, with the same token.
            finishClosed(myFlight, Result.failure(t))
        }
    }

    private fun finishClosed(flight: Any, outcome: Result<SozvConversationListPage>) {
        // A reply that was superseded or cleared (by reset, source change or detach) changes
        // nothing.
        if (closedInFlight !== flight) return
        closedInFlight = null
        state.closedLoading = false
        // The new items and the hasMore flag are handed to state for appending.
        outcome.onSuccess { page -> state.appendClosedPage(page.items, page.hasMore) }
        outcome.onFailure { err ->
            Log.w("SozvConversationList", "страница завершённых не загрузилась", err)
            // A failure is kept as an error text. The row builder can use it to offer a retry, and
            // toggleClosed uses it to refetch a failed first page.
            state.closedError = err.message ?: err.javaClass.simpleName
        }
        render()
        // The pending focus target may be an archived conversation that only this page brought in.
        applyPendingFocus()
    }

    /** Открывает отложенный [focus], когда беседа есть в снимке или в архиве. */
    private fun applyPendingFocus(): Boolean {
        // With no pending id, nothing happens and false is returned.
        val target = state.pendingFocusId ?: return false
        // The main snapshot is searched before the archived items, so an id present in both
        // resolves to the snapshot's item.
        val item = state.snapshot?.items?.firstOrNull { it.id == target }
            ?: state.closedItems.firstOrNull { it.id == target } ?: return false
        // The id is cleared before onSelect, so a throwing or re-entrant listener cannot select
        // the same conversation twice.
        state.pendingFocusId = null
        try {
            listener?.onSelect(item)
        } catch (t: Throwable) {
            Log.w(TAG, "onSelect упал", t)
        }
        // Returns true whenever a match was found, even if onSelect threw, so focus does not start
        // a reload for it.
        return true
    }

    /** Применяет [args]: палитру, акцент, тексты и поведение жеста. */
    private fun applyArgs() {
        // An explicit theme choice in args wins; null falls back to the system night mode.
        val dark = args.resolvedDark ?: isSystemDark(context)
        palette = ListPalette.of(dark)
        // A null accent in args falls back to the same default as the field initializer.
        accent = args.accentColor ?: 0xFF5A82EA.toInt()
        // Texts are rebuilt from the locale and the host overrides; t() reads this map.
        texts = SozvConversationListStrings.merged(args.locale, args.texts)
        // When drawsBackground is false, the host's own background shows through.
        setBackgroundColor(if (drawsBackground) palette.background else Color.TRANSPARENT)
        swipe.setColorSchemeColors(accent)
        // The refresh spinner is drawn on the card color so it matches the rows.
        swipe.setProgressBackgroundColorSchemeColor(palette.card)
        // С pull-to-search вытягивание раскрывает поиск вместо обновления.
        swipe.isEnabled = !args.pullRevealsSearch
        // Overscroll glow is turned off in pull-to-search mode, so the only pull feedback is the
        // revealing search row.
        recycler.overScrollMode = if (args.pullRevealsSearch) OVER_SCROLL_NEVER else OVER_SCROLL_IF_CONTENT_SCROLLS
        render()
        // Palette and accent are not part of the rows, so a rebuilt list can compare equal under
        // DiffUtil and not rebind. This forces every visible row to repaint with the new values.
        adapter.notifyDataSetChanged()
    }

    /**
     * A missing key returns the key itself, so an untranslated label still shows some text instead
     * of an empty view.
     */
    private fun t(key: String): String = texts[key] ?: key

    internal fun render() {
        // The whole row list is rebuilt on every call from args, state and view flags; nothing is
        // patched in place.
        val rows = SozvConversationListRows.build(
            args, state, loading, headerView != null, headerRevision, closedPages,
        )
        // ListAdapter diffs against the previous list and applies only the changed positions.
        adapter.submitList(rows)
    }

    /** Фон карточки сгруппированной строки: скруглены только внешние углы группы. */
    private fun groupedBackground(index: Int, count: Int): GradientDrawable {
        // Rows of one group form a single card: only the first row rounds its top corners, only
        // the last rounds its bottom. With count 3, index 0 is rounded on top, index 1 is square
        // and index 2 is rounded below; with count 1, all four corners are rounded.
        val r = 14.dpToPx().toFloat()
        val top = if (index == 0) r else 0f
        val bottom = if (index == count - 1) r else 0f
        return GradientDrawable().apply {
            setColor(palette.card)
            // cornerRadii holds x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // in that order.
            cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
        }
    }

    private fun pressable(view: View, index: Int, count: Int) {
        // The mask is built by the same function, so the ripple is clipped to the same group-aware
        // corners as the card.
        val mask = groupedBackground(index, count)
        view.background = RippleDrawable(ColorStateList.valueOf(palette.ripple), groupedBackground(index, count), mask)
    }

    private fun circle(color: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    private fun pill(color: Int) = GradientDrawable().apply {
        // A 100 dp radius exceeds half the height of any chip or badge here, so the ends are
        // always fully round.
        cornerRadius = 100.dpToPx().toFloat(); setColor(color)
    }

    /**
     * Single line with an ellipsis and no font padding; every label in the rows uses this base.
     */
    private fun label(sizeSp: Float, weight: Int = 400): TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        typeface = typefaceOf(weight)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    /**
     * On API 28 and later the exact numeric weight is used. Earlier, 600 and above map to bold and
     * anything lighter to regular; for example, 500 falls back to regular.
     */
    private fun typefaceOf(weight: Int): Typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.DEFAULT, weight, false)
    } else {
        if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /** Прогресс раскрытия поиска: без pull-to-search строка видна всегда, с ним — от вытягивания. */
    private fun searchProgress(): Float = when {
        // With search disabled, the search row stays collapsed.
        !args.searchEnabled -> 0f
        // In pull mode before reveal, the row follows the live pull progress. In all other cases
        // it is fully shown.
        args.pullRevealsSearch && !state.searchRevealed -> pullProgress
        else -> 1f
    }

    private fun setPull(progress: Float) {
        // Animations with overshoot can pass values outside 0–1, so the value is clamped before
        // use.
        pullProgress = progress.coerceIn(0f, 1f)
        // Only the most recently bound ControlsView receives the update; with none bound, only the
        // number is stored.
        controlsView?.applyReveal(searchProgress())
    }

    /**
     * Тяга вниз, когда список у самого верха, раскрывает строку поиска; отпускание после порога
     * её открывает, до порога — сворачивает обратно.
     */
    private fun handlePull(e: MotionEvent) {
        // Pull tracking applies only in pull-to-search mode before search is revealed. A pull that
        // starts while an open or close animation runs is ignored.
        if (!args.pullRevealsSearch || state.searchRevealed) return
        if (revealAnimator?.isRunning == true) return
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A pull starts only when the list cannot scroll further up. Otherwise the gesture
                // belongs to normal scrolling.
                pullStartY = if (recycler.canScrollVertically(-1)) Float.NaN else e.rawY
                pullArmed = false
            }

            MotionEvent.ACTION_MOVE -> {
                // If the list scrolls away from the top mid-gesture, the progress collapses and
                // the start point is forgotten.
                if (recycler.canScrollVertically(-1)) {
                    if (pullProgress > 0f) setPull(0f)
                    pullStartY = Float.NaN
                    return
                }
                // A finger that began mid-list starts pulling from where the list reached its top.
                if (pullStartY.isNaN()) pullStartY = e.rawY
                // Тяга отменяет нажатие строки под пальцем.
                if (e.rawY - pullStartY > pressCancelSlop) cancelRowPress(e)
                // Progress grows at PULL_FOLLOW of the finger distance over 64 dp. At density 2,
                // 64 dp is 128 px, so full progress needs about 128 / 0.7 ≈ 183 px of drag.
                val follow = ((e.rawY - pullStartY) * PULL_FOLLOW / PULL_REVEAL_DP.dpToPx()).coerceIn(0f, 1f)
                setPull(follow)

                // The tick fires once when full progress is reached. Dropping below and coming
                // back fires it again.
                val armed = follow >= 1f
                if (armed && !pullArmed) {
                    pullArmed = true
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                } else if (!armed) {
                    pullArmed = false
                }
            }

            // CANCEL обрабатывается так же, как отпускание.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A pull that never moved leaves everything as it was.
                if (pullProgress > 0f) {
                    // Release at full progress opens search; anything less springs back to zero.
                    if (pullArmed) revealSearch() else animatePull(0f)
                }
                pullStartY = Float.NaN
                pullArmed = false
            }
        }
    }

    private fun cancelRowPress(e: MotionEvent) {
        // findChildViewUnder uses view-relative x/y, unlike the rawY used for pull distance.
        val child = recycler.findChildViewUnder(e.x, e.y) ?: return
        child.cancelLongPress()
        if (child.isPressed) {
            child.isPressed = false
            // Skips the ripple fade-out, so the pressed highlight disappears at once when the pull
            // takes over.
            child.jumpDrawablesToCurrentState()
        }
    }

    /** Анимирует прогресс раскрытия поиска к [target]. */
    private fun animatePull(target: Float, onEnd: (() -> Unit)? = null) {
        // Cancelling a running ValueAnimator also delivers onAnimationEnd. The previous target and
        // its completion callback are therefore applied before this animation starts.
        revealAnimator?.cancel()
        // Opening takes 340 ms and closing 260 ms.
        val animator = ValueAnimator.ofFloat(pullProgress, target).setDuration(
            if (target > pullProgress) 340L else 260L,
        )
        animator.interpolator = when {
            // Opening overshoots slightly past 1; setPull clamps the visible value, so the row
            // only appears to settle.
            target > pullProgress -> OvershootInterpolator(0.8f)
            else -> DecelerateInterpolator()
        }
        // Each frame goes through setPull, so state and the controls row stay in step.
        animator.addUpdateListener { setPull(it.animatedValue as Float) }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The exact target is applied once more at the end, since the last frame value may
                // not equal it.
                setPull(target)
                onEnd?.invoke()
            }
        })
        animator.start()
        // Stored after start, so handlePull sees an animation as running.
        revealAnimator = animator
    }

    /** Показывает строку поиска и ставит фокус в поле ввода. */
    fun revealSearch() {
        // Does nothing when search is turned off.
        if (!args.searchEnabled) return
        // When search is always shown or already revealed, only focus and the keyboard are needed.
        if (!args.pullRevealsSearch || state.searchRevealed) {
            controlsView?.focusField()
            return
        }
        animatePull(1f) {
            // The revealed flag is set only when the open animation finishes, so searchProgress
            // keeps following pullProgress until then.
            state.searchRevealed = true
            controlsView?.applyReveal(1f)
            controlsView?.focusField()
        }
        // Brings the list back to its first row so the opening search row is visible.
        recycler.smoothScrollToPosition(0)
    }

    /** Прячет строку поиска, сбрасывая запрос. */
    fun closeSearch() {
        // An always-visible search row cannot be closed; this is used only in pull-to-search mode.
        if (!args.pullRevealsSearch) return
        // A running open animation is stopped without its completion callback, so it cannot
        // reveal and focus the search row again.
        revealAnimator?.removeAllListeners()
        revealAnimator?.cancel()
        controlsView?.hideKeyboard()
        controlsView?.clearField()
        // The list is re-rendered only if the query was not already empty.
        if (state.query.isNotEmpty()) {
            state.query = ""
            render()
        }
        state.searchRevealed = false
        // Once revealed, searchProgress ignores pullProgress, so the value may be stale. Setting
        // it to 1 makes the close animation start from the fully open row.
        pullProgress = 1f
        animatePull(0f)
    }

    private fun mediaIcon(kind: SozvConversationPreviewMedia): Int = when (kind) {
        // Exhaustive over the enum, so adding a media kind requires an icon here.
        SozvConversationPreviewMedia.PHOTO -> R.drawable.ic_native_camera_fill
        SozvConversationPreviewMedia.VIDEO -> R.drawable.ic_native_video_fill
        SozvConversationPreviewMedia.VOICE -> R.drawable.ic_native_microphone
        SozvConversationPreviewMedia.FILE -> R.drawable.ic_native_doc_fill
        SozvConversationPreviewMedia.LOCATION -> R.drawable.ic_native_location_fill
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 2.625 is 18.375 + 0.5 = 18.875, giving 18 px.
     */
    private fun Int.dpToPx(): Int = (this * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The fractional overload is used for hairlines. 0.5 dp gives 1 px at density 2, and callers
     * still wrap it in max(1, …).
     */
    private fun Float.dpToPx(): Int = (this * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // Fraction of finger travel applied to the pull progress, which makes the row feel heavier
        // than the finger.
        const val PULL_FOLLOW = 0.7f
        // Pull distance in dp for full progress, before the PULL_FOLLOW factor is applied.
        const val PULL_REVEAL_DP = 64
        // A load still unanswered after 60 s no longer blocks new list or archive requests.
        const val STALE_LOAD_MS = 60_000L
        const val TAG = "SozvConversationList"

        val ONLINE_GREEN = Color.rgb(51, 199, 102)
        val JOIN_TEXT = Color.rgb(31, 140, 82)

        // True only when the night-mode bits of the current configuration are set to yes.
        fun isSystemDark(context: Context): Boolean =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

// MARK: - Строки

    /** Круглый аватар: буквы, поверх — фото, в углу — отметка «в сети». */
    private inner class AvatarView(context: Context) : FrameLayout(context) {

        /**
         * The initials sit under the photo and show whenever the photo is invisible or missing.
         */
        val letters: TextView = label(15f, 700).apply { gravity = Gravity.CENTER }
        val photo: ImageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The outline clips the photo to a circle that matches the avatar background.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
        }
        /**
         * The online dot. Negative margins push it 1 dp past the corner, and clipChildren = false
         * lets it overhang.
         */
        val online = View(context)

        init {
            clipChildren = false
            addView(letters, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(photo, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            addView(
                online,
                FrameLayout.LayoutParams(14.dpToPx(), 14.dpToPx(), Gravity.BOTTOM or Gravity.END).apply {
                    bottomMargin = -(1.dpToPx())
                    marginEnd = -(1.dpToPx())
                },
            )
        }

        fun bind(text: String, url: String?, isOnline: Boolean) {
            // The circle behind the initials is the accent at alpha 46 of 255, roughly 18 %.
            background = circle(ColorUtils.setAlphaComponent(accent, 46))
            letters.text = text
            letters.setTextColor(accent)
            // The photo is requested at the 44 dp avatar size. Success shows it; failure makes it
            // INVISIBLE, so the layout stays and the initials below show through.
            SozvListImages.loadUrl(
                photo, url, 44.dpToPx(),
                { photo.visibility = View.VISIBLE },
                { photo.visibility = View.INVISIBLE },
            )
            online.visibility = if (isOnline) View.VISIBLE else View.GONE
            // The card-colored stroke separates the dot from the photo where they overlap.
            online.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ONLINE_GREEN)
                setStroke(2.dpToPx(), palette.card)
            }
        }
    }

    /** Строка поиска (раскрывается жестом или видна всегда) и чипы фильтров. */
    private inner class ControlsView(context: Context) : LinearLayout(context) {

        /**
         * Whether search is allowed for this bind. When false, applyReveal keeps the search row
         * collapsed whatever the progress.
         */
        private var hasSearch = false
        private val revealFrame = FrameLayout(context)
        private val searchRow = LinearLayout(context)
        private val searchBox = LinearLayout(context)
        private val searchIcon = ImageView(context)
        private val field = EditText(context)
        val clear = ImageView(context)
        private val close = ImageView(context)
        private val chipsScroll = HorizontalScrollView(context)
        private val chips = LinearLayout(context)
        /**
         * The filters last bound, used for chip painting and for the chips' top margin in
         * applyReveal.
         */
        private var segments: List<SozvConversationFilter> = emptyList()

        init {
            orientation = VERTICAL
            setPadding(0, 2.dpToPx(), 0, 10.dpToPx())
            searchBox.orientation = HORIZONTAL
            searchBox.gravity = Gravity.CENTER_VERTICAL
            searchBox.setPadding(12.dpToPx(), 0, 6.dpToPx(), 0)
            searchBox.minimumHeight = 44.dpToPx()
            searchIcon.setImageResource(R.drawable.ic_native_search)
            searchBox.addView(searchIcon, LinearLayout.LayoutParams(18.dpToPx(), 18.dpToPx()))
            field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            field.background = null
            field.setPadding(8.dpToPx(), 10.dpToPx(), 8.dpToPx(), 10.dpToPx())
            field.setSingleLine(true)
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            field.imeOptions = EditorInfo.IME_ACTION_SEARCH
            // The search key only hides the keyboard. Filtering already happens live in the text
            // watcher, so the action is consumed with nothing else to do.
            field.setOnEditorActionListener { view, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    manager?.hideSoftInputFromWindow(view.windowToken, 0)
                    true
                } else {
                    false
                }
            }
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val query = s?.toString().orEmpty()
                    // The clear button is visible only while the field holds text.
                    clear.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
                    // The early return stops a loop. When bind writes state.query into the field,
                    // the watcher sees an equal query and does not render again.
                    if (state.query == query) return
                    state.query = query
                    render()
                }
            })
            searchBox.addView(field, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            clear.setImageResource(R.drawable.ic_native_xmark)
            clear.scaleType = ImageView.ScaleType.CENTER_INSIDE
            clear.setPadding(9.dpToPx(), 9.dpToPx(), 9.dpToPx(), 9.dpToPx())
            clear.visibility = View.GONE
            // Clearing goes through the watcher, which updates state.query and re-renders.
            clear.setOnClickListener { field.setText("") }
            searchBox.addView(clear, LinearLayout.LayoutParams(34.dpToPx(), 34.dpToPx()))
            searchRow.orientation = HORIZONTAL
            searchRow.gravity = Gravity.CENTER_VERTICAL
            searchRow.addView(searchBox, LinearLayout.LayoutParams(0, 44.dpToPx(), 1f))
            close.setImageResource(R.drawable.ic_native_xmark)
            close.scaleType = ImageView.ScaleType.CENTER_INSIDE
            close.setPadding(13.dpToPx(), 13.dpToPx(), 13.dpToPx(), 13.dpToPx())
            close.visibility = View.GONE
            // The close button collapses the pull-revealed search and resets the query.
            close.setOnClickListener { closeSearch() }
            searchRow.addView(
                close,
                LinearLayout.LayoutParams(44.dpToPx(), 44.dpToPx()).apply { marginStart = 8.dpToPx() },
            )
            // The frame's height is animated while searchRow keeps a fixed 44 dp, so a partial
            // reveal crops the row instead of squeezing it.
            revealFrame.clipChildren = true
            revealFrame.addView(
                searchRow,
                FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 44.dpToPx(), Gravity.TOP),
            )
            addView(revealFrame, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            chips.orientation = HORIZONTAL
            chipsScroll.isHorizontalScrollBarEnabled = false
            chipsScroll.addView(chips)
            addView(chipsScroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        fun bind(search: Boolean, filters: List<SozvConversationFilter>) {
            // The latest bound instance becomes the target of setPull, revealSearch and
            // closeSearch.
            controlsView = this
            hasSearch = search
            searchBox.background = GradientDrawable().apply {
                cornerRadius = 12.dpToPx().toFloat()
                setColor(palette.fill)
            }
            // Only pull-to-search mode offers a close button; an always-visible search row has
            // none.
            close.visibility = if (args.pullRevealsSearch) View.VISIBLE else View.GONE
            close.imageTintList = ColorStateList.valueOf(palette.primary)
            close.background = RippleDrawable(
                ColorStateList.valueOf(palette.ripple),
                circle(palette.fill),
                circle(Color.WHITE),
            )
            close.contentDescription = t("closeSearch")
            searchIcon.imageTintList = ColorStateList.valueOf(palette.secondary)
            clear.imageTintList = ColorStateList.valueOf(palette.secondary)
            field.hint = t("searchPlaceholder")
            field.setHintTextColor(palette.secondary)
            field.setTextColor(palette.primary)
            field.contentDescription = t("searchPlaceholder")
            // The text is written only when it differs, which keeps the cursor and avoids a
            // redundant watcher pass.
            if (field.text.toString() != state.query) field.setText(state.query)
            segments = filters
            chipsScroll.visibility = if (filters.isEmpty()) View.GONE else View.VISIBLE
            // Applies the current progress, so a recycled or rebound row appears at the right
            // height at once.
            applyReveal(searchProgress())
            paintChips()
        }

        fun applyReveal(progress: Float) {
            // Without search, the frame stays collapsed whatever the progress.
            val shown = if (hasSearch) progress.coerceIn(0f, 1f) else 0f
            revealFrame.visibility = if (shown <= 0f) View.GONE else View.VISIBLE
            val params = revealFrame.layoutParams as LinearLayout.LayoutParams
            val full = 44.dpToPx()
            // Partial heights scale the 44 dp row; at density 2, progress 0.5 gives 44 px of the
            // full 88 px.
            val height = if (shown >= 1f) full else (full * shown).toInt()
            if (params.height != height) {
                params.height = height
                revealFrame.layoutParams = params
            }
            // Opacity reaches 1 at 80 % progress (1.25 × 0.8), before the row is full height.
            searchRow.alpha = (1.25f * shown).coerceAtMost(1f)
            searchRow.pivotY = 0f
            searchRow.pivotX = searchRow.width / 2f
            // Scale runs from 0.94 to 1.0, anchored at the top centre, so the row appears to grow
            // downward; progress 0.5 gives 0.97.
            val scale = 0.06f * shown + 0.94f
            searchRow.scaleX = scale
            searchRow.scaleY = scale
            (chipsScroll.layoutParams as LinearLayout.LayoutParams).topMargin =
                if (segments.isNotEmpty()) (10.dpToPx() * shown).toInt() else 0
            chipsScroll.requestLayout()
            // In pull mode, the field is disabled until fully revealed, so it cannot take focus or
            // open the keyboard mid-gesture.
            field.isEnabled = shown >= 1f || !args.pullRevealsSearch
        }

        fun focusField() {
            // The field is re-enabled first, because applyReveal may have disabled it.
            field.isEnabled = true
            field.requestFocus()
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }

        fun clearField() {
            // Only a non-empty field is cleared, so closing an empty search does not trigger the
            // watcher.
            if (field.text.isNotEmpty()) field.setText("")
        }

        fun hideKeyboard() {
            // Focus is dropped before the keyboard is hidden, so the field does not keep the
            // cursor.
            field.clearFocus()
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(field.windowToken, 0)
        }

        private fun paintChips() {
            // Chips are rebuilt from scratch on each call, which also drops listeners from the
            // previous set.
            chips.removeAllViews()
            // Выбранный фильтр вне набора заменяется первым.
            val selected = segments.firstOrNull { it == state.filter } ?: segments.firstOrNull()
            for (segment in segments) {
                val isSelected = segment == selected
                val chip = label(14f, if (isSelected) 600 else 500)
                // Each chip's label is the translation of its filter key, or the key itself when
                // no text is defined.
                chip.text = t(segment.labelKey)
                chip.gravity = Gravity.CENTER
                chip.setPadding(14.dpToPx(), 8.dpToPx(), 14.dpToPx(), 8.dpToPx())
                chip.minHeight = 34.dpToPx()
                // The selected chip has white text on an accent pill; the others use the primary
                // color on a card pill.
                chip.setTextColor(if (isSelected) Color.WHITE else palette.primary)
                chip.background = RippleDrawable(
                    ColorStateList.valueOf(palette.ripple),
                    pill(if (isSelected) accent else palette.card),
                    pill(Color.WHITE),
                )
                chip.isSelected = isSelected
                chip.setOnClickListener {
                    // Tapping the chip that is already selected does nothing.
                    if (state.filter == segment) return@setOnClickListener
                    state.filter = segment
                    // The chips are repainted at once for immediate feedback; render then rebuilds
                    // the filtered rows.
                    paintChips()
                    render()
                }
                chips.addView(
                    chip,
                    LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                        // childCount is read before the chip is added, so only chips after the
                        // first get the 8 dp gap.
                        if (chips.childCount > 0) marginStart = 8.dpToPx()
                    },
                )
            }
        }
    }

    /** Заголовок раздела; для архива — сворачиваемый, со спиннером загрузки. */
    private inner class HeaderView(context: Context) : LinearLayout(context) {

        private val text = label(13f, 600)
        /**
         * The spinner is shown only for an archive header whose page is loading.
         */
        private val spinner = ProgressBar(context).apply { isIndeterminate = true }
        private val chevron = ImageView(context).apply {
            setImageResource(R.drawable.ic_native_chevron_down)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Decorative only; the header text carries the accessible description.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        init {
            orientation = HORIZONTAL
            addView(text, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(
                spinner,
                LinearLayout.LayoutParams(16.dpToPx(), 16.dpToPx()).apply { marginEnd = 10.dpToPx() },
            )
            addView(chevron, LinearLayout.LayoutParams(14.dpToPx(), 14.dpToPx()))
        }

        fun bind(row: SozvConversationListRows.Row.Header) {
            // Titles are upper-cased with the root locale, and a count adds a suffix; for example,
            // a title with count 3 reads "TITLE (3)".
            val title = t(row.titleKey).uppercase(Locale.ROOT)
            text.text = if (row.count != null) "$title (${row.count})" else title
            text.letterSpacing = 0.04f
            text.setTextColor(palette.secondary)
            val expanded = row.expanded
            // A null expanded marks a plain section title. Every toggle-related property is reset,
            // because this view may have been bound as an archive header before.
            if (expanded == null) {
                gravity = Gravity.NO_GRAVITY
                minimumHeight = 0
                setPadding(16.dpToPx(), 18.dpToPx(), 16.dpToPx(), 8.dpToPx())
                spinner.visibility = View.GONE
                chevron.visibility = View.GONE
                background = null
                setOnClickListener(null)
                isClickable = false
                contentDescription = null
                return
            }
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = 44.dpToPx()
            setPadding(16.dpToPx(), 12.dpToPx(), 14.dpToPx(), 4.dpToPx())
            // Both the spinner and the chevron depend on the row, so recycled headers never keep
            // stale indicators.
            spinner.visibility = if (row.loading) View.VISIBLE else View.GONE
            spinner.indeterminateTintList = ColorStateList.valueOf(palette.secondary)
            chevron.visibility = if (row.toggleable) View.VISIBLE else View.GONE
            chevron.imageTintList = ColorStateList.valueOf(palette.secondary)
            // The chevron points down when expanded and is turned a quarter to the side when
            // collapsed.
            chevron.rotation = if (expanded) 0f else -90f
            // The ripple has no content layer, only a rounded mask, so the header shows a
            // highlight only while pressed.
            background = RippleDrawable(
                ColorStateList.valueOf(palette.ripple),
                null,
                GradientDrawable().apply {
                    cornerRadius = 10.dpToPx().toFloat()
                    setColor(Color.WHITE)
                },
            )
            contentDescription = text.text
            // Only a toggleable header responds to taps, which open or close the archive through
            // toggleClosed.
            if (row.toggleable) {
                setOnClickListener { toggleClosed() }
                return
            }
            // Expanded state without toggling: the ripple set above is removed, and the header is
            // made unclickable.
            setOnClickListener(null)
            isClickable = false
            background = null
        }
    }

    /** Держатель собственной шапки хоста ([headerView]). */
    private inner class HostHeaderSlot(context: Context) : FrameLayout(context) {

        fun bind(view: View?) {
            // No host header: the slot is emptied so a recycled slot shows nothing old.
            if (view == null) {
                removeAllViews()
                return
            }
            // Re-adding happens only when the view is not already here. A View can have only one
            // parent, so it is first detached from any other slot.
            if (view.parent !== this) {
                removeAllViews()
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            (layoutParams as? RecyclerView.LayoutParams)?.bottomMargin = 12.dpToPx()
        }
    }

    /** Строка беседы. */
    private inner class ItemRowView(context: Context) : LinearLayout(context) {

        /**
         * Holds the avatar and the text column; the row adds a divider below it.
         */
        private val content = LinearLayout(context)
        private val avatar = AvatarView(context)
        private val title = label(16f, 600)
        private val members = label(12f, 600).apply { gravity = Gravity.CENTER }
        private val time = label(13f)
        private val badge = label(12f, 700).apply { gravity = Gravity.CENTER }
        private val contextRow = LinearLayout(context)
        private val liveLabel = label(13f, 600)
        private val contextIcon = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        private val contextText = label(13f)
        private val previewRow = LinearLayout(context)
        private val media = ImageView(context)
        private val preview = label(13f)
        private val joinCall = LinearLayout(context)
        private val joinLabel = label(13f, 600)
        /**
         * Hairline under the row, hidden for the last row of a group.
         */
        private val divider = View(context)

        init {
            orientation = VERTICAL
            content.orientation = HORIZONTAL
            content.gravity = Gravity.CENTER_VERTICAL
            content.setPadding(16.dpToPx(), 10.dpToPx(), 16.dpToPx(), 10.dpToPx())
            content.clipChildren = false
            content.addView(avatar, LinearLayout.LayoutParams(44.dpToPx(), 44.dpToPx()))

            val column = LinearLayout(context).apply { orientation = VERTICAL }
            val topLine = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            members.setPadding(7.dpToPx(), 2.dpToPx(), 7.dpToPx(), 2.dpToPx())
            // NameLine keeps the member chip visible by letting only the name shrink.
            topLine.addView(
                NameLine(context, title, members, 8.dpToPx()),
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            topLine.addView(
                time,
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 8.dpToPx()
                },
            )
            topLine.addView(
                badge,
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 8.dpToPx()
                },
            )
            badge.setPadding(6.dpToPx(), 0, 6.dpToPx(), 0)
            badge.includeFontPadding = false
            // The badge is at least 22 dp, or 1.55 times the text size if that is larger. At
            // density 2 with default font scale, 12 sp is 24 px × 1.55 ≈ 37 px, below 44 px, so
            // one digit sits in a 44 px circle.
            val badgeSize = max(22.dpToPx(), (badge.textSize * 1.55f).toInt())
            badge.minWidth = badgeSize
            badge.minHeight = badgeSize
            column.addView(topLine)

            contextRow.orientation = HORIZONTAL
            contextRow.gravity = Gravity.CENTER_VERTICAL
            contextRow.addView(
                liveLabel,
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = 6.dpToPx()
                },
            )
            contextRow.addView(
                contextIcon,
                LinearLayout.LayoutParams(16.dpToPx(), 16.dpToPx()).apply { marginEnd = 6.dpToPx() },
            )
            // The context text takes the remaining width and is ellipsised by its label settings.
            contextRow.addView(contextText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            column.addView(
                contextRow,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 4.dpToPx()
                },
            )

            previewRow.orientation = HORIZONTAL
            previewRow.gravity = Gravity.CENTER_VERTICAL
            media.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The 3 dp padding leaves a 10 dp glyph inside the 16 dp tile, so the tile background
            // shows around it.
            media.setPadding(3.dpToPx(), 3.dpToPx(), 3.dpToPx(), 3.dpToPx())
            previewRow.addView(
                media,
                LinearLayout.LayoutParams(16.dpToPx(), 16.dpToPx()).apply { marginEnd = 5.dpToPx() },
            )
            previewRow.addView(preview, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            column.addView(
                previewRow,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 4.dpToPx()
                },
            )

            joinCall.orientation = HORIZONTAL
            joinCall.gravity = Gravity.CENTER_VERTICAL
            joinCall.setPadding(10.dpToPx(), 5.dpToPx(), 10.dpToPx(), 5.dpToPx())
            // Green dot before the join label, marking a call in progress.
            val dot = View(context).apply { background = circle(ONLINE_GREEN) }
            joinCall.addView(
                dot,
                LinearLayout.LayoutParams(7.dpToPx(), 7.dpToPx()).apply { marginEnd = 5.dpToPx() },
            )
            joinCall.addView(joinLabel)
            column.addView(
                joinCall,
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 6.dpToPx()
                },
            )

            content.addView(
                column,
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 12.dpToPx() },
            )
            addView(content, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(
                divider,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, max(1, 0.5f.dpToPx())).apply {
                    // 72 dp equals the 16 dp row padding, the 44 dp avatar and the 12 dp gap, so
                    // the divider starts under the text column.
                    marginStart = 72.dpToPx()
                },
            )
        }

        fun bind(item: SozvConversationItem, index: Int, count: Int) {
            // The press ripple and card corners depend on the row's place within its group.
            pressable(this, index, count)
            // The click listener is set on every bind, so a recycled row always opens the item it
            // now shows.
            setOnClickListener {
                try {
                    listener?.onSelect(item)
                } catch (t: Throwable) {
                    Log.w(TAG, "onSelect упал", t)
                }
            }
            val unread = item.unread > 0
            avatar.bind(SozvConversationListRows.initials(item), item.avatarUrl, item.isOnline)
            // A blank title is shown as an em dash, so the row never looks empty.
            title.text = item.title.ifBlank { "\u2014" }
            // Unread conversations get a heavier title weight (700 instead of 600).
            title.typeface = typefaceOf(if (unread) 700 else 600)
            title.setTextColor(palette.primary)
            // The member chip appears only for groups with a positive member count.
            members.visibility = if (item.isGroup && item.memberCount > 0) View.VISIBLE else View.GONE
            members.text = item.memberCount.toString()
            members.setTextColor(palette.secondary)
            members.background = pill(palette.fill)

            val updatedAt = item.updatedAt
            // The time shows only when args enable it and the item has an update time; null leaves
            // the text empty.
            time.visibility = if (args.showsTime && updatedAt != null) View.VISIBLE else View.GONE
            time.text = updatedAt?.let { SozvConversationListRows.time(it, args.locale) }
            time.setTextColor(if (unread) accent else palette.secondary)

            // A null badge text hides the badge; for example, zero unread is expected to produce
            // null.
            val badgeText = SozvConversationListRows.badge(item.unread)
            badge.visibility = if (badgeText != null) View.VISIBLE else View.GONE
            badge.text = badgeText
            badge.setTextColor(Color.WHITE)
            badge.background = pill(accent)

            // Whitespace-only context text counts as missing.
            val contextLine = item.contextText?.trim()?.ifEmpty { null }
            liveLabel.visibility = if (item.isLive) View.VISIBLE else View.GONE
            val live = t("liveBadge")
            // A middle dot separates the live label from context text that follows it.
            liveLabel.text = if (contextLine != null) "$live \u00b7" else live
            liveLabel.setTextColor(accent)
            // The whole context row collapses when there is neither context text nor a live flag.
            contextRow.visibility = if (contextLine == null && !item.isLive) View.GONE else View.VISIBLE
            contextText.visibility = if (contextLine != null) View.VISIBLE else View.GONE
            contextText.text = contextLine
            contextText.setTextColor(palette.secondary)
            val iconPx = 16.dpToPx()
            val svg = item.contextIconSvg?.trim()?.ifEmpty { null }
            // An icon is shown only next to context text. An inline SVG takes priority over a URL.
            if (contextLine == null) {
                contextIcon.visibility = View.GONE
            } else if (svg != null) {
                // loadSvg reports success; a failed render hides the icon instead of leaving an
                // empty slot. Both paths request twice the 16 dp size.
                contextIcon.visibility =
                    if (SozvListImages.loadSvg(contextIcon, svg, iconPx * 2)) View.VISIBLE else View.GONE
            } else if (!item.contextIconUrl.isNullOrBlank()) {
                SozvListImages.loadUrl(
                    contextIcon, item.contextIconUrl, iconPx * 2,
                    { contextIcon.visibility = View.VISIBLE },
                    { contextIcon.visibility = View.GONE },
                )
            } else {
                // With no icon source, the image and the tag are cleared, so a recycled row shows
                // nothing left from an earlier item.
                contextIcon.tag = null
                contextIcon.setImageDrawable(null)
                contextIcon.visibility = View.GONE
            }

            // The preview text comes from the row helper using args and the current texts. The row
            // hides only when both text and media are missing.
            val previewText = SozvConversationListRows.previewText(item, args, texts)
            val previewMedia = item.previewMedia
            previewRow.visibility = if (previewText == null && previewMedia == null) View.GONE else View.VISIBLE
            preview.visibility = if (previewText != null) View.VISIBLE else View.GONE
            preview.text = previewText
            // Unread conversations get a heavier and darker preview line.
            preview.typeface = typefaceOf(if (unread) 500 else 400)
            preview.setTextColor(if (unread) palette.primary else palette.secondary)
            media.visibility = if (previewMedia != null) View.VISIBLE else View.GONE
            if (previewMedia != null) {
                // Непрочитанное чужое вложение подсвечивается акцентом.
                val highlight = unread && !item.previewIsOwn
                media.setImageResource(mediaIcon(previewMedia))
                // A highlighted media glyph is white on an accent tile; otherwise it uses the
                // secondary color on the fill color.
                media.imageTintList = ColorStateList.valueOf(if (highlight) Color.WHITE else palette.secondary)
                media.background = GradientDrawable().apply {
                    cornerRadius = 5.dpToPx().toFloat()
                    setColor(if (highlight) accent else palette.fill)
                }
            }

            // The join-call pill appears only while the conversation has an active call.
            joinCall.visibility = if (item.hasActiveCall) View.VISIBLE else View.GONE
            if (item.hasActiveCall) {
                joinLabel.text = t("joinCall")
                joinLabel.setTextColor(JOIN_TEXT)
                joinCall.background = RippleDrawable(
                    ColorStateList.valueOf(palette.ripple),
                    pill(ColorUtils.setAlphaComponent(ONLINE_GREEN, 36)),
                    pill(Color.WHITE),
                )
                joinCall.contentDescription = t("joinCall")
                joinCall.setOnClickListener {
                    try {
                        listener?.onJoinCall(item)
                    } catch (t: Throwable) {
                        Log.w(TAG, "onJoinCall упал", t)
                    }
                }
            } else {
                // setOnClickListener(null) leaves the view clickable, so clickability is also
                // turned off explicitly.
                joinCall.setOnClickListener(null)
                joinCall.isClickable = false
            }
            divider.setBackgroundColor(palette.divider)
            // Only the last row of a group has no divider.
            divider.visibility = if (index < count - 1) View.VISIBLE else View.GONE
            (layoutParams as? RecyclerView.LayoutParams)?.topMargin = 0
        }
    }

    /** Имя и чип участников в одну линию: чип всегда виден, имя обрезается по остатку. */
    private class NameLine(
        context: Context,
        private val name: TextView,
        private val chip: TextView,
        private val gap: Int,
    ) : ViewGroup(context) {

        init {
            addView(name)
            addView(chip)
        }

        /**
         * The chip is measured first at its natural size, and the name gets what remains. At width
         * 200 px with a 40 px chip and a 16 px gap, the name may take up to 144 px.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val chipSpace = if (chip.visibility != View.GONE) {
                chip.measure(unspecified, unspecified)
                chip.measuredWidth + gap
            } else {
                0
            }
            // AT_MOST lets a short name keep its own width, so the chip stays right beside it.
            name.measure(
                View.MeasureSpec.makeMeasureSpec(max(0, width - chipSpace), View.MeasureSpec.AT_MOST),
                unspecified,
            )
            // The line is as tall as the taller visible child.
            val height = max(name.measuredHeight, if (chip.visibility != View.GONE) chip.measuredHeight else 0)
            setMeasuredDimension(width, View.resolveSize(height, heightMeasureSpec))
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val height = b - t
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val width = r - l
            val nameTop = (height - name.measuredHeight) / 2
            // In RTL, the name starts from the right edge and the chip is placed to its left.
            val nameLeft = if (rtl) width - name.measuredWidth else 0
            name.layout(nameLeft, nameTop, nameLeft + name.measuredWidth, nameTop + name.measuredHeight)
            if (chip.visibility != View.GONE) {
                val chipTop = (height - chip.measuredHeight) / 2
                // In LTR, the chip follows the name's measured width plus the gap, not the line's
                // full width.
                val chipLeft = if (rtl) nameLeft - gap - chip.measuredWidth else name.measuredWidth + gap
                chip.layout(chipLeft, chipTop, chipLeft + chip.measuredWidth, chipTop + chip.measuredHeight)
            }
        }
    }

    /** Строка «Показать ещё» для страниц архива. */
    private inner class ShowMoreView(context: Context) : LinearLayout(context) {

        private val text = label(15f, 600).apply { maxLines = 2; gravity = Gravity.CENTER }
        private val spinner = ProgressBar(context).apply { isIndeterminate = true }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            minimumHeight = 48.dpToPx()
            setPadding(16.dpToPx(), 10.dpToPx(), 16.dpToPx(), 10.dpToPx())
            addView(spinner, LayoutParams(18.dpToPx(), 18.dpToPx()).apply { marginEnd = 10.dpToPx() })
            addView(text, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        fun bind(row: SozvConversationListRows.Row.ShowMore) {
            // The Show more row is styled as part of its group card.
            pressable(this, row.index, row.count)
            // A failed page switches the label to the failure text in the secondary color;
            // otherwise it is the accent-colored call to load more.
            text.text = t(if (row.failed) "loadMoreFailed" else "showMore")
            text.setTextColor(if (row.failed) palette.secondary else accent)
            spinner.visibility = if (row.loading) View.VISIBLE else View.GONE
            spinner.indeterminateTintList = ColorStateList.valueOf(accent)
            // Повтор во время загрузки не запускает вторую.
            isEnabled = !row.loading
            // The click handler checks the row's loading flag as well, since the bound row may
            // still be clickable when a bind skipped isEnabled.
            setOnClickListener { if (!row.loading) loadClosedPage() }
            (layoutParams as? RecyclerView.LayoutParams)?.topMargin = 0
        }
    }

    /** Пульсирующая заглушка строки на время первой загрузки. */
    private inner class SkeletonRowView(context: Context) : LinearLayout(context) {

        /**
         * Placeholder blocks for the avatar, title and preview lines, in that order.
         */
        private val blocks = listOf(View(context), View(context), View(context))
        private val divider = View(context)
        private var pulse: ObjectAnimator? = null

        init {
            orientation = VERTICAL
            val content = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16.dpToPx(), 12.dpToPx(), 16.dpToPx(), 12.dpToPx())
                addView(blocks[0], LayoutParams(44.dpToPx(), 44.dpToPx()))
                addView(
                    LinearLayout(context).apply {
                        orientation = VERTICAL
                        addView(blocks[1], LayoutParams(120.dpToPx(), 13.dpToPx()))
                        addView(blocks[2], LayoutParams(190.dpToPx(), 11.dpToPx()).apply { topMargin = 8.dpToPx() })
                    },
                    LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = 12.dpToPx()
                    },
                )
            }
            addView(content)
            addView(divider, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, 0.5f.dpToPx())).apply {
                marginStart = 72.dpToPx()
            })
        }

        fun bind(index: Int, count: Int) {
            // Skeleton rows use the plain card shape with no ripple, since they cannot be tapped.
            background = groupedBackground(index, count)
            blocks[0].background = circle(palette.skeleton)
            blocks[1].background = GradientDrawable().apply {
                cornerRadius = 5.dpToPx().toFloat(); setColor(palette.skeleton)
            }
            blocks[2].background = GradientDrawable().apply {
                cornerRadius = 5.dpToPx().toFloat(); setColor(palette.skeleton)
            }
            divider.setBackgroundColor(palette.divider)
            divider.visibility = if (index < count - 1) View.VISIBLE else View.GONE
            (layoutParams as? RecyclerView.LayoutParams)?.topMargin = if (index == 0) 10.dpToPx() else 0
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // The row fades between full and 55 % opacity every 800 ms, forever, while attached.
            pulse = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0.55f).apply {
                duration = 800; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE
                start()
            }
        }

        override fun onDetachedFromWindow() {
            // The pulse is stopped and opacity restored, so a recycled skeleton does not start
            // half-faded.
            pulse?.cancel(); pulse = null; alpha = 1f
            super.onDetachedFromWindow()
        }
    }

    /** Пустое состояние или ошибка с кнопкой повтора, по центру свободной части списка. */
    private inner class NoticeView(context: Context) : LinearLayout(context) {

        private val icon = ImageView(context)
        private val text = label(18f, 600).apply { maxLines = 3; gravity = Gravity.CENTER }
        private val hint = label(15f).apply { maxLines = 4; gravity = Gravity.CENTER }
        private val retry = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(14.dpToPx(), 8.dpToPx(), 14.dpToPx(), 8.dpToPx())
        }

        /** Сдвиг содержимого для центрирования в свободной полосе. */
        private var centerShift = 0

        /** Границы, по которым считан сдвиг: при их смене нужен новый замер. */
        private var measuredRegion: Pair<Int, Int>? = null

        /** Просит новый замер, когда свободная полоса списка сместилась. */
        private val regionWatcher = ViewTreeObserver.OnGlobalLayoutListener {
            // A relayout is requested only when the free band has moved. After that relayout,
            // measuredRegion matches again, so this does not loop.
            if (freeRegion() != measuredRegion) requestLayout()
        }

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(16.dpToPx(), 36.dpToPx(), 16.dpToPx(), 12.dpToPx())
            addView(icon, LayoutParams(54.dpToPx(), 54.dpToPx()).apply { bottomMargin = 8.dpToPx() })
            addView(text, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(
                hint,
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = 8.dpToPx() },
            )
            addView(
                retry,
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = 10.dpToPx() },
            )
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // The listener watches the recycler's tree, since the band depends on the rows above
            // and the list's own size.
            recycler.viewTreeObserver.addOnGlobalLayoutListener(regionWatcher)
        }

        override fun onDetachedFromWindow() {
            recycler.viewTreeObserver.removeOnGlobalLayoutListener(regionWatcher)
            super.onDetachedFromWindow()
        }

        /** Свободная полоса списка: от низа строки над плашкой до нижнего края списка. */
        private fun freeRegion(): Pair<Int, Int>? {
            // Before the list has a height, or when this view has no position yet, there is
            // nothing to center in.
            if (recycler.height == 0) return null
            val at = recycler.getChildLayoutPosition(this)
            if (at == RecyclerView.NO_POSITION) return null
            // As the first row, the band starts under the list's top padding; otherwise it starts
            // at the bottom of the row above, including its bottom margin.
            val top = if (at == 0) {
                recycler.paddingTop
            } else {
                // If the row above is not currently laid out, there is no reference point, and the
                // notice keeps its natural layout.
                val above = (0 until recycler.childCount).map { recycler.getChildAt(it) }
                    .firstOrNull { recycler.getChildLayoutPosition(it) == at - 1 } ?: return null
                above.bottom + ((above.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
            }
            // Removing the fixed 16 dp that setContentInsets adds leaves only the host's bottom
            // inset. For example, with a height of 1000 and a bottom padding of 72 px at density
            // 2, the band ends at 1000 − 40 = 960.
            val bottom = recycler.height - (recycler.paddingBottom - 16.dpToPx()).coerceAtLeast(0)
            return top to bottom
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // The shift is reset on each measure, so a failed fit falls back to natural layout.
            centerShift = 0
            // The region is remembered even when null, so regionWatcher compares against what this
            // measure saw.
            val region = freeRegion().also { measuredRegion = it } ?: return
            val top = region.first + ((layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)
            val bottom = recycler.height - recycler.paddingBottom
            val content = measuredHeight - paddingTop - paddingBottom
            // desired puts the content's top so its middle sits at the middle of the band. For a
            // band of (200, 960) and content 300 px tall, desired is (200 + 960 − 300) / 2 = 430.
            val desired = (region.first + region.second - content) / 2
            // Центрируем, только если содержимое помещается.
            if (desired < top + 12.dpToPx() || desired + content > bottom) return
            // Continuing the example: the notice top is 200 + a 20 px margin = 220; with 72 px of
            // own top padding, the shift is 430 − (72 + 220) = 138.
            centerShift = desired - (paddingTop + top)
            // The notice is stretched to reach the list's bottom padding, so the shifted content
            // stays inside its bounds.
            setMeasuredDimension(measuredWidth, bottom - top)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            super.onLayout(changed, l, t, r, b)
            if (centerShift == 0) return
            // Children are moved after LinearLayout positions them, so their order and spacing are
            // unchanged.
            for (i in 0 until childCount) getChildAt(i).offsetTopAndBottom(centerShift)
        }

        fun bind(row: SozvConversationListRows.Row.Notice) {
            (layoutParams as? RecyclerView.LayoutParams)?.topMargin = 10.dpToPx()
            background = null
            // Icon names map to drawables; any other name gets the chat icon.
            icon.setImageResource(
                when (row.icon) {
                    "search" -> R.drawable.ic_native_search
                    "unread" -> R.drawable.ic_native_checkmark
                    "groups" -> R.drawable.ic_native_people_fill
                    else -> R.drawable.ic_native_chat
                },
            )
            // The icon is the accent at alpha 198 of 255, slightly softer than the text.
            icon.imageTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 198))
            icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // The query placeholder in the text is filled with the row's query; a null query
            // leaves it blank.
            text.text = t(row.textKey).replace("{{query}}", row.query ?: "")
            text.setTextColor(palette.primary)
            val hintText = row.hintKey?.let { t(it) }.orEmpty()
            hint.text = hintText
            hint.setTextColor(palette.secondary)
            hint.visibility = if (hintText.isEmpty()) View.GONE else View.VISIBLE
            retry.visibility = if (row.retry) View.VISIBLE else View.GONE
            retry.text = t("retry")
            retry.setTextColor(accent)
            retry.background = RippleDrawable(
                ColorStateList.valueOf(palette.ripple),
                pill(ColorUtils.setAlphaComponent(accent, 30)),
                pill(Color.WHITE),
            )
            // Retry is not quiet, so without a snapshot it shows the loading state, and it ignores
            // data age.
            retry.setOnClickListener { refresh(quiet = false, minAgeMs = 0) }
        }
    }

    /** Строка помощника с кнопками действий поддержки. */
    private inner class SupportRowView(context: Context) : LinearLayout(context) {

        private val avatar = AvatarView(context)
        private val title = label(16f, 600)
        private val subtitle = label(13f)
        private val agents = label(12f)
        private val buttons = LinearLayout(context)

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(16.dpToPx(), 12.dpToPx(), 16.dpToPx(), 12.dpToPx())
            addView(avatar, LinearLayout.LayoutParams(44.dpToPx(), 44.dpToPx()))
            val column = LinearLayout(context).apply { orientation = VERTICAL }
            column.addView(title)
            column.addView(
                subtitle,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 4.dpToPx()
                },
            )
            column.addView(
                agents,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 3.dpToPx()
                },
            )
            addView(
                column,
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = 12.dpToPx()
                    marginEnd = 8.dpToPx()
                },
            )
            buttons.orientation = HORIZONTAL
            addView(buttons)
        }

        fun bind(support: SozvSupportRow, busy: Boolean) {
            // The support row is a standalone card with all four corners rounded.
            background = groupedBackground(0, 1)
            // A blank title falls back to the translated support title.
            val name = support.title.trim().ifEmpty { t("supportTitle") }
            // The avatar shows the name's first character in upper case, with a fixed letter only
            // when the name yields none.
            val initial = name.take(1).uppercase(Locale.ROOT).ifEmpty { "S" }
            avatar.bind(initial, null, false)
            title.text = name
            title.setTextColor(palette.primary)
            // The subtitle text and style switch between the available and no-agents variants.
            subtitle.text = t(if (support.available) "supportSubtitle" else "supportNoAgents")
            subtitle.typeface = typefaceOf(if (support.available) 600 else 400)
            subtitle.setTextColor(if (support.available) accent else palette.secondary)
            // Строка агентов видна только при доступной поддержке.
            val agentsText = support.subtitle?.trim()?.ifEmpty { null }?.takeIf { support.available }
            agents.visibility = if (agentsText == null) View.GONE else View.VISIBLE
            agents.text = agentsText
            agents.setTextColor(palette.secondary)
            // Buttons are rebuilt on every bind, so busy and enabled changes always apply.
            buttons.removeAllViews()
            // Actions appear in enum declaration order, filtered by the support row. While busy
            // they stay visible but disabled.
            SozvSupportAction.entries.filter { support.isEnabled(it) }.forEach { addButton(it, !busy) }
            // The decorator runs after default binding, so it can change anything set above; a
            // throw is only logged.
            supportRowDecorator?.let { decorator ->
                try {
                    decorator.decorate(this, support)
                } catch (t: Throwable) {
                    Log.w(TAG, "supportRowDecorator упал", t)
                }
            }
        }

        private fun addButton(action: SozvSupportAction, enabled: Boolean) {
            // Each action has its own icon and fixed circle color; chat uses the palette.
            val (icon, color) = when (action) {
                SozvSupportAction.CHAT -> R.drawable.ic_native_chat to palette.supportChat
                SozvSupportAction.CALL -> R.drawable.ic_native_phone_fill to Color.parseColor("#F57D4A")
                SozvSupportAction.VIDEO -> R.drawable.ic_native_video_fill to Color.parseColor("#2E91FF")
            }
            val button = ImageView(context).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(9.dpToPx(), 9.dpToPx(), 9.dpToPx(), 9.dpToPx())
                // The same circle serves as content and mask, so the white ripple stays inside the
                // button.
                background = RippleDrawable(
                    ColorStateList.valueOf(ColorUtils.setAlphaComponent(Color.WHITE, 70)),
                    circle(color),
                    circle(color),
                )
                isEnabled = enabled
                // Disabled buttons are dimmed to 45 % opacity.
                alpha = if (enabled) 1f else 0.45f
                // The accessibility label key is the action key with "Action" appended.
                contentDescription = t(action.key + "Action")
                setOnClickListener {
                    try {
                        listener?.onSupport(action)
                    } catch (t: Throwable) {
                        Log.w(TAG, "onSupport упал", t)
                    }
                }
            }
            buttons.addView(
                button,
                LinearLayout.LayoutParams(36.dpToPx(), 36.dpToPx()).apply {
                    // childCount is read before adding, so only buttons after the first get the 8
                    // dp gap.
                    if (buttons.childCount > 0) marginStart = 8.dpToPx()
                },
            )
        }
    }

    // MARK: - Адаптер

    private inner class RowsAdapter :
        ListAdapter<SozvConversationListRows.Row, RecyclerView.ViewHolder>(
            object : DiffUtil.ItemCallback<SozvConversationListRows.Row>() {
                /**
                 * Rows are matched by key for moves and updates.
                 */
                override fun areItemsTheSame(
                    oldItem: SozvConversationListRows.Row,
                    newItem: SozvConversationListRows.Row,
                ): Boolean = oldItem.key == newItem.key
                /**
                 * Content changes are detected by equality of the whole row object. Anything drawn
                 * from view-level values, such as the palette, needs the explicit
                 * notifyDataSetChanged in applyArgs.
                 */
                override fun areContentsTheSame(
                    oldItem: SozvConversationListRows.Row,
                    newItem: SozvConversationListRows.Row,
                ): Boolean = oldItem == newItem
            },
        ) {

        // The type numbers must match the branches of onCreateViewHolder. Type 4 has no branch
        // there and falls to the else branch, which builds ItemRowView.
        override fun getItemViewType(position: Int): Int = when (getItem(position)) {
            is SozvConversationListRows.Row.Support -> 0
            is SozvConversationListRows.Row.Skeleton -> 1
            is SozvConversationListRows.Row.Notice -> 2
            is SozvConversationListRows.Row.Header -> 3
            is SozvConversationListRows.Row.Item -> 4
            is SozvConversationListRows.Row.HostHeader -> 5
            is SozvConversationListRows.Row.Controls -> 6
            is SozvConversationListRows.Row.ShowMore -> 7
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = when (viewType) {
                0 -> SupportRowView(context)
                1 -> SkeletonRowView(context)
                2 -> NoticeView(context)
                3 -> HeaderView(context)
                5 -> HostHeaderSlot(context)
                6 -> ControlsView(context)
                7 -> ShowMoreView(context)
                else -> ItemRowView(context)
            }
            // RecyclerView.LayoutParams are set up front, so the bind methods' margin writes
            // through this type find it.
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // A bare holder; every row's state lives in its item view.
            return object : RecyclerView.ViewHolder(view) {}
        }

        // Each branch casts itemView to the class onCreateViewHolder made for that type. The
        // host-header branch binds the current headerView rather than data from the row.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = getItem(position)) {
                is SozvConversationListRows.Row.Support ->
                    (holder.itemView as SupportRowView).bind(row.support, row.busy)
                is SozvConversationListRows.Row.Skeleton ->
                    (holder.itemView as SkeletonRowView).bind(row.index, row.count)
                is SozvConversationListRows.Row.Notice ->
                    (holder.itemView as NoticeView).bind(row)
                is SozvConversationListRows.Row.Header ->
                    (holder.itemView as HeaderView).bind(row)
                is SozvConversationListRows.Row.Item ->
                    (holder.itemView as ItemRowView).bind(row.item, row.index, row.count)
                is SozvConversationListRows.Row.HostHeader ->
                    (holder.itemView as HostHeaderSlot).bind(headerView)
                is SozvConversationListRows.Row.Controls ->
                    (holder.itemView as ControlsView).bind(row.search, row.filters)
                is SozvConversationListRows.Row.ShowMore ->
                    (holder.itemView as ShowMoreView).bind(row)
            }
        }
    }
}
