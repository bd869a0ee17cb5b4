// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Hosts a MapView; map-ready callbacks run on the main loop once the view exists. */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private MapLibreMapOptions options = new MapLibreMapOptions();
    private MapView mapView;

    public static SupportMapFragment newInstance(MapLibreMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext(), options);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        main.post(this::deliver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        main.removeCallbacksAndMessages(null);
        mapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (mapView != null) main.post(this::deliver);
    }

    private void deliver() {
        if (mapView == null) return;
        List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
        callbacks.clear();
        for (OnMapReadyCallback callback : ready) callback.onMapReady(mapView.map);
    }
}
