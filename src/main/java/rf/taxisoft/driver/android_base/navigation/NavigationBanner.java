/*
 * Shows the running trip navigation as a purple card, either inside a map screen's top block or
 * pinned over an activity's root layout. Each card subscribes to the shared navigation session. On
 * every state change it re-renders the arrow, the distances and the instruction. Visibility
 * follows one rule: the session must be running, and an attached banner also needs no inline card
 * to be visible. Two static sets link the two kinds: inline cards join inlineShown while on a
 * window, and each change re-renders every banner in attached. When an attached card's height or
 * visibility changes, place moves the given content view's top margin so the content sits below
 * the card.
 */
package rf.taxisoft.driver.android_base.navigation;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.lansania.navigation.NavManeuver;
import org.lansania.navigation.NavProgress;
import org.lansania.navigation.NavRoute;
import org.lansania.navigation.NavigationSession;
import org.lansania.navigation.NavigationSessionObserver;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * The turn-by-turn banner while trip navigation runs: the next maneuver's arrow, the distance to
 * it, the instruction, and the distance, time and arrival still ahead; a speaker button mutes the
 * voice.
 *
 * Map screens put an {@link #inline} banner into their top block. Elsewhere the banner
 * {@link #attach}ed to an activity shows at the top of its root and pushes the content down; it
 * stays hidden while an inline banner is on screen, so the two never show together.
 */
public final class NavigationBanner {

    /** Inline banners currently attached to a window. */
    private static final Set<Card> inlineShown = new CopyOnWriteArraySet<>();
    /** Attached banners, told when an inline banner comes or goes. */
    private static final Set<NavigationBanner> attached = new CopyOnWriteArraySet<>();

    /**
     * The layout the card is added to on attach and removed from on detach.
     */
    private final RelativeLayout root;
    /**
     * The view pushed down below the card through its top margin; it may be null, and then nothing
     * is moved.
     */
    private final View content;
    private final Card card;

    private NavigationBanner(RelativeLayout root, View content, Card card) {
        this.root = root;
        this.content = content;
        this.card = card;
    }

    /**
     * Adds the banner over {@code root} (top, full width) and moves {@code content} below it
     * while it shows.
     */
    public static NavigationBanner attach(Activity activity, RelativeLayout root, View content) {
        // Built with inline false, so this card hides whenever an inline card is visible on
        // screen.
        Card card = new Card(activity, false);
        int margin = Ui.dp(activity, 10);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Side margins use the full value and top and bottom use half of it in pixels; for
        // example, 30 px gives 30 at the sides and 15 above and below.
        lp.setMargins(margin, margin / 2, margin, margin / 2);
        root.addView(card, lp);
        NavigationBanner banner = new NavigationBanner(root, content, card);
        // Lets render schedule place when the card's visibility flips; inline cards leave this
        // null.
        card.owner = banner;
        // Only a height change re-places the content, because the margin depends on the card's
        // height and not on its width or position.
        card.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot) banner.place();
        });
        // Registered before the first render, so later inline changes reach this banner.
        attached.add(banner);
        // Renders at once; refresh also subscribes to the session when the card is already on a
        // window.
        card.refresh();
        return banner;
    }

    /** A banner for a map screen's top block; it hides itself while navigation is off. */
    public static View inline(Context context) {
        return new Card(context, true);
    }

    /** Stops the banner and removes it from the activity. */
    public void detach() {
        // Leaving the set first stops inline changes from re-rendering a card that is being
        // removed.
        attached.remove(this);
        card.owner = null;
        // stop is guarded by observing, so the second call from onDetachedFromWindow after
        // removeView does nothing.
        card.stop();
        root.removeView(card);
        // Returns the content to the top of the root now that no card covers it.
        setContentTop(0);
    }

    /** Pushes the content below the banner while it shows. */
    private void place() {
        // The card height plus a 10 dp gap while visible, else 0. For example, a 120 px card with
        // dp(10) = 30 px puts the content top at 150. Before the first layout the height is 0, and
        // the layout listener corrects it once the card is measured.
        int height = card.getVisibility() == View.VISIBLE ? card.getHeight() + Ui.dp(card.getContext(), 10) : 0;
        setContentTop(height);
    }

    private void setContentTop(int top) {
        if (content == null) return;
        // Only margin-capable params can carry the offset; other params leave the content where it
        // is.
        ViewGroup.LayoutParams raw = content.getLayoutParams();
        if (raw instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) raw;
            // setLayoutParams starts a new layout pass, so it is skipped when the margin already
            // matches.
            if (params.topMargin != top) {
                params.topMargin = top;
                content.setLayoutParams(params);
            }
        }
    }

    /** Whether a map screen shows its own banner now. */
    private static boolean inlineOnScreen() {
        // A registered card counts only if it is visible and its parent is shown up the whole view
        // tree. An inline card inside a hidden screen therefore does not suppress the attached
        // banners.
        for (Card card : inlineShown)
            if (card.getVisibility() == View.VISIBLE && card.getParent() instanceof View
                    && ((View) card.getParent()).isShown()) return true;
        return false;
    }

    private static void inlineChanged() {
        // Each attached banner re-reads inlineOnScreen in render and shows or hides itself.
        for (NavigationBanner banner : attached) banner.card.refresh();
    }

    /** The banner view; it follows the shared navigation session while attached to a window. */
    private static final class Card extends LinearLayout implements NavigationSessionObserver {
        /**
         * True for a map screen's own card; false for a banner attached to an activity.
         */
        private final boolean inline;
        private final TripNavigation navigation;
        private final ImageView arrow;
        private final TextView distance;
        private final TextView instruction;
        private final TextView rest;
        private final ImageView mute;
        /**
         * The attached banner this card belongs to, whose content it shifts; null for inline cards
         * and after detach.
         */
        private NavigationBanner owner;
        /**
         * Tracks the session subscription so addObserver and removeObserver each run once per
         * subscription.
         */
        private boolean observing;

        Card(Context context, boolean inline) {
            super(context);
            this.inline = inline;
            this.navigation = TripNavigation.get(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(10), dp(10), dp(6), dp(10));
            setBackground(Ui.shape(context, Ui.PURPLE, 18));
            setElevation(dp(4));
            setClickable(true);
            // Starts hidden; render shows the card once the session runs.
            setVisibility(GONE);

            arrow = new ImageView(context);
            arrow.setColorFilter(Ui.ON_ACCENT);
            arrow.setPadding(dp(6), dp(6), dp(6), dp(6));
            arrow.setBackground(Ui.shape(context, Ui.alpha(Ui.ON_ACCENT, 40), 12));
            arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(arrow, new LayoutParams(dp(48), dp(48)));

            LinearLayout texts = Ui.column(context);
            LinearLayout head = Ui.row(context);
            distance = Ui.oneLine(context, "", 20, Ui.ON_ACCENT, true);
            head.addView(distance);
            instruction = Ui.oneLine(context, "", 16, Ui.ON_ACCENT, true);
            head.addView(instruction, Ui.margins(0, -2, dp(8), 0, 0, 0));
            ((LayoutParams) instruction.getLayoutParams()).weight = 1;
            texts.addView(head, new LayoutParams(-1, -2));
            rest = Ui.oneLine(context, "", 13, Ui.alpha(Ui.ON_ACCENT, 210), false);
            texts.addView(rest, Ui.margins(-1, -2, 0, dp(3), 0, 0));
            addView(texts, Ui.margins(0, -2, dp(12), 0, dp(4), 0));
            ((LayoutParams) texts.getLayoutParams()).weight = 1;

            mute = new ImageView(context);
            mute.setImageResource(R.drawable.ic_ui_volume);
            mute.setColorFilter(Ui.ON_ACCENT);
            mute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mute.setPadding(dp(10), dp(10), dp(10), dp(10));
            mute.setBackground(Ui.touch(context, Ui.shape(context, 0, 22), 22));
            mute.setOnClickListener(v -> {
                // Toggles the stored mute setting and renders right away, so the button's dimming
                // changes without waiting for a session event.
                navigation.setMuted(!navigation.isMuted());
                render();
            });
            addView(mute, new LayoutParams(dp(44), dp(44)));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // refresh may already have subscribed an attached card, so this avoids a second
            // registration.
            if (!observing) {
                navigation.session().addObserver(this);
                observing = true;
            }
            if (inline) {
                // Registering an inline card makes attached banners re-render and hide while it is
                // visible.
                inlineShown.add(this);
                inlineChanged();
            }
            render();
        }

        @Override
        protected void onDetachedFromWindow() {
            stop();
            // remove answers true only when the card was registered, so attached banners are told
            // only once.
            if (inline && inlineShown.remove(this)) inlineChanged();
            super.onDetachedFromWindow();
        }

        void stop() {
            if (observing) {
                navigation.session().removeObserver(this);
                observing = false;
            }
        }

        void refresh() {
            // Only attached cards subscribe here, and only when already on a window; inline cards
            // subscribe only in onAttachedToWindow.
            if (!observing && !inline && isAttachedToWindow()) {
                navigation.session().addObserver(this);
                observing = true;
            }
            render();
        }

        @Override
        public void onNavigationStateChanged(NavigationSession session) {
            render();
        }

        private void render() {
            NavigationSession session = navigation.session();
            // Inline cards show whenever the session runs; attached ones show only while no inline
            // card is visible on screen.
            boolean show = session.isRunning() && (inline || !inlineOnScreen());
            int visibility = show ? VISIBLE : GONE;
            if (getVisibility() != visibility) {
                setVisibility(visibility);
                // Posted so place reads the card's size after the new visibility has been laid
                // out.
                if (owner != null) post(owner::place);
                // Posted rather than called, so attached banners re-render after this render has
                // finished.
                if (inline) post(NavigationBanner::inlineChanged);
            }
            if (!show) return;

            Context context = getContext();
            NavRoute route = session.getRoute();
            NavProgress progress = session.getProgress();
            mute.setAlpha(navigation.isMuted() ? 0.45f : 1f);
            mute.setContentDescription(context.getString(R.string.settings_voice));
            // A running session with no route yet shows a straight arrow, the trip title (or the
            // channel name when the title is empty) and the building text.
            if (route == null) {
                // Still locating or building the route.
                arrow.setImageResource(R.drawable.ic_nav_straight);
                distance.setText("");
                String title = navigation.title();
                instruction.setText(title == null || title.isEmpty() ? context.getString(R.string.navigation_channel) : title);
                rest.setText(R.string.nav_building);
                setContentDescription(context.getString(R.string.nav_building));
                return;
            }
            List<NavManeuver> maneuvers = route.getManeuvers();
            // With no progress yet, the first maneuver is used. An index outside the list also
            // falls back to the first: for example, with 5 maneuvers, index 3 picks the fourth,
            // while 5 or -1 pick the first. An empty list gives null, which yields the default
            // icon and an empty instruction.
            int index = progress == null ? 0 : progress.getUpcomingManeuverIndex();
            NavManeuver maneuver = index >= 0 && index < maneuvers.size() ? maneuvers.get(index)
                    : maneuvers.isEmpty() ? null : maneuvers.get(0);
            arrow.setImageResource(NavigationFormat.icon(maneuver == null ? null : maneuver.getSymbol()));
            // With no progress yet, the maneuver distance shows as 0, and the totals below come
            // from the route itself.
            double toManeuver = progress == null ? 0 : progress.getDistanceToManeuver();
            distance.setText(NavigationFormat.distance(context, toManeuver));
            String[] parts = NavigationFormat.splitInstruction(
                    Latin.of(maneuver == null ? "" : maneuver.getInstruction()));
            // The two parts are joined with a space, or only the first part is shown when the
            // second is empty.
            instruction.setText(parts[1].isEmpty() ? parts[0] : parts[0] + " " + parts[1]);
            double remaining = progress == null ? route.getTotalDistance() : progress.getDistanceRemaining();
            double seconds = progress == null ? route.getTotalTime() : progress.getTimeRemaining();
            // The arrival is the current time plus the remaining seconds; for example, 600 s gives
            // now + 600000 ms. An empty result drops the arrival part of the line.
            String eta = NavigationFormat.arrival(System.currentTimeMillis() + seconds * 1000);
            String line = NavigationFormat.distance(context, remaining)
                    + " · " + NavigationFormat.duration(context, seconds)
                    + (eta.isEmpty() ? "" : " · " + context.getString(R.string.nav_arrive, eta));
            // An off-route session puts the rerouting text in front of the remaining-distance
            // line.
            if (progress != null && progress.getOffRoute())
                line = context.getString(R.string.nav_rerouting) + " · " + line;
            rest.setText(line);
            // Screen readers get the whole banner as one sentence, because the arrow is excluded
            // from accessibility.
            setContentDescription(distance.getText() + " " + instruction.getText() + ". " + line);
        }

        private int dp(float value) {
            return Ui.dp(getContext(), value);
        }
    }
}
