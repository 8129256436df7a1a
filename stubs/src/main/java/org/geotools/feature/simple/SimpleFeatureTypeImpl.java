// Stand-in for the GeoTools class SimpleFeatureTypeImpl, which is not served by the registries of this build (see the class comment).
package org.geotools.feature.simple;

import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the GeoTools class SimpleFeatureTypeImpl, which is not served by the registries of
 * this build: the attribute names and classes of a feature type, with its default geometry
 * attribute (the named one, else the first geometry attribute) and reference system.
 */
public class SimpleFeatureTypeImpl implements SimpleFeatureType {
    private final String name;
    private final List<String> names;
    private final List<Class<?>> bindings;
    private final CoordinateReferenceSystem crs;
    private final int geometryIndex;

    SimpleFeatureTypeImpl(String name, List<String> names, List<Class<?>> bindings, CoordinateReferenceSystem crs, String defaultGeometry) {
        this.name = name;
        this.names = names;
        this.bindings = bindings;
        this.crs = crs;
        int geom = defaultGeometry != null ? names.indexOf(defaultGeometry) : -1;
        for (int i = 0; geom < 0 && i < bindings.size(); i++) {
            if (Geometry.class.isAssignableFrom(bindings.get(i))) {
                geom = i;
            }
        }
        this.geometryIndex = geom;
    }

    @Override
    public String getTypeName() {
        return name;
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    @Override
    public int getAttributeCount() {
        return names.size();
    }

    @Override
    public int indexOf(String attributeName) {
        return names.indexOf(attributeName);
    }

    String getAttributeName(int index) {
        return names.get(index);
    }

    /** Index of the default geometry attribute, or -1. */
    int getGeometryIndex() {
        return geometryIndex;
    }
}
