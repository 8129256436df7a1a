/*
 * Decides whether a SQL table dataset can be written through a cloud storage "auto fast path"
 * connection, and builds the output or the virtual dataset for that route. The constructor does
 * all the validation once. It acts only when the dataset's connection is an AutoFastPathConnection
 * with the feature turned on. It then loads the named fast path connection, swaps a Databricks
 * connection for its volume form, and requires a supported cloud storage connection with a
 * non-blank bucket, container or volume restriction, throwing IllegalArgumentException otherwise.
 * When the feature is off, all four connection fields stay null and buildIfCanUseAutoFastPath
 * returns null.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.connections.AbstractCloudStorageConnection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AutoFastPathConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class SQLViaCloudAutoFastPathBuilder {
    private final AbstractSQLTableDatasetHandler handler;
    private final AutoFastPathConnection autoFastPathConnection;
    private final DSSConnection fastPathConnection;
    private final AbstractCloudStorageConnection cloudConnection;
    private final String fastPathConnectionPath;

    /**
     * Fails at construction, not at write time, when the fast path connection is misconfigured;
     * the path read from the auto fast path connection is kept as given.
     */
    public SQLViaCloudAutoFastPathBuilder(AbstractSQLTableDatasetHandler sqlHandler) throws DKUSecurityException, IOException {
        this.handler = sqlHandler;
        AbstractSQLConnection connection = sqlHandler.getDSSConnection();
        if (connection instanceof  AutoFastPathConnection afpConnection && afpConnection.useAutoFastConnection()) {
            this.autoFastPathConnection = afpConnection;
            // Retrieve fast path connection
            this.fastPathConnection = retrieveFastPathConnection(handler.getAuthCtx(), afpConnection);
            this.fastPathConnectionPath = afpConnection.getAutoFastPathConnectionPath();
            if (!(this.fastPathConnection instanceof AbstractCloudStorageConnection)) {
                throw new IllegalArgumentException("Auto-fast-path connection " + this.fastPathConnection.name + " is not a cloud storage connection");
            } else {
                this.cloudConnection = (AbstractCloudStorageConnection)this.fastPathConnection;
                if (!autoFastPathConnection.isSupportedCloudStorage(this.cloudConnection)) {
                    throw new IllegalArgumentException("Auto-fast-path connection " + this.fastPathConnection.name + " is not a supported cloud storage connection");
                } else {
                    checkCloudConnectionHasCleanPathForAutoFastPath(this.cloudConnection);
                }
            }
        } else {
            this.autoFastPathConnection = null;
            this.fastPathConnection = null;
            this.fastPathConnectionPath = null;
            this.cloudConnection = null;
        }
    }

    /**
     * Looks the connection up by the name stored on the auto fast path connection, under the
     * caller's AuthCtx.
     */
    private static DSSConnection retrieveFastPathConnection(AuthCtx authCtx, AutoFastPathConnection autoFastPathConnection) throws IOException, DKUSecurityException {
        String connectionName = autoFastPathConnection.getAutoFastPathConnection();
        DSSConnection dssConnection = ConnectionsDAO.get().getConnection(authCtx, connectionName);

        // If Databricks, we have to return the "specialized" volume connection
        if (dssConnection instanceof DatabricksConnection databricksConnection) {
            return databricksConnection.asDatabricksVolumeConnection();
        }
        return dssConnection;
    }

    /**
     * Each supported cloud type needs its own restriction field to be non-blank: chbucket for S3
     * and GCS, chcontainer for Azure, chvolume for a Databricks volume. Any other cloud storage
     * type is rejected outright.
     */
    private static void checkCloudConnectionHasCleanPathForAutoFastPath(AbstractCloudStorageConnection conn) {
        if (conn instanceof EC2Connection) {
            if (StringUtils.isBlank(((EC2Connection)conn).params.chbucket)) {
                throw new IllegalArgumentException("Auto-fast-path requires a S3 connection with a bucket restriction. Invalid settings in connection " + conn.name);
            }
        } else if (conn instanceof AzureConnection) {
            if (StringUtils.isBlank(((AzureConnection)conn).params.chcontainer)) {
                throw new IllegalArgumentException("Auto-fast-path requires an Azure connection with a container restriction. Invalid settings in connection " + conn.name);
            }
        } else if (conn instanceof GCSConnection) {
            if (StringUtils.isBlank(((GCSConnection)conn).params.chbucket)) {
                throw new IllegalArgumentException("Auto-fast-path requires an GCS connection with a bucket restriction. Invalid settings in connection " + conn.name);
            }
        } else if (conn instanceof DatabricksVolumeConnection) {
            if (StringUtils.isBlank(((DatabricksVolumeConnection)conn).params.chvolume)) {
                throw new IllegalArgumentException("Auto-fast-path requires an Databricks volume connection with a volume restriction. Invalid settings in connection " + conn.name);
            }
        }  else {
            throw new IllegalArgumentException("Auto-fast-path requires a Cloud connection. Invalid settings in connection " + conn.name);
        }
    }

    /**
     * cloudConnection is null only when the feature is off, because every invalid setting already
     * threw in the constructor.
     */
    public SQLViaCloudAutoFastPathOutput buildIfCanUseAutoFastPath(Partition targetPartition, WarningsContext warningsContext, boolean preferParquet) throws Exception {
        if (this.cloudConnection == null) {
            return null;
        }
        return new SQLViaCloudAutoFastPathOutput(
                handler.getAuthCtx(),
                handler,
                handler.getDataset(),
                targetPartition,
                warningsContext,
                this.cloudConnection,
                fastPathConnectionPath,
                preferParquet);
    }

    /**
     * Unlike buildIfCanUseAutoFastPath, there is no null check here, so when the feature is off
     * the cloud connection and the path are passed on as null.
     */
    public Dataset makeVirtualDataset(String uniqueId, boolean preferParquet) throws IOException, DKUSecurityException {
        return SQLViaCloudAutoFastPathOutput.createVirtualDataset(handler.getDataset(),
                uniqueId,
                handler.getAuthCtx(),
                cloudConnection,
                fastPathConnectionPath,
                preferParquet);
    }
}
