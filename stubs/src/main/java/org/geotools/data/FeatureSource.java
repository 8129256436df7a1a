// Stand-in for the GeoTools interface FeatureSource, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

/**
 * Stand-in for the GeoTools interface FeatureSource, which is not served by the registries of
 * this build: the features of one type in a data store.
 */
public interface FeatureSource<T, F> {
    FeatureCollection<T, F> getFeatures() throws IOException;
}
