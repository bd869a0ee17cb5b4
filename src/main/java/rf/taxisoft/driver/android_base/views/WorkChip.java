package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkSummary;
import rf.taxisoft.driver.android_base.shifts.WorkerCapabilities;
import rf.taxisoft.driver.android_base.trips.TripData;

/**
 * Рабочее состояние водителя для таблетки в шапке: тип состояния, начало смены, подпись и сервис.
 * Слушатели перерисовываются при изменении состояния и по тикеру, пока идёт смена или пауза.
 */
public final class WorkChip {
    /** Минимальный интервал между подтяжками в {@link #refresh}. */
    private static final long REFRESH_MS = 10_000;
    /** Период тикера, пока идёт смена или пауза. */
    private static final long CLOCK_MS = 30_000;

    /** В каком рабочем состоянии водитель — от этого зависит текст таблетки и шторка по клику. */
    public enum Kind {
        /** Таблетку не показываем. */
        NONE,
        /** На смене — таймер идёт. */
        ON_SHIFT,
        /** На паузе — тот же таймер, но жёлтый. */
        PAUSED,
        /** Не на смене. */
        OFF_SHIFT,
        /** Доступен без смены; текст — подпись {@link #label()} или строка «доступен». */
        AVAILABLE,
        /** Смены недоступны, рабочий день открыт; клик ничего не делает. */
        ONLINE
    }

    /**
     * Every delayed task here, ticker and workday refresh alike, runs on the main looper.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Kind kind = Kind.NONE;
    private static long start;

    /** Слушатели изменений. */
    private static final List<Runnable> listeners = new ArrayList<>();
    /**
     * Kept as one stored instance so that removeCallbacks(clock) matches what postDelayed queued.
     * A fresh method reference would be a different object and would never be removed.
     */
    private static final Runnable clock = WorkChip::clock;

    /** Подписка на изменения рабочего дня — пока есть хоть один слушатель. */
    private static ITask<Void> workday;
    /** Время прошлой подтяжки, мс ({@link System#currentTimeMillis}). */
    private static long refreshed;
    /** Клиент API смен — один на все подтяжки, создаётся лениво. */
    private static ShiftsApi api;

    private WorkChip() {
    }

    /**
     * Опубликовать состояние; слушатели зовутся, только если что-то изменилось.
     *
     * @param label подпись для состояния {@link Kind#AVAILABLE}
     */
    public static void publish(Kind kind, long start, String label, int serviceId) {
        // The old fields are read before the assignments below overwrite them, so this order
        // matters. A repeat publish with identical values stores them again but wakes no listener.
        boolean same = kind == WorkChip.kind && start == WorkChip.start
                && eq(label, WorkChip.label) && serviceId == WorkChip.serviceId;
        WorkChip.kind = kind;
        WorkChip.start = start;
        WorkChip.label = label;
        WorkChip.serviceId = serviceId;
        if (!same) {
            notifyListeners();
        }
    }

    /** Текущее состояние. */
    public static Kind kind() {
        return kind;
    }

    /** Начало смены — UNIX мс ({@code 0}, если неизвестно). */
    public static long start() {
        return start;
    }

    /** Подпись для состояния {@link Kind#AVAILABLE}. */
    public static String label() {
        return label;
    }

    /**
     * Текст таблетки — единственное место всех вариантов подписи.
     *
     * @param context контекст для локализованных строк
     * @return текст таблетки или {@code null}
     */
    public static String text(Context context) {
        String elapsed = WorkSummary.elapsed(start, System.currentTimeMillis());
        switch (kind) {
            case ON_SHIFT:
                return context.getString(R.string.home_chip_on_shift, elapsed);
            case PAUSED:
                return context.getString(R.string.home_chip_paused, elapsed);
            case OFF_SHIFT:
                return context.getString(R.string.home_chip_off_shift);
            case AVAILABLE:
                return label != null && !label.isEmpty()
                        ? label : context.getString(R.string.home_available);
            case ONLINE:
                return context.getString(R.string.home_online);
            case NONE:
                return null;
        }
        // Not reached for the current enum values. Java still needs a return after an enum switch
        // without default.
        return null;
    }

    /** Цвет таблетки. */
    public static int color() {
        switch (kind) {
            case PAUSED:
                return Ui.YELLOW;
            case OFF_SHIFT:
            case NONE:
                return Ui.CHIP;
            default:
                return Ui.GREEN_TRACK;
        }
    }

    /** Цвет текста на {@link #color() своей} таблетке. */
    public static int textColor() {
        switch (kind) {
            case PAUSED:
                return Ui.DARK ? Ui.BG : Ui.TEXT;
            case OFF_SHIFT:
            case NONE:
                return Ui.TEXT;
            default:
                return Ui.GREEN_TEXT;
        }
    }

    /**
     * Действие по клику: шторка {@link WorkSheet} для смены, паузы, «не на смене» и {@link Kind#AVAILABLE}.
     *
     * @param app    приложение
     * @param anchor контекст для шторок
     * @return действие или {@code null}, если нажимать нечего
     */
    public static Runnable tap(TaxiSoftApp app, Context anchor) {
        switch (kind) {
            case ON_SHIFT:
            case PAUSED:
            case OFF_SHIFT:
            case AVAILABLE:
                return () -> WorkSheet.show(app, anchor);
            case ONLINE:
            case NONE:
                return null;
        }
        return null;
    }

    /**
     * Подписаться на изменения чипа. Первая подписка вешает слушатель изменений рабочего дня
     * и запускает тикер.
     *
     * @param app      приложение
     * @param runnable что перерисовать
     */
    public static void addListener(TaxiSoftApp app, Runnable runnable) {
        // A repeat registration returns here, so the same runnable is never notified twice and
        // cannot bump the size check below.
        if (listeners.contains(runnable)) {
            return;
        }
        listeners.add(runnable);
        // Only the step from zero to one listener sets up the workday subscription and the ticker.
        // Later listeners share them.
        if (listeners.size() > 1) {
            return; // подписка уже стоит, тикер бежит
        }
        // Изменился рабочий день — через полсекунды подтянуть состояние заново.
        try {
            workday = app.workday().onChanged().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
                @Override
                protected Void run(TaskResult<Void> value) {
                    // refreshNow skips the REFRESH_MS throttle, so every workday change ends in a
                    // request.
                    handler.postDelayed(() -> refreshNow(app), 500L);
                    return null;
                }
            });
        } catch (RuntimeException ignored) {
            workday = null;
        }
        handler.postDelayed(clock, CLOCK_MS);
    }

    /**
     * Отпустить слушатель; когда слушателей не осталось — гасит тикер и подписку на рабочий день.
     *
     * @param runnable тот же, что в {@link #addListener}
     */
    public static void removeListener(Runnable runnable) {
        // Removing a runnable that was never added changes nothing. It still cancels the ticker if
        // the list is empty.
        listeners.remove(runnable);
        if (listeners.isEmpty()) {
            handler.removeCallbacks(clock);
            ITask<Void> w = workday;
            if (w != null) {
                w.cancel();
                workday = null;
            }
        }
    }

    /**
     * Подтянуть состояние — не чаще раза в {@link #REFRESH_MS}.
     *
     * @param app приложение
     */
    public static void refresh(TaxiSoftApp app) {
        // Example: the last run at 100 000 ms and a call at 105 000 gives 5 000 < 10 000, so it is
        // skipped. A call at 110 000 runs. refreshed starts at 0, so the first call always passes.
        if (System.currentTimeMillis() - refreshed < REFRESH_MS) return;
        refreshNow(app);
    }

    /**
     * Подтянуть состояние сразу, без ограничения частоты.
     *
     * @param app приложение
     */
    public static void refreshNow(TaxiSoftApp app) {
        // Stamped before any early return, so a skipped or failed attempt also opens a new
        // throttle window.
        refreshed = System.currentTimeMillis();
        if (!ShiftsApi.isAvailable(app)) {
            try { // без API смен — только «онлайн» по статусу рабочего дня
                publish(app.workday().status() == Objects.WorkdayStatus.WORKS
                        ? Kind.ONLINE : Kind.NONE, 0, null, 0);
            } catch (RuntimeException ignored) {}
            return;
        }
        String sid;
        try {
            sid = app.getCurrentSID();
        } catch (RuntimeException e) {
            sid = null;
        }
        if (sid == null || sid.isEmpty()) {
            return; // нет сессии — запрашивать нечего
        }
        WorkerCapabilities.Snapshot view = app.workerServices().snapshot();
        if (!view.ready || !view.hasServices) {
            return; // сервисы водителя ещё не известны или их нет
        }
        if (api == null) {
            api = new ShiftsApi(app);
        }
        // Availability mode is used when the driver has no shifts, when the chip already shows
        // AVAILABLE, or when it shows NONE with a service remembered from an earlier publish. Only
        // publish ever sets serviceId.
        if (!view.hasShifts || (kind == Kind.AVAILABLE)
                || (kind == Kind.NONE && serviceId > 0)) {
            // Copied so the callback publishes the service it asked about, even if serviceId
            // changes before the answer arrives.
            int askedServiceId = serviceId;
            if (askedServiceId <= 0) {
                return; // сервис не выбран
            }
            // Режим без смены — спрашиваем доступность по конкретному сервису.
            get("/api/workday/availability?worker_service_id=" + askedServiceId, av -> {
                Object on = av.opt("availability_enabled");
                // Accepts a JSON boolean, "true" in any case, or 1/"1" (String.valueOf of the
                // number 1 is "1"). A missing key gives null, which becomes "null", so it counts
                // as unavailable.
                boolean available = Boolean.TRUE.equals(on) || "true".equalsIgnoreCase(String.valueOf(on))
                        || "1".equals(String.valueOf(on));
                // This path never changes label. It carries over whatever was stored.
                publish(available ? Kind.AVAILABLE : Kind.NONE, 0, label, askedServiceId);
            });
            return;
        }
        get("/api/workday/current", current -> {
            JSONObject workday2 = current.optJSONObject("workday");
            int status = workday2 == null ? 0 : workday2.optInt("status", 0);
            // Status 1 means running and 2 means paused. Any other value, including a missing
            // workday object, publishes OFF_SHIFT.
            if (status == 1 || status == 2) { // на смене: идёт или на паузе
                publish(status == 2 ? Kind.PAUSED : Kind.ON_SHIFT,
                        workday2.optLong("start") * 1000L, label, serviceId);
                return;
            }
            publish(Kind.OFF_SHIFT, 0, label, serviceId);
        });
    }

    /** Получатель распарсенного ответа API. */
    private interface Got {
        /**
         * @param body распарсенный ответ
         */
        void got(JSONObject body);
    }

    /**
     * GET-запрос к API смен; ошибки молча игнорируются.
     *
     * @param path      путь
     * @param theAnswer куда положить распарсенный ответ
     */
    private static void get(String path, Got theAnswer) {
        // api is non-null here because only refreshNow calls get, and it creates the client first.
        // The body is unwrapped with TripData.data before it is handed on.
        api.request("GET", path, null, new ShiftsApi.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                theAnswer.got(TripData.data(body));
            }

            @Override
            public void onError(String e) {
                // тихо: подтяжка фоновая, при ошибке состояние остаётся как было
            }
        });
    }

    private static void clock() {
        // Drops any pending tick first, so an extra call never leaves two ticks queued.
        handler.removeCallbacks(clock);
        // With no listeners the ticker stops rescheduling itself.
        if (listeners.isEmpty()) return;
        if (kind == Kind.ON_SHIFT || kind == Kind.PAUSED) {
            notifyListeners(); // обновить показанное время смены
        }
        handler.postDelayed(clock, CLOCK_MS);
    }

    private static void notifyListeners() {
        // Runs over a copy, so a listener that adds or removes listeners while running does not
        // break the iteration.
        for (Runnable r : new ArrayList<>(listeners)) {
            r.run();
        }
    }

    /**
     * publish compares these through eq, so two null labels count as equal.
     */
    private static String label; // подпись для состояния AVAILABLE
    private static int serviceId;

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
