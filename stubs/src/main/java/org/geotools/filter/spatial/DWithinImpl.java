// Stand-in for the GeoTools class DWithinImpl, which is not served by the registries of this build (see the class comment).
package org.geotools.filter.spatial;

import org.geotools.filter.GeometryFilterImpl;
import org.locationtech.jts.geom.Geometry;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.spatial.DWithin;

/**
 * Stand-in for the GeoTools class DWithinImpl, which is not served by the registries of this
 * build: true when the two geometries are within the distance of each other, measured on the
 * plane in the units of their coordinates.
 */
public class DWithinImpl extends GeometryFilterImpl implements DWithin {
    protected final double distance;
    protected final String units;

    public DWithinImpl(Expression expression1, Expression expression2, double distance, String units, MatchAction matchAction) {
        super(expression1, expression2, matchAction);
        this.distance = distance;
        this.units = units;
    }

    @Override
    protected boolean evaluate(Geometry left, Geometry right) {
        return left.isWithinDistance(right, distance);
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public String getDistanceUnits() {
        return units;
    }
}
