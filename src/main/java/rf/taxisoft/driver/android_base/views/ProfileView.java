/*
 * Builds and keeps current the driver's profile screen: a header with photo, name, subtitle and
 * status chips, and under it a container of blocks that is thrown away and rebuilt on each render.
 * The blocks are a work-blocker or shift-goal banner, tiles two per row, a document strip, portal
 * links, car options, account rows, a card of hidden blocks, and logout and delete actions.
 * onStart registers listeners, creates the API client, fires GET requests and starts the options
 * load. Each GET success stores its JSON in a field and calls renderBlocks, which reads all those
 * fields again, and bindProfile refreshes the header before it also renders. Long-pressing a block
 * hides it through WorkerScreens, and it can be restored from a snackbar or from the hidden card.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.DriverOptions;
import rf.taxisoft.driver.android_base.core.net.commands.DriverOptionsResponse;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.lk.ProfileLoadState;
import rf.taxisoft.driver.android_base.lk.ProfileRules;
import rf.taxisoft.driver.android_base.shifts.ShiftGoal;
import rf.taxisoft.driver.android_base.shifts.ShiftSummary;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/** Экран профиля водителя: фото, имя, чипы, плитки баланса, заработка, авто и
 *  безопасности, документы, ссылки на портал, опции, аккаунт, выход, удаление профиля. */
public class ProfileView extends DarkScreen implements ProfilePhoto.Host {

    /**
     * Built with this screen as both constructor arguments. It is attached in onStart, detached in
     * onStop and closed only in onDestroy, so it lives across stop and start cycles.
     */
    private final ProfilePhoto photo = new ProfilePhoto(this, this);
    /**
     * Kept in a field so that addListener and removeListener receive the same object; a fresh
     * this::bindProfile in each call would be a different instance and would never be removed.
     */
    private final Runnable changed = this::bindProfile;
    /**
     * Layout changes from WorkerScreens rebuild only the blocks, not the header. The field keeps
     * one instance for the same add and remove reason as above.
     */
    private final Runnable layoutChanged = this::renderBlocks;

    /**
     * Set once in onCreateView; every later method reads it without a null check.
     */
    private TaxiSoftApp app;
    /**
     * Created in onStart and nulled in onStop. get() and the goal save skip the request while it
     * is null, so no request is started while the screen is stopped.
     */
    private ShiftsApi api;

    private DriverAvatar avatar;
    private View avatarVeil;
    private TextView nameView;
    private TextView serviceView;
    private LinearLayout chips;
    /** Контейнер блоков под шапкой; перестраивается целиком. */
    private LinearLayout blocks;

    /**
     * These four stay null until their GET succeeds, and every renderer treats null as "no data
     * yet" rather than as zero.
     */
    private JSONObject week;
    private JSONObject docs;
    private JSONObject achievements;
    private JSONObject finance;
    /**
     * Stays -1 until the credentials list loads. securityTile shows a count only when it is above
     * zero, so unloaded and zero devices look the same.
     */
    private int devices = -1;

    /**
     * Replaced wholesale by each options load and never edited in place, apart from the enabled
     * flag on each entry.
     */
    private List<DriverOptions> options;
    /**
     * renderOptions shows nothing until this is true. The session-gone branch of loadOptions
     * leaves it false, so that branch also shows no section.
     */
    private boolean optionsLoaded;

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so a detached screen reports no title instead of
        // throwing.
        return isAdded() ? getString(R.string.profile_title) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = TaxiSoftApp.getApp(this);
        View root = buildRoot(requireContext());

        // The header goes into content before the blocks container does, so it stays above
        // everything that renderBlocks clears and rebuilds.
        buildHero();

        blocks = new LinearLayout(requireContext());
        blocks.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants of the layout params, so the
        // container is full width and as tall as its children.
        content.addView(blocks, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new client is made on every start because onStop closes and drops the previous one.
        api = new ShiftsApi(app);
        DriverProfile.addListener(changed);
        app.workerServices().addListener(changed);
        WorkerScreens.addListener(layoutChanged);
        // The returned task is kept so that onStop can cancel it. Every driver-info result
        // delivered on the UI thread re-binds the header.
        infoWatch = app.getDriverInfo().getEventAndValue().NextOnUI(
                new TaskRunnable<TaskResult<DriverInfo>, Void>() {
            @Override protected Void run(TaskResult<DriverInfo> result) {
                bindProfile();
                return null;
            }
        });
        // The refresh is only requested here. bindProfile and renderBlocks then draw at once from
        // whatever is cached, and the changed listener redraws when fresh data arrives.
        DriverProfile.refresh(app);
        bindProfile();
        renderBlocks();
        // Loads start only after the first render, so the screen appears straight away with dashes
        // and placeholders that successful responses later replace.
        load();
        loadOptions();
        photo.attach();
    }

    /** Подписка на изменения данных водителя, пока экран виден. */
    private ITask<Void> infoWatch;

    @Override
    public void onStop() {
        super.onStop();
        // Every registration made in onStart is undone here, in the same set, so a stopped screen
        // gets no more callbacks from these sources.
        DriverProfile.removeListener(changed);
        app.workerServices().removeListener(changed);
        WorkerScreens.removeListener(layoutChanged);
        if (infoWatch != null) {
            infoWatch.cancel();
            infoWatch = null;
        }
        if (api != null) {
            api.close();
            api = null;
        }
        photo.detach();
    }

    @Override
    public void onDestroy() {
        // Closed here and not in onStop, because the photo helper is only detached on stop and is
        // attached again on the next start.
        photo.close();
        super.onDestroy();
    }

    /**
     * Receives the raw response object; each caller decides which field to fill from it.
     */
    private interface Done {
        void ok(JSONObject data);
    }

    private void get(String path, Done done) {
        // With no client, that is after onStop, the request is simply not made and the target
        // field keeps its old value.
        if (api == null) return;
        api.request("GET", path, null, new ShiftsApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                // A response that arrives after the fragment lost its context is dropped, because
                // storing it and rendering would need a context.
                if (getContext() == null) return;
                done.ok(data);
                // Every successful response causes a full rebuild of the blocks, so five loads
                // that succeed mean five rebuilds in addition to the initial one.
                renderBlocks();
            }

            @Override public void onError(String code) {
                // Ошибка молча пропускается — блок остаётся без данных.
            }
        });
    }

    /** Всё, что экран подкачивает: финансовая сводка, эта неделя (сравнение и ряд),
        документы, достижения и устройства входа. */
    private void load() {
        get("/api/finance/summary", data -> FinanceKit.summary = finance = FinanceKit.data(data));
        get("/api/reports/period?kind=week", data -> week = FinanceKit.data(data));
        get("/api/documents?summary=1", data -> {
            // The document summary also drives the readiness chip in the header. So bindProfile
            // runs here, and it renders the blocks itself before get() renders them a second time.
            docs = FinanceKit.data(data);
            bindProfile();
        });
        get("/api/workday/achievements", data -> achievements = FinanceKit.data(data));
        get("/api/auth/webauthn/credentials",
                data -> devices = FinanceKit.list(data).length());
        // The shift summary is requested only when the worker services snapshot reports shifts.
        // Otherwise shift stays null and the goal banner never appears.
        if (app.workerServices().snapshot().hasShifts) loadShift();
    }

    /** Сводка текущей смены; грузится, только когда смены включены. */
    private ShiftSummary shift;

    /**
     * Also called after a goal is saved, so the banner shows the new goal once the summary
     * returns.
     */
    private void loadShift() {
        get("/api/workday/summary?records=0",
                data -> shift = ShiftSummary.from(FinanceKit.data(data)));
    }

    private boolean hide() {
        // Read at each render, so a change to the hide setting takes effect on the next rebuild.
        return WorkerScreens.hideAmounts(app);
    }

    private FinanceKit.Currency currency() {
        // Takes the currency from the finance summary first. If its sign is empty, for example
        // because finance has not loaded yet, it falls back to the one carried by the week report.
        FinanceKit.Currency c = FinanceKit.Currency.of(finance, null);
        return c.sign.isEmpty() ? FinanceKit.Currency.of(week, null) : c;
    }

    /** Сумма для плиток: «—», пока данных нет; «••••», когда суммы скрыты. */
    private String amount(double value) {
        // NaN means the value is not known, and it shows as a dash even when amounts are hidden.
        // Only a real number is masked.
        if (Double.isNaN(value)) return "—";
        if (hide()) return "••••";
        // Formatting happens only after the hide check, so a hidden amount is never formatted at
        // all.
        return FinanceKit.money(value, currency());
    }

    // ── Шапка: фото, имя, рейтинг, чипы ─────────────────────────────────────

    private void buildHero() {
        Context context = requireContext();

        LinearLayout hero = new LinearLayout(context);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(0, dp(6), 0, dp(10));
        // Added straight to content, so it sits in the outer column and survives block rebuilds.
        content.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        // Фото водителя с вуалью загрузки и значком камеры; тап — выбор фото.
        FrameLayout photoFrame = new FrameLayout(context);
        // Lets the camera badge, which has a negative right margin, draw past the frame's edge
        // without being cut off.
        photoFrame.setClipChildren(false);
        // The avatar, the veil and the frame all use the same size of 88, so the veil and the
        // badge line up with the photo.
        avatar = new DriverAvatar(context, 88, 0, Ui.BG);
        avatar.hideCar();
        photoFrame.addView(avatar, new FrameLayout.LayoutParams(dp(88), dp(88)));

        avatarVeil = new FrameLayout(context);
        avatarVeil.setBackground(oval(0x99000000));
        ((FrameLayout) avatarVeil).addView(new ProgressBar(context), new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
        // Starts hidden; onPhotoBusy shows it while a photo operation is in progress.
        avatarVeil.setVisibility(View.GONE);
        photoFrame.addView(avatarVeil, new FrameLayout.LayoutParams(dp(88), dp(88)));

        FrameLayout camera = new FrameLayout(context);
        GradientDrawable badge = oval(Ui.CARD2);
        // The stroke uses the screen background colour, so the badge looks cut into the edge of
        // the photo.
        badge.setStroke(dp(3), Ui.BG);
        camera.setBackground(badge);
        ImageView cameraIcon = new ImageView(context);
        cameraIcon.setImageResource(R.drawable.ic_ui_camera);
        cameraIcon.setColorFilter(Ui.TEXT);
        camera.addView(cameraIcon, new FrameLayout.LayoutParams(dp(15), dp(15), Gravity.CENTER));
        FrameLayout.LayoutParams camParams = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.END | Gravity.BOTTOM);
        // A negative margin pushes the badge two units past the frame's right edge. The clipping
        // setting above keeps that overhang visible.
        camParams.rightMargin = -dp(2);
        photoFrame.addView(camera, camParams);

        photoFrame.setContentDescription(getString(R.string.profile_change_photo));
        // The chooser is told whether a photo already exists, read again on every tap from
        // DriverProfile.
        photoFrame.setOnClickListener(view -> photo.choose(hasPhoto()));
        hero.addView(photoFrame, new LinearLayout.LayoutParams(dp(88), dp(88)));

        nameView = label(22, Ui.TEXT, true);
        nameView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-2, -2);
        nameParams.topMargin = dp(10);
        hero.addView(nameView, nameParams);
        // Имя — ссылка в «Мои данные».
        nameView.setOnClickListener(view ->
                app.getMainNavigationController().showPersonalDetails());

        serviceView = label(13.5f, Ui.GRAY, false);
        serviceView.setGravity(Gravity.CENTER);
        hero.addView(serviceView);

        chips = new LinearLayout(context);
        chips.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chipsParams = new LinearLayout.LayoutParams(-2, -2);
        chipsParams.topMargin = dp(8);
        hero.addView(chips, chipsParams);
    }

    private GradientDrawable oval(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }

    /**
     * An empty avatarUrl means there is no photo, so the chooser gets false.
     */
    private boolean hasPhoto() {
        return !DriverProfile.get(app).avatarUrl.isEmpty();
    }

    @Override public void onPhotoBusy(boolean busy) {
        // The null check covers a busy callback that arrives before the header has been built.
        if (avatarVeil != null) avatarVeil.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override public void onPhotoChanged() {
        bindProfile();
    }

    @Override public boolean handleBack() {
        // Returning false leaves back handling to the default behaviour.
        return false;
    }

    private void bindProfile() {
        // Does nothing until the header views exist or once the fragment is detached, since each
        // step below needs both.
        if (nameView == null || getContext() == null) return;
        DriverProfile profile = DriverProfile.get(app);

        avatar.bind(profile);
        // With no name, the generic driver label from the drawer string is shown instead of an
        // empty line.
        nameView.setText(profile.name.isEmpty() ? getString(R.string.drawer_driver) : profile.name);
        serviceView.setText(profile.subtitle());
        // The subtitle line collapses when empty, so the chips move up under the name.
        serviceView.setVisibility(profile.subtitle().isEmpty() ? View.GONE : View.VISIBLE);

        // Chips are rebuilt from scratch so that values from an earlier bind do not pile up.
        chips.removeAllViews();
        // A null rating adds no chip. An empty string means a new driver and gets that label in
        // card colours. Any other value is shown as is on the purple accent.
        if (profile.rating != null) {
            if (profile.rating.isEmpty()) {
                addChip(getString(R.string.rules_new_driver), Ui.TEXT, Ui.CARD);
            } else {
                addChip(profile.rating, Ui.ON_ACCENT, Ui.PURPLE);
            }
        }
        DriverInfo info = app.getDriverInfo().getValue();
        // The id chip appears only when driver info has been delivered and the id is positive.
        if (info != null && info.getDriverId() > 0) {
            addChip(getString(R.string.profile_driver_id, info.getDriverId()), Ui.TEXT, Ui.CARD);
        }

        // Чип готовности к заказам — из сводки документов.
        if (docs != null && docs.has("can_work") && !docs.isNull("can_work")) {
            boolean ready = docs.optBoolean("can_work");
            addChip("● " + getString(ready ? R.string.hub_ready : R.string.hub_not_ready),
                    ready ? Ui.GREEN_TEXT : Ui.ORANGE_TEXT, Ui.CARD);
        }

        // The blocks also read the profile, for example the vehicle tile, the my-page line and the
        // options title, so they are rebuilt after each header bind.
        renderBlocks();
    }

    private void addChip(String text, int textColor, int backgroundColor) {
        TextView chip = badge(text, backgroundColor, textColor);
        chip.setTextSize(12);
        chip.setPadding(dp(10), dp(3), dp(10), dp(4));
        // Обводка только у чипов цвета карточки.
        chip.setBackground(rounded(backgroundColor, 10, backgroundColor == Ui.CARD));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        // Only chips after the first get a left margin, so the row has gaps between chips but none
        // at its start.
        if (chips.getChildCount() > 0) params.leftMargin = dp(6);
        chips.addView(chip, params);
    }

    // ── Блоки экрана ─────────────────────────────────────────────────────────

    private void renderBlocks() {
        // Runs from many callbacks, some possibly before the view exists or after detachment; both
        // cases are skipped.
        if (blocks == null || getContext() == null) return;
        Context c = requireContext();
        // Everything under the header is dropped and rebuilt from the current fields, so each
        // block has to be fully derivable from state.
        blocks.removeAllViews();

        // Работать нельзя — баннер с причинами; иначе цель открытой смены.
        if (docs != null && docs.has("can_work") && !docs.optBoolean("can_work", true)) {
            blocks.addView(fixBanner(c));
        } else if (!WorkerScreens.isHidden("goal") && shift != null && shift.active) {
            blocks.addView(goalBanner(c));
        }

        // Плитки по две в ряд: баланс + заработок, авто + безопасность.
        List<View> tiles = new ArrayList<>();
        if (!WorkerScreens.isHidden("balance")) tiles.add(balanceTile(c));
        if (!WorkerScreens.isHidden("earnings")) tiles.add(earningsTile(c));
        if (!WorkerScreens.isHidden("vehicle")) tiles.add(vehicleTile(c));
        if (!WorkerScreens.isHidden("security")) tiles.add(securityTile(c));
        // Tiles are paired in order. With three visible tiles, the rows are [balance, earnings]
        // and [vehicle, spacer].
        for (int i = 0; i < tiles.size(); i += 2) {
            LinearLayout row = Ui.row(c);
            // Turning baseline alignment off stops the row shifting tiles vertically to line up
            // their text, so both tiles start at the top.
            row.setBaselineAligned(false);
            // Zero width with weight 1 splits the row into equal halves.
            row.addView(tiles.get(i), new LinearLayout.LayoutParams(0, -1, 1));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -1, 1);
            gap.leftMargin = dp(10);
            if (i + 1 < tiles.size()) row.addView(tiles.get(i + 1), gap);
            else row.addView(new View(c), gap);
            blocks.addView(row, Ui.margins(-1, -2, 0, dp(12), 0, 0));
        }

        if (!WorkerScreens.isHidden("docs")) documents(c);

        // Each link is built only when its block is not hidden, and each opens a portal path
        // looked up by key, with a literal path as fallback.
        if (!WorkerScreens.isHidden("page")) {
            link(c, "page", R.drawable.oggo_linear_star, getString(R.string.hub_my_page), myPageLine(),
                    () -> portal("PortalPathPublicPage", "/settings/public-page"));
        }
        if (!WorkerScreens.isHidden("reports")) {
            link(c, "reports", R.drawable.oggo_linear_bar_chart, getString(R.string.hub_reports),
                    getString(R.string.hub_reports_sub),
                    () -> portal("PortalPathReports", "/reports"));
        }
        if (!WorkerScreens.isHidden("badges")) {
            link(c, "badges", R.drawable.oggo_linear_medal, getString(R.string.hub_badges), badgesLine(),
                    () -> portal("PortalPathBadges", "/badges"));
        }

        // These four come after the hideable blocks in this fixed order, and none of them can be
        // hidden.
        renderOptions(c);
        account(c);
        hiddenCard(c);
        bottom(c);
    }

    private void portal(String key, String fallback) {
        // The path comes from MainView.getPortalPath using the given key and fallback, and is
        // handed to the portal navigation.
        app.getMainNavigationController().showDriversPortal(
                MainView.getPortalPath(app, key, fallback));
    }

    /** DarkScreen's section title, added among the blocks. */
    private void blockSection(String title) {
        // Points content at blocks for the duration of the inherited call and then restores it, so
        // later code that uses content targets the outer column again.
        LinearLayout column = content;
        content = blocks;
        section(title);
        content = column;
    }

    /** DarkScreen's card, added among the blocks. */
    private LinearLayout blockCard() {
        // Same swap as blockSection; the created card is returned so the caller can add rows to
        // it.
        LinearLayout column = content;
        content = blocks;
        LinearLayout card = card();
        content = column;
        return card;
    }

    // ── Скрытие блоков долгим тапом, с возвратом ─────────────────────────────

    private void hideable(View view, String block) {
        // A long press opens a one-item menu whose only action hides this block by its key.
        view.setOnLongClickListener(v -> {
            PopupMenu menu = new PopupMenu(requireContext(), v);
            menu.getMenu().add(R.string.hub_hide);
            menu.setOnMenuItemClickListener(item -> {
                hideBlock(block);
                return true;
            });
            menu.show();
            // Returning true consumes the long press, so the view's normal click does not also
            // fire.
            return true;
        });
    }

    private void hideBlock(String block) {
        // The hidden state is stored first. If the view is already gone, the block stays hidden
        // with no snackbar to undo it.
        WorkerScreens.setProfileHidden(app, block, true);
        View root = getView();
        if (root == null) return;
        // 4000 ms display time; within it the action below clears the hidden flag again. No
        // rebuild is requested directly from this method.
        Snackbar snackbar = Snackbar.make(root,
                getString(R.string.hub_hidden_toast, blockTitle(block)), 4000);
        snackbar.setAction(R.string.hub_restore,
                v -> WorkerScreens.setProfileHidden(app, block, false));
        snackbar.setActionTextColor(Ui.PURPLE_SOFT);
        snackbar.show();
    }

    private String blockTitle(String block) {
        switch (block) {
            case "goal":
                return getString(R.string.hub_goal);
            case "balance":
                return getString(R.string.hub_balance);
            case "earnings":
                return getString(R.string.hub_earnings);
            case "vehicle":
                return getString(R.string.hub_vehicle);
            case "security":
                return getString(R.string.hub_security);
            case "docs":
                return getString(R.string.hub_docs);
            case "page":
                return getString(R.string.hub_my_page);
            case "reports":
                return getString(R.string.hub_reports);
            case "badges":
                return getString(R.string.hub_badges);
            default:
                // An unknown key is shown as the raw key string.
                return block;
        }
    }

    private int blockIcon(String block) {
        switch (block) {
            case "goal":
                return R.drawable.oggo_linear_trophy;
            case "balance":
                return R.drawable.oggo_linear_wallet;
            case "earnings":
                return R.drawable.oggo_linear_chart_growth;
            case "vehicle":
                return R.drawable.oggo_bold_car;
            case "security":
                return R.drawable.oggo_linear_shield_check;
            case "docs":
                return R.drawable.oggo_linear_document;
            case "page":
                return R.drawable.oggo_linear_star;
            case "reports":
                return R.drawable.oggo_linear_bar_chart;
            default:
                // The medal icon covers badges and any unknown key.
                return R.drawable.oggo_linear_medal;
        }
    }

    // ── Блоки ────────────────────────────────────────────────────────────────

    private View fixBanner(Context c) {
        LinearLayout banner = Ui.column(c);
        banner.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Orange at alpha 36 gives a faint tinted background behind the banner.
        banner.setBackground(Ui.touch(c, Ui.shape(c, Ui.alpha(Ui.ORANGE, 36), 18), 18));

        LinearLayout head = Ui.row(c);
        head.addView(circle(c, R.drawable.oggo_linear_danger_triangle, Ui.ORANGE, Color.WHITE, 32), new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = Ui.oneLine(c, getString(R.string.hub_fix), 16, Ui.TEXT, true);
        head.addView(title, Ui.margins(0, -2, dp(10), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 1;
        head.addView(Ui.oneLine(c, getString(R.string.hub_fix_open), 14, Ui.ORANGE_TEXT, true));
        banner.addView(head);

        banner.addView(Ui.text(c, fixLines(), 13, Ui.TEXT, false), Ui.margins(-1, -2, 0, dp(8), 0, 0));

        // The whole banner is the tap target and opens the documents portal page.
        banner.setOnClickListener(v -> portal("PortalPathDocuments", "/documents"));
        banner.setLayoutParams(Ui.margins(-1, -2, 0, dp(6), 0, 0));
        return banner;
    }

    /** Чего не хватает для работы — обычными словами, по блокерам из сводки документов. */
    private String fixLines() {
        List<String> lines = new ArrayList<>();
        // Called only when renderBlocks has found docs non-null, so docs is not checked here.
        JSONArray blockers = docs.optJSONArray("blockers");
        for (int i = 0; blockers != null && i < blockers.length(); i++) {
            JSONObject blocker = blockers.optJSONObject(i);
            if (blocker == null) continue;
            // The blocker kind is read from type and falls back to code when type is absent.
            String code = blocker.optString("type", blocker.optString("code"));
            if ("PROVIDER_NOT_SET".equals(code)) {
                lines.add(getString(R.string.hub_fix_provider));
            } else if ("ACCOUNT_STATUS".equals(code)) {
                lines.add(getString(R.string.hub_fix_account));
            } else {
                String reason = blocker.optString("reason");
                // Reasons other than the three named ones map to the "missing" message.
                int what = "DECLINED".equals(reason) ? R.string.hub_fix_declined
                        : "EXPIRED".equals(reason) ? R.string.hub_fix_expired
                        : "INCOMPLETE".equals(reason) ? R.string.hub_fix_incomplete
                        : R.string.hub_fix_missing;
                // Названия документов — по type_ids из уже загруженного списка.
                List<String> names = new ArrayList<>();
                JSONArray typeIds = blocker.optJSONArray("type_ids");
                JSONArray all = docs.optJSONArray("documents");
                // Each type id is matched to the first document with that type_id. Ids with no
                // matching document add no name.
                for (int j = 0; typeIds != null && j < typeIds.length(); j++) {
                    for (int k = 0; all != null && k < all.length(); k++) {
                        JSONObject doc = all.optJSONObject(k);
                        if (doc != null && doc.optInt("type_id") == typeIds.optInt(j)) {
                            names.add(FinanceKit.str(doc, "name"));
                            break;
                        }
                    }
                }
                // An EXPIRED blocker with two matching documents gives the expired message
                // followed by ": " and the two names joined by ", ". With no matches, only the
                // message remains.
                lines.add(getString(what) + (names.isEmpty() ? "" : ": " + TextUtils.join(", ", names)));
            }
        }
        // When the blocker list is absent or gives no lines, one generic documents line is shown
        // so the banner is never empty.
        if (lines.isEmpty()) lines.add(getString(R.string.hub_fix_docs));
        return TextUtils.join("\n", lines);
    }

    /** Цель смены: ряд метрик, шкала и тап в {@link GoalSheet}. Не задана —
        приглашение поставить цель. */
    private View goalBanner(Context c) {
        // shift is non-null and active here, because renderBlocks checks both before calling.
        ShiftGoal goal = shift.goal;
        LinearLayout banner = Ui.column(c);
        banner.setPadding(dp(14), dp(12), dp(14), dp(12));
        banner.setBackground(Ui.touch(c, rounded(Ui.CARD, 18, true), 18));

        LinearLayout head = Ui.row(c);
        head.addView(circle(c, R.drawable.oggo_linear_trophy, Ui.PURPLE, Ui.ON_ACCENT, 32),
                new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = Ui.oneLine(c, getString(R.string.hub_goal), 16, Ui.TEXT, true);
        head.addView(title, Ui.margins(0, -2, dp(10), 0, dp(8), 0));
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 1;
        head.addView(Ui.oneLine(c, getString(goal.isSet()
                ? R.string.hub_goal_edit : R.string.hub_goal_set),
                14, Ui.PURPLE_SOFT, true));
        banner.addView(head);

        String lines;
        float fraction = 0;
        if (!goal.isSet()) {
            lines = getString(R.string.hub_goal_none);
        } else {
            List<String> parts = new ArrayList<>();
            // The fraction is computed only for a set goal. An unset goal leaves it at 0 and draws
            // no bar.
            fraction = shift.goalProgress();
            // The orders part appears only when the goal has an order target, and the remaining
            // count only while above zero.
            if (goal.orders > 0) {
                parts.add(getString(R.string.hub_goal_orders, shift.orders, goal.orders));
                int left = shift.ordersLeft();
                if (left > 0) parts.add(getString(R.string.hub_goal_left, left));
            }
            if (goal.amount > 0) {
                // Both sides go through amount(), so hiding amounts masks the earned and target
                // sums alike.
                parts.add(amount(shift.net) + " / " + amount(goal.amount));
            }
            // A fraction of 1 or more adds the done note as well as the metrics.
            if (fraction >= 1) parts.add(getString(R.string.hub_goal_done));
            lines = TextUtils.join(" · ", parts);
        }
        banner.addView(Ui.oneLine(c, lines, 13, Ui.GRAY, false), Ui.margins(-1, -2, 0, dp(8), 0, 0));

        // Шкала прогресса: не меньше 3 %, чтобы полоска была видна.
        if (goal.isSet()) {
            FrameLayout track = new FrameLayout(c);
            track.setBackground(Ui.shape(c, Ui.CARD2, 3));
            View fill = new View(c);
            fill.setBackground(Ui.shape(c, Ui.PURPLE, 3));
            track.addView(fill, new FrameLayout.LayoutParams(0, -1));
            // Clamped into 0.03 to 1, so 0 draws at 0.03, 0.5 stays at 0.5 and 1.4 draws full.
            final float width = Math.max(0.03f, Math.min(1f, fraction));
            // The track width is known only after layout, since getWidth is 0 on the first pass.
            // So the fill width is set in a posted task.
            track.post(() -> {
                fill.getLayoutParams().width = Math.round(track.getWidth() * width);
                fill.requestLayout();
            });
            banner.addView(track, Ui.margins(-1, dp(6), 0, dp(10), 0, 0));
        }

        banner.setOnClickListener(v -> editGoal());
        hideable(banner, "goal");
        banner.setLayoutParams(Ui.margins(-1, -2, 0, dp(6), 0, 0));
        return banner;
    }

    /** Правка цели смены; без заданной цели начинаем с запомненной
        ({@link ShiftGoal#remembered}). */
    private void editGoal() {
        Context c = requireContext();
        // A set goal is edited as it is. Otherwise the sheet opens on the goal stored on the
        // device.
        ShiftGoal starting = shift.goal.isSet() ? shift.goal : ShiftGoal.remembered(c);
        app.addPopupView(new GoalSheet(starting, shift.currency, null, goal -> {
            // Stored on the device before any request, so it is kept even if the save is skipped
            // or fails.
            goal.remember(c);
            // After onStop there is no client, and the goal is then only stored on the device.
            if (api == null) return;
            api.request("POST", "/api/workday/goal",
                    goal.put(new JSONObject()), new ShiftsApi.Callback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Reloads the summary so the banner shows the saved goal. Its success runs
                    // through get(), which renders the blocks.
                    loadShift();
                }

                @Override
                public void onError(String code) {
                    // The error toast is skipped once detached. The text comes from the server
                    // code, with a generic save-failed text as fallback.
                    if (getContext() == null) return;
                    Toast.makeText(c, ProfileRules.errorText(code,
                            getString(R.string.rules_save_failed)), Toast.LENGTH_LONG).show();
                }
            });
        }));
    }

    /** Одна плитка: иконка, крупная цифра, подпись и необязательная справа деталь. */
    private View tileView(Context c, String block, int iconRes, int backdrop, int tint,
                          String value, String caption, View accessory, Runnable open) {
        LinearLayout tile = Ui.column(c);
        tile.setPadding(dp(14), dp(12), dp(14), dp(12));
        // A minimum height keeps the tiles in a row close in size even with short captions.
        tile.setMinimumHeight(dp(124));
        tile.setBackground(Ui.touch(c, rounded(Ui.CARD, 18, true), 18));

        LinearLayout head = Ui.row(c);
        head.addView(circle(c, iconRes, backdrop, tint, 36), new LinearLayout.LayoutParams(dp(36), dp(36)));
        // A zero-width spacer with weight 1 pushes the accessory to the right of the icon.
        head.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
        if (accessory != null) head.addView(accessory);
        tile.addView(head);

        // A vertical spacer with weight 1 pushes the value and caption to the bottom of the tile.
        tile.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1));
        tile.addView(Ui.oneLine(c, value, 17, Ui.TEXT, true), Ui.margins(-1, -2, 0, dp(10), 0, 0));
        TextView cap = Ui.text(c, caption, 12.5f, Ui.GRAY, false);
        // The caption is capped at two lines with an ellipsis so long text does not grow the tile.
        cap.setMaxLines(2);
        cap.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(cap, Ui.margins(-1, -2, 0, dp(3), 0, 0));

        tile.setOnClickListener(v -> open.run());
        // Every tile can be hidden by long press under its block key.
        hideable(tile, block);
        return tile;
    }

    private View balanceTile(Context c) {
        double balance = FinanceKit.num(finance, "balance");
        double payout = FinanceKit.num(finance, "available_for_payout");
        // Null finance shows a dash. A loaded summary whose field is NaN shows zero, formatted or
        // masked like any other amount.
        String value = finance == null ? "—" : amount(Double.isNaN(balance) ? 0 : balance);
        String caption = getString(R.string.hub_balance) + " · "
                + getString(R.string.hub_to_payout) + " "
                + (finance == null ? "—" : amount(Double.isNaN(payout) ? 0 : payout));
        return tileView(c, "balance", R.drawable.oggo_linear_wallet, Ui.PURPLE, Ui.ON_ACCENT,
                value, caption, null,
                () -> app.getMainNavigationController().showFinance());
    }

    /** Заработок недели — сумма из /reports/period?kind=week, сравнение с прошлой
        и ряд по последним семи дням. */
    private View earningsTile(Context c) {
        // Until the week report loads, the tile shows its own title in place of a number.
        double net = FinanceKit.num(week == null ? null : week.optJSONObject("totals"), "net");
        String value = week == null
                ? getString(R.string.hub_earnings)
                : amount(Double.isNaN(net) ? 0 : net);

        LinearLayout accessory = Ui.row(c);
        accessory.setGravity(Gravity.BOTTOM);

        double delta = FinanceKit.num(week == null ? null : week.optJSONObject("delta"), "net");
        // NaN and infinite deltas add no chip. Otherwise 12.6 shows "+13%" in green, and −4.2
        // shows "−4%" in red with a minus sign rather than a hyphen.
        if (!Double.isNaN(delta) && !Double.isInfinite(delta)) {
            TextView delta_ = Ui.oneLine(c,
                    (delta >= 0 ? "+" : "−") + Math.round(Math.abs(delta)) + "%",
                    12, delta >= 0 ? Ui.GREEN_TEXT : Ui.RED_TEXT, true);
            accessory.addView(delta_, Ui.margins(-2, -2, 0, 0, dp(6), 0));
        }

        JSONArray series = week == null ? null : week.optJSONArray("series");
        if (series != null && series.length() > 0) {
            // At most the last seven entries are drawn; with ten entries, drawing starts at index
            // 3.
            int first = Math.max(0, series.length() - 7);
            // The top starts at 1, so bars never divide by zero, and all-negative or tiny values
            // still give small bars.
            double top = 1;
            for (int i = first; i < series.length(); i++) {
                top = Math.max(top, series.optJSONObject(i) == null
                        ? 0 : series.optJSONObject(i).optDouble("net", 0));
            }
            for (int i = first; i < series.length(); i++) {
                double bar = series.optJSONObject(i) == null
                        ? 0 : Math.max(0, series.optJSONObject(i).optDouble("net", 0));
                View stick = new View(c);
                // The last entry is purple so the latest day stands out from the green bars.
                stick.setBackground(Ui.shape(c, i == series.length() - 1
                        ? Ui.PURPLE : Ui.alpha(Ui.GREEN, 140), 2));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        dp(5), Math.max(dp(3), (int) (dp(30) * bar / top)));
                params.leftMargin = dp(3);
                accessory.addView(stick, params);
            }
        }

        return tileView(c, "earnings", R.drawable.oggo_linear_chart_growth, Ui.alpha(Ui.GREEN, 46),
                Ui.GREEN_TEXT, value,
                getString(R.string.hub_earnings) + " · " + getString(R.string.hub_week),
                accessory, () -> portal("PortalPathReports", "/reports"));
    }

    /** Авто из DriverProfile. Нет авто — приглашение добавить, а не пустой «—». */
    private View vehicleTile(Context c) {
        DriverProfile profile = DriverProfile.get(app);
        // Empty only when both car name and plate are blank; then the tile asks the driver to add
        // a car.
        boolean empty = profile.carName.isEmpty() && profile.plate.isEmpty();
        // The car name is preferred and the plate used when there is no name.
        String value = empty ? getString(R.string.hub_vehicle)
                : profile.carName.isEmpty() ? profile.plate : profile.carName;
        String caption = empty
                ? getString(R.string.hub_vehicle_add)
                : (profile.plate.isEmpty() ? "" : profile.plate + " · ")
                + getString(R.string.hub_vehicle_work);
        return tileView(c, "vehicle", R.drawable.oggo_bold_car, Ui.CARD2, Ui.TEXT, value, caption, null,
                () -> app.getMainNavigationController().showSelectCar());
    }

    /** Безопасность: пароль и число устройств входа; тап — настройки профиля на портале. */
    private View securityTile(Context c) {
        String caption = getString(R.string.hub_password)
                + (devices > 0 ? ", " + getString(R.string.hub_devices, devices) : "");
        return tileView(c, "security", R.drawable.oggo_linear_shield_check, Ui.alpha(Ui.BLUE, 46),
                Ui.BLUE, getString(R.string.hub_security), caption, null,
                () -> portal("PortalPathSettingsProfile", "/settings/profile"));
    }

    private FrameLayout circle(Context c, int iconRes, int backdrop, int tint, int sizeDp) {
        FrameLayout badge = new FrameLayout(c);
        badge.setBackground(oval(backdrop));
        ImageView icon = new ImageView(c);
        icon.setImageResource(iconRes);
        icon.setColorFilter(tint);
        // The icon is half the badge size, so a 36 badge holds an icon of 18, centred.
        int inner = dp(sizeDp * 0.5f);
        badge.addView(icon, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
        return badge;
    }

    // ── Документы, достижения, ссылки ────────────────────────────────────────

    /** 5 — активен, 4 — на проверке, 2 — просрочен, 3 — скоро истечёт,
        1 — не загружен, 0 — отклонён. */
    private static final int DECLINED = 0, MISSING = 1, EXPIRED = 2, EXPIRING = 3,
            REVIEW = 4, ACTIVE = 5;

    /**
     * One day in milliseconds, used for the 30-day expiry window.
     */
    private static final long DAY = 86_400_000L;

    /** Серверный статус 5 даёт «отклонён», 3 — «просрочен», 4 — «на проверке»;
        0 и 1 — как не загруженный. */
    private static int docState(JSONObject doc, long now) {
        // A null status is treated as 0.
        int status = doc.isNull("status") ? 0 : doc.optInt("status");
        JSONObject pending = doc.optJSONObject("pending_version");
        int pendingStatus = pending == null ? 0 : pending.optInt("status");
        // Checked first: a declined current or pending version wins over every other state.
        if (status == 5 || pendingStatus == 5) return DECLINED;

        // Uploaded means document_id is present and non-null.
        boolean uploaded = !doc.isNull("document_id") && doc.has("document_id");
        if (!uploaded || status == 1 || status == 0) {
            // Statuses 0 and 1 count as not uploaded. Only required documents then show as
            // missing.
            return doc.optBoolean("required") ? MISSING : -1; // -1 — не нужен: не показываем
        }
        long end = endDate(doc);
        // Expiry is checked before review, so a past-dated document with a pending version still
        // shows as expired.
        if (status == 3 || (end > 0 && end < now)) return EXPIRED;
        if (status == 4 || pendingStatus == 4) return REVIEW;
        // A document ending in under 30 days is expiring; at exactly 30 days or more it counts as
        // active.
        if (end > 0 && end - now < 30 * DAY) return EXPIRING;
        return ACTIVE;
    }

    private static long endDate(JSONObject doc) {
        String value = FinanceKit.str(doc, "end_date");
        // Needs at least ten characters in yyyy-MM-dd order. Anything shorter returns 0, which
        // callers treat as having no end date.
        if (value.length() < 10) return 0;
        try {
            Calendar cal = Calendar.getInstance();
            // Clearing first zeroes the time fields, so the result is midnight of that date in the
            // default time zone.
            cal.clear();
            cal.set(Integer.parseInt(value.substring(0, 4)),
                    Integer.parseInt(value.substring(5, 7)) - 1,
                    Integer.parseInt(value.substring(8, 10)));
            return cal.getTimeInMillis();
        } catch (RuntimeException e) {
            return 0; // кривая дата — как бессрочный
        }
    }

    /** Документы горизонтальной лентой: сначала проблемные, затем по сроку окончания. */
    private void documents(Context c) {
        JSONArray all = docs == null ? null : docs.optJSONArray("documents");
        long now = System.currentTimeMillis();
        List<JSONObject> shown = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject doc = all.optJSONObject(i);
            // Documents without type_id or with state −1, that is not required and not uploaded,
            // are left out.
            if (doc != null && doc.has("type_id") && docState(doc, now) >= 0) shown.add(doc);
        }
        // With nothing to show, the whole band is skipped, not shown empty.
        if (shown.isEmpty()) return;
        // Проблемные — первыми, внутри — ближайший срок раньше, бессрочные в конце.
        Collections.sort(shown, (first, second) -> {
            int state = docState(first, now) - docState(second, now);
            if (state != 0) return state;
            long a = endDate(first), b = endDate(second);
            // Within a state, ends 0 and 5 put the dated document first, and ends 9 and 5 put the
            // 5 first. Two zeros compare equal.
            return a == b ? 0 : a == 0 ? 1 : b == 0 ? -1 : Long.compare(a, b);
        });

        LinearLayout band = Ui.column(c);
        band.setPadding(dp(14), dp(12), 0, dp(14));
        band.setBackground(rounded(Ui.CARD, 18, true));

        LinearLayout head = Ui.row(c);
        head.setPadding(0, 0, dp(14), 0);
        head.addView(Ui.oneLine(c, getString(R.string.hub_docs), 16, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView all_ = Ui.oneLine(c, getString(R.string.hub_all), 14, Ui.PURPLE_SOFT, true);
        all_.setOnClickListener(v -> portal("PortalPathDocuments", "/documents"));
        head.addView(all_);
        band.addView(head, Ui.margins(-1, -2, 0, 0, 0, dp(10)));

        LinearLayout row = Ui.row(c);
        for (JSONObject doc : shown) {
            int state = docState(doc, now);
            LinearLayout card = Ui.column(c);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            card.setBackground(Ui.touch(c, Ui.shape(c, Ui.CARD2, 14), 14));
            // Declined, missing and expired get red, active gets green, and review and expiring
            // get orange.
            int tone = state <= EXPIRED ? Ui.RED
                    : state == ACTIVE ? Ui.GREEN : Ui.ORANGE;
            int toneText = state <= EXPIRED ? Ui.RED_TEXT
                    : state == ACTIVE ? Ui.GREEN_TEXT : Ui.ORANGE_TEXT;
            card.addView(circle(c, state == ACTIVE ? R.drawable.oggo_linear_shield_check
                    : state <= EXPIRED ? R.drawable.oggo_linear_danger_circle
                    : R.drawable.oggo_linear_document, Ui.alpha(tone, 40), toneText, 32),
                    new LinearLayout.LayoutParams(dp(32), dp(32)));
            TextView name = Ui.text(c, FinanceKit.str(doc, "name"), 13, Ui.TEXT, true);
            name.setLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(name, Ui.margins(-1, -2, 0, dp(8), 0, 0));
            card.addView(Ui.oneLine(c, docLabel(doc, state), 11.5f, toneText, true),
                    Ui.margins(-1, -2, 0, dp(4), 0, 0));

            int docType = doc.optInt("type_id"); // захват по эффективно-финальной в lambda
            // Each card opens the documents path with "/document/" and its type id appended.
            card.setOnClickListener(v -> app.getMainNavigationController().showDriversPortal(
                    MainView.getPortalPath(app, "PortalPathDocuments", "/documents")
                            + "/document/" + docType));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(128), -2);
            params.rightMargin = dp(8);
            row.addView(card, params);
        }
        band.addView(FinanceView.hscroll(c, row));
        // The band as a whole is hideable; single document cards are not.
        hideable(band, "docs");
        blocks.addView(band, Ui.margins(-1, -2, 0, dp(12), 0, 0));
    }

    private String docLabel(JSONObject doc, int state) {
        switch (state) {
            case EXPIRED:
                return getString(R.string.hub_doc_expired);
            case REVIEW:
                return getString(R.string.hub_doc_review);
            case EXPIRING: {
                String end = FinanceKit.str(doc, "end_date");
                return getString(R.string.hub_doc_until,
                        end.length() >= 10 ? end.substring(8, 10) + "." + end.substring(5, 7) : end);
            }
            case MISSING:
                return getString(R.string.hub_doc_missing);
            case DECLINED:
                return getString(R.string.hub_doc_declined);
            default:
                return getString(R.string.hub_doc_active);
        }
    }

    private String myPageLine() {
        String rating = DriverProfile.get(app).rating;
        // A null or empty rating gives the generic subtitle; otherwise the rating is put into the
        // rated line.
        return rating == null || rating.isEmpty()
                ? getString(R.string.hub_my_page_sub)
                : getString(R.string.hub_my_page_rated, rating);
    }

    private String badgesLine() {
        JSONObject summary = achievements == null ? null : achievements.optJSONObject("summary");
        int total = summary == null ? 0 : summary.optInt("total");
        // Without a summary or with a total of zero or less, the generic subtitle is shown instead
        // of an earned-of-total count.
        if (summary == null || total <= 0) return getString(R.string.hub_badges_sub);
        String line = getString(R.string.hub_badges_count,
                summary.optInt("earned"), summary.optInt("total"));
        // The next badge's title is appended only when present.
        String next = FinanceKit.str(achievements.optJSONObject("next"), "title");
        return next.isEmpty() ? line : line + " · " + getString(R.string.hub_badges_next, next);
    }

    /** Плоская ссылка с тайлом справа. */
    private void link(Context c, String block, int iconRes, String title, String subtitle, Runnable open) {
        LinearLayout link = Ui.row(c);
        link.setPadding(dp(14), dp(12), dp(14), dp(12));
        link.setBackground(Ui.touch(c, rounded(Ui.CARD, 18, true), 18));

        LinearLayout texts = Ui.column(c);
        texts.addView(Ui.oneLine(c, title, 16, Ui.TEXT, true));
        texts.addView(Ui.oneLine(c, subtitle, 13, Ui.GRAY, false), Ui.margins(-1, -2, 0, dp(3), 0, 0));
        // The text column takes the free width, pushing the icon to the right edge.
        link.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        link.addView(circle(c, iconRes, Ui.CARD2, Ui.TEXT, 40), new LinearLayout.LayoutParams(dp(40), dp(40)));
        link.setOnClickListener(v -> open.run());
        // Links are hideable under their block key, like the tiles.
        hideable(link, block);

        blocks.addView(link, Ui.margins(-1, -2, 0, dp(10), 0, 0));
    }

    private void account(Context c) {
        blockSection(getString(R.string.drawer_group_account));
        LinearLayout card = blockCard();

        // Three fixed rows open personal details, vehicle selection and settings.
        LinearLayout personal = row(card, true);
        tile(personal, R.drawable.ic_ui_user, Ui.PURPLE);
        texts(personal, getString(R.string.personal_details_title), getString(R.string.profile_personal_hint));
        chevron(personal);
        personal.setOnClickListener(v -> app.getMainNavigationController().showPersonalDetails());

        LinearLayout vehicles = row(card, true);
        tile(vehicles, R.drawable.ic_ui_car, Ui.CARD2);
        texts(vehicles, getString(R.string.vehicles_title), getString(R.string.profile_vehicles_hint));
        chevron(vehicles);
        vehicles.setOnClickListener(v -> app.getMainNavigationController().showSelectCar());

        LinearLayout settings = row(card, false);
        tile(settings, R.drawable.ic_ui_gear, Ui.CARD2);
        texts(settings, getString(R.string.menu_settings), getString(R.string.profile_settings_detail));
        chevron(settings);
        settings.setOnClickListener(v -> app.getMainNavigationController().showSettings());
    }

    /** Скрытые блоки — карточкой с кнопкой возврата у каждого. */
    private void hiddenCard(Context c) {
        List<String> hidden = WorkerScreens.hiddenProfile();
        // Only the nine keys this screen can hide are kept, so any other stored key is neither
        // listed nor counted.
        hidden.retainAll(Arrays.asList("goal", "balance", "earnings", "vehicle",
                "security", "docs", "page", "reports", "badges"));
        // No hidden blocks means no section and no card.
        if (hidden.isEmpty()) return;

        blockSection(getString(R.string.hub_hidden, hidden.size()));
        LinearLayout card = blockCard();
        for (int i = 0; i < hidden.size(); i++) {
            String block = hidden.get(i);
            // The second argument is true for every row but the last, the same pattern
            // renderOptions uses.
            LinearLayout row = row(card, i < hidden.size() - 1);
            row.setBackground(null);
            tile(row, blockIcon(block), Ui.CARD2);
            texts(row, blockTitle(block), null);

            TextView restore = label(14, Ui.PURPLE_SOFT, true);
            restore.setText(R.string.hub_restore);
            restore.setPadding(dp(8), dp(8), 0, dp(8));
            // Restoring clears the stored flag. The row itself stays until the next rebuild.
            restore.setOnClickListener(v -> WorkerScreens.setProfileHidden(app, block, false));
            row.addView(restore);
        }
    }

    private void bottom(Context c) {
        TextView exit = label(16, Ui.RED_TEXT, true);
        exit.setText(R.string.hub_logout);
        exit.setGravity(Gravity.CENTER);
        exit.setBackground(Ui.touch(c, rounded(Ui.CARD, 16, true), 16));
        // Logout needs confirmation. The cancel button has no listener and only closes the dialog.
        exit.setOnClickListener(v -> new AlertDialog.Builder(c, Ui.alertTheme())
                .setTitle(R.string.drawer_sign_out_title)
                .setMessage(R.string.drawer_sign_out_message)
                .setPositiveButton(R.string.drawer_sign_out, (dialog, which) -> app.logoutByUser())
                .setNegativeButton(R.string.drawer_cancel, null)
                .show());
        // A large top margin separates logout from the cards above it.
        blocks.addView(exit, Ui.margins(-1, dp(52), 0, dp(24), 0, 0));

        // Удаление профиля — через экран приватности.
        TextView erase = label(14.5f, Ui.RED_TEXT, false);
        erase.setText(R.string.hub_delete);
        erase.setGravity(Gravity.CENTER);
        erase.setPadding(0, dp(12), 0, dp(12));
        erase.setOnClickListener(v -> app.getMainNavigationController().showPrivacy());
        blocks.addView(erase, new LinearLayout.LayoutParams(-1, -2));

        String version = "";
        // If the package lookup fails, the version line stays empty rather than breaking the
        // render.
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        TextView versionView = label(12, Ui.GRAY, false);
        versionView.setText(version);
        versionView.setGravity(Gravity.CENTER);
        blocks.addView(versionView, new LinearLayout.LayoutParams(-1, -2));
    }

    // ── Опции авто ───────────────────────────────────────────────────────────

    private void loadOptions() {
        try {
            // The options task result is handled on the UI thread. Nothing is drawn until it
            // arrives.
            app.getDriverOptions().NextOnUI(new TaskRunnable<TaskResult<DriverOptionsResponse>, Void>() {
                @Override protected Void run(TaskResult<DriverOptionsResponse> input) {
                    // A result that arrives after detachment is ignored, and optionsLoaded stays
                    // as it was.
                    if (getContext() == null) return null;
                    List<DriverOptions> loaded = new ArrayList<>();
                    // Without a usable result the list becomes empty but is still marked loaded,
                    // so no section is drawn.
                    if (ProfileLoadState.hasResult(input)) {
                        SparseArray<DriverOptions> raw = input.getResult().getDriverOptions();
                        // A null array is treated as empty.
                        for (int i = 0; raw != null && i < raw.size(); i++) {
                            DriverOptions option = raw.valueAt(i);
                            // Служебные коды вместо имён не показываем.
                            if (!ProfileRules.isCodeName(option.name())) loaded.add(option);
                        }
                    }
                    options = loaded;
                    optionsLoaded = true;
                    // Rebuilds the blocks so the options section appears with the loaded list.
                    renderBlocks();
                    return null;
                }
            });
        } catch (IllegalStateException sessionGone) {
            options = new ArrayList<>(); // секция просто не появится
        }
    }

    private void renderOptions(Context c) {
        // Nothing is shown before loading, after a failed load or when no option has a displayable
        // name.
        if (!optionsLoaded || options == null || options.isEmpty()) return;

        DriverProfile profile = DriverProfile.get(app);
        // The section title names the car when the profile has one.
        blockSection(profile.carName.isEmpty()
                ? getString(R.string.profile_options)
                : getString(R.string.profile_options_of, profile.carName));
        LinearLayout card = blockCard();
        for (int i = 0; i < options.size(); i++) {
            DriverOptions option = options.get(i);
            LinearLayout row = row(card, i < options.size() - 1);
            tile(row, optionIcon(option.name()), optionColor(option.name()));
            texts(row, option.name(), null);
            toggle(row, option.enabled(), (button, on) -> {
                // Без сессии переключить нельзя — возвращаем переключатель.
                option.enabled(on);
                try {
                    app.updateDriverOption(option.id(), on);
                } catch (IllegalStateException sessionGone) {
                    // When the session is gone, both the model and the switch are put back and a
                    // short offline toast explains it.
                    option.enabled(!on);
                    button.setChecked(!on);
                    Toast.makeText(requireContext(), R.string.profile_option_offline, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static int optionIcon(String name) {
        // A null name becomes empty and gets the default icon. Matching is case-insensitive with a
        // locale-independent lower-casing, and the first match wins, so "child seat price" gets
        // the seat icon.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.contains("child") || n.contains("seat") || n.contains("кресл")) return R.drawable.ic_ui_seat;
        if (n.contains("animal") || n.contains("pet") || n.contains("живот")) return R.drawable.ic_ui_paw;
        if (n.contains("sign") || n.contains("табличк")) return R.drawable.ic_ui_sign;
        if (n.contains("charge") || n.contains("price") || n.contains("fix") || n.contains("цен")) return R.drawable.ic_ui_money;
        return R.drawable.ic_ui_option;
    }

    private static int optionColor(String name) {
        // The colour is derived from the icon, so the two always agree, and anything that is not
        // matched falls back to the card colour.
        int icon = optionIcon(name);
        if (icon == R.drawable.ic_ui_seat) return 0xFF2F6FD6;
        if (icon == R.drawable.ic_ui_paw) return 0xFFC0702A;
        if (icon == R.drawable.ic_ui_sign) return 0xFF2A9D6A;
        if (icon == R.drawable.ic_ui_money) return Ui.PURPLE;
        return Ui.CARD2;
    }
}
