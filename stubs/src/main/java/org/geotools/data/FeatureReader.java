// Stand-in for the GeoTools interface FeatureReader, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Stand-in for the GeoTools interface FeatureReader, which is not served by the registries of
 * this build: reads the features of a source one by one.
 */
public interface FeatureReader<T, F> {
    T getFeatureType();

    F next() throws IOException, IllegalArgumentException, NoSuchElementException;

    boolean hasNext() throws IOException;

    void close() throws IOException;
}
