// Stand-in for the GeoTools (OpenGIS) interface Property, which is not served by the registries of this build (see the class comment).
package org.opengis.feature;

import org.opengis.feature.type.Name;

/**
 * Stand-in for the GeoTools (OpenGIS) interface Property, which is not served by the registries of this build: one named
 * attribute value of a feature.
 */
public interface Property {
    Name getName();

    Object getValue();
}
