// Stand-in for the GeoTools class MemoryFeatureCollection, which is not served by the registries of this build (see the class comment).
package org.geotools.data.memory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Stand-in for the GeoTools class MemoryFeatureCollection, which is not served by the registries
 * of this build: features of one type held in memory, walked in the order they were added.
 */
public class MemoryFeatureCollection implements SimpleFeatureCollection {
    private final SimpleFeatureType type;
    private final List<SimpleFeature> features = new ArrayList<>();

    public MemoryFeatureCollection(SimpleFeatureType type) {
        this.type = type;
    }

    /** A collection of the given features, in their order. */
    public static MemoryFeatureCollection of(List<SimpleFeature> features) {
        MemoryFeatureCollection collection = new MemoryFeatureCollection(features.isEmpty() ? null : features.get(0).getFeatureType());
        collection.features.addAll(features);
        return collection;
    }

    public boolean add(SimpleFeature feature) {
        if (type != null && feature.getFeatureType() != type) {
            throw new IllegalArgumentException("Feature " + feature.getID() + " is not of type " + type.getTypeName());
        }
        return features.add(feature);
    }

    @Override
    public SimpleFeatureIterator features() {
        Iterator<SimpleFeature> it = features.iterator();
        return new SimpleFeatureIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public SimpleFeature next() throws NoSuchElementException {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
