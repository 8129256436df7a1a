// Stand-in for the GeoTools interface DataStore, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Stand-in for the GeoTools interface DataStore, which is not served by the registries of this
 * build: named feature types, each read through a feature source.
 */
public interface DataStore {
    String[] getTypeNames() throws IOException;

    SimpleFeatureSource getFeatureSource(String typeName) throws IOException;

    void createSchema(SimpleFeatureType featureType) throws IOException;

    FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction transaction) throws IOException;

    void dispose();
}
