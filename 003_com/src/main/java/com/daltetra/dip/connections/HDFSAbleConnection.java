package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;

/**
 * Connections whose files can be reached through a Hadoop filesystem (HDFS, S3, Azure Blob, GCS,
 * Databricks volumes), e.g. to back Hive tables.
 */
public interface HDFSAbleConnection {
    String getName();
    boolean allowManagedDatasets();

    /**
     * @return the root of the connection as a Hadoop filesystem URI, resolved for the given user
     *         and project (projectKey may be null)
     */
    String getResolvedHDFSRoot(AuthCtx authCtx, String projectKey);
}
