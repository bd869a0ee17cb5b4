package rf.taxisoft.driver.android_base.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

// Folds a set of bodies inside a host view, by a vertical drag or programmatically,
// and settles at the end a fling points to or the nearer end.
//
// Bodies are plain layouts tagged with the fold state they are shown in (whenFolded);
// each one's height follows the fold fraction.
public final class SheetFold {

    public interface Listener {
        // Called on every change of the fold fraction.
        default void onFraction(float fraction) { }

        // Called once the fold has come to rest; changed tells whether the folded
        // state differs from the one the move started from.
        void onSettled(boolean folded, boolean changed);
    }

    // A body whose measured height is its natural height scaled by how much of it
    // is shown.
    public static final class Body extends LinearLayout {
        private final boolean whenFolded;

        private final boolean fades;
        private float shown = 1f;
        private int natural;

        Body(Context context, boolean whenFolded, boolean fades) {
            super(context);
            this.whenFolded = whenFolded;
            this.fades = fades;
            setOrientation(VERTICAL);
            // Children below the reduced height are cut off instead of drawing outside the body.
            setClipChildren(true);
        }

        void setShown(float shown) {
            if (shown == this.shown) return;
            this.shown = shown;
            // INVISIBLE rather than GONE keeps the body measured at 0, so natural and range() stay
            // current.
            setVisibility(shown > 0f ? VISIBLE : INVISIBLE);
            if (fades) setAlpha(shown);
            // The height depends on shown, so a new layout pass is needed.
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure the natural height, then report it scaled by the shown share.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            natural = getMeasuredHeight();
            // A natural height of 200 px shown at 0.25 measures 50 px.
            setMeasuredDimension(getMeasuredWidth(), Math.round(natural * shown));
        }
    }

    // The host's own touch dispatch.
    public interface Dispatch {
        boolean dispatch(MotionEvent event);
    }

    private final View host;
    private final Listener listener;
    private final List<Body> bodies = new ArrayList<>();

    private boolean folded;
    private float fraction;
    private ValueAnimator settling;

    private final int slop;
    // Minimum fling velocity, in pixels per second, that decides the settle direction.
    private final int minFling;

    // Gesture state, per touch sequence.
    private boolean dragging;
    private boolean decided;
    private boolean childOwns;
    private float downX, downY, lastY;
    // The folded state the current move started from.
    private boolean wasFolded;
    private VelocityTracker velocity;

    public SheetFold(View host, boolean startFolded, Listener listener) {
        this.host = host;
        this.listener = listener;
        this.folded = startFolded;
        this.fraction = startFolded ? 0f : 1f;

        ViewConfiguration vc = ViewConfiguration.get(host.getContext());
        slop = vc.getScaledTouchSlop();
        // 600 dp/s in pixels; at a density of 2.75 that is 1650 px/s.
        minFling = Math.round(host.getResources().getDisplayMetrics().density * 600f);
    }

    // ===== Queries =====

    public boolean isFolded() { return folded; }
    public boolean isMoving() { return dragging || settling != null; }

    // ===== Bodies =====

    public void clearBodies() { bodies.clear(); }

    public Body body(boolean whenFolded) {
        // Bodies shown when folded also fade.
        Body body = new Body(host.getContext(), whenFolded, whenFolded);
        // A new body starts at the share matching the current fraction, not fully shown.
        body.setShown(shown(body));
        bodies.add(body);
        return body;
    }

    // ===== Fold state =====

    public static float chevronRotation(float foldFraction) {
        return SheetMotion.foldChevron(foldFraction);
    }

    public float fraction() { return fraction; }

    public void setFolded(boolean folded, boolean animate) {
        if (!animate) {
            // An immediate jump cancels any settle and drag and never fires onSettled.
            stopSettling();
            dragging = false;
            this.folded = folded;
            this.fraction = folded ? 0f : 1f;
            apply();
            return;
        }
        // A drag in progress is left alone: its release decides the state.
        if (dragging) return;
        // Recorded so onSettled can report whether the state actually changed.
        wasFolded = this.folded;
        settleTo(folded ? 0f : 1f);
    }

    public void toggle() {
        setFolded(!folded, true);
    }

    public void stop() {
        if (settling != null) {
            // Jump to the current state without firing the settle callbacks.
            float target = folded ? 0f : 1f;
            stopSettling();
            fraction = target;
            apply();
        }
        dragging = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    // ===== The host's hands =====

    // A child has claimed the current gesture; the fold will not take it over, unless
    // a drag is already under way.
    public void childOwnsGesture() {
        if (!dragging) childOwns = true;
    }

    // ===== Touch arbitration =====

    // Every touch of the host passes through here. A press during a settle catches the
    // fold. Otherwise, once the finger passes the slop, a mostly horizontal move goes to
    // the children, and a clearly vertical one becomes a fold drag when the fold can
    // move that way (opening only when the host is scrolled to its top); the children
    // then get a cancel.
    public boolean dispatchTouchEvent(MotionEvent ev, Dispatch raw) {
        int action = ev.getActionMasked();

        // ACTION_DOWN resets all per-sequence state.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = lastY = ev.getRawY();
            decided = false;
            childOwns = false;
            dragging = false;
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            // The fraction stays where the animation left it, and wasFolded stays the value from
            // the start of the settle. The down is not passed to the children.
            if (settling != null) {
                // Catch the running settle and continue as a drag.
                stopSettling();
                dragging = true;
                decided = true;
                track(ev);
                disallowParents();
                return true;
            }
        }

        track(ev);

        if (dragging) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    fraction = SheetMotion.foldFraction(
                            fraction, lastY - ev.getRawY(), range());
                    lastY = ev.getRawY();
                    apply();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float vy = 0f;
                    // A cancel has no meaningful velocity, so it settles to the nearer end.
                    if (velocity != null && action == MotionEvent.ACTION_UP) {
                        velocity.computeCurrentVelocity(1000);
                        // Positive is up.
                        vy = -velocity.getYVelocity();
                    }
                    release(vy);
                    return true;
                default:
                    return true;
            }
        }

        if (action == MotionEvent.ACTION_MOVE && !decided && !childOwns && !bodies.isEmpty()) {
            float dx = ev.getRawX() - downX;
            float dy = ev.getRawY() - downY;
            // Horizontal wins ties. Once decided, the fold ignores the rest of the sequence.
            if (Math.abs(dx) > slop && Math.abs(dx) >= Math.abs(dy)) {
                decided = true;
            } else if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx) * 1.5f) {
                decided = true;
                // Down opens only while not fully open and the host is at its top;
                // up folds while not fully folded.
                boolean pressOwns = dy > 0f ? fraction > 0f && !host.canScrollVertically(-1)
                                            : fraction < 1f;
                // With a range of 0 or less a drag cannot move anything.
                if (pressOwns && range() > 0) {
                    dragging = true;
                    wasFolded = folded;
                    lastY = ev.getRawY();
                    // The children get a copy as a cancel so they drop pressed and scrolling
                    // state.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    raw.dispatch(cancel);
                    cancel.recycle();
                    // Stops ancestors such as scroll containers from stealing the drag.
                    disallowParents();
                    return true;
                }
            }
        }

        boolean handled = raw.dispatch(ev);

        // The tracker is released at the end of every sequence the fold did not drag.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (velocity != null) {
                velocity.recycle();
                velocity = null;
            }
        }
        return handled;
    }

    // Feeds the tracker in raw screen coordinates, since the host may move under the finger.
    private void track(MotionEvent ev) {
        if (velocity == null) return;
        MotionEvent raw = MotionEvent.obtain(ev);
        // A view at screen y = 300 with a touch at local y = 50 is fed to the tracker at 350.
        raw.offsetLocation(ev.getRawX() - ev.getX(), ev.getRawY() - ev.getY());
        velocity.addMovement(raw);
        raw.recycle();
    }

    private void disallowParents() {
        ViewParent parent = host.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    }

    private void release(float vy) {
        dragging = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        settleTo(SheetMotion.foldSettlesUnfolded(fraction, vy, range(), minFling) ? 1f : 0f);
    }

    // ===== Rendering =====

    // Share of a body that is shown at the current fraction.
    private float shown(Body body) {
        return body.whenFolded ? 1f - fraction : fraction;
    }

    // Height the fold travels: natural heights of the unfolded bodies minus those of
    // the folded ones.
    private int range() {
        int total = 0;
        // Unfolded bodies totalling 300 px and a folded body of 80 px give a range of 220. The
        // result can be 0 or negative.
        for (Body b : bodies) total += b.whenFolded ? -b.natural : b.natural;
        return total;
    }

    private void apply() {
        for (Body b : bodies) b.setShown(shown(b));
        // Fires on every application, including the final one in finish().
        listener.onFraction(fraction);
    }

    private void stopSettling() {
        if (settling == null) return;
        // Listeners are removed first, because cancel() would otherwise reach onAnimationEnd and
        // fire finish() and onSettled.
        settling.removeAllListeners();
        settling.cancel();
        settling = null;
    }

    // ===== Settle =====

    private void settleTo(float target) {
        stopSettling();
        float from = fraction;
        // With no distance to cover there is no animation, but onSettled still fires.
        if (from == target) {
            finish(target);
            return;
        }
        settling = ValueAnimator.ofFloat(from, target);
        settling.setDuration(SheetMotion.foldDuration(from, target));
        settling.setInterpolator(new DecelerateInterpolator(1.5f));
        settling.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            apply();
        });
        settling.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                settling = null;
                finish(target);
            }
        });
        settling.start();
    }

    private void finish(float target) {
        settling = null;
        fraction = target;
        // Only exactly 0 counts as folded; settle targets are always 0 or 1.
        folded = target == 0f;
        apply();
        listener.onSettled(folded, folded != wasFolded);
    }
}
