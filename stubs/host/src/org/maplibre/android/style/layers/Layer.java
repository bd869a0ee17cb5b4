// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A style layer: keeps its source and the properties set on it, by name. PropertyFactory,
 * PropertyValue and Expression are the library's own (plain Java).
 */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value);
    }
}
