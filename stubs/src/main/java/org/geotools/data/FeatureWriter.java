// Stand-in for the GeoTools interface FeatureWriter, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;

/**
 * Stand-in for the GeoTools interface FeatureWriter, which is not served by the registries of
 * this build: next() gives the feature to fill, write() stores it, close() releases the writer.
 */
public interface FeatureWriter<T, F> {
    F next() throws IOException;

    void write() throws IOException;

    void close() throws IOException;
}
