/*
 * Declares how a connection reports its auto fast path settings and which cloud storage
 * connections it supports.
 */
package com.daltetra.dip.connections;

public interface AutoFastPathConnection {
    boolean useAutoFastConnection();
    String getAutoFastPathConnection();
    String getAutoFastPathConnectionPath();
    boolean isSupportedCloudStorage(AbstractCloudStorageConnection cloudStorageConnection);
}
