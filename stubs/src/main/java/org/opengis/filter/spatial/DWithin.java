package org.opengis.filter.spatial;

/**
 * Stand-in for the GeoTools (OpenGIS) interface DWithin, which is not served by the registries of this build: true when
 * the two geometries are within the distance of each other.
 */
public interface DWithin extends DistanceBufferOperator {
}
