/*
 * Lays a full-size host FrameLayout over an activity's content view and runs a minimized-call
 * strip in it, fed by the native ongoing-call source. When the strip shows, hides or changes
 * height, or window insets change, a shared runnable sets the optional top view's top margin to
 * the part of the strip height that exceeds the top system-bar or cutout inset. attach returns
 * null if it cannot set this up, and detach stops the strip.
 */
package rf.taxisoft.driver.android_base.chats;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;

import one.sozv.chatkit.SozvMinimizedCall;
import one.sozv.chatkit.call.NativeOngoingCallSource;

/**
 * Shows the minimized-call strip over an activity's content and pushes the
 * given top view down by the part of the strip that extends past the top inset.
 */
public final class CallStrip {
    private static final String TAG = "OGGOChats";

    private final SozvMinimizedCall call;

    private CallStrip(SozvMinimizedCall call) {
        this.call = call;
    }

    @Nullable
    public static CallStrip attach(@NonNull Activity activity, @Nullable View topBackground) {
        // Not available below API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return null;
        try {
            FrameLayout host = new FrameLayout(activity);
            content.addView(host, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // One-element arrays act as mutable holders the lambdas can share: the latest top
            // inset and the strip object, which exists only after its own constructor has taken
            // the callbacks.
            int[] hostInset = new int[]{0};
            SozvMinimizedCall[] boxed = new SozvMinimizedCall[1];
            Runnable syncBackground = () -> {
                SozvMinimizedCall value = boxed[0];
                if (value == null || topBackground == null) return;
                int stripHeight = value.isStripShown() ? value.getStrip().getView().getHeight() : 0;
                // For a 120 px strip under an 80 px top inset the margin is 40; a hidden strip or
                // one shorter than the inset gives 0.
                int extra = Math.max(0, stripHeight - hostInset[0]);
                ViewGroup.LayoutParams raw = topBackground.getLayoutParams();
                if (raw instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) raw;
                    // Layout params are set only when the margin changes, so the layout this
                    // triggers does not cause repeated updates.
                    if (params.topMargin != extra) {
                        params.topMargin = extra;
                        topBackground.setLayoutParams(raw);
                    }
                }
            };
            SozvMinimizedCall created = new SozvMinimizedCall(
                    activity,
                    host,
                    NativeOngoingCallSource.INSTANCE,
                    null,
                    () -> NativeCalls.language(activity),
                    null,
                    ignored -> {
                        host.post(() -> {
                            syncBackground.run();
                        });
                        return Unit.INSTANCE;
                    }
            );
            boxed[0] = created;
            created.getStrip().getView().addOnLayoutChangeListener(
                    (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        // Only a height change matters; a strip that moves without resizing leaves
                        // the margin as it is.
                        if (bottom - top != oldBottom - oldTop) host.post(syncBackground);
                    });
            // Remember the top inset so only the strip height beyond it shifts the view.
            ViewCompat.setOnApplyWindowInsetsListener(host, (view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout());
                hostInset[0] = bars.top;
                created.applyInsets(bars.left, bars.top, bars.right);
                host.post(syncBackground);
                // Insets are returned unconsumed, so the activity's own views still receive them.
                return insets;
            });
            // Asks for insets right away so the first margin is computed without waiting for the
            // next change.
            ViewCompat.requestApplyInsets(host);
            created.start();
            return new CallStrip(created);
        } catch (RuntimeException exception) {
            Log.w(TAG, "call strip", exception);
            return null;
        }
    }

    /**
     * Stops the strip; a runtime failure is logged and not thrown to the caller.
     */
    public void detach() {
        try {
            call.stop();
        } catch (RuntimeException exception) {
            Log.w(TAG, "call strip stop", exception);
        }
    }
}
