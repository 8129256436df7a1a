// Stand-in for the GeoTools (OpenGIS) interface SimpleFeature, which is not served by the registries of this build (see the class comment).
package org.opengis.feature.simple;

import java.util.Collection;
import java.util.List;

import org.opengis.feature.Property;

/**
 * Stand-in for the GeoTools (OpenGIS) interface SimpleFeature, which is not served by the registries of this build: a
 * feature with an id and one value per attribute of its type.
 */
public interface SimpleFeature {
    String getID();

    SimpleFeatureType getFeatureType();

    /** Value of the named attribute, or null if the type has no such attribute. */
    Object getAttribute(String name);

    List<Object> getAttributes();

    void setAttributes(List<Object> values);

    Object getDefaultGeometry();

    void setDefaultGeometry(Object geometry);

    /** The named attribute as a property, or null if the type has no such attribute. */
    Property getProperty(String name);

    Collection<Property> getProperties();
}
