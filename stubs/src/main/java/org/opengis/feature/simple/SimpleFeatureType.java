// Stand-in for the GeoTools (OpenGIS) interface SimpleFeatureType, which is not served by the registries of this build (see the class comment).
package org.opengis.feature.simple;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the GeoTools (OpenGIS) interface SimpleFeatureType, which is not served by the registries of this build: the
 * named, ordered attributes of a feature, built by SimpleFeatureTypeBuilder.
 */
public interface SimpleFeatureType {
    String getTypeName();

    /** The reference system of the default geometry, or null. */
    CoordinateReferenceSystem getCoordinateReferenceSystem();

    int getAttributeCount();

    /** Index of the named attribute, or -1. */
    int indexOf(String name);
}
