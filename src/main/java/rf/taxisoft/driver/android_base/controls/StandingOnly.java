package rf.taxisoft.driver.android_base.controls;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import rf.taxisoft.driver.android_base.core.utils.DriveMotion;

/** Hides registered views while DriveMotion reports movement; registrations are kept weak. */
public final class StandingOnly
{
    /**
     * Weak keys let a registered view be collected once nothing else holds it. The value is
     * whether the view should show when not moving.
     */
    private static final Map<View, Boolean> views = new WeakHashMap<>();
    private static boolean listening;

    /** Reapplies the visibility of every registered view when the motion state changes. */
    private static final DriveMotion.Listener listener = moving ->
    {
        // Iterates a snapshot of the entries rather than the live map.
        for (Map.Entry<View, Boolean> entry : new ArrayList<>(views.entrySet()))
            apply(entry.getKey(), entry.getValue());
    };

    private StandingOnly()
    {
    }

    /** Registers a view, taking its current visibility as whether it should be shown. */
    public static <T extends View> T add(T view)
    {
        // A view that is INVISIBLE or GONE at registration is recorded as hidden.
        setShown(view, view.getVisibility() == View.VISIBLE);
        return view;
    }

    /** Sets whether {@code view} should be shown; it stays hidden while moving. */
    public static void setShown(View view, boolean shown)
    {
        // The motion listener is registered lazily on first use and never removed.
        if (!listening)
        {
            DriveMotion.addListener(listener);
            listening = true;
        }
        // The wanted state is stored apart from the actual visibility, so stopping restores it.
        views.put(view, shown);
        apply(view, shown);
    }

    private static void apply(View view, boolean shown)
    {
        if (view == null) return;
        // Hiding uses GONE, so hidden views give up their layout space.
        int visibility = (shown && !DriveMotion.isMoving()) ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != visibility) view.setVisibility(visibility);
    }
}
