// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** The map's view: draws nothing, holds the map and passes taps to it. */
public class MapView extends FrameLayout {
    final MapLibreMap map;
    private final List<OnDidFailLoadingMapListener> failListeners = new ArrayList<>();
    private float downX;
    private float downY;

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        map = new MapLibreMap(this, options);
    }

    /** Kept only: the stand-in loads no style from the network, so loading never fails. */
    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.click(new PointF(event.getX(), event.getY()));
        }
        return true;
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }
}
