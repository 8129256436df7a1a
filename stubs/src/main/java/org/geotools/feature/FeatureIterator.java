// Stand-in for the GeoTools interface FeatureIterator, which is not served by the registries of this build (see the class comment).
package org.geotools.feature;

import java.io.Closeable;
import java.util.NoSuchElementException;

/**
 * Stand-in for the GeoTools interface FeatureIterator, which is not served by the registries of
 * this build: walks the features of a collection once; close() releases what it reads from.
 */
public interface FeatureIterator<F> extends Closeable {
    boolean hasNext();

    F next() throws NoSuchElementException;

    @Override
    void close();
}
