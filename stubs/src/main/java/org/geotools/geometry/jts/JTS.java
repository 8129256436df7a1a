// Stand-in for the GeoTools class JTS, which is not served by the registries of this build (see the class comment).
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Stand-in for the GeoTools class JTS, which is not served by the registries of this build:
 * transforms JTS geometries through a MathTransform and wraps JTS coordinates as positions.
 */
public final class JTS {
    private JTS() {
    }

    /** A copy of the geometry with every coordinate transformed (x and y; z is kept). */
    public static Geometry transform(Geometry geometry, MathTransform transform) throws TransformException {
        Geometry copy = geometry.copy();
        TransformException[] failure = new TransformException[1];
        copy.apply(new CoordinateSequenceFilter() {
            private final double[] point = new double[2];

            @Override
            public void filter(CoordinateSequence seq, int i) {
                try {
                    point[0] = seq.getX(i);
                    point[1] = seq.getY(i);
                    transform.transform(point, 0, point, 0, 1);
                    seq.setOrdinate(i, CoordinateSequence.X, point[0]);
                    seq.setOrdinate(i, CoordinateSequence.Y, point[1]);
                } catch (TransformException e) {
                    failure[0] = e;
                }
            }

            @Override
            public boolean isDone() {
                return failure[0] != null;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return copy;
    }

    public static DirectPosition toDirectPosition(Coordinate c, CoordinateReferenceSystem crs) {
        return new DirectPosition() {
            @Override
            public CoordinateReferenceSystem getCoordinateReferenceSystem() {
                return crs;
            }

            @Override
            public double[] getCoordinate() {
                return new double[] {c.getX(), c.getY()};
            }
        };
    }
}
