/*
 * Copies entries from one FSProvider to another. The shared parent FSProviderTransferer handles
 * enumeration and writing, and this subclass opens each output with the target provider's write.
 * When something already exists at the destination path, it is deleted recursively before anything
 * is written. As a result, the destination ends up holding only what was copied from this source.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class FsToFsProviderTransferer extends FSProviderTransferer {
    private final FSProvider to;

    public FsToFsProviderTransferer(FSProvider from, FSProvider to) {
        super(from);
        this.to = to;
    }

    @Override
    public long transfer(String fromPath, String toPath) throws IOException, CodedException, DKUSecurityException {
        if (fromPath == null) fromPath = "";
        // The source is listed before the destination is touched, so the listing reflects the
        // source as it stood before any deletion.
        List<FSPath> fromPaths = enumeratePaths(fromPath);

        // A null destination becomes "", the target provider's root. In that case the existence
        // check and the recursive delete apply to that root.
        if (toPath == null) toPath = "";
        // Clear the destination before writing into it
        if (to.stat(toPath) != null) {
            // A null stat means nothing exists at the path, and the delete is skipped.
            to.deleteRecursive(toPath);
        }

        return writePaths(fromPath, toPath, fromPaths);
    }

	@Override
	protected OutputStream writeToStream(String path) throws IOException, CodedException, DKUSecurityException {
        // Each file that writePaths produces is opened through the destination provider's write.
        return to.write(path);
	}

}
