/*
 * initializeRemoteStorage checks its two inputs, then resolves the connection's provider type
 * under an internal admin context. It requires a built-in file-system dataset type and derives
 * that type's uploaded-dataset parameters for a fixed synthetic name. It expands project variables
 * in their path, checks that the connection allows writes, and wraps the resulting provider.
 * Configuration problems surface as IllegalArgumentException, while CodedException and
 * DKUSecurityException raised in the main body are rethrown as IOException naming the connection.
 */
package com.daltetra.dip.offload.storage;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datasets.DatasetHandler.DatasetMeta;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets.FSDatasetMeta;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.datasets.fs.FSProviderService;
import com.daltetra.dip.datasets.fs.FSProviderService.FSProviderTypeProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.variables.VariablesUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Opens the file-system provider of a DSS file connection for model remote storage, using synthetic
 * uploaded-dataset parameters to resolve the storage path.
 */
@Service
public class OffloadRemoteStorageFactory {
    /**
     * The same name is passed on every call, so the storage path depends only on the dataset
     * type's parameter logic, the project key and the connection.
     */
    private static final String SYNTHETIC_DATASET_NAME = "remote-model-storage";

    private final FSProviderService fsProviderService;

    @Autowired
    public OffloadRemoteStorageFactory(FSProviderService fsProviderService) {
        this.fsProviderService = fsProviderService;
    }

    public OffloadRemoteStorage initializeRemoteStorage(
        String connectionName,
        String projectKey
    ) throws IOException {
        // isBlank treats null, empty and whitespace-only values alike, so each of them is
        // rejected.
        if (StringUtils.isBlank(connectionName)) {
            throw new IllegalArgumentException("Invalid model remote storage settings: missing connection name");
        }
        if (StringUtils.isBlank(projectKey)) {
            throw new IllegalArgumentException("A project key is required to open the mode remote storage connection");
        }
        try {
            // Both the type lookup and the provider use the internal admin context, not a calling
            // user's.
            final DSSAuthCtx authCtx = DSSAuthCtx.internalAdminAuth();
            final FSProviderTypeProvider typeProvider = fsProviderService.getFSProviderTypeProvider(authCtx, connectionName);
            final FSDatasetMeta<?, ?> datasetMeta = requireFSDatasetMeta(typeProvider, connectionName);
            final DSSConnection connection = typeProvider.connection;
            final AbstractFSConfig params = createUploadedDatasetParams(
                datasetMeta,
                projectKey,
                SYNTHETIC_DATASET_NAME,
                connection,
                connectionName
            );
            // Project variables in the parameter path are expanded for projectKey before the
            // provider receives the path.
            final String resolvedPath = VariablesUtils.expand(projectKey, params.path);
            // The write permission is checked before the provider is built, so read-only
            // connections never reach FSProviderFactory.
            prepareWritableConnection(connection, connectionName);
            final FSProvider provider = FSProviderFactory.getProvider(
                typeProvider.providerType,
                authCtx,
                projectKey,
                params,
                resolvedPath,
                connection
            );
            // The caller owns the returned storage and must close it.
            return new OffloadFSRemoteStorage(provider);
        } catch (CodedException | DKUSecurityException e) {
            throw new IOException("Could not open model remote storage on connection '" + connectionName + "'", e);
        }
    }

    private FSDatasetMeta<?, ?> requireFSDatasetMeta(
        FSProviderTypeProvider typeProvider,
        String connectionName
    ) {
        // Custom provider types and types without a connection are rejected before any dataset
        // metadata lookup.
        if (typeProvider.isCustom || typeProvider.connection == null) {
            throw invalidConnection(connectionName, null);
        }

        final DatasetMeta<?, ?> datasetMeta;
        try {
            // Any runtime failure of the lookup is reported as an unsupported connection, with the
            // failure kept as the cause.
            datasetMeta = DatasetHandlerFactory.getMeta(typeProvider.providerType);
        } catch (RuntimeException e) {
            throw invalidConnection(connectionName, e);
        }
        // instanceof is false for null, so a missing metadata object is rejected here as well.
        if (! (datasetMeta instanceof FSDatasetMeta)) {
            throw invalidConnection(connectionName, null);
        }
        return (FSDatasetMeta<?, ?>) datasetMeta;
    }

    private AbstractFSConfig createUploadedDatasetParams(
        FSDatasetMeta<?, ?> datasetMeta,
        String projectKey,
        String datasetName,
        DSSConnection connection,
        String connectionName
    ) {
        try {
            // The CodedException's message becomes the reason appended to the configuration error.
            return datasetMeta.createUploadedDatasetParams(projectKey, datasetName, connection);
        } catch (CodedException e) {
            throw invalidOffloadConfiguration(connectionName, e.getMessage(), e);
        }
    }

    private void prepareWritableConnection(
        DSSConnection connection,
        String connectionName
    ) throws IOException {
        // prepareConnectionForProvider is called only on connections that allow writes.
        if (! connection.allowWrite) {
            throw invalidOffloadConfiguration(connectionName, "Cannot write on connection '" + connectionName + "'", null);
        }
        connection.prepareConnectionForProvider();
    }

    private IllegalArgumentException invalidConnection(String connectionName, Throwable cause) {
        final String message = "Connection '" + connectionName + "' is not a DSS file connection with a managed root";
        return new IllegalArgumentException(message, cause);
    }

    /**
     * The reason is appended only when it is non-blank; a null reason gives just the base message.
     */
    private IllegalArgumentException invalidOffloadConfiguration(String connectionName, String reason, Throwable cause) {
        String message = "Connection '" + connectionName + "' has an invalid model remote storage configuration";
        if (StringUtils.isNotBlank(reason)) {
            message += ": " + reason;
        }
        return new IllegalArgumentException(message, cause);
    }
}
