// Stand-in for the GeoTools class DataUtilities, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.filter.Filter;

/**
 * Stand-in for the GeoTools class DataUtilities, which is not served by the registries of this
 * build: source() serves an in-memory collection as a feature source, whose filtered reads come
 * from the collection's subCollection.
 */
public final class DataUtilities {
    private DataUtilities() {
    }

    public static SimpleFeatureSource source(SimpleFeatureCollection collection) {
        return new SimpleFeatureSource() {
            @Override
            public SimpleFeatureCollection getFeatures() {
                return collection;
            }

            @Override
            public SimpleFeatureCollection getFeatures(Filter filter) {
                return collection.subCollection(filter);
            }
        };
    }
}
