/*
 * Adapts an FSProvider to the offload remote storage interface. Objects are addressed by relative
 * paths, and each path is checked and turned into an absolute provider path before every provider
 * call. Provider exceptions are wrapped into IOExceptions that name the relative path. Closing the
 * storage closes the provider.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.stream.EnrichedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;

public class OffloadFSRemoteStorage implements OffloadRemoteStorage {
    private final FSProvider provider;

    /**
     * Package-private, so instances are created from within this package. close() later closes the
     * provider passed in here.
     */
    OffloadFSRemoteStorage(FSProvider provider) {
        this.provider = provider;
    }

    @Override
    public OutputStream create(String relativePath) throws IOException {
        try {
            return provider.write(toProviderPath(relativePath));
        } catch (CodedException | DKUSecurityException e) {
            throw new IOException("Could not create model remote storage object '" + relativePath + "'", e);
        }
    }

    @Override
    public InputStream open(String relativePath) throws IOException {
        try {
            EnrichedInputStream result = provider.read(toProviderPath(relativePath));
            // Only the raw stream is handed back, and the caller is responsible for closing it.
            return result.rawStream();
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before wrapping. This catch comes before the general one so the interrupt is not
            // handled there.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while opening model remote storage object '" + relativePath + "'", e);
        } catch (Exception e) {
            // Unlike the other methods, open wraps every exception, not only coded and security
            // ones.
            throw new IOException("Could not open model remote storage object '" + relativePath + "'", e);
        }
    }

    @Override
    public RemoteFile stat(String relativePath) throws IOException {
        try {
            FSPathOrDirectory stat = provider.stat(toProviderPath(relativePath));
            // A null stat from the provider is passed on as null rather than turned into an
            // exception.
            if (stat == null) return null;
            return new RemoteFile(stat.getSize(), stat.getLastModified());
        } catch (CodedException | DKUSecurityException e) {
            throw new IOException("Could not stat model remote storage object '" + relativePath + "'", e);
        }
    }

    @Override
    public boolean exists(String relativePath) throws IOException {
        try {
            return provider.exists(toProviderPath(relativePath));
        } catch (CodedException | DKUSecurityException e) {
            throw new IOException("Could not check model remote storage object '" + relativePath + "'", e);
        }
    }

    @Override
    public boolean delete(String relativePath) throws IOException {
        try {
            return provider.deleteFile(toProviderPath(relativePath));
        } catch (CodedException | DKUSecurityException e) {
            throw new IOException("Could not delete model remote storage object '" + relativePath + "'", e);
        }
    }

    @Override
    public void close() throws IOException {
        provider.close();
    }

    /**
     * Rejects blank paths, absolute paths, paths with backslashes and any empty, '.' or '..'
     * segment. Each violation is an unchecked IllegalArgumentException, not the IOException the
     * public methods otherwise throw.
     */
    private String toProviderPath(String relativePath) {
        if (StringUtils.isBlank(relativePath)) {
            throw new IllegalArgumentException("Model remote storage paths must not be blank");
        }
        if (relativePath.startsWith("/") || relativePath.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Model remote storage paths must be relative and use '/': " + relativePath);
        }
        // The limit -1 keeps trailing empty strings, so "a/b/" and "a//b" both produce an empty
        // segment and are rejected.
        String[] segments = relativePath.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("Model remote storage paths must not contain empty, '.' or '..' segments: " + relativePath);
            }
        }

        // For example, "models/p1/v1.zip" becomes "/models/p1/v1.zip".
        return "/" + relativePath;
    }
}
