/*
 * Gathers information about where datasets, managed folders, streaming endpoints and model
 * evaluation stores are stored, and about the connections behind them. It also computes fast-path
 * data: existing file paths to read, or a fresh file path to write directly on storage. Dataset
 * location info is built by picking a LocationInfoType from the kind of dataset handler, then
 * adding partitioning keys and, on request, decrypted connection params. Every connection query
 * ends in getConnectionLocationInfo, which decrypts fields and resolves credentials according to
 * the connection's class. Instance methods share the three injected services, and most public
 * entry points first assert that no transaction is attached, then open short read transactions
 * themselves.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.connections.AutoFastPathConnection;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithDatabricksCredentials;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithPerUserOAuth2Credentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.OpenAPIConnection;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.RemoteMCPConnection;
import com.daltetra.dip.connections.SAPHANAConnection;
import com.daltetra.dip.connections.SQLServerConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.DirectoryAwareFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FilesystemDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLViaCloudAutoFastPathBuilder;
import com.daltetra.dip.datasets.sql.SQLViaCloudAutoFastPathOutput;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.MECPaths;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.httpsse.HTTPSSEStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.streaming.endpoints.sqs.SQSStreamingEndpointParams;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Instance methods need the services injected by the constructor; the static methods use none of
 * them and can be called without an instance.
 */
public class CodeBasedRecipeDatasetInfoHelper {

    public CodeBasedRecipeDatasetInfoHelper() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Decrypts encrypted connection fields before a connection is turned into JSON for callers.
     */
    @Autowired
    private PasswordEncryptionService cryptoService;
    /**
     * Source of connection objects, looked up by name with the caller's auth context.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    /**
     * Opens the read transactions that wrap each connection lookup made through connectionsDAO.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Tag telling consumers of LocationInfo which keys to expect in its info map; every makeInfo
     * call sets exactly one of these.
     */
    public enum LocationInfoType {
        FS, HDFS, UPLOADED, SQL, MANAGEDFOLDER, SAVEDMODEL, STREAMINGENDPOINT, MODELEVALUATIONSTORE
    } 
    
    /**
     * Loose result holder: a type tag plus a string-keyed map whose keys depend on the type and on
     * the options the caller passed.
     */
    public static class LocationInfo {
        public LocationInfoType locationInfoType;
        /**
         * Starts as an empty map, so an instance built with new (as for unrecognized handlers) can
         * still receive entries from addPartitioningInfo and from the sensitive-info step.
         */
        public Map<String, Object> info = Maps.newHashMap();
        
        /**
         * Reads args as alternating key and value pairs, converting each key with toString. Pairs
         * whose value is null are skipped, so a missing key means null. Example: makeInfo(FS,
         * "path", "/data", "isSingleFile", false) gives {path=/data, isSingleFile=false}. args
         * must have even length, since each step reads args[i+1]. A repeated key keeps its last
         * value.
         */
        public static LocationInfo makeInfo(LocationInfoType type, Object...args) {
            LocationInfo info = new LocationInfo();
            info.locationInfoType = type;
            info.info = Maps.newHashMap();
            for (int i = 0; i < args.length; i+=2) {
                if (args[i+1] != null)
                    info.info.put(args[i].toString(), args[i+1]);
            }
            return info;
        }
        /**
         * Same key/value pairing as makeInfo, but it first records "exists" and, for a non-null
         * path, its path, size, modification time and directory flag. A null path yields
         * exists=false plus the extra pairs. The extras are written after the stats, so they can
         * override those keys.
         */
        public static LocationInfo makeInfoFromFSPath(LocationInfoType type, FSPathOrDirectory path, Object...args) {
            LocationInfo info = new LocationInfo();
            info.locationInfoType = type;
            info.info = Maps.newHashMap();
            info.info.put("exists", path != null);
            if (path != null) {
                info.info.put("path", path.path());
                info.info.put("size", path.getSize());
                info.info.put("lastModified", path.getLastModified());
                info.info.put("isDirectory", path.isDirectory);
            }
            for (int i = 0; i < args.length; i+=2) {
                if (args[i+1] != null)
                    info.info.put(args[i].toString(), args[i+1]);
            }
            return info;
        }
    }
    
    /**
     * Connection data returned to callers. type and proxySettingsAsString are always set by
     * getConnectionLocationInfo. params, credentialsMode and the resolved fields are filled only
     * when connection details were included, and each resolved field only for the matching
     * connection class.
     */
    public static class ConnectionLocationInfo {
        public String name;
        public String type;
        /**
         * The "params" object of the serialized connection, taken after encrypted fields were
         * decrypted; null when the JSON has no params.
         */
        public JsonObject params;
        
        public ICredentialsService.BasicCredential resolvedBasicCredential;
        public ConnectionWithAWSAuthCredentials.SerializableAWSCredential resolvedAWSCredential;
        public JsonObject resolvedParams;
        public ICredentialsService.OAuth2Credential resolvedOAuth2Credential;
        public String resolvedAPIKey;
        /**
         * Holds the keys bearerToken and snowflakeAuthorizationTokenType; set only for Snowflake
         * connections whose auth type maps to a token type.
         */
        public JsonObject resolvedSnowflakeAuthToken;
        public DSSConnection.CredentialsMode credentialsMode;
        /**
         * The authenticated form of the proxy settings when proxy settings are readable, otherwise
         * the form without authentication.
         */
        public @NonNull String proxySettingsAsString;
    }
   
    /**
     * globalPaths lists every file of the dataset. pathsByPartition maps partition id to its
     * files, limited to the requested partitions.
     */
    public static class DatasetFilesInfo {
        public Map<String, List<FSPath>> pathsByPartition = new HashMap<>();
        public List<FSPath> globalPaths = new ArrayList<>();
    }

    /**
     * READ asks for the paths of existing files; WRITE asks for one new file path and, for
     * auto-fast-path connections, auto-fast write info.
     */
    public enum FastPathUsage {READ, WRITE}

    /**
     * A dataset snapshot together with the connection object it names. detailsReadable records
     * whether the caller may read the connection's details; it is recorded here but not enforced.
     */
    public static class DatasetFastPathInfo {
        public SerializedDataset dataset;
        public DSSConnection connection;
        public boolean detailsReadable;
        public String type;
        public String formatType;
        public String connectionName;
    }

    /**
     * direct is always set. autoFastWrite is set only for WRITE usage on an
     * AutoFastPathConnection, and even then it may be null when auto-fast write cannot be built.
     */
    public static class DatasetFastPathFullInfo {
        public DatasetFastPathInfo direct;
        public DatasetFastPathInfo autoFastWrite;
    }

    /**
     * connection is always set. Snowflake datasets fill catalog, schema and table. File-based
     * datasets fill paths for READ and path for WRITE. Other types carry only the connection.
     */
    public static class DatasetFastPathLocationInfo {
        public ConnectionLocationInfo connection;
        public List<String> paths;
        public String path;
        public String catalog;
        public String schema;
        public String table;
    }

    /**
     * Builds the dataset handler, fills type-specific keys, and closes the handler before adding
     * partitioning info. With sensitiveInfo, decrypted connection params are added only when the
     * dataset uses exactly one connection and the caller can read its details. The exact meta
     * comparisons come before the instanceof checks, so a handler matching one of the three
     * builtin metas never reaches the broader type checks.
     */
    public LocationInfo getDatasetLocationInfo_NT(AuthCtx authCtx, Dataset dataset, boolean sensitiveInfo, @Nullable String partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        LocationInfo ret = null;
        // A null or blank partition means no target. Any other value is parsed against the
        // dataset's scheme, so an invalid id fails before any handler is built.
        Partition targetPartition = StringUtils.isNotBlank(partition) ? PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition) : null;

        try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
            if (datasetHandler.getMeta() == BuiltinFSDatasets.FS_META) {
                String rootPath = ((FilesystemDatasetHandler) datasetHandler).getInformationalRootPath();
                boolean isSingleFile = ((FilesystemDatasetHandler) datasetHandler).isSingleFile();
                ret = LocationInfo.makeInfo(LocationInfoType.FS, "path", rootPath, "isSingleFile", isSingleFile);
            } else if (datasetHandler.getMeta() == BuiltinFSDatasets.UPLOADED_FILES_META) {
                String rootPath = ((UploadedFilesDatasetHandler) datasetHandler).getInformationalRootPath();
                boolean isSingleFile = ((UploadedFilesDatasetHandler) datasetHandler).isSingleFile();
                ret = LocationInfo.makeInfo(LocationInfoType.UPLOADED, "path", rootPath, "isSingleFile", isSingleFile);
            } else if (datasetHandler.getMeta() ==  BuiltinFSDatasets.HDFS_META) {
                ret = locationInfoForHDFSDataset(dataset, datasetHandler);
            } else if (datasetHandler instanceof DirectoryAwareFSDatasetHandler) {
                String rootPath = ((DirectoryAwareFSDatasetHandler) datasetHandler).getInformationalRootPath();
                ret = LocationInfo.makeInfo(LocationInfoType.FS, "path", rootPath);
            } else if (datasetHandler instanceof BlobLikeDatasetHandler) {
                String rootPath = ((BlobLikeDatasetHandler) datasetHandler).getInformationalRootPath();
                ret = LocationInfo.makeInfo(LocationInfoType.FS, "path", rootPath);
            } else if (datasetHandler instanceof AbstractSQLDatasetHandler) {
                ret = locationInfoForSQLDataset(dataset, datasetHandler);
            } else {
                // Unrecognized handler kinds get a null type and an empty map. They still pass
                // through addPartitioningInfo below.
                ret = new LocationInfo();
            }
        }

        // Runs for every result, but only file-based datasets receive keys.
        addPartitioningInfo(ret, dataset, targetPartition);

        if (sensitiveInfo) {
            DSSConnection conn = null;
            // The read transaction covers only the connection lookup; decryption and serialization
            // happen after it closes.
            try (Transaction t = transactionService.beginRead()) {
                DatasetConnectionUtils dcu = new DatasetConnectionUtils();
                List<DatasetConnectionUtils.UsedConnection> usedConnections = dcu.getUsedConnections(authCtx, dataset.serialize(), false);
                // Datasets that use no connection or several connections get no connectionParams.
                if (usedConnections.size() == 1) {
                    conn = connectionsDAO.getConnection(authCtx, usedConnections.get(0).name);
                }
            }
            // A null conn (lookup found nothing) or a caller who cannot read its details leaves
            // the result without connection params.
            if (conn != null && conn.detailsReadableBy(authCtx)) {
                // Secrets are marked visible here; callers who may only use a connection get
                // hidden visibility elsewhere.
                ConnectionWithBasicCredential.CredentialResolutionContext resolutionCtx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, dataset.getProjectKey()).withSecretVisibility(DKUSecretAccessCtx.SecretVisibility.VISIBLE);
                // Decryption acts on conn itself before it is serialized, so the params taken from
                // its JSON below reflect the decrypted fields.
                if (conn instanceof ConnectionWithEncryptedFields) {
                    ((ConnectionWithEncryptedFields) conn).decryptFields(resolutionCtx, cryptoService);
                }
                JsonObject connJSON = JSON.toJsonObject(conn);
                // A connection whose JSON lacks "params" adds nothing.
                if(connJSON.has("params")) {
                    ret.info.put("connectionParams", connJSON.get("params").getAsJsonObject());

                }
            }
        }

        return ret;
    }


    /**
     * Reports the fully qualified root path and the Hive table. When the dataset syncs a metastore
     * table, the resolved Hive reference is used. Otherwise the table is named after the dataset
     * with null schema, so the hiveDatabase key is dropped by makeInfo's null skipping.
     */
    private static LocationInfo locationInfoForHDFSDataset(Dataset dataset, DatasetHandler datasetHandler) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        HDFSDatasetHandler hhandler = (HDFSDatasetHandler) datasetHandler;
        String rootPath = hhandler.getFullyQualifiedRootPath();
        boolean isSingleFile = hhandler.isSingleFile();
        SQLUtils.SQLTable hiveTableRef;
        if (DatasetInspector.syncsMetastoreTable(dataset)) {
            hiveTableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
        } else {
            hiveTableRef = new SQLUtils.SQLTable(null, null, dataset.getName());
        }
        LocationInfo locationInfo = LocationInfo.makeInfo(LocationInfoType.HDFS, "path", rootPath, "isSingleFile", isSingleFile,
                "hiveDatabase", hiveTableRef.getSchemaNullIfBlank(), "hiveTable", hiveTableRef.getTable());
        return locationInfo;
    }

    /**
     * Only file-based datasets get keys. directoryBasedPartitioning is true when there is no
     * scheme, the scheme is not partitioned, or its pattern maps to folders. pathWithinDataset
     * needs both a target partition and directory-based partitioning. Example: a partitioned
     * scheme whose pattern does not map to folders gives directoryBasedPartitioning=false and no
     * pathWithinDataset, even when a partition was asked for.
     */
    private static void addPartitioningInfo(LocationInfo ret, Dataset dataset, @Nullable Partition  targetPartition) {
        if (DatasetInspector.isFS(dataset)) {
            PartitioningScheme scheme = dataset.getPartitioningSchema();
            boolean directoryBasedPartitioning = scheme == null || !scheme.isPartitioned() || FilePartitioner.isSchemeRepresentableAsFolder(scheme);
            ret.info.put("directoryBasedPartitioning", directoryBasedPartitioning);
            if (targetPartition != null && directoryBasedPartitioning) {
                ret.info.put("pathWithinDataset", FilePartitioner.computePartitionRelPathAsFolder(targetPartition, scheme));
            }
        }
    }


    /**
     * Table datasets report the resolved catalog, schema and table plus the dialect-quoted full
     * table name. Query datasets report the resolved query. Other SQL handlers report only the
     * database type and connection name. Null parts such as an unset catalog are dropped by
     * makeInfo. getDatasetFastPathLocationInfo_NT reads the catalog, schema and table keys back
     * for Snowflake.
     */
    private static LocationInfo locationInfoForSQLDataset(Dataset dataset, DatasetHandler datasetHandler) throws DKUSecurityException {
        String connectionName = ((AbstractSQLDatasetHandler) datasetHandler).getConnectionName();
        if (datasetHandler instanceof AbstractSQLTableDatasetHandler) {
            AbstractSQLTableDatasetHandler stdh = (AbstractSQLTableDatasetHandler) datasetHandler;
            SQLUtils.SQLTable table = stdh.getResolvedTable();
            return LocationInfo.makeInfo(LocationInfoType.SQL,
                        "databaseType", dataset.getType(), "table", table.getTable(), "schema", table.getSchemaNullIfBlank(), "catalog", table.getCatalog(), "connectionName", connectionName,
                        "quotedResolvedTableName", stdh.getDialect().getQuotedTableFullName(table));
        } else if (datasetHandler instanceof AbstractSQLQueryDatasetHandler) {
            String query = ((AbstractSQLQueryDatasetHandler) datasetHandler).getResolvedQuery();
            return LocationInfo.makeInfo(LocationInfoType.SQL, "databaseType", dataset.getType(), "query", query, "connectionName", connectionName);
        } else {
            return LocationInfo.makeInfo(LocationInfoType.SQL, "databaseType", dataset.getType(), "connectionName", connectionName);
        }
    }

    /**
     * Static, so it needs no injected services. The folder handler decides what goes into the
     * access info according to sensitiveInfo. directoryBasedPartitioning is computed straight from
     * the folder's scheme, with none of the null or unpartitioned checks used for datasets.
     */
    public static LocationInfo getManagedFolderLocationInfo_NT(AuthCtx authCtx, ManagedFolder folder, boolean sensitiveInfo) throws IOException, DKUSecurityException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        LocationInfo ret = LocationInfo.makeInfo(LocationInfoType.MANAGEDFOLDER, "projectKey", folder.projectKey, "id", folder.id, "name", folder.name);
        ret.info.put("directoryBasedPartitioning", FilePartitioner.isSchemeRepresentableAsFolder(folder.getPartitioningSchema()));
        try  (ManagedFolderHandler handler = (ManagedFolderHandler) folder.buildHandler(authCtx)) {
            ret.info.put("type", folder.type);
            Map<String, String> accessInfo = handler.getAccessInfo(sensitiveInfo);
            // Moves "path" to the top level and deletes it from the access map, so it appears only
            // once in the result.
            if (accessInfo.containsKey("path")) {
                ret.info.put("path", accessInfo.get("path"));
                accessInfo.remove("path");
            }
            ret.info.put("accessInfo", accessInfo);
        }
        return ret;
    }

    /**
     * Adds type-specific details for Kafka, HTTP SSE and SQS endpoints. With sensitiveInfo and a
     * named connection, it also calls getConnectionInfo_NT, which throws UnauthorizedException
     * when the caller can neither use nor read that connection. A caller who can use it but not
     * read its details gets connectionParams null, because details are then excluded.
     */
    public LocationInfo getStreamingEndpointLocationInfo_NT(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, boolean sensitiveInfo) throws IOException, DKUSecurityException, SQLException {
        TransactionContext.assertNoAttachedTransaction();
        LocationInfo ret = LocationInfo.makeInfo(LocationInfoType.STREAMINGENDPOINT, "projectKey", streamingEndpoint.projectKey, "id", streamingEndpoint.id, "type", streamingEndpoint.type);
        // The type is read with getType() here, while makeInfo above used the type field directly.
        if ("kafka".equals(streamingEndpoint.getType())) {
            KafkaStreamingEndpointParams params = StreamingEndpointsRegistry.getMeta(streamingEndpoint).getExpandedParams(authCtx, streamingEndpoint.projectKey, streamingEndpoint, KafkaStreamingEndpointParams.class);
            ret.info.put("connection", params.connection);
            ret.info.put("topic", params.topic);
            ret.info.put("consumerParams", params.consumerParams);
            if (sensitiveInfo && StringUtils.isNotBlank(params.connection)) {
                ConnectionLocationInfo connectionInfo = getConnectionInfo_NT(authCtx, params.connection, null);
                ret.info.put("connectionParams", connectionInfo.params);
            }
        } else if ("httpsse".equals(streamingEndpoint.getType())) {
            HTTPSSEStreamingEndpointParams params = StreamingEndpointsRegistry.getMeta(streamingEndpoint).getExpandedParams(authCtx, streamingEndpoint.projectKey, streamingEndpoint, HTTPSSEStreamingEndpointParams.class);
            ret.info.put("url", params.url);
        } else if ("sqs".equals(streamingEndpoint.getType())) {
            SQSStreamingEndpointParams params = StreamingEndpointsRegistry.getMeta(streamingEndpoint).getExpandedParams(authCtx, streamingEndpoint.projectKey, streamingEndpoint, SQSStreamingEndpointParams.class);
            ret.info.put("connection", params.connection);
            ret.info.put("queue", params.queueName);
            if (sensitiveInfo && StringUtils.isNotBlank(params.connection)) {
                // For SQS, connectionCredentials stays null unless the connection carries AWS
                // credentials and its details are readable.
                ConnectionLocationInfo connectionInfo = getConnectionInfo_NT(authCtx, params.connection,null);
                ret.info.put("connectionParams", connectionInfo.params);
                ret.info.put("connectionCredentials", connectionInfo.resolvedAWSCredential);
            }
        } else {
            // Unknown types keep only projectKey, id and type.
            logger.warn("Unhandled endpoint type " + streamingEndpoint.getType() + ", not adding details");
        }
        return ret;
    }

    /**
     * Static and free of service calls. The absolute base folder is exposed only when
     * sensitiveInfo is set.
     */
    public static LocationInfo getModelEvaluationStoreLocationInfo_NT(ModelEvaluationStore mes, boolean sensitiveInfo) {
        TransactionContext.assertNoAttachedTransaction();
        LocationInfo ret = LocationInfo.makeInfo(LocationInfoType.MODELEVALUATIONSTORE, "projectKey", mes.projectKey, "id", mes.id);
        if (sensitiveInfo) {
            ret.info.put("path", MECPaths.modelEvaluationStoreBaseFolder(mes).getAbsolutePath());
        }
        return ret;
    }


    /**
     * Unlike getConnectionInfo_NT, it never checks detailsReadableBy. Details are included
     * whenever the connection is freely usable, and secrets are always hidden. A caller who cannot
     * use the connection gets only the type and the proxy string without authentication. It throws
     * only when the lookup returns null.
     */
    public ConnectionLocationInfo getConnectionInfoUnsafe_NT(AuthCtx authCtx, String connectionName, @Nullable final String projectKey) throws IOException, DKUSecurityException, SQLException {
        TransactionContext.assertNoAttachedTransaction();
        DSSConnection conn;
        try (Transaction t = transactionService.beginRead()) {
            conn = connectionsDAO.getConnection(authCtx, connectionName);
        }
        if (conn == null) {
            throw new UnauthorizedException("Connection does not exist", "connection-info-denied");
        }

        boolean connectionUsable = conn.isFreelyUsableBy(authCtx);
        return getConnectionLocationInfo(authCtx, conn, projectKey, connectionUsable, connectionUsable, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
    }

    /**
     * Looks the connection up by name inside a read transaction, then applies the access checks of
     * the overload below.
     */
    public ConnectionLocationInfo getConnectionInfo_NT(AuthCtx authCtx, String connectionName, @Nullable final String projectKey) throws IOException, DKUSecurityException, SQLException {
        TransactionContext.assertNoAttachedTransaction();
        DSSConnection conn;
        try (Transaction t = transactionService.beginRead()) {
            conn = connectionsDAO.getConnection(authCtx, connectionName);
        }
        // The message is the same whether the connection is missing or hidden from the caller.
        if (conn == null) {
            throw new UnauthorizedException("Connection does not exist or you do not have permission to view its details", "connection-info-denied");
        }
        return getConnectionInfo_NT(authCtx, conn, projectKey);
    }

    /**
     * The caller must be able to use or to read the connection, otherwise UnauthorizedException.
     * Details, decryption and the authenticated proxy string all depend on detailsReadable, and
     * secrets are then visible. Example: usable=true and detailsReadable=false yields only type
     * and proxy without authentication, with params null.
     */
    public ConnectionLocationInfo getConnectionInfo_NT(AuthCtx authCtx, DSSConnection conn, @Nullable final String projectKey) throws IOException, DKUSecurityException, SQLException {
        TransactionContext.assertNoAttachedTransaction();
        boolean usable = conn.isFreelyUsableBy(authCtx);
        boolean detailsReadable = conn.detailsReadableBy(authCtx);
        if (!usable && !detailsReadable) {
            throw new UnauthorizedException("Connection does not exist or you do not have permission to view its details", "connection-info-denied");
        }
        return getConnectionLocationInfo(authCtx, conn, projectKey, detailsReadable, detailsReadable, detailsReadable ? DKUSecretAccessCtx.SecretVisibility.VISIBLE : DKUSecretAccessCtx.SecretVisibility.HIDDEN);
    }

    /**
     * Always computes the direct info, which throws when the connection is missing or unusable.
     * Auto-fast write info is looked up only for WRITE on an AutoFastPathConnection.
     */
    public DatasetFastPathFullInfo getDatasetFastPathInfo_NT(AuthCtx authCtx, Dataset dataset, FastPathUsage usage) throws Exception {
        DatasetFastPathFullInfo ret = new DatasetFastPathFullInfo();
        ret.direct = getDatasetFastPathInfo_NT(authCtx, dataset);

        if (usage == FastPathUsage.WRITE && ret.direct.connection instanceof AutoFastPathConnection) {
            ret.autoFastWrite = getAutoFastWriteInfo_NT(authCtx, dataset);
        }
        return ret;
    }

    /**
     * Uses the unexpanded connection as stored and opens no transaction. It requires the
     * connection to be freely usable; readability is only recorded.
     */
    private DatasetFastPathInfo getDatasetFastPathInfo_NT(AuthCtx authCtx, Dataset dataset) throws Exception {
        DatasetFastPathInfo ret = new DatasetFastPathInfo();
        ret.dataset = dataset.serialize();

        ret.type = dataset.getType();
        ret.formatType = dataset.getFormatType();
        ret.connectionName = dataset.getParams().getConnection();

        DSSConnection conn = connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, ret.connectionName);
        if (conn == null || !conn.isFreelyUsableBy(authCtx)) {
            throw new UnauthorizedException("Connection does not exist or you do not have permission to view it", "connection-info-denied");
        }
        ret.connection = conn;
        ret.detailsReadable = conn.detailsReadableBy(authCtx);
        return ret;
    }

    /**
     * Connection info is fetched first, so a caller without access fails before any handler or
     * storage work. Location info is built without sensitive data and supplies the root path or
     * table coordinates. For file-based datasets, READ lists the files of the requested partitions
     * and WRITE picks one unused file name.
     */
    public DatasetFastPathLocationInfo getDatasetFastPathLocationInfo_NT(AuthCtx authCtx, Dataset dataset, FastPathUsage usage, List<String> partitions) throws Exception {
        DatasetFastPathLocationInfo ret = new DatasetFastPathLocationInfo();
        String connectionName = dataset.getParams().getConnection();
        ret.connection = getConnectionInfo_NT(authCtx, connectionName, dataset.getProjectKey());
        LocationInfo locationInfo = getDatasetLocationInfo_NT(authCtx, dataset, false, null);

        // Relies on the catalog, schema and table keys written by locationInfoForSQLDataset for
        // table handlers; other SQL handlers leave these fields null.
        if ("Snowflake".equals(dataset.getType()) && locationInfo.info != null) {
            ret.catalog = (String) locationInfo.info.get("catalog");
            ret.schema = (String) locationInfo.info.get("schema");
            ret.table = (String) locationInfo.info.get("table");
        } else if (DatasetInspector.isFS(dataset)) {
            PartitioningScheme scheme = dataset.getPartitioningSchema();
            // A partitioned dataset needs explicit partition ids. For an unpartitioned one, any
            // given list is replaced by the single no-partition id.
            if (scheme.isPartitioned()) {
                if (partitions == null || partitions.isEmpty()) {
                    throw new IllegalArgumentException("No partition specified");
                }
            } else {
                partitions = List.of(Partition.newNP().id());
            }

            try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
                AbstractFSDatasetHandler fsDatasetHandler = (AbstractFSDatasetHandler) datasetHandler;
                // Computed once and put in front of every returned path.
                final String cleanRootPath = makeCleanRootPath(locationInfo);
                if (usage == FastPathUsage.READ) {
                    ret.paths = new ArrayList<>();
                    // Fewer than three partitions are each enumerated directly. Three or more
                    // trigger one full listing whose files are grouped by partition and filtered
                    // by id. Example: two ids mean two enumeratePartition calls; five ids mean one
                    // enumerateFilesystem call.
                    if (partitions.size() < 3) {
                        FSEnumerationSettings enumerationSettings = fsDatasetHandler.getEnumerationSettings();
                        for (String partitionId: partitions) {
                            Partition partition = PartitionFactory.fromIdentifier(scheme, partitionId);
                            List<FSPath> fsPaths = fsDatasetHandler.enumeratePartition(partition, enumerationSettings);
                            // A null enumeration result counts as a partition with no files.
                            if (fsPaths != null) for (FSPath path: fsPaths) {
                                ret.paths.add(path.path());
                            }
                        }
                    } else {
                        FilePartitioner partitioner = new FilePartitioner(scheme);
                        List<FSPath> fsPaths = fsDatasetHandler.enumerateFilesystem();
                        for (FilePartition partition: partitioner.getPartitionsFromFiles(fsPaths)) {
                            String id = partition.id();
                            if (!partitions.contains(id) && !partitions.isEmpty()) {
                                continue;
                            }
                            for (FSPath path: partition.getAllPaths()) {
                                ret.paths.add(path.path());
                            }
                        }
                    }
                    // Joins root and relative path by plain string concatenation with no separator
                    // added; the clean root never ends with a slash it added itself.
                    ret.paths = ret.paths.stream().map(relativePath -> cleanRootPath + relativePath).toList();
                } else if (usage == FastPathUsage.WRITE) {
                    final String pathWithinDataset;
                    // Writing to a partitioned dataset needs a scheme that maps to folders and
                    // exactly one partition id; the file then goes into that partition's folder.
                    if (scheme.isPartitioned()) {
                        if (!FilePartitioner.isSchemeRepresentableAsFolder(scheme)) {
                            throw new IllegalArgumentException("Cannot write to partitioned dataset: partitioning pattern doesn't map to folders");
                        }
                        if (partitions.size() != 1) {
                            throw new IllegalArgumentException("Can only write to a single partition");
                        }
                        Partition partition = PartitionFactory.fromIdentifier(scheme, partitions.get(0));
                        pathWithinDataset = FilePartitioner.computePartitionRelPathAsFolder(partition, scheme);
                    } else {
                        pathWithinDataset = "/";
                    }

                    // The file name pattern depends only on the format params. An unsupported
                    // format throws before storage is probed.
                    Function<Integer, String> fileNamer = makeFileNameFunction(dataset.getFormatType(), dataset.getFormatParams());

                    // Pick the first file name not already present in the target folder
                    FSProvider provider = fsDatasetHandler.getProvider();
                    // stat returning null means the name is free. Example: if part-00000.csv and
                    // part-00001.csv exist, the loop stops at i=2 and picks part-00002.csv.
                    int i = 0;
                    while (provider.stat(PathUtils.concatLNT(pathWithinDataset, fileNamer.apply(i))) != null) {
                        i++;
                    }
                    // Uses the same pathWithinDataset and index as the final probe, joined to the
                    // clean root.
                    ret.path = cleanRootPath + PathUtils.concatLNT(pathWithinDataset, fileNamer.apply(i));
                }
            }
        }

        return ret;
    }

    @NonNull
    private static String makeCleanRootPath(LocationInfo locationInfo) {
        String rootPath = StringUtils.defaultIfBlank((String)locationInfo.info.get("path"), "");
        String uriScheme;
        int schemePos = rootPath.indexOf("://");
        if (schemePos > 0) {
            uriScheme = rootPath.substring(0, schemePos + 3);
            rootPath = rootPath.substring(schemePos + 3);
        } else {
            uriScheme = "/";
        }
        return uriScheme + PathUtils.makeNotLeadingNoTrailing(rootPath);
    }

    /**
     * Chooses the name pattern from the format params class. Indexes are zero-padded to five
     * digits. CSV gets ".gz" only when compress is "gz", so index 7 gives "part-00007.csv.gz".
     * Parquet inserts the lowercased compression method name unless it is UNCOMPRESSED, so index 3
     * uncompressed gives "part-00003.parquet". Any other format throws IllegalArgumentException.
     */
    private static Function<Integer, String> makeFileNameFunction(String formatType, FormatParams formatParams) {
        if (formatParams instanceof CSVFormatConfig config) {
            String extension = "gz".equals(config.compress) ? ".gz" : "";
            return i -> String.format("part-%05d.csv%s", i, extension);
        } else if (formatParams instanceof ParquetFormatConfig config) {
            String extension = config.parquetCompressionMethod != ParquetFormatConfig.CompressionMethod.UNCOMPRESSED ?
                    "." + config.parquetCompressionMethod.name().toLowerCase() :
                    "";
            return i -> String.format("part-%05d%s.parquet", i, extension);
        } else {
            throw new IllegalArgumentException("Unsupported fast path format");
        }
    }

    /**
     * Any exception, including an unauthorized virtual dataset connection, is logged at info level
     * and turned into null, so a failing auto-fast write never fails the direct fast-path request.
     * Only SQL table handlers qualify, and a null from the builder also means no auto-fast write.
     * On success it describes the builder's virtual dataset rather than the original one.
     */
    private @Nullable DatasetFastPathInfo getAutoFastWriteInfo_NT(AuthCtx authCtx, Dataset dataset) throws Exception {
        try {
            try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
                if (datasetHandler instanceof AbstractSQLTableDatasetHandler sqlTableDatasetHandler) {
                    SQLViaCloudAutoFastPathOutput fp = new SQLViaCloudAutoFastPathBuilder(sqlTableDatasetHandler).buildIfCanUseAutoFastPath(null, null, true);
                    if (fp == null) {
                        return null;
                    }
                    return getDatasetFastPathInfo_NT(authCtx, fp.getVirtualDataset());
                } else {
                    logger.info("Not a SQL table dataset, auto-fast write is not possible.");
                    return null;
                }
            }
        } catch (Exception e) {
            logger.info("Auto-fast-write unavailable for dataset " + dataset.getFullName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Central resolver. type and the proxy string are always set. Everything else requires
     * includeConnectionDetails. The steps run in order: decrypt, serialize params, copy
     * credentialsMode, resolve the basic credential, then take the first matching branch of the
     * credential chain. After the chain, independent checks set resolvedParams, and a later match
     * overwrites an earlier one.
     */
    private ConnectionLocationInfo getConnectionLocationInfo(AuthCtx authCtx, DSSConnection conn, @Nullable String projectKey, boolean includeConnectionDetails, boolean proxySettingsReadable, DKUSecretAccessCtx.SecretVisibility secretVisibility) throws DKUSecurityException, IOException, SQLException {
        ConnectionLocationInfo ret = new ConnectionLocationInfo();
        ret.type = conn.type;
        ret.proxySettingsAsString = proxySettingsReadable
                ? conn.getProxySettings().getAsString()
                : conn.getProxySettings().getAsStringWithoutAuthentication();
        // Logs the name, type and flags, never credential values.
        logger.info("Getting connection location info for connection " + conn.name + " of type " + conn.type + " (includeConnectionDetails=" + includeConnectionDetails + ", proxySettingsReadable=" + proxySettingsReadable + ")");
        if (includeConnectionDetails) {
            ConnectionWithBasicCredential.CredentialResolutionContext resolutionCtx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey).withSecretVisibility(secretVisibility);
            if (conn instanceof ConnectionWithEncryptedFields) {
                ((ConnectionWithEncryptedFields) conn).decryptFields(resolutionCtx, cryptoService);
            }
            JsonObject connJSON = JSON.toJsonObject(conn);
            ret.params = connJSON.get("params") == null ? null : connJSON.get("params").getAsJsonObject();
            ret.credentialsMode = conn.credentialsMode;
            // Resolved independently of the chain below, so a connection may end up with both a
            // basic and an OAuth2 credential.
            if (conn instanceof ConnectionWithBasicCredential && ((ConnectionWithBasicCredential) conn).actuallyHasBasicCredential()) {
                ICredentialsService.BasicCredentialConvertible creds = conn.getFullyResolvedCredentials(resolutionCtx, ICredentialsService.BasicCredentialConvertible.class);
                ret.resolvedBasicCredential = creds != null ? creds.toBasicCredential() : null;
            }
            // The first matching branch wins, so order matters. Example: an Azure-auth connection
            // without a per-user credential skips this branch and the next, and can still match
            // the OAUTH2_APP Azure branch further down.
            if (conn instanceof ConnectionWithGoogleAuthCredentials && ((ConnectionWithPerUserOAuth2Credentials) conn).actuallyHasPerUserOAuth2Credential()) {
                ret.resolvedOAuth2Credential = (conn.getFullyResolvedCredentials(resolutionCtx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class)).toOAuth2Credential();
            } else if (conn instanceof ConnectionWithAzureAuthCredentials && ((ConnectionWithPerUserOAuth2Credentials) conn).actuallyHasPerUserOAuth2Credential()) {
                ret.resolvedOAuth2Credential = (conn.getFullyResolvedCredentials(resolutionCtx, ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class)).toOAuth2Credential();
            } else if (conn instanceof SQLServerConnection && ((ConnectionWithPerUserOAuth2Credentials) conn).actuallyHasPerUserOAuth2Credential()) {
                ret.resolvedOAuth2Credential = (conn.getFullyResolvedCredentials(resolutionCtx, SQLServerConnection.SerializableSQLServerCredentials.class)).toOAuth2Credential();
            } else if (conn instanceof SnowflakeConnection) {
                try {
                    String token = ((SnowflakeConnection) conn).getAuthToken(resolutionCtx);
                    String tokenType = null;
                    if (((SnowflakeConnection) conn).params.authType != null) {
                        switch (((SnowflakeConnection) conn).params.authType) {
                            case OAUTH2_APP:
                                ret.resolvedOAuth2Credential = new ICredentialsService.OAuth2Credential(token);
                                tokenType = "OAUTH";
                                break;
                            case KEY_PAIR:
                                tokenType = "KEYPAIR_JWT";
                                break;
                            case PASSWORD:
                                tokenType = "PROGRAMMATIC_ACCESS_TOKEN";
                                break;
                            default:
                        }
                    }
                    if (tokenType != null) {
                        ret.resolvedSnowflakeAuthToken = new JsonObject();
                        ret.resolvedSnowflakeAuthToken.addProperty("bearerToken", token);
                        ret.resolvedSnowflakeAuthToken.addProperty("snowflakeAuthorizationTokenType", tokenType);
                    }
                } catch (DKUSecurityException e) {
                    // Failing to get the token is fatal only for connections with a per-user
                    // OAuth2 credential; otherwise it is logged and the token fields stay null.
                    if (((ConnectionWithPerUserOAuth2Credentials) conn).actuallyHasPerUserOAuth2Credential()) {
                        throw new DKUSecurityException("Could not get Snowflake auth token for connection " + conn.name, e);
                    } else {
                        logger.warn("Could not get Snowflake auth token for connection " + conn.name, e);
                    }
                }
            } else if (conn instanceof SAPHANAConnection && ((ConnectionWithPerUserOAuth2Credentials) conn).actuallyHasPerUserOAuth2Credential()) {
                // The OAuth2 credential is built from the password field of the resolved basic
                // credential.
                ICredentialsService.BasicCredential creds = conn.getFullyResolvedCredentials(resolutionCtx, ICredentialsService.BasicCredential.class);
                ret.resolvedOAuth2Credential = new ICredentialsService.OAuth2Credential(creds.password);
            } else if (conn instanceof ConnectionWithDatabricksCredentials && ((ConnectionWithDatabricksCredentials) conn).getNonResolvedParams().getAuthType() == ConnectionWithDatabricksCredentials.AuthType.OAUTH2_APP) {
                ret.resolvedOAuth2Credential = (conn.getFullyResolvedCredentials(resolutionCtx, ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials.class)).toOAuth2Credential();
            } else if (conn instanceof ConnectionWithPerUserOAuth2Credentials && ((ConnectionWithPerUserOAuth2Credentials) conn).actuallyHasPerUserOAuth2Credential()) {
                ret.resolvedOAuth2Credential = ((ConnectionWithPerUserOAuth2Credentials) conn).getResolvedOAuth2Credential(resolutionCtx);
            } else if (conn instanceof ConnectionWithAzureAuthCredentials && ((ConnectionWithAzureAuthCredentials) conn).getAzureAuth2NonResolvedParams().getAuthType() == ConnectionWithAzureAuthCredentials.AuthType.OAUTH2_APP) {
                ret.resolvedOAuth2Credential = ((ConnectionWithAzureAuthCredentials) conn).getResolvedOAuth2Credential(resolutionCtx);
            } else if (conn instanceof ConnectionWithAWSAuthCredentials && ((ConnectionWithAWSAuthCredentials) conn).actuallyHasAWSAuthCredentials()) {
                // AWS credentials are resolved with the fsLike variant, which returns the
                // serializable AWS form directly.
                ret.resolvedAWSCredential = conn.getFullyResolvedCredentials_fsLike(resolutionCtx, ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
            } else if (conn instanceof PineconeConnection) {
                // The API key is taken from the password field of the resolved basic credential.
                ICredentialsService.BasicCredential creds = conn.getFullyResolvedCredentials(resolutionCtx, ICredentialsService.BasicCredential.class);
                ret.resolvedAPIKey = creds.password;
            } else if (conn instanceof RemoteMCPConnection remoteMCPConnection) {
                // A per-user OAuth2 credential takes precedence over a per-user bearer token; with
                // neither, nothing is set.
                if (remoteMCPConnection.actuallyHasPerUserOAuth2Credential()) {
                    ret.resolvedOAuth2Credential = (conn.getFullyResolvedCredentials(resolutionCtx, RemoteMCPConnection.SerializableRemoteMCPCredentials.class))
                                                        .toOAuth2Credential();
                } else if (remoteMCPConnection.actuallyHasPerUserBearerCredential()) {
                    ret.resolvedAPIKey = (conn.getFullyResolvedCredentials(resolutionCtx, RemoteMCPConnection.SerializableRemoteMCPCredentials.class))
                        .toBearerToken();
                }
            } else if (conn instanceof OpenAPIConnection openAPIConnection) {
                if (openAPIConnection.actuallyHasPerUserBearerCredential()) {
                    ret.resolvedAPIKey = (conn.getFullyResolvedCredentials(resolutionCtx, OpenAPIConnection.SerializableOpenAPICredentials.class))
                        .toBearerToken();
                }
            }

            // Runs after the chain. For OAUTH2_APP in GLOBAL credentials mode, it replaces the
            // OAuth2 credential derived from the auth token above with the connection's resolved
            // one.
            if (conn instanceof SnowflakeConnection snowflakeConnection) {
                ret.resolvedParams = snowflakeConnection.getResolvedParams(resolutionCtx);
                if (snowflakeConnection.params.authType == SnowflakeConnection.AuthType.OAUTH2_APP
                    && snowflakeConnection.credentialsMode == DSSConnection.CredentialsMode.GLOBAL) {
                    ret.resolvedOAuth2Credential = snowflakeConnection.getResolvedOAuth2Credential(resolutionCtx);
                }
            }
            if (conn instanceof DatabricksConnection) {
                ret.resolvedParams = ((DatabricksConnection) conn).getResolvedParams(resolutionCtx);
            }
            // Takes the private key params from the connection itself, without using the
            // resolution context.
            if (conn instanceof ConnectionWithGoogleAuthCredentials) {
                ConnectionWithGoogleAuthCredentials.IGoogleAuth2Params resolvedParams = ((ConnectionWithGoogleAuthCredentials) conn).getGoogleAuth2ResolvedPrivateKeyParams();
                ret.resolvedParams = JSON.toJsonObject(resolvedParams);
            }
            if (conn instanceof IcebergConnection icebergConnection) {
                ret.resolvedParams = icebergConnection.getResolvedParams(resolutionCtx);
            }
            // Resolved params for PostgreSQL and Elasticsearch are added only when knowledge banks
            // are allowed. A PostgreSQL failure is logged and leaves resolvedParams as it was.
            if (conn instanceof PostgreSQLConnection postgreSQLConnection && conn.allowKnowledgeBanks) {
                try {
                    ret.resolvedParams = postgreSQLConnection.getResolvedParams(resolutionCtx);
                } catch (SQLException | DKUSecurityException e) {
                    logger.warn("Could not resolve pgvector resolved parameters for PostgreSQL connection " + conn.name, e);
                }
            }
            if (conn instanceof ElasticSearchConnection elasticSearchConnection && conn.allowKnowledgeBanks) {
                ret.resolvedParams = elasticSearchConnection.getResolvedParams(resolutionCtx);
            }
        }
        return ret;
    }

    /**
     * Static. Non-file-based handlers return empty info. An empty partitions list keeps every
     * partition, while a non-empty one keeps only the listed ids. partitions must not be null.
     * Example: ["a"] fills pathsByPartition with partition a only, yet globalPaths still holds
     * every file.
     */
    public static DatasetFilesInfo getDatasetFilesInfo(AuthCtx authCtx, Dataset dataset, List<String> partitions)
            throws IOException, InterruptedException, DKUSecurityException, CodedException {
        DatasetFilesInfo ret = new DatasetFilesInfo();

        try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
            if (datasetHandler instanceof AbstractFSDatasetHandler) {
                ret.globalPaths = ((AbstractFSDatasetHandler) datasetHandler).enumerateFilesystem();
                FilePartitioner partitioner = new FilePartitioner(dataset.getPartitioningSchema());
                for (FilePartition partition: partitioner.getPartitionsFromFiles(ret.globalPaths)) {
                    String id = partition.id();
                    if (!partitions.contains(id) && partitions.size() != 0) {
                        continue;
                    }
                    ret.pathsByPartition.put(id, partition.getAllPaths());
                }
            }

            // Returning inside the try still closes the handler after the result is built.
            return ret;
        }
    }

    /**
     * Shared by the static and instance methods for info and warning messages.
     */
    private static Logger logger = Logger.getLogger("dip.codebased.info.helper");


}
