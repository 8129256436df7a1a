package com.daltetra.dip.dataflow.exec.geojoin;

import org.geotools.filter.spatial.BeyondImpl;
import org.locationtech.jts.geom.Geometry;
import org.opengis.filter.expression.Expression;

/**
 * BEYOND on (longitude, latitude) geometries: true when the geodesic distance on the WGS84
 * ellipsoid between the two geometries is more than the distance, in meters.
 */
public class GeodesicBeyond extends BeyondImpl {

    public GeodesicBeyond(Expression geometry1, Expression geometry2, double distance, String units, MatchAction matchAction) {
        super(geometry1, geometry2, distance, units, matchAction);
    }

    @Override
    protected boolean evaluate(Geometry left, Geometry right) {
        return GeodesicDwithin.geodesicDistanceMeters(left, right) > distance;
    }
}
