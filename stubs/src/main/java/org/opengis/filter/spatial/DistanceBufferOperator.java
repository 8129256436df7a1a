package org.opengis.filter.spatial;

/**
 * Stand-in for the GeoTools (OpenGIS) interface DistanceBufferOperator, which is not served by the registries of this
 * build: a spatial predicate on the distance between two geometries.
 */
public interface DistanceBufferOperator extends BinarySpatialOperator {
    double getDistance();

    String getDistanceUnits();
}
