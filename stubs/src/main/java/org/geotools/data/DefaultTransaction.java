// Stand-in for the GeoTools class DefaultTransaction, which is not served by the registries of this build (see the class comment).
package org.geotools.data;

import java.io.IOException;

/**
 * Stand-in for the GeoTools class DefaultTransaction, which is not served by the registries of
 * this build. The only writable stores the product uses are shapefile stores, which this build
 * refuses to make, so no store ever joins a transaction: commit and rollback have nothing to
 * apply, and a closed transaction refuses further use.
 */
public class DefaultTransaction implements Transaction {
    private final String handle;
    private boolean closed;

    public DefaultTransaction(String handle) {
        this.handle = handle;
    }

    @Override
    public void commit() throws IOException {
        checkOpen();
    }

    @Override
    public void rollback() throws IOException {
        checkOpen();
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Transaction " + handle + " is closed");
        }
    }
}
