package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.DirectoryAware;
import com.daltetra.dip.fs.FSProvider;

import java.io.IOException;

/**
 * FSProviders for FS-like connection.
 */
public abstract class FSLikeFSProvider implements FSProvider, DirectoryAware {

    /** The root of the connection within the URI authority. */
    public abstract String getConnectionRootWithinURIAuthority();

    /** The root path of this provider. */
    public abstract String getRoot();

    /**
     * Both deletes go through deleteRecursive whatever the path's type, and return true. Failures
     * surface only as exceptions.
     */
    @Override
    public boolean deleteFile(String path) throws IOException, CodedException, DKUSecurityException {
        deleteRecursive(path); // TODO: should we enforce that this is a file ?
        return true;
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException, CodedException, DKUSecurityException {
        deleteRecursive(path); // TODO: should we enforce that this is a directory ?
        return true;
    }
}
