package org.geotools.feature;

/**
 * Stand-in for the GeoTools interface FeatureCollection, which is not served by the registries of
 * this build: features that can be walked with an iterator.
 */
public interface FeatureCollection<T, F> {
    FeatureIterator<F> features();
}
