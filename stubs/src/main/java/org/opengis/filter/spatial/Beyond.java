package org.opengis.filter.spatial;

/**
 * Stand-in for the GeoTools (OpenGIS) interface Beyond, which is not served by the registries of this build: true when the
 * two geometries are farther apart than the distance.
 */
public interface Beyond extends DistanceBufferOperator {
}
