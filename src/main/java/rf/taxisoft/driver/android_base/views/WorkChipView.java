package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Таблетка рабочего состояния водителя. При {@code link} слева показывается точка состояния
 * подключения ({@link LinkState}); тап по ней открывает {@link LinkSheet}, тап по телу —
 * действие из {@link WorkChip#tap}, а при проблеме с подключением — тоже {@link LinkSheet}.
 * <p>
 * Слушает {@link WorkChip} и {@link LinkState} только между {@link #start} и {@link #stop}.
 */
public final class WorkChipView extends LinearLayout {
    /**
     * Приложение, чтобы дотянуться до данных и соединения.
     */
    private final TaxiSoftApp app;
    /**
     * Показывать ли слева точку состояния подключения.
     */
    private final boolean link;
    /**
     * Слушатель, который {@link #start} вешает, а {@link #stop} снимает — один и тот же объект.
     */
    private final Runnable update = this::update;
    /**
     * Обёртка точки состояния со своим тапом.
     */
    private final FrameLayout dotHost;

    /**
     * Its background is rebuilt on every update from the link-state colour.
     */
    private final View dot;
    /**
     * Скругление пилюли — половина высоты.
     */
    private final float radius;
    /**
     * Подпись состояния.
     */
    private final TextView text;
    /**
     * Идёт ли слежка — повторные {@link #start}/{@link #stop} игнорируются.
     */
    private boolean started;

    /**
     * Собирает горизонтальную пилюлю: точка состояния подключения слева, дальше надпись.
     *
     * @param context контекст для построения
     * @param app     приложение — чтобы дотянуться до рабочих данных
     * @param height  высота таблетки
     * @param fs      кегель надписи
     * @param link    показывать ли точку состояния подключения
     */
    public WorkChipView(Context context, TaxiSoftApp app, float height, float fs, boolean link) {
        super(context);
        this.app = app;
        this.link = link;

        radius = height / 2f;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes step up at a height of 36: padding 12 or 9 dp, dot 9 or 8 dp. Only the right
        // padding is set here, because the left gap comes from dotHost's own padding.
        int padPx = dp(height >= 36 ? 12 : 9);
        setPadding(0, 0, padPx, 0);
        setMinimumWidth(dp(height));

        int dotSize = dp(height >= 36 ? 9 : 8);
        dot = new View(context);
        dotHost = new FrameLayout(context);
        dotHost.setPadding(padPx, 0, dp(6), 0);
        dotHost.addView(dot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.CENTER_VERTICAL));
        dotHost.setOnClickListener(v -> LinkSheet.show(app, getContext()));
        LayoutParams dotLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(dotHost, dotLp);
        // The dot host is still built but hidden. The symmetric 10 dp padding replaces the left
        // gap it would have given.
        if (!link) {
            dotHost.setVisibility(GONE);
            setPadding(dp(10), 0, dp(10), 0);
        }

        text = Ui.oneLine(context, "", fs, Ui.TEXT, true);
        LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(text, textLp);

        setOnClickListener(v -> tap());
    }

    /**
     * Начать следить. Подключается к состоянию подключения и к {@link WorkChip},
     * подтягивает данные и тут же перерисовывается. Повторный вызов ничего не делает.
     */
    public void start() {
        if (started) return;
        started = true;
        if (link) {
            // update is the same Runnable object in start and stop, so the removal matches.
            LinkState.get(app).addListener(update);
        }
        WorkChip.addListener(app, update);
        // refresh may be throttled, so update() right after draws the cached state at once.
        WorkChip.refresh(app);
        update();
    }

    /**
     * Перестать следить. Отпускает слушатель с обоих источников.
     */
    public void stop() {
        if (!started) return;
        started = false;
        if (link) {
            LinkState.get(app).removeListener(update);
        }
        WorkChip.removeListener(update);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Guarded by started, so a stop that already happened is harmless here.
        stop(); // вьюху убрали из дерева — снять слушатели
        super.onDetachedFromWindow();
    }

    /**
     * Тап по телу: при проблеме с подключением — {@link LinkSheet}, иначе действие
     * {@link WorkChip#tap}, а если его нет — тоже {@link LinkSheet}.
     */
    private void tap() {
        // A link problem takes priority over the work action.
        if (link && LinkState.get(app).now().problem(getContext()) != null) {
            LinkSheet.show(app, getContext());
            return;
        }
        Runnable onTap = WorkChip.tap(app, getContext());
        if (onTap != null) {
            onTap.run();
        } else {
            // For ONLINE and NONE, WorkChip.tap gives null, so the link sheet opens instead.
            LinkSheet.show(app, getContext());
        }
    }

    /**
     * Текст и палитра под рабочее состояние с учётом проблем подключения.
     */
    private void update() {
        String status = WorkChip.text(getContext());
        if (!link) {
            // Without the dot the whole pill hides on empty text. With it only the text hides and
            // the dot stays.
            Ui.gone(this, status == null || status.isEmpty());
            text.setText(status != null ? status : "");
            text.setTextColor(WorkChip.textColor());
            setBackground(Ui.touch(getContext(), Ui.shape(getContext(), WorkChip.color(), radius), radius));
            setContentDescription(status);
            return;
        }
        // This local shadows the link field. From here on it is the connection snapshot.
        LinkState.Snapshot link = LinkState.get(app).now();
        // Проблема подключения перекрашивает таблетку в красный и заменяет текст.
        String problem = link.problem(getContext());
        if (problem != null) {
            status = problem;
        }
        int bg = problem != null ? Ui.RED_TRACK : WorkChip.color();
        int fg = problem != null ? Ui.RED_TEXT : WorkChip.textColor();
        text.setText(status != null ? status : "");
        text.setTextColor(fg);
        Ui.gone(text, status == null || status.isEmpty()); // не показываем пустую
        // The gap right of the dot exists only while text is visible, so a text-less pill is just
        // the dot.
        dotHost.setPadding(dotHost.getPaddingLeft(), 0, text.getVisibility() == VISIBLE ? dp(6) : 0, 0);
        setBackground(Ui.touch(getContext(), Ui.shape(getContext(), bg, radius), radius));

        // Точка — цвет состояния подключения.
        GradientDrawable d = Ui.shape(getContext(), link.color(), 6);
        // Обод — в тон подложке, а на жёлтой — в цвет текста.
        d.setStroke(dp(1.5f), bg == Ui.YELLOW ? fg : bg);
        dot.setBackground(d);
        String state = link.line(getContext());
        dotHost.setContentDescription(getContext().getString(R.string.link_title) + ": " + state);
        // When the text is hidden, only the link state is spoken.
        setContentDescription(status != null && !status.isEmpty() ? status + ", " + state : state);
    }

    /**
     * Перевод dp в пиксели — оболочка над {@link Ui#dp}.
     *
     * @param v значение в dp
     */
    private int dp(float v) {
        return Ui.dp(getContext(), v);
    }
}
