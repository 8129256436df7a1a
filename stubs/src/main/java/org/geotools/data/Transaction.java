// Stand-in for the GeoTools interface Transaction, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;

/**
 * Stand-in for the GeoTools interface Transaction, which is not served by the registries of this
 * build: groups writes to data stores until commit or rollback.
 */
public interface Transaction {
    void commit() throws IOException;

    void rollback() throws IOException;

    void close() throws IOException;
}
