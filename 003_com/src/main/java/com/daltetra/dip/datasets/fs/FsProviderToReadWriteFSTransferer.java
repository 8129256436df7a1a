/*
 * Copies entries listed from an FSProvider source into a ReadWriteFS target. The shared parent
 * FSProviderTransferer enumerates the source and writes each path. This subclass only opens the
 * output stream for each destination path through the target's writeStream. Unlike the
 * provider-to-provider transferer, it does not delete anything at the destination before writing.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class FsProviderToReadWriteFSTransferer extends FSProviderTransferer {
    private final ReadWriteFS to;

    public FsProviderToReadWriteFSTransferer(FSProvider from, ReadWriteFS to) {
        super(from);
        this.to = to;
    }

    @Override
    public long transfer(String fromPath, String toPath) throws IOException, CodedException, DKUSecurityException {
        // A null source path becomes "", so enumeration starts at the provider root.
        if (fromPath == null) fromPath = "";
        List<FSPath> fromPaths = enumeratePaths(fromPath);

        // A null destination path likewise becomes "". The source is already listed at this point.
        if (toPath == null) toPath = "";

        // The returned long is whatever writePaths reports for the listed paths.
        return writePaths(fromPath, toPath, fromPaths);
    }

	@Override
	protected OutputStream writeToStream(String path) throws IOException, CodedException, DKUSecurityException {
        // writePaths calls this once per destination path to get the stream it writes into.
        return to.writeStream(path);
	}
}
