// Stand-in for the GeoTools interface SimpleFeatureSource, which is not served by the registries of this build (see the class comment).
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.FeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * Stand-in for the GeoTools interface SimpleFeatureSource, which is not served by the registries
 * of this build: all features of a source, or those a filter accepts.
 */
public interface SimpleFeatureSource extends FeatureSource<SimpleFeatureType, SimpleFeature> {
    @Override
    SimpleFeatureCollection getFeatures() throws IOException;

    SimpleFeatureCollection getFeatures(Filter filter) throws IOException;
}
