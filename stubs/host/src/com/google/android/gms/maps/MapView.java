// Stand-in for Google's map engine (Play services maps), which can't run under Robolectric (it needs
// Google Play services): loaded ahead of the real library in the tests and the start; only what the
// app calls, keeping what it is given, drawing nothing (the model classes, LatLng..., are the real ones).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's view: draws nothing, holds the map and passes taps to it. As the library's, it hands
 * out the map (on the main loop) once onCreate has run, and no more after onDestroy.
 */
public class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean created;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (created) main.post(this::deliver);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        main.post(this::deliver);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        created = false;
        callbacks.clear();
        main.removeCallbacksAndMessages(null);
    }

    private void deliver() {
        if (!created) return;
        List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        for (OnMapReadyCallback callback : ready) callback.onMapReady(map);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.click(event.getX(), event.getY());
        }
        return true;
    }
}
