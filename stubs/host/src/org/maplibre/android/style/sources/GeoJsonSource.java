// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

/** Keeps the last features the app set. */
public final class GeoJsonSource extends Source {
    private FeatureCollection features;

    public GeoJsonSource(String id) {
        super(id);
    }

    public final void setGeoJson(FeatureCollection features) {
        this.features = features;
    }

    /** All features set; the filter is not applied. */
    public final List<Feature> querySourceFeatures(Expression filter) {
        return features == null || features.features() == null ? new ArrayList<>() : new ArrayList<>(features.features());
    }
}
