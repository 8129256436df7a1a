package com.daltetra.dip.dataflow.exec.geojoin;

import net.sf.geographiclib.Geodesic;

import org.geotools.filter.spatial.DWithinImpl;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;
import org.opengis.filter.expression.Expression;

/**
 * DWITHIN on (longitude, latitude) geometries: true when the geodesic distance on the WGS84
 * ellipsoid between the two geometries is at most the distance, in meters.
 */
public class GeodesicDwithin extends DWithinImpl {

    public GeodesicDwithin(Expression geometry1, Expression geometry2, double distance, String units, MatchAction matchAction) {
        super(geometry1, geometry2, distance, units, matchAction);
    }

    @Override
    protected boolean evaluate(Geometry left, Geometry right) {
        return geodesicDistanceMeters(left, right) <= distance;
    }

    /**
     * 0 when the geometries intersect; otherwise the geodesic length between their nearest points
     * (nearest in longitude and latitude).
     */
    static double geodesicDistanceMeters(Geometry left, Geometry right) {
        if (left.intersects(right)) {
            return 0;
        }
        Coordinate[] nearest = DistanceOp.nearestPoints(left, right);
        return Geodesic.WGS84.Inverse(nearest[0].y, nearest[0].x, nearest[1].y, nearest[1].x).s12;
    }
}
