// Stand-in for the GeoTools interface SimpleFeatureCollection, which is not served by the registries of this build (see the class comment).
package org.geotools.data.simple;

import java.util.ArrayList;
import java.util.List;

import org.geotools.data.memory.MemoryFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * Stand-in for the GeoTools interface SimpleFeatureCollection, which is not served by the
 * registries of this build: a collection of simple features; subCollection keeps, in order, the
 * features that the filter accepts.
 */
public interface SimpleFeatureCollection extends FeatureCollection<SimpleFeatureType, SimpleFeature> {
    @Override
    SimpleFeatureIterator features();

    default SimpleFeatureCollection subCollection(Filter filter) {
        List<SimpleFeature> kept = new ArrayList<>();
        try (SimpleFeatureIterator it = features()) {
            while (it.hasNext()) {
                SimpleFeature feature = it.next();
                if (filter.evaluate(feature)) {
                    kept.add(feature);
                }
            }
        }
        return MemoryFeatureCollection.of(kept);
    }
}
