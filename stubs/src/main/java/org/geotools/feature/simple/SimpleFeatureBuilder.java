// Stand-in for the GeoTools class SimpleFeatureBuilder, which is not served by the registries of this build (see the class comment).
package org.geotools.feature.simple;

import java.util.concurrent.atomic.AtomicLong;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Stand-in for the GeoTools class SimpleFeatureBuilder, which is not served by the registries of
 * this build: values are set by attribute name or added in attribute order, then buildFeature
 * makes the feature and starts a new empty one. A null id gets a generated "fid-N".
 */
public class SimpleFeatureBuilder {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final SimpleFeatureTypeImpl type;
    private Object[] values;
    private int next;

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = (SimpleFeatureTypeImpl) type;
        this.values = new Object[type.getAttributeCount()];
    }

    public void set(String name, Object value) {
        int i = type.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("No attribute named " + name + " in " + type.getTypeName());
        }
        values[i] = value;
    }

    public void add(Object value) {
        if (next >= values.length) {
            throw new ArrayIndexOutOfBoundsException("Can't add value " + next + ": " + type.getTypeName() + " has " + values.length + " attributes");
        }
        values[next++] = value;
    }

    public SimpleFeature buildFeature(String id) {
        SimpleFeature feature = new SimpleFeatureImpl(id != null ? id : "fid-" + NEXT_ID.incrementAndGet(), type, values);
        values = new Object[values.length];
        next = 0;
        return feature;
    }
}
