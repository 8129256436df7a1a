package org.opengis.filter.identity;

/**
 * Stand-in for the GeoTools (OpenGIS) interface FeatureId, which is not served by the registries of this build: the id of a
 * feature, equal to any other FeatureId with the same id.
 */
public interface FeatureId {
    String getID();
}
