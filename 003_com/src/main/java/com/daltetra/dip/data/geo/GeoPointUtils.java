/*
 * Computes great-circle distances with the haversine formula on a sphere of mean earth radius, in
 * kilometers or miles; the Coords overload only unpacks both points into the degree-based method.
 */
package com.daltetra.dip.data.geo;

import com.daltetra.dip.shaker.processors.geo.GeoDistanceProcessor;
import com.daltetra.dip.shaker.types.GeoPoint;

/**
 * Distances between points given by latitude and longitude in degrees, along the great circle of
 * a spherical earth.
 */
public class GeoPointUtils {
    private static final double EARTH_RADIUS_KM = 6371.0088;
    private static final double KM_PER_MILE = 1.609344;

    public static double computeDistance(GeoPoint.Coords c1, GeoPoint.Coords c2, GeoDistanceProcessor.DistanceUnit unit) {
        return computeDistance(c1.latitude, c1.longitude, c2.latitude, c2.longitude, unit);
    }

    public static double computeDistance(double lat1, double lon1, double lat2, double lon2, GeoDistanceProcessor.DistanceUnit unit) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min(1, ...) stops rounding from pushing the asin argument above 1, which would give
        // NaN for nearly antipodal points.
        double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
        // Any unit other than MILES gives kilometers; for example 16.09344 km becomes 10 miles.
        return unit == GeoDistanceProcessor.DistanceUnit.MILES ? km / KM_PER_MILE : km;
    }
}
