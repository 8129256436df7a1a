package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.Closeable;
import java.io.IOException;

/**
 * How a recursive copy copies each file. The parent directory of the target already exists. A
 * method may do the copies later (e.g. in other threads): they are all done, or the first failure
 * thrown, when it is closed.
 */
@FunctionalInterface
public interface CopyMethod extends Closeable {
    public void copyFile(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile) throws IOException;

    @Override
    default void close() throws IOException {
    }
}
