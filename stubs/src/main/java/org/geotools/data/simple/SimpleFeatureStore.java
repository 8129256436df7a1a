// Stand-in for the GeoTools interface SimpleFeatureStore, which is not served by the registries of this build (see the class comment).
package org.geotools.data.simple;

import java.io.IOException;
import java.util.List;

import org.geotools.data.Transaction;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.identity.FeatureId;

/**
 * Stand-in for the GeoTools interface SimpleFeatureStore, which is not served by the registries
 * of this build: a feature source that features can be added to within a transaction.
 */
public interface SimpleFeatureStore extends SimpleFeatureSource {
    void setTransaction(Transaction transaction);

    List<FeatureId> addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> features) throws IOException;
}
