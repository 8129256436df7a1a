/*
 * Path-addressed remote storage whose create and open streams are closed by their callers, while
 * the storage itself is AutoCloseable with close narrowed to throw only IOException.
 */
package com.daltetra.dip.offload.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Storage operations used to move a model offload archive and its manifest.
 */
public interface OffloadRemoteStorage extends AutoCloseable {
    OutputStream create(String path) throws IOException;
    InputStream open(String path) throws IOException;
    RemoteFile stat(String path) throws IOException;
    boolean exists(String path) throws IOException;
    boolean delete(String path) throws IOException;
    @Override void close() throws IOException;

    /**
     * The size and modification time returned by stat; their units are set by each implementation.
     */
    class RemoteFile {
        public final long size;
        public final long lastModified;

        public RemoteFile(long size, long lastModified) {
            this.size = size;
            this.lastModified = lastModified;
        }
    }
}
