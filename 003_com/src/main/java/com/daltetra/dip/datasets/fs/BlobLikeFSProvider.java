package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;

import java.io.IOException;

/**
 * File-system provider for blob stores. It adds an existence check, a wait for a blob to become
 * fully readable, and the in-bucket prefix used as the dataset root.
 */
public interface BlobLikeFSProvider extends FSProvider {
    /**
     * Check whether a blob exists.
     */
    boolean fileExists(String path) throws IOException, CodedException, DKUSecurityException;

    /**
     * Waits until a blob *fully* exists.
     *
     * This method must wait until read() will not get an error because the file is not existing or not consistent.
     *
     * @param path relative path within the root of the filesystem.
     */
    void waitUntilReadable(String path) throws IOException, CodedException;

    /** Returns the prefix within the bucket at which the dataset lives */
    String getRootWithinBucket() throws IOException, DKUSecurityException;
}
