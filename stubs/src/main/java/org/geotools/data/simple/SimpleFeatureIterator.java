// Stand-in for the GeoTools interface SimpleFeatureIterator, which is not served by the registries of this build (see the class comment).
package org.geotools.data.simple;

import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Stand-in for the GeoTools interface SimpleFeatureIterator, which is not served by the
 * registries of this build: an iterator over simple features.
 */
public interface SimpleFeatureIterator extends FeatureIterator<SimpleFeature> {
}
