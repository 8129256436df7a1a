package com.daltetra.dip.transactions.fs.ifaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a new stream on the same content at each call.
 */
@FunctionalInterface
public interface StreamSupplier {
    public InputStream openStream() throws IOException;
}
