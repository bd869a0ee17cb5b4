// Stand-in for the MapLibre renderer, which can't run under Robolectric (native code): loaded
// ahead of the real library in the tests and the start; only what the app calls, no rendering.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.types.Formatted;

public class SymbolLayer extends Layer {
    private Expression filter;

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public SymbolLayer withFilter(Expression filter) {
        this.filter = filter;
        return this;
    }

    /** The text-field set on the layer; an empty value when none was. */
    @SuppressWarnings("unchecked")
    public PropertyValue<Formatted> getTextField() {
        PropertyValue<?> value = properties.get("text-field");
        return value != null ? (PropertyValue<Formatted>) value : new PropertyValue<>("text-field", null);
    }
}
