/*
 * Extends a readable transaction reference with writes, user context, liveness, hooks, write
 * mounts, and a switch that confines writes to mounted folders.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.File;
import java.io.IOException;

public interface RWTransactionRef
    extends TransactionRef, ReadWriteFS, UserAware, AlivenessCheckable, Hookable  {

    void mountWrite(RelFile logicalPath, File physicalPath) throws IOException;

    void restrictWriteToMountedFolders(boolean restrict);
}
