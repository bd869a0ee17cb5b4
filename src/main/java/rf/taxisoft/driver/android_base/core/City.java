/*
 * Wraps a protobuf geo area as a city with an id and a boundary polygon. It answers whether a
 * point lies inside that polygon. save() builds the same kind of message back from the id and the
 * polygon's points.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.geometry.Polygon;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class City {
    public int getId() {
        return _id;
    }

    public City(Objects.GeoArea area) {
        _id = area.getId();
        _polygon = new Polygon(area.getPointsList());
    }

    public boolean isIn(double x, double y) {
        return _polygon.isPointIn(x, y);
    }

    public Objects.GeoArea save() {
        return Objects.GeoArea.newBuilder()
                .setId(_id)
                .addAllPoints(_polygon.save())
                .build();
    }


    private final int _id;
    private final Polygon _polygon;
}
