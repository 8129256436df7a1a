// Stand-in for the GeoTools class SimpleFeatureTypeBuilder, which is not served by the registries of this build (see the class comment).
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the GeoTools class SimpleFeatureTypeBuilder, which is not served by the registries
 * of this build: collects a name, a reference system and attributes in order, then builds the
 * feature type.
 */
public class SimpleFeatureTypeBuilder {
    private String name;
    private CoordinateReferenceSystem crs;
    private String defaultGeometry;
    private final List<String> names = new ArrayList<>();
    private final List<Class<?>> bindings = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setName(Name name) {
        this.name = name.getLocalPart();
    }

    public void setCRS(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public void setDefaultGeometry(String attributeName) {
        this.defaultGeometry = attributeName;
    }

    public void add(String attributeName, Class<?> binding) {
        names.add(attributeName);
        bindings.add(binding);
    }

    public SimpleFeatureType buildFeatureType() {
        if (name == null) {
            throw new IllegalArgumentException("No name given to the feature type");
        }
        SimpleFeatureType type = new SimpleFeatureTypeImpl(name, new ArrayList<>(names), new ArrayList<>(bindings), crs, defaultGeometry);
        names.clear();
        bindings.clear();
        defaultGeometry = null;
        return type;
    }
}
