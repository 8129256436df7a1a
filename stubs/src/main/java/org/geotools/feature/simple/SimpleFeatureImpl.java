// Stand-in for the GeoTools class SimpleFeatureImpl, which is not served by the registries of this build (see the class comment).
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.geotools.feature.NameImpl;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;

/**
 * Stand-in for the GeoTools class SimpleFeatureImpl, which is not served by the registries of
 * this build: a feature id and one value per attribute of its type, held in memory.
 */
public class SimpleFeatureImpl implements SimpleFeature {
    private final String id;
    private final SimpleFeatureTypeImpl type;
    private final Object[] values;

    SimpleFeatureImpl(String id, SimpleFeatureTypeImpl type, Object[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public SimpleFeatureType getFeatureType() {
        return type;
    }

    @Override
    public Object getAttribute(String name) {
        int i = type.indexOf(name);
        return i < 0 ? null : values[i];
    }

    @Override
    public List<Object> getAttributes() {
        List<Object> list = new ArrayList<>(values.length);
        for (Object v : values) {
            list.add(v);
        }
        return list;
    }

    @Override
    public void setAttributes(List<Object> newValues) {
        if (newValues.size() != values.length) {
            throw new IllegalArgumentException("Expected " + values.length + " values, got " + newValues.size());
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = newValues.get(i);
        }
    }

    @Override
    public Object getDefaultGeometry() {
        int i = type.getGeometryIndex();
        return i < 0 ? null : values[i];
    }

    @Override
    public void setDefaultGeometry(Object geometry) {
        int i = type.getGeometryIndex();
        // When the type has no geometry attribute, this stub throws, unlike GeoTools, whose
        // SimpleFeatureImpl then leaves the feature unchanged.
        if (i < 0) {
            throw new IllegalArgumentException("The feature type " + type.getTypeName() + " has no geometry attribute");
        }
        values[i] = geometry;
    }

    @Override
    public Property getProperty(String name) {
        int i = type.indexOf(name);
        return i < 0 ? null : property(i);
    }

    @Override
    public Collection<Property> getProperties() {
        List<Property> list = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            list.add(property(i));
        }
        return list;
    }

    private Property property(int i) {
        Name name = new NameImpl(type.getAttributeName(i));
        return new Property() {
            @Override
            public Name getName() {
                return name;
            }

            @Override
            public Object getValue() {
                return values[i];
            }
        };
    }

    @Override
    public String toString() {
        return "SimpleFeatureImpl:" + type.getTypeName() + "=" + getAttributes();
    }
}
