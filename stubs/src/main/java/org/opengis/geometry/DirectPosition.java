// Stand-in for the GeoTools (OpenGIS) interface DirectPosition, which is not served by the registries of this build (see the class comment).
package org.opengis.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the GeoTools (OpenGIS) interface DirectPosition, which is not served by the registries of this build: a
 * position given by its coordinates in a reference system.
 */
public interface DirectPosition {
    CoordinateReferenceSystem getCoordinateReferenceSystem();

    double[] getCoordinate();
}
