/*
 * Defines a read-only transaction view that offers filesystem reads, liveness checks and path
 * resolution, plus debug info and mounting extra physical folders for reading.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.File;
import java.io.IOException;

public interface TransactionRef extends ReadOnlyFS, AlivenessCheckable, RelFileResolver {
    TransactionDebugInfo getDebugInfo();

    void mountRead(RelFile logicalPath, File physicalPath) throws IOException;
}
