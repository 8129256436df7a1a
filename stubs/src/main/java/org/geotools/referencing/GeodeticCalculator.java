// Stand-in for the GeoTools class GeodeticCalculator, which is not served by the registries of this build (see the class comment).
package org.geotools.referencing;

import java.awt.geom.Point2D;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;

import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

/**
 * Stand-in for the GeoTools class GeodeticCalculator, which is not served by the registries of
 * this build: geodesic destinations and distances on the WGS84 ellipsoid, computed by
 * GeographicLib. Positions are (longitude, latitude) in degrees, or positions in another
 * reference system that are first transformed to WGS84; distances are in meters.
 */
public class GeodeticCalculator {
    private final CoordinateReferenceSystem crs;
    private double startLon = Double.NaN, startLat = Double.NaN;
    private double destLon = Double.NaN, destLat = Double.NaN;

    public GeodeticCalculator(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public void setStartingGeographicPoint(double longitude, double latitude) {
        check(longitude, latitude);
        startLon = longitude;
        startLat = latitude;
    }

    public void setStartingPosition(DirectPosition position) {
        double[] p = toGeographic(position);
        setStartingGeographicPoint(p[0], p[1]);
    }

    public void setDestinationPosition(DirectPosition position) {
        double[] p = toGeographic(position);
        check(p[0], p[1]);
        destLon = p[0];
        destLat = p[1];
    }

    /** Moves the destination to the given distance in meters along the azimuth in degrees. */
    public void setDirection(double azimuth, double distance) {
        if (Double.isNaN(startLat)) {
            throw new IllegalStateException("The starting point is not set");
        }
        if (!(azimuth >= -180 && azimuth <= 180) || Double.isNaN(distance) || Double.isInfinite(distance)) {
            throw new IllegalArgumentException("Illegal azimuth " + azimuth + " or distance " + distance);
        }
        GeodesicData d = Geodesic.WGS84.Direct(startLat, startLon, azimuth, distance);
        destLon = d.lon2;
        destLat = d.lat2;
    }

    public Point2D getDestinationGeographicPoint() {
        if (Double.isNaN(destLat)) {
            throw new IllegalStateException("The destination is not set");
        }
        return new Point2D.Double(destLon, destLat);
    }

    /** Geodesic distance in meters between the starting point and the destination. */
    public double getOrthodromicDistance() {
        if (Double.isNaN(startLat) || Double.isNaN(destLat)) {
            throw new IllegalStateException("The starting point or the destination is not set");
        }
        return Geodesic.WGS84.Inverse(startLat, startLon, destLat, destLon).s12;
    }

    private double[] toGeographic(DirectPosition position) {
        double[] c = position.getCoordinate();
        CoordinateReferenceSystem from = position.getCoordinateReferenceSystem() != null ? position.getCoordinateReferenceSystem() : crs;
        if (from == null || from == DefaultGeographicCRS.WGS84) {
            return c;
        }
        double[] out = new double[2];
        try {
            CRS.findMathTransform(from, DefaultGeographicCRS.WGS84, true).transform(c, 0, out, 0, 1);
        } catch (FactoryException | TransformException e) {
            throw new IllegalArgumentException("Can't convert the position to WGS84: " + e.getMessage(), e);
        }
        return out;
    }

    private static void check(double longitude, double latitude) {
        if (!(latitude >= -90 && latitude <= 90) || Double.isNaN(longitude) || Double.isInfinite(longitude)) {
            throw new IllegalArgumentException("Illegal geographic point: longitude " + longitude + ", latitude " + latitude);
        }
    }
}
