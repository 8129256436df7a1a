/*
 * Serves the HTTP API for connections. Ordinary users can list and inspect connections and their
 * SQL tables. Administrators can also list, read, save, delete, scan, index and test connections,
 * read LLM model presets, watch and kill local Hugging Face model kernels, resync HDFS
 * permissions, and run OAuth config discovery or dynamic client registration. Most handlers open a
 * short read or write transaction only to authenticate, check permissions and load configuration,
 * then do slow work such as database listing, tests or indexing after it closes. Every test
 * endpoint calls parseConnection, then authenticateAndPrepareConnection, then a
 * ConnectionsTestService method; it turns RuntimeExceptions into an error result and emits an
 * audit event in both the success and error cases. When the "mira" feature flag is off, the three
 * private helpers at the end hide the connection types MiraFeatureFlag recognizes.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AnthropicConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.AzureAISearchConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.AzureLLMConnection;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.CassandraConnection;
import com.daltetra.dip.connections.CohereConnection;
import com.daltetra.dip.connections.ConnectionWithOAuth2ConfigDiscoverySupport;
import com.daltetra.dip.connections.ConnectionWithOAuth2DCRSupport;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.ConnectionsDAO.CloudStorageConnectionWithPredictionLogsRoot;
import com.daltetra.dip.connections.ConnectionsDAO.ConnectionTypeAndName;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.connections.MicrosoftCopilotStudioConnection;
import com.daltetra.dip.connections.MilvusConnection;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.connections.N8NConnection;
import com.daltetra.dip.connections.NvidiaNimConnection;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.connections.OpenAPIConnection;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.connections.RemoteMCPConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.TeradataConnection;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadataWithState;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetConnectionUtils.UsedConnection;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.llm.local.LocalModelState;
import com.daltetra.dip.llm.local.LocalModelStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService;
import com.daltetra.dip.security.model.OAuth2DCRHelper.OAuth2DCRInfo;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.connections.ConnectionsIndexingService.ListIndexableConnectionsResponse;
import com.daltetra.dip.server.services.ConnectionUsagesService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ConnectionsService.SQLTableWithQuotedName;
import com.daltetra.dip.server.services.ConnectionsService.SQLTableWithQuotedNameAndDataset;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.ConnectionsTestService.AzureLikeConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.CassandraConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.ConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.DatabricksLikeConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.DatabricksModelDeploymentConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.DynamoDBConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.EC2LikeConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.ElasticSearchConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.GCSLikeConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.IcebergConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.KafkaTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.KsqlTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.LLMConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.MongoDBConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.OpenAPIConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.RemoteMCPConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.SQLConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.SQSTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.SharePointOnlineLikeConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.TwitterTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.VectorStoreConnectionTestResult;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.TwitterConnectorsService;
import com.daltetra.dip.server.services.catalog.CatalogCodes;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLField;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ConnectionsController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService                   authService;
    /**
     * Runs the per-type connection tests. Every test handler reaches it only after parseConnection
     * and authenticateAndPrepareConnection have succeeded.
     */
    @Autowired
    private ConnectionsTestService          connectionsTestService;
    /**
     * Holds catalog scan and index state. Its getAllMetadataWithState map, keyed by connection
     * name, is attached to listed connections and also returned directly by several admin
     * endpoints.
     */
    @Autowired
    private ConnectionsIndexingService      indexingService;
    /**
     * Holds which Twitter connection is the active one. It is read by the config endpoint and
     * changed by setActiveTwitterConnection.
     */
    @Autowired
    private TwitterConnectorsService        twitterConnectorsService;
    /**
     * Source of the read and write transactions each handler opens around authentication,
     * permission checks and configuration reads.
     */
    @Autowired
    private TransactionService              transactionService;
    /**
     * Looks up connections by name for a given user. getMandatoryConnection is used where a name
     * supplied by the caller must exist; getConnection is used for the virtual Hive names built in
     * adminListVirtualHive.
     */
    @Autowired
    private ConnectionsDAO                  connectionsDAO;
    /**
     * Does the SQL table and field listing, the table-to-dataset mapping, display reads, saving,
     * deleting and the save-permission check used before tests.
     */
    @Autowired
    private ConnectionsService              connectionsService;
    @Autowired
    private ProjectsService                 projectsService;
    /**
     * Its listUnsafe is the source of the project datasets that listSQLTablesFromProject inspects.
     */
    @Autowired
    private DatasetsDAO                     datasetsDAO;
    @Autowired
    private IPermissionsService             permissionsService;
    @Autowired
    private AuditTrailService               auditTrailService;
    @Autowired
    private FutureService                   futureService;
    @Autowired
    private MetastoreInspectionService      metastoreInspectionService;
    /**
     * Provides connection usages for a project in two parts: one read inside a transaction and one
     * read outside it. listUsages merges the two.
     */
    @Autowired
    private ConnectionUsagesService         connectionUsagesService;
    /**
     * Supplies the global and user-login variables that authenticateAndPrepareConnection expands
     * into a connection before it is tested.
     */
    @Autowired
    private VariablesService                variablesService;
    /**
     * Builds the OAuth callback endpoint from the external URL the caller passes when registering
     * a dynamic OAuth client.
     */
    @Autowired
    private ConnectionCredentialsCRUDService connectionCredentialsService;
    /**
     * Source of the raw status dump for a local model connection. Per-model state is derived from
     * that dump with the static helpers of LocalModelStatusService.
     */
    @Autowired
    private LocalModelStatusService localModelStatusService;
    /**
     * Pool of local Hugging Face model kernels. It is queried by kernel id for logs, latest
     * metrics and metric history, and is asked to kill kernels.
     */
    @Autowired
    private HuggingFaceKernelPool hfKernelPool;

    /////// non-admin stuff ///////

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping("/api/connections/get-names")
    public void listNames(HttpServletRequest req, HttpServletResponse resp, String type, @RequestParam(defaultValue = "false", required = false) boolean checkAllowManagedFolders) throws IOException {
        // Returns the sorted names of connections of the given type that the user may see.
        // checkAllowManagedFolders is passed through to the DAO unchanged. For a mira type while
        // the flag is off, the answer is an empty JSON array rather than an error, so callers need
        // no special case.
        List<String> ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            // The user is resolved first, so an unauthenticated request fails even for a hidden
            // type before any type check happens.
            if (isDisabledMiraConnectionType(type)) {
                ret = Collections.emptyList();
            } else {
                ret = connectionsDAO.getConnectionNames(type, liu, checkAllowManagedFolders);
                // Sorts the list returned by the DAO in place. This relies on that list being
                // mutable.
                Collections.sort(ret);
            }
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping("/api/connections/get-type-and-names")
    public void listTypeAndNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionType, @RequestParam(defaultValue = "false", required = false) boolean checkAllowManagedFolders) throws Exception {
        // Same visibility rules as listNames, but it returns type and name pairs. connectionType
        // is a required parameter here, whereas listNames takes its type without @RequestParam.
        List<ConnectionTypeAndName> ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            if (isDisabledMiraConnectionType(connectionType)) {
                ret = Collections.emptyList();
            } else {
                ret = connectionsDAO.getConnectionTypesAndNames(connectionType, liu, checkAllowManagedFolders);
                // Orders by type first, then by name. For example, (pg, b), (mysql, z), (pg, a)
                // becomes (mysql, z), (pg, a), (pg, b).
                Collections.sort(ret, Comparator.comparing((ConnectionTypeAndName a) -> a.type).thenComparing(a -> a.name));
            }
        }
        writeJSON(resp, ret);
    }


    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping("/api/connections/get-hive-names")
    public void listHiveNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // The transaction covers only authentication. Cluster selection and Hive metastore calls
        // run after it has closed.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        List<String> ret = Lists.newArrayList();
        // When Hadoop is not enabled, no cluster is contacted and the response is an empty list.
        if (HadoopLoader.hadoopEnabled()) {
            // Picks the global cluster when projectKey is null and the project's cluster
            // otherwise. The chosen cluster id is then used for the Hive listing.
            String clusterId =  projectKey == null? new ClusterSelector().selectGlobal(authCtx).getClusterId() : new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
            // Passes "default" as the database argument to listHiveDatabase and collects
            // everything it returns.
            ret.addAll(metastoreInspectionService.newInspector(authCtx, projectKey).listHiveDatabase(clusterId, "default", authCtx, projectKey));
        }

        Collections.sort(ret);

        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "connection-sql-list-tables", "connectionName", "${connectionName}", "catalog", "${catalog}", "schema", "${schema}"})
    @RequestMapping("/api/connections/list-sql-tables")
    public void listSQLTables(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String connectionName,
                              @RequestParam(required = false) String catalog,
                              @RequestParam(required = false) String schema
                              ) throws Exception {
        // Synchronous variant of table listing. The caller waits while the connection's database
        // is queried. The future-based variant below does the same work on a background thread.
        AuthCtx liu;
        DSSConnection conn;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            // Checks the connection exists and the user may use it freely, inside the transaction.
            // If either fails, nothing is ever sent to the database.
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + connectionName);
            }
        }

        // Blank and empty strings both become null, so "", "  " and a missing parameter all mean
        // "not specified" to the service.
        catalog = StringUtils.defaultIfBlank(catalog, null);
        schema = StringUtils.defaultIfBlank(schema, null);

        List<SQLTableWithQuotedName> res = connectionsService.listSQLTableForConnection(conn, liu, projectKey, catalog, schema);
        writeJSON(resp, res);
    }

    @AuditedCall({"msgType", "connection-sql-list-tables", "connectionName", "${connectionName}", "catalog", "${catalog}", "schema", "${schema}"})
    @RequestMapping("/api/connections/list-sql-tables-future")
    @ResponseBody
     public FutureResponse<List<SQLTableWithQuotedName>> listSQLTables(HttpServletRequest req,
                                                                    @RequestParam String projectKey,
                                                                    @RequestParam String connectionName,
                                                                    @RequestParam(required = false) String catalog,
                                                                    @RequestParam(required = false) String schema
    ) throws Exception {
        // Returns a FutureResponse instead of blocking. The same existence and usability checks
        // run on the request thread before the future is started.
        AuthCtx liu;
        DSSConnection conn;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + connectionName);
            }
        }

        // New variables hold the normalized values because the anonymous class below may only
        // capture effectively final locals.
        String finalCatalog = StringUtils.defaultIfBlank(catalog, null);
        String finalSchema = StringUtils.defaultIfBlank(schema, null);
        // The TypeToken keeps the full generic type of the response, which erasure would otherwise
        // drop, and hands it to futureService.
        return futureService.runFuture(new SimpleFutureThread<List<SQLTableWithQuotedName>>(liu) {

            @Override
            protected List<SQLTableWithQuotedName> compute() throws Exception {
                // Runs on the future's thread with the conn and liu captured from the request.
                // That is why the permission check had to be completed before this point.
                return connectionsService.listSQLTableForConnection(conn, liu, projectKey, finalCatalog, finalSchema);
            }

            @Override
            public FuturePayload getPayload() {
                // String.format prints null as "null", so a listing with no catalog or schema is
                // shown as catalog 'null' and schema 'null'.
                String displayName = String.format("Listing all tables in catalog '%s' and schema '%s' for connection %s", finalCatalog, finalSchema, conn.name);
                return FuturePayload.newSimple("list_SQL_tables_for_connection", displayName);
            }
        }, 500, new TypeToken<FutureResponse<List<SQLTableWithQuotedName>>>() {});

    }


    /**
     * Lists SQL tables of a connection, based on the datasets in a project
     */
    @AuditedCall({"msgType", "connection-sql-list-tables", "connectionName", "${connectionName}"})
    @RequestMapping("/api/connections/list-sql-tables-from-project")
    public void listSQLTablesFromProject(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String connectionName,
                                         @RequestParam String projectKey) throws Exception {

        // Builds the table list from the project's dataset definitions, not by querying the
        // database. A table appears only if some dataset of the project points at it through this
        // connection.
        ErrorContext.checkNotEmpty(connectionName, "connection name");
        ErrorContext.checkNotEmpty(projectKey, "projectKey");
        List<SQLTableWithQuotedName> tables = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            // Project READ_CONF permission is checked before the connection lookup, so a user
            // without project access fails here, whatever the connection.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx liu = authService.getMandatoryUser(req);
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + connectionName);
            }
            // Hive-backed virtual connections match datasets by Hive database. Every other
            // connection matches datasets whose SQL params name this connection.
            if (conn instanceof MetastoreDBBasedConnection) {
                MetastoreDBBasedConnection hconn = (MetastoreDBBasedConnection) conn;
                HiveSQLDialect dialect = new HiveSQLDialect();

                // Only datasets whose resolved Hive table lives in exactly this database are kept.
                // For example, for hive db "sales", a dataset resolving to sales.orders is listed
                // and one resolving to staging.orders is not.
                String connectionHiveDb = HiveSchemaHandler.getHiveDatabaseFromVirtualConnection(hconn);
                logger.infoV("Listing datasets of project %s in virtual connection %s (hive db: %s)", projectKey, connectionName, connectionHiveDb);
                for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
                    // Datasets that cannot be exposed as a Hive table are skipped before any
                    // resolution is attempted.
                    if (DatasetInspector.canHiveTable(sds)) {
                        try {
                            SQLUtils.SQLTable datasetHiveTable = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(sds));
                            logger.infoV(" dataset %s database %s", sds.name, datasetHiveTable.getSchemaNullIfBlank());

                            // The comparison is exact string equality. A dataset whose resolved
                            // schema is blank yields null here and is never matched.
                            if (connectionHiveDb.equals(datasetHiveTable.getSchemaNullIfBlank())) {
                                // Hive entries carry no catalog, only the connection's Hive
                                // database as schema together with the table and dataset names.
                                tables.add(new SQLTableWithQuotedNameAndDataset(
                                    null,
                                    connectionHiveDb,
                                    datasetHiveTable.getTable(),
                                    sds.name,
                                    dialect,
                                    true));
                            }
                        } catch (IllegalArgumentException e) {
                            logger.infoV(" did not find Hive table for " + sds.name + ": " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }

                }
            } else {
                // Fetches the connection again through SQLConnectionProvider to get its dialect
                // and default catalog, which are needed to build quoted table names.
                AbstractSQLConnection sqlConnection = SQLConnectionProvider.getDSSConnection(liu, connectionName);
                SQLDialect dialect = sqlConnection.getDialect();
                for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
                    // Only datasets with SQL params are considered. Others, such as file-based
                    // datasets, are ignored silently.
                    if (sds.getParams() instanceof AbstractSQLConfig) {
                        AbstractSQLConfig config = (AbstractSQLConfig) sds.getParams();
                        // Params are resolved in the project's context before being compared, so
                        // the connection name and table checked below are the resolved values.
                        config = config.getResolved(projectKey);
                        if (config.connection == null) {
                            continue;
                        }
                        // Exact, case-sensitive match on the connection name.
                        if (config.connection.equals(connectionName)) {

                            // A dataset on this connection but without a table name contributes no
                            // entry.
                            if (StringUtils.isBlank(config.table)) {
                                continue;
                            }

                            try {
                                // A catalog is filled in only when a schema is set. With schema
                                // "sales", no catalog and default catalog "PROD", the entry is
                                // PROD.sales.table. With no schema, the catalog stays null even if
                                // the dataset names one.
                                String catalog = null;
                                if (StringUtils.isNotBlank(config.schema)) {
                                    catalog = StringUtils.isNotBlank(config.catalog) ? config.catalog : sqlConnection.getDefaultCatalog();
                                }

                                tables.add(new SQLTableWithQuotedNameAndDataset(
                                    catalog,
                                    config.schema,
                                    config.table,
                                    sds.name,
                                    dialect,
                                    true));
                            } catch (IllegalArgumentException e) {
                                logger.warn(e);
                            }
                        }
                    }
                }
            }
        }

        writeJSON(resp, tables);
    }


    /**
     * Maps the tables of a connection to datasets
     */
    @AuditedCall({"msgType", "connection-sql-list-tables", "connectionName", "${connection}"})
    @RequestMapping("/api/connections/get-sql-table-mapping")
    public void tableDatasetMapping(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connection) throws IOException, DKUSecurityException {
        // The whole mapping is computed inside the read transaction and typed as Object because it
        // is only serialized.
        Object mapping;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            mapping = connectionsService.getTableDatasetMapping(authCtx, connection);
        }
        writeJSON(resp, mapping);
    }

    @AuditNotNeeded
    @RequestMapping("/api/connections/get-twitter-config")
    public void getActiveTwitterConnection(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Any logged-in user may read the Twitter config. The JSON is written while the
        // transaction is still open.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            writeJSON(resp, twitterConnectorsService.getConfig());
        }
    }

    @AuditedCall({ "msgType", "get-default-assumed-timezone", "connectionName", "${connectionName}" })
    @RequestMapping("/api/connections/get-default-assumed-timezone")
    public void getDefaultAssumedTimezone(HttpServletRequest req, HttpServletResponse resp, String connectionName) throws IOException, DKUSecurityException {
        // Returns a map of timezone settings. SQL connections get defaultAssumedTzForUnknownTz,
        // Teradata connections also get defaultAssumedDbTzForUnknownTz, and any other connection
        // type yields an empty object {}.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            Map<String, String> output = new HashMap<>();

            if (conn instanceof AbstractSQLConnection) {
                AbstractSQLConnection sqlConnection = (AbstractSQLConnection) conn;
                output.put("defaultAssumedTzForUnknownTz", sqlConnection.getParams().defaultAssumedTzForUnknownTz);
                if (sqlConnection instanceof TeradataConnection) {
                    // Reads the Teradata-specific params through conn after the instanceof check
                    // on sqlConnection; both refer to the same object.
                    output.put("defaultAssumedDbTzForUnknownTz", ((TeradataConnection)conn).params.defaultAssumedDbTzForUnknownTz);
                }
            }
            writeJSON(resp, output);
        }
    }
    
    /////// admin stuff ///////

    @AuditedCall({ "msgType", "connection-twitter-set-active", "connectionName", "${name}" })
    @RequestMapping("/api/admin/connections/set-active-twitter-connection")
    public void setActiveTwitterConnection(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException, DKUSecurityException {
        // Admin-only, in a write transaction because the active Twitter connection is stored
        // configuration.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);

            String connName = twitterConnectorsService.getConfig().connection;
            // If the requested name is already active, the handler answers true and returns before
            // commit, so nothing is written. If name is null, equals throws before any lookup.
            if (name.equals(connName)) {
                writeJSON(resp, true);
                return;
            }

            // A missing connection name fails here. An existing connection of another type answers
            // false and is not made active.
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, name);
            if (conn instanceof TwitterConnection) {
                twitterConnectorsService.setActiveConnection(name);
                writeJSON(resp, true);
            } else {
                writeJSON(resp, false);
            }

            t.commit("Set active Twitter connection to " + name);
        }
    }

    @AuditedCall({ "msgType", "connection-sql-list-fields", "connectionName", "${name}" })
    @RequestMapping("/api/connections/list-sql-fields")
    public void listSQLFields(HttpServletRequest req, HttpServletResponse resp,
            String projectKey, String name, String table) throws Exception {
        // Field listing uses the same usability check and error message as table listing.
        AuthCtx liu;
        DSSConnection conn;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, name);
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + name);
            }
        }

        // The table parameter is a JSON-serialized SQLTable, parsed after the transaction has
        // closed and passed to the service together with projectKey.
        List<SQLField> res = connectionsService.listSQLFields(conn, JSON.parse(table, SQLTable.class), liu, projectKey);
        writeJSON(resp, res);
    }
    
    /**
     * Lists a connection's prediction log root for third party
     */
    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping(value = "/api/connections/list-connections-for-thirdparty-logging", method = RequestMethod.GET)
    @ResponseBody
    public List<CloudStorageConnectionWithPredictionLogsRoot> listCloudStorageConnectionWithPredictionLogsRoot(HttpServletRequest req, 
            @RequestParam String type,
            @RequestParam(defaultValue = "false", required = false) boolean checkAllowManagedFolders) throws Exception {
        // Returned through @ResponseBody, so the list is serialized after this transaction has
        // closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            return connectionsDAO.listCloudStorageConnectionWithPredictionLogsRoot(type, liu, checkAllowManagedFolders);
        } 
    }

    @AuditedCall({ "msgType", "admin-connections-list" })
    @RequestMapping("/api/admin/connections/list")
    public void adminList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Keyed by connection name. Non-admins start from an empty map and only their own
        // connections are copied into it.
        Map<String, DSSConnection> connections = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx liu = (DSSAuthCtx) authService.getMandatoryUser(req);

            // Admins see every connection. Other users must be allowed to create authenticated
            // connections, and even then they see only connections whose owner equals their
            // identifier.
            if (permissionsService.isAdmin(liu)) {
                connections = connectionsDAO.list();
            } else {
                // userAdmin can only see connections they have created
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }
                for (Entry<String, DSSConnection> c : connectionsDAO.list().entrySet()) {
                    DSSConnection connection = c.getValue();
                    // A connection with a null owner is never shown to a non-admin.
                    if (connection.owner != null && connection.owner.equals(liu.getIdentifier())) {
                        connections.put(c.getKey(), connection);
                    }
                }
            }
        }
        // Runs after the permission filter and removes entries in place, so the map passed in must
        // support removal. It does nothing when the mira flag is on.
        filterDisabledMiraConnections(connections);

        // Each listed connection gets the indexing metadata stored under its name. A connection
        // with no metadata gets null. The connection objects themselves are modified before being
        // serialized.
        Map<String, ConnectionMetadataWithState> cmws = indexingService.getAllMetadataWithState();
        for (Entry<String, DSSConnection> e : connections.entrySet()) {
            e.getValue().indexingMetadata = cmws.get(e.getKey());
        }
        writeJSON(resp, connections);
    }

    @AuditedCall({ "msgType", "admin-connections-list" })
    @RequestMapping("/api/admin/connections/list-hive-virtual")
    public void adminListVirtualHive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The metadata is read before the admin check, but it is only used after the check has
        // passed.
        Map<String, ConnectionMetadataWithState> cmws = indexingService.getAllMetadataWithState();

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }

        Map<String, DSSConnection> result = new HashMap<>();
        // Each Hive database becomes a virtual connection named "@virtual(hive-jdbc):" plus the
        // database name; for example, database "sales" gives "@virtual(hive-jdbc):sales". Its
        // indexing metadata is looked up under that same name.
        for (String db : indexingService.getHiveDatabases_NT(authCtx)) {
            String name = "@virtual(hive-jdbc):" + db;
            DSSConnection connection = connectionsDAO.getConnection(authCtx, name);
            connection.indexingMetadata = cmws.get(name);
            result.put(name, connection);
        }
        writeJSON(resp, result);
    }

    @AuditedCall({ "msgType", "admin-connections-metadata" })
    @RequestMapping("/api/admin/connections/metadata")
    public void getConnectionsMetadata(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The admin check alone needs the transaction. The metadata is read and written after
            // the transaction closes.
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, indexingService.getAllMetadataWithState());
    }

    @AuditedCall({ "msgType", "admin-connections-scan" })
    @RequestMapping("/api/admin/connections/scan")
    public void startScan(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String data
            ) throws Exception {

        // data is a JSON array of connection names, parsed into a set so duplicates collapse. It
        // is parsed before authentication, so malformed JSON fails before any permission check.
        Set<String> connections = JSON.parse(data, new TypeToken<Set<String>>() {});
        AuthCtx liu;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
        }

        // Scanning and indexing are started for the set and the user. Whatever startScanAndIndex
        // returns is sent back as JSON.
        writeJSON(resp, indexingService.startScanAndIndex(connections, liu));
    }

    @AuditedCall({ "msgType", "admin-connections-abort-indexation" })
    @RequestMapping("/api/admin/connections/abort-indexation")
    public void abortIndexation(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx liu;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
        }

        // Aborts all indexation for the user, then reads the metadata again, so the response
        // reflects the state after the abort request.
        indexingService.abortAllIndexation(liu);

        writeJSON(resp, indexingService.getAllMetadataWithState());
    }

    @AuditedCall({ "msgType", "admin-connections-index" })
    @RequestMapping("/api/admin/connections/index")
    public void index(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data
            ) throws Exception {
        // A blank data parameter becomes an empty set rather than a parse error. How an empty set
        // is treated is up to startIndex.
        Set<String> connections = StringUtils.isNotBlank(data) ? JSON.parse(data, new TypeToken<Set<String>>() {}) : new HashSet<>();
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        writeJSON(resp, indexingService.startIndex(connections, user));
    }

    @AuditedCall({ "msgType", "admin-connections-list" })
    @RequestMapping("/api/admin/connections/list-indexable-connections")
    public void listIndexableConnections(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String data) throws Exception {
        // Same blank-to-empty-set rule as index. Here an empty set means no filtering is applied
        // to the result.
        Set<String> selectedConnections = StringUtils.isNotBlank(data) ? JSON.parse(data, new TypeToken<Set<String>>() {}) : new HashSet<>();
        // The dku.catalog.enabled parameter defaults to true. When it is false, the response
        // carries only a warning code and message, and the indexing service is not called.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.enabled", true)) {
            ListIndexableConnectionsResponse ret = new ListIndexableConnectionsResponse();
            ret.messages.withWarning(CatalogCodes.WARN_CATALOG_DISABLED, "Catalog indexing is disabled, check dku.catalog.enabled parameter in your configuration");
            writeJSON(resp, ret);
        } else {
            AuthCtx user;
            try (Transaction t = transactionService.beginRead()) {
                user = authService.getMandatoryUser(req);
                permissionsService.checkAdmin(user);
            }

            ListIndexableConnectionsResponse ret = indexingService.getIndexableConnections_NT(user);

            if (!selectedConnections.isEmpty()) {
                // Narrows both sets to the selected names using Guava views. For example,
                // scannable {a, b, c} with selection {b, d} becomes {b}.
                ret.scannableConnections = Sets.intersection(ret.scannableConnections, selectedConnections);
                ret.indexableConnections = Sets.intersection(ret.indexableConnections, selectedConnections);
            }

            writeJSON(resp, ret);
        }
    }


    @AuditedCall({"msgType", "connections-list-names"})
    @RequestMapping("/api/connections/count-indexed-and-unindexed")
    public void countIndexedAndUnindexed(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Any logged-in user may ask. The counting itself runs outside the transaction, as the _NT
        // suffix of the service call marks.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        writeJSON(resp, indexingService.countIndexedAndUnindexed_NT(user));
    }



    @AuditedCall({ "msgType", "admin-connection-get", "connectionName", "${name}" })
    @RequestMapping("/api/admin/connections/get")
    public void adminGet(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException, UnauthorizedException {

        // A blank name is rejected before any transaction is opened.
        checkNotBlank(name, "Connection name not specified");

        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            // The "Unsafe" display read may return null, which is turned into NotFoundException
            // below.
            DSSConnection c = connectionsService.getForDisplayUnsafe(liu, name);
            if (c == null) {
                throw new NotFoundException("Connection does not exist: " + name);
            }
            // A hidden mira type is reported with NotFoundException, just like a connection that
            // does not exist.
            failIfMiraConnectionTypeDisabled(c.type);

            // Same owner rule as adminList. Admins get any connection; other users need the
            // create-authenticated-connections permission and must be the recorded owner.
            if (permissionsService.isAdmin(liu)) {
                writeJSON(resp, c);
            } else {
                // userAdmin can only see connections they have created
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }

                if (c.owner == null || !c.owner.equals(liu.getIdentifier())) {
                    throw new SecurityException("You do not have required privileges on this connection");
                }

                writeJSON(resp, c);
            }
        }

    }
    

    @AuditInline
    @RequestMapping("/api/admin/connections/save")
    public void adminSave(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String data,
            @RequestParam(defaultValue="false") boolean creation
            ) throws Exception {
        // The connection is parsed and its type checked before the write transaction opens. A
        // parse failure therefore escapes without the failure audit event below.
        DSSConnection c = JSON.parse(data, DSSConnection.class);
        failIfMiraConnectionTypeDisabled(c.type);
        String name = c.name;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx liu = authService.getMandatoryUser(req);
            // The creation flag and the user are passed to ConnectionsService.save. The commit
            // happens only after save returns normally.
            connectionsService.save(liu, c, creation);
            t.commit("Saved connection: " + name);
            auditTrailService.generic("admin-connection-save")
                .with("connectionName", name)
                .with("connectionType", c.type)
                .emit();
        } catch (Exception e) {
            // Any exception from the transaction, save or commit emits a failure audit event with
            // the name and type, and is then rethrown unchanged.
            auditTrailService.failure("admin-connection-save", e)
                .with("connectionName", name)
                .with("connectionType", c.type)
                .emit();
            throw e;
        }
    }
    
    @AuditedCall({ "msgType", "admin-connection-delete", "connectionName", "${name}" })
    @RequestMapping("/api/admin/connections/delete")
    public void adminDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // data is a JSON list of connection names. All of them are deleted by one call in one
        // write transaction, and the raw JSON appears in the commit message.
        List<String> connections = JSON.parse(data, new TypeToken<List<String>>() {});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            connectionsService.delete(connections, t.getUser());
            t.commit("Deleted a connection: " + data);
        }
    }

    /* -------- Connections testing -------*/

    private <T extends DSSConnection> T parseConnection(String data, Class<T> expectedClass) throws NotFoundException {
        // Deserializes to the base type and then checks the runtime class. A payload that parses
        // to a connection type other than expectedClass is rejected with the error built by
        // ErrorContext.iaef, naming both types.
        DSSConnection connection = JSON.parse(data, DSSConnection.class);
        // Catches payloads that parse to null, such as the JSON literal null.
        checkNotNull(connection, "Connection not specified");
        failIfMiraConnectionTypeDisabled(connection.type);
        if (!expectedClass.isAssignableFrom(connection.getClass())) {
            throw ErrorContext.iaef("Expected %s type, got: %s", expectedClass.getName(), connection.getType());
        }
        // Unchecked cast; the isAssignableFrom check above guarantees it cannot fail at runtime.
        return (T) connection;
    }

    /**
     * Modifies the connection in place before it is tested. A blank name becomes
     * "connection-being-tested", and parameters are expanded with global and user-login variables.
     * The returned user is used after the transaction closes.
     */
    private AuthCtx authenticateAndPrepareConnection(HttpServletRequest req, DSSConnection connection) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            connection.name = StringUtils.isBlank(connection.name) ? "connection-being-tested" : connection.name;
            connection.expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(variablesService.getForGlobalAndUserLogin(authCtx));
            // Checked again after expansion. Then failIfCannotSaveConnection requires the user to
            // be allowed to save this connection, so testing needs the same rights as saving.
            failIfMiraConnectionTypeDisabled(connection.type);
            connectionsService.failIfCannotSaveConnection(authCtx, connection);
            return authCtx;
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sql")
    @ResponseBody
    public SQLConnectionTestResult adminTestSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam(required = false) String massImportTargetProjectKey) throws Exception {
        // Only RuntimeExceptions, from parsing, preparation or the test itself, become an error
        // result with HTTP success. Checked exceptions propagate and skip the audit event.
        SQLConnectionTestResult res;
        try {
            AbstractSQLConnection connection = parseConnection(data, AbstractSQLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            // massImportTargetProjectKey is optional and is passed to the test as the first
            // argument, possibly null.
            res = connectionsTestService.testSQL_NOTRANSACTION(massImportTargetProjectKey, connection, authCtx);
        } catch (RuntimeException e) {
            res = SQLConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sql").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-postgresql")
    @ResponseBody
    public SQLConnectionTestResult adminTestPostgreSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // A PostgreSQL-specific test returning the same result type as the generic SQL test, and
        // built from the same error factory on failure.
        SQLConnectionTestResult res;
        try {
            PostgreSQLConnection connection = parseConnection(data, PostgreSQLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testPostgreSQL(authCtx, connection);
        } catch (RuntimeException e) {
            res = SQLConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-postgresql").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-ec2")
    @ResponseBody
    public EC2LikeConnectionTestResult adminTestEC2(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The EC2 test result type is also used by the SageMaker endpoint below.
        EC2LikeConnectionTestResult res;
        try {
            EC2Connection connection = parseConnection(data, EC2Connection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testEC2(authCtx, connection);
        } catch (RuntimeException e) {
            res = EC2LikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-ec2").emit();
        return res;
    }
    
    @AuditInline
    @RequestMapping("/api/admin/connections/test-databricks-volume")
    @ResponseBody
    public DatabricksLikeConnectionTestResult adminTestDatabricksVolume(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Unlike most tests, the error result is built from the message text, including causes,
        // rather than from the exception object.
        DatabricksLikeConnectionTestResult res;
        try {
            DatabricksVolumeConnection connection = parseConnection(data, DatabricksVolumeConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDatabricksVolume(authCtx, connection);
        } catch (RuntimeException e) {
            res = DatabricksLikeConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-ec2").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sagemaker")
    @ResponseBody
    public EC2LikeConnectionTestResult adminTestSageMaker(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The test method has the _NT suffix and runs here after the preparation transaction has
        // already closed.
        EC2LikeConnectionTestResult res;
        try {
            SageMakerConnection connection = parseConnection(data, SageMakerConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSageMaker_NT(authCtx, connection);
        } catch (RuntimeException e) {
            res = EC2LikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sagemaker").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-gcs")
    @ResponseBody
    public GCSLikeConnectionTestResult adminTestGCS(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The GCS result type is shared with the Vertex AI model deployment test.
        GCSLikeConnectionTestResult res;
        try {
            GCSConnection connection = parseConnection(data, GCSConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testGCS(connection, authCtx);
        } catch (RuntimeException e) {
            res = GCSLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-gcs").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sharepointonline")
    @ResponseBody
    public SharePointOnlineLikeConnectionTestResult adminTestSharePointOnline(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Same flow as the other tests, returning the SharePoint Online result type.
        SharePointOnlineLikeConnectionTestResult res;
        try {
            SharePointOnlineConnection connection = parseConnection(data, SharePointOnlineConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSharePointOnline(connection, authCtx);
        } catch (RuntimeException e) {
            res = SharePointOnlineLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sharepointonline").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-microsoftcopilotstudio")
    @ResponseBody
    public ConnectionTestResult adminTestMicrosoftCopilotStudio(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The base result type has no error factory here, so the failure fields are set by hand:
        // connectionOK false, a serialized error and the message with causes.
        ConnectionTestResult res;
        try {
            MicrosoftCopilotStudioConnection connection = parseConnection(data, MicrosoftCopilotStudioConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMicrosoftCopilotStudio(connection, authCtx);
        } catch (RuntimeException e) {
            res = new ConnectionTestResult();
            res.connectionOK = false;
            res.connectionError = new SerializedError(e, false);
            res.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        auditTrailService.generic("connection-test-microsoftcopilotstudio").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-vertexaimodeldeployment")
    @ResponseBody
    public GCSLikeConnectionTestResult adminTestVertexAIModelDeployment(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Vertex AI model deployment reuses the GCS-like result type and its error factory.
        GCSLikeConnectionTestResult res;
        try {
            VertexAIModelDeploymentConnection connection = parseConnection(data, VertexAIModelDeploymentConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testVertexAIModelDeployment(connection, authCtx);
        } catch (RuntimeException e) {
            res = GCSLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-vertexai").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-databricksmodeldeployment")
    @ResponseBody
    public DatabricksModelDeploymentConnectionTestResult adminTestDatabricksModelDeployment(HttpServletRequest req, String data) throws Exception {
        // This handler takes no response parameter; the result is still returned through
        // @ResponseBody.
        DatabricksModelDeploymentConnectionTestResult res;
        try {
            DatabricksModelDeploymentConnection connection = parseConnection(data, DatabricksModelDeploymentConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDatabricksModelDeployment(connection, authCtx);
        } catch (RuntimeException e) {
            res = DatabricksModelDeploymentConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-databricks").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure")
    @ResponseBody
    public AzureLikeConnectionTestResult adminTestAzure(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The Azure test receives the user first and the connection second, as the SQL-style tests
        // do.
        AzureLikeConnectionTestResult res;
        try {
            AzureConnection connection = parseConnection(data, AzureConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzure(authCtx, connection);
        } catch (RuntimeException e) {
            res = AzureLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azureml")
    @ResponseBody
    public AzureLikeConnectionTestResult adminTestAzureML(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // AzureML uses the same result type as Azure, and its test method carries the _NT suffix.
        AzureLikeConnectionTestResult res;
        try {
            AzureMLConnection connection = parseConnection(data, AzureMLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureML_NT(authCtx, connection);
        } catch (RuntimeException e) {
            res = AzureLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azureml").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-twitter")
    @ResponseBody
    public TwitterTestResult adminTestTwitter(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The user returned by preparation is discarded. The call is kept for its side effects:
        // authentication, name defaulting, variable expansion and the save-permission check.
        TwitterTestResult res;
        try {
            TwitterConnection connection = parseConnection(data, TwitterConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testTwitter(connection);
        } catch (RuntimeException e) {
            res = TwitterTestResult.error(e);
        }
        auditTrailService.generic("connection-test-twitter").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-n8n")
    @ResponseBody
    public ConnectionTestResult adminTestN8N(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Same hand-built failure result as the other base-typed tests. The generic test(authCtx,
        // connection) method is used for this type.
        ConnectionTestResult res;
        try {
            N8NConnection connection = parseConnection(data, N8NConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.test(authCtx, connection);
        } catch (RuntimeException e) {
            res = new ConnectionTestResult();
            res.connectionOK = false;
            res.connectionError = new SerializedError(e, false);
            res.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        auditTrailService.generic("connection-test-n8n").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-remote-dss-node")
    @ResponseBody
    public ConnectionTestResult adminTestRemoteDSSNode(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Also goes through the generic test method, with the same manual construction of the
        // failure result.
        ConnectionTestResult res;
        try {
            RemoteDSSNodeConnection connection = parseConnection(data, RemoteDSSNodeConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.test(authCtx, connection);
        } catch (RuntimeException e) {
            res = new ConnectionTestResult();
            res.connectionOK = false;
            res.connectionError = new SerializedError(e, false);
            res.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        auditTrailService.generic("connection-test-remote-dss-node").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-salesforce")
    @ResponseBody
    public ConnectionTestResult adminTestSalesforce(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Salesforce test. Failures are filled into a plain ConnectionTestResult, as for the other
        // base-typed tests.
        ConnectionTestResult res;
        try {
            SalesforceConnection connection = parseConnection(data, SalesforceConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSalesforce(connection, authCtx);
        } catch (RuntimeException e) {
            res = new ConnectionTestResult();
            res.connectionOK = false;
            res.connectionError = new SerializedError(e, false);
            res.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        auditTrailService.generic("connection-test-salesforce").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-pinecone")
    @ResponseBody
    public VectorStoreConnectionTestResult adminTestPinecone(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The Pinecone, Milvus and Azure AI Search tests share VectorStoreConnectionTestResult and
        // its error factory.
        VectorStoreConnectionTestResult res;
        try {
            PineconeConnection connection = parseConnection(data, PineconeConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testPinecone(authCtx, connection);
        } catch (RuntimeException e) {
            res = VectorStoreConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-pinecone").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-milvus")
    @ResponseBody
    public VectorStoreConnectionTestResult adminTestMilvus(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Milvus test. It takes the user first, like Pinecone; Azure AI Search takes the
        // connection first.
        VectorStoreConnectionTestResult res;
        try {
            MilvusConnection connection = parseConnection(data, MilvusConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMilvus(authCtx, connection);
        } catch (RuntimeException e) {
            res = VectorStoreConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-milvus").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azureaisearch")
    @ResponseBody
    public VectorStoreConnectionTestResult adminTestAzureAISearch(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Azure AI Search test, returning the shared vector store result type.
        VectorStoreConnectionTestResult res;
        try {
            AzureAISearchConnection connection = parseConnection(data, AzureAISearchConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureAISearch(connection, authCtx);
        } catch (RuntimeException e) {
            res = VectorStoreConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azureaisearch").emit();
        return res;
    }
    
    @AuditInline
    @RequestMapping("/api/admin/connections/test-openai")
    @ResponseBody
    public LLMConnectionTestResult adminTestOpenAI(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // The LLM provider tests from here on all return LLMConnectionTestResult, built with its
        // error factory on failure.
        LLMConnectionTestResult res;
        try {
            OpenAIConnection connection = parseConnection(data, OpenAIConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testOpenAI(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-openai").emit();
        return res;
    }
    
    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure-openai")
    @ResponseBody
    public LLMConnectionTestResult adminTestAzureOpenAI(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Azure OpenAI test; same shape as the OpenAI one.
        LLMConnectionTestResult res;
        try {
            AzureOpenAIConnection connection = parseConnection(data, AzureOpenAIConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureOpenAI(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure-openai").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure-ai-foundry")
    @ResponseBody
    public LLMConnectionTestResult adminTestAzureAIFoundry(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Azure AI Foundry test. The DAM variant below returns the base result type instead.
        LLMConnectionTestResult res;
        try {
            AzureAIFoundryConnection connection = parseConnection(data, AzureAIFoundryConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureAIFoundry(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure-ai-foundry").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure-ai-foundry-dam")
    @ResponseBody
    public ConnectionTestResult adminTestAzureAIFoundryDAM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Fills the base result by hand on failure, like the other base-typed tests.
        ConnectionTestResult res;
        try {
            AzureAIFoundryDAMConnection connection = parseConnection(data, AzureAIFoundryDAMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureAIFoundryDAM(connection, authCtx);
        } catch (RuntimeException e) {
            res = new ConnectionTestResult();
            res.connectionOK = false;
            res.connectionError = new SerializedError(e, false);
            res.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        auditTrailService.generic("connection-test-azure-ai-foundry-dam").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-nvidia-nim")
    @ResponseBody
    public LLMConnectionTestResult adminTestNvidiaNim(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // NVIDIA NIM test; same shape as the other LLM tests.
        LLMConnectionTestResult res;
        try {
            NvidiaNimConnection connection = parseConnection(data, NvidiaNimConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testNvidiaNim(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-nvidia-nim").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-cohere")
    @ResponseBody
    public LLMConnectionTestResult adminTestCohere(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Cohere test; same shape.
        LLMConnectionTestResult res;
        try {
            CohereConnection connection = parseConnection(data, CohereConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testCohere(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-cohere").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-mistralai")
    @ResponseBody
    public LLMConnectionTestResult adminTestMistralAI(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Mistral AI test; same shape.
        LLMConnectionTestResult res;
        try {
            MistralAIConnection connection = parseConnection(data, MistralAIConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMistralAI(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-mistralai").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-anthropic")
    @ResponseBody
    public LLMConnectionTestResult adminTestAnthropic(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Anthropic test; same shape.
        LLMConnectionTestResult res;
        try {
            AnthropicConnection connection = parseConnection(data, AnthropicConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAnthropic(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-anthropic").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-bedrock")
    @ResponseBody
    public LLMConnectionTestResult adminTestBedrock(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Bedrock test; same shape.
        LLMConnectionTestResult res;
        try {
            BedrockConnection connection = parseConnection(data, BedrockConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testBedrock(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-bedrock").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sagemaker-generic-llm")
    @ResponseBody
    public LLMConnectionTestResult adminTestSageMakerGenericLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // SageMaker generic LLM test. It differs from the SageMaker endpoint above in connection
        // class and result type.
        LLMConnectionTestResult res;
        try {
            SageMakerGenericLLMConnection connection = parseConnection(data, SageMakerGenericLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSageMakerGenericLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sagemaker-generic-llm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure-llm")
    @ResponseBody
    public LLMConnectionTestResult adminTestAzureLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Azure LLM test; same shape.
        LLMConnectionTestResult res;
        try {
            AzureLLMConnection connection = parseConnection(data, AzureLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure-llm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-vertexaillm")
    @ResponseBody
    public LLMConnectionTestResult adminTestVertexAILLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Vertex AI LLM test; same shape.
        LLMConnectionTestResult res;
        try {
            VertexAILLMConnection connection = parseConnection(data, VertexAILLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testVertexAILLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-vertex").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-databricksllm")
    @ResponseBody
    public LLMConnectionTestResult adminTestDatabricksLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Databricks LLM test; same shape.
        LLMConnectionTestResult res;
        try {
            DatabricksLLMConnection connection = parseConnection(data, DatabricksLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDatabricksLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-databricksllm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-snowflakecortex")
    @ResponseBody
    public LLMConnectionTestResult adminTestSnowflakeCortex(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Snowflake Cortex LLM test; same shape.
        LLMConnectionTestResult res;
        try {
            SnowflakeCortexLLMConnection connection = parseConnection(data, SnowflakeCortexLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSnowflakeCortexLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-snowflakecortex").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-customllm")
    @ResponseBody
    public LLMConnectionTestResult adminTestCustomLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Custom LLM test; same shape.
        LLMConnectionTestResult res;
        try {
            CustomLLMConnection connection = parseConnection(data, CustomLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testCustomLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-customllm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-kafka")
    @ResponseBody
    public KafkaTestResult adminTestKafka(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Kafka connectivity test. The ksql endpoint below parses the same connection class.
        KafkaTestResult res;
        try {
            KafkaConnection connection = parseConnection(data, KafkaConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testKafka(authCtx, connection);
        } catch (RuntimeException e) {
            res = KafkaTestResult.error(e);
        }
        auditTrailService.generic("connection-test-kafka").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-ksql")
    @ResponseBody
    public KsqlTestResult adminTestKsql(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Takes a Kafka connection but tests ksql. As with the Twitter test, the prepared user is
        // not passed on.
        KsqlTestResult res;
        try {
            KafkaConnection connection = parseConnection(data, KafkaConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testKsql(connection);
        } catch (RuntimeException e) {
            res = KsqlTestResult.error(e);
        }
        auditTrailService.generic("connection-test-ksql").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sqs")
    @ResponseBody
    public SQSTestResult adminTestSQS(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // SQS test; same flow with its own result type.
        SQSTestResult res;
        try {
            SQSConnection connection = parseConnection(data, SQSConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSQS(authCtx, connection);
        } catch (RuntimeException e) {
            res = SQSTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sqs").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-elasticsearch")
    @ResponseBody
    public ElasticSearchConnectionTestResult adminTestElasticSearch(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // Elasticsearch test. data is a required request parameter here, unlike in most of the
        // other tests.
        ElasticSearchConnectionTestResult res;
        try {
            ElasticSearchConnection connection = parseConnection(data, ElasticSearchConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testElasticSearch(authCtx, connection);
        } catch (RuntimeException e) {
            res = ElasticSearchConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-elasticsearch").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-remote-mcp")
    @ResponseBody
    public RemoteMCPConnectionTestResult adminTestRemoteMCP(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // Remote MCP server test.
        RemoteMCPConnectionTestResult res;
        try {
            RemoteMCPConnection connection = parseConnection(data, RemoteMCPConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testRemoteMCP(authCtx, connection);
        } catch (RuntimeException e) {
            res = RemoteMCPConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-remote-mcp").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-openapi")
    @ResponseBody
    public OpenAPIConnectionTestResult adminTestOpenAPI(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // OpenAPI connection test.
        OpenAPIConnectionTestResult res;
        try {
            OpenAPIConnection connection = parseConnection(data, OpenAPIConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testOpenAPI(authCtx, connection);
        } catch (RuntimeException e) {
            res = OpenAPIConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-openapi").emit();
        return res;
    }

    @AuditedCall({"msgType", "connection-test-mongodb"})
    @RequestMapping("/api/admin/connections/test-mongodb")
    @ResponseBody
    public MongoDBConnectionTestResult adminTestMongoDB(HttpServletRequest req, HttpServletResponse resp, String data, Integer sequenceId) throws IOException {
        // Failures become a config-error result built from the message with causes. Only
        // RuntimeExceptions are caught, and the signature throws just IOException.
        MongoDBConnectionTestResult res;
        try {
            MongoDBConnection connection = parseConnection(data, MongoDBConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMongoDB(authCtx, connection);
        } catch (RuntimeException e) {
            res = MongoDBConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        // Echoes the caller's sequenceId on both success and failure, so a response can be matched
        // to the request that produced it. If the caller sent no sequenceId, it stays null.
        res.sequenceId = sequenceId;
        auditTrailService.generic("connection-test-mongodb").emit();
        return res;
    }

    @AuditedCall({"msgType", "connection-test-dynamodb"})
    @RequestMapping("/api/admin/connections/test-dynamodb")
    @ResponseBody
    public DynamoDBConnectionTestResult adminTestDynamoDB(HttpServletRequest req, HttpServletResponse resp, String data, Integer sequenceId) throws IOException {
        // DynamoDB test, following the same config-error and sequenceId pattern as MongoDB.
        DynamoDBConnectionTestResult res;
        try {
            DynamoDBConnection connection = parseConnection(data, DynamoDBConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDynamoDB(authCtx, connection);
        } catch (RuntimeException e) {
            res = DynamoDBConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        res.sequenceId = sequenceId;
        auditTrailService.generic("connection-test-dynamodb").emit();
        return res;
    }

    @AuditedCall({"msgType", "connection-test-iceberg"})
    @RequestMapping("/api/admin/connections/test-iceberg")
    @ResponseBody
    public IcebergConnectionTestResult adminTestIceberg(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Iceberg test. It reports failures as a config error but, unlike MongoDB and DynamoDB,
        // does not echo a sequence id.
        IcebergConnectionTestResult res;
        try {
            IcebergConnection connection = parseConnection(data, IcebergConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testIceberg(authCtx, connection);
        } catch (RuntimeException e) {
            res = IcebergConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-iceberg").emit();
        return res;
    }

    @AuditedCall({"msgType", "connection-test-cassandra"})
    @RequestMapping("/api/admin/connections/test-cassandra")
    @ResponseBody
    public CassandraConnectionTestResult adminTestCassandra(HttpServletRequest req, HttpServletResponse resp, String data) throws IOException {
        // Cassandra test; config-error result on failure and no sequence id.
        CassandraConnectionTestResult res;
        try {
            CassandraConnection connection = parseConnection(data, CassandraConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testCassandra(authCtx, connection);
        } catch (RuntimeException e) {
            res = CassandraConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-cassandra").emit();
        return res;
    }

    @AuditedCall({"msgType", "connection-list-presets-openai"})
    @RequestMapping(value = "/api/admin/connections/list-presets-openai", method = RequestMethod.GET)
    public void listOpenAIModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam(required=false, defaultValue="false") boolean forceReload) throws Exception {
        // Only a logged-in user is required, not an admin, even though the path is under
        // /api/admin. The presets are loaded after the transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // forceReload is passed straight to OpenAIPresetsConfig.get, so the caller decides whether
        // to bypass whatever that method keeps between calls.
        OpenAIConnection.OpenAIPresetsConfig presetsConfig = OpenAIConnection.OpenAIPresetsConfig.get(forceReload);
        writeJSON(resp, presetsConfig);
    }
    @AuditedCall({"msgType", "connection-list-presets-vertex"})
    @RequestMapping(value = "/api/admin/connections/list-presets-vertex", method = RequestMethod.GET)
    public void listVertexModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam(required=false, defaultValue="false") boolean forceReload) throws Exception {
        // Same rules as the OpenAI presets: any logged-in user, with forceReload passed through.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        VertexAILLMConnection.VertexPresetsConfig presetsConfig = VertexAILLMConnection.VertexPresetsConfig.get(forceReload);
        writeJSON(resp, presetsConfig);
    }


    @AuditedCall({"msgType", "connection-list-presets-anthropic"})
    @RequestMapping(value = "/api/admin/connections/list-presets-anthropic", method = RequestMethod.GET)
    public void listAnthropicModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                                @RequestParam(required=false, defaultValue="false") boolean forceReload) throws Exception {
        // Anthropic presets; same rules.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        AnthropicConnection.AnthropicPresetsConfig presetsConfig = AnthropicConnection.AnthropicPresetsConfig.get(forceReload);
        writeJSON(resp, presetsConfig);
    }
    @AuditedCall({"msgType", "connection-list-presets-bedrock"})
    @RequestMapping(value = "/api/admin/connections/list-presets-bedrock", method = RequestMethod.GET)
    public void listBedrockModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam(required=false, defaultValue="false") boolean forceReload) throws Exception {
        // Bedrock presets; same rules.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        BedrockConnection.BedrockPresetsConfig presetsConfig = BedrockConnection.BedrockPresetsConfig.get(forceReload);
        writeJSON(resp, presetsConfig);
    }
    @AuditedCall({"msgType", "connection-list-presets-snowflakecortex"})
    @RequestMapping(value = "/api/admin/connections/list-presets-snowflakecortex", method = RequestMethod.GET)
    public void listSnowflakeCortexModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                                @RequestParam(required=false, defaultValue="false") boolean forceReload) throws Exception {
        // Snowflake Cortex presets; same rules.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        SnowflakeCortexLLMConnection.SnowflakeCortexPresetsConfig presetsConfig = SnowflakeCortexLLMConnection.SnowflakeCortexPresetsConfig.get(forceReload);
        writeJSON(resp, presetsConfig);
    }
    @AuditedCall({"msgType", "connection-list-presets-databricksllm"})
    @RequestMapping(value = "/api/admin/connections/list-presets-databricksllm", method = RequestMethod.GET)
    public void listDatabricksLLMModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam(required=false, defaultValue="false") boolean forceReload) throws Exception {
        // Databricks LLM presets; same rules.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        DatabricksLLMConnection.DatabricksLLMPresetsConfig presetsConfig = DatabricksLLMConnection.DatabricksLLMPresetsConfig.get(forceReload);
        writeJSON(resp, presetsConfig);
    }
    @AuditedCall({"msgType", "connection-list-presets-mistralai"})
    @RequestMapping(value = "/api/admin/connections/list-presets-mistralai", method = RequestMethod.GET)
    public void listMistralAIModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam(required=false, defaultValue="false") boolean forceReload) throws Exception {
        // Mistral AI presets; same rules.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        MistralAIConnection.MistralAIPresetsConfig presetsConfig = MistralAIConnection.MistralAIPresetsConfig.get(forceReload);
        writeJSON(resp, presetsConfig);
    }

    @AuditedCall({"msgType", "connection-list-presets-huggingface"})
    @RequestMapping(value = "/api/admin/connections/list-presets-huggingface", method = RequestMethod.POST)
    public void listHuggingFaceModelPresets(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam(required = false) String overriddenConfig) throws Exception {
        // POST instead of GET, and an optional overriddenConfig string instead of forceReload; it
        // is passed unchanged to HFLocalPresetsConfig.get.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        HuggingFaceLocalConnection.HFLocalPresetsConfig hfLocalPresetsConfig = HuggingFaceLocalConnection.HFLocalPresetsConfig.get(overriddenConfig);
        writeJSON(resp, hfLocalPresetsConfig);
    }

    /**
     * Per-model summary derived from the kernels serving that model. Each field except state is
     * nullable.
     */
    public static class ModelStatus {
        public LocalModelState state;
        public @Nullable String lastDeadAt;
        public @Nullable String usedEngine;
        public HuggingFaceLocalConnection.@Nullable Platform platform;

        public ModelStatus(LocalModelState state, @Nullable String lastDeadAt, @Nullable String usedEngine, HuggingFaceLocalConnection.@Nullable Platform platform) {
            this.state = state;
            this.lastDeadAt = lastDeadAt;
            this.usedEngine = usedEngine;
            this.platform = platform;
        }
    }

    /**
     * Pairs the raw status dump with the per-model summaries computed from it. Kernels with no
     * model id appear only in the raw dump.
     */
    public static class HuggingFaceConnectionStatus {
        public HuggingFaceKernelPool.HFStatusDump statusDump;
        public Map<String, ModelStatus> statusesByModel;

        public HuggingFaceConnectionStatus(HuggingFaceKernelPool.HFStatusDump statusDump, Map<String, ModelStatus> statusesByModel) {
            this.statusDump = statusDump;
            this.statusesByModel = statusesByModel;
        }
    }

    @RequestMapping(value = "/api/admin/connections/huggingface-connection-status", method = RequestMethod.GET)
    @ResponseBody
    public HuggingFaceConnectionStatus getHfConnectionStatus(HttpServletRequest req,
                                                             @RequestParam() String connectionName) throws Exception {
        // Admin-only. The status is computed after the transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        Map<String, ModelStatus> statusesByModel = new HashMap<>();
        HuggingFaceKernelPool.HFStatusDump statusDump = localModelStatusService.getConnectionStatusDump(connectionName);
        // Groups kernels by model id. Collectors.groupingBy throws on a null key, so kernels
        // without a model id are filtered out first. For example, k1(m1), k2(m1), k3(null) gives
        // {m1: [k1, k2]}.
        Map<String, List<HuggingFaceKernelPool.HFStatusDump.KernelDump>> kernelsByModel = statusDump.kernels.stream()
                .filter(k -> k.modelId != null)
                .collect(Collectors.groupingBy(k -> k.modelId)); // null can't be a key :(
        kernelsByModel.forEach((modelId, kernels) -> {
            // Each model's state, last death time, engine and platform are computed from all
            // kernels of that model together by the static helpers.
            LocalModelState state = LocalModelStatusService.computeState(kernels);
            String lastDeadAt = LocalModelStatusService.computeLastDeadAt(kernels);
            String usedEngine = LocalModelStatusService.getKernelsProperty(kernels, k -> k.usedEngine);
            HuggingFaceLocalConnection.Platform platform = LocalModelStatusService.getKernelsProperty(kernels, k -> k.platform);
            statusesByModel.put(modelId, new ModelStatus(state, lastDeadAt, usedEngine, platform));
        });
        return new HuggingFaceConnectionStatus(statusDump, statusesByModel);
    }

    @AuditedCall({ "msgType", "huggingface-kernel-get-log", "kernelId", "${kernelId}"})
    @RequestMapping("/api/admin/connections/huggingface-kernels-logs")
    @ResponseBody
    public SmartLogTail dumpLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "") String kernelId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // kernelId defaults to the empty string and is passed unchanged to getKernelLogs.
        return hfKernelPool.getKernelLogs(kernelId);
    }

    /**
     * Latest metric values per kernel. The outer map key is the kernel id, and the inner map goes
     * from metric name to a single Float.
     */
    @UIModel
    public static class HFLatestMetricsByKernelId {
        public Map<String, Map<String, Float>> byKernel;

        public HFLatestMetricsByKernelId(Map<String, Map<String, Float>> byKernel) {
            this.byKernel = byKernel;
        }
    }

    @AuditedCall({ "msgType", "huggingface-kernel-get-metrics"})
    @RequestMapping("/api/admin/connections/huggingface-kernels-metrics")
    @ResponseBody
    public HFLatestMetricsByKernelId getKernelMetrics(HttpServletRequest req, @RequestParam(required = false) List<String> kernelIds) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // When kernelIds is absent, null is passed to getMetrics, which then decides what to
        // include.
        return new HFLatestMetricsByKernelId(hfKernelPool.getMetrics(kernelIds));
    }

    /**
     * Like the latest-metrics model, but each metric maps to a list of values instead of one
     * value.
     */
    @UIModel
    public static class HFMetricsHistoryByKernelId {
        public Map<String, Map<String, List<Float>>> byKernel;

        public HFMetricsHistoryByKernelId(Map<String, Map<String, List<Float>>> byKernel) {
            this.byKernel = byKernel;
        }
    }

    @AuditedCall({ "msgType", "huggingface-kernel-get-metrics-history"})
    @RequestMapping("/api/admin/connections/huggingface-kernels-metrics-history")
    @ResponseBody
    public HFMetricsHistoryByKernelId getKernelMetricsHistory(HttpServletRequest req, @RequestParam(required = false) List<String> kernelIds) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return new HFMetricsHistoryByKernelId(hfKernelPool.getMetricsHistory(kernelIds));
    }

    @AuditedCall({ "msgType", "huggingface-kernel-kill-kernel", "kernelId", "${kernelId}"})
    @RequestMapping("/api/admin/connections/huggingface-kill-kernel")
    public void killKernel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String kernelId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // Kills the kernel after the admin check, recording USER_REQUEST as the death reason. The
        // response has no body.
        hfKernelPool.killKernel(kernelId, KernelPool.DeathReason.USER_REQUEST);
    }

    /* -------- HDFS ------- */

    @AuditedCall({ "msgType", "admin-connection-hdfs-resync-permissions", "connectionName", "${connectionName}" })
    @RequestMapping("/api/admin/connections/hdfs/resync-permissions")
    public void resyncHDFSPermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName) throws Exception {
        // Admin check first, then the user is loaded. Whatever
        // startSetPermissionsOnConnectionDatasets returns is written inside the transaction.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            writeJSON(resp, sync.startSetPermissionsOnConnectionDatasets(authCtx, connectionName));
        }
    }

    @AuditedCall({ "msgType", "admin-connection-hdfs-resync-permissions", "connectionName", "${connectionName}" })
    @RequestMapping("/api/admin/connections/hdfs/resync-root-permissions")
    public void resyncHDFSRootPermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName) throws Exception {
        // Same as the dataset resync, but it starts the permission setting on the connection's
        // root instead.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            writeJSON(resp, sync.startSetPermissionsOnConnectionRoot(authCtx, connectionName));
        }
    }

    /* -------- Connection Usages ------- */

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping("/api/connections/list-usages")
    @ResponseBody
    public Collection<UsedConnection> listUsages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws IOException, DKUSecurityException {       
        // Usages come from two sources: one read inside the transaction after READ_CONF is
        // checked, and one read after it closes.
        Map<String, UsedConnection> usages = null;
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            usages = connectionUsagesService.listUsages_T(authCtx, projectKey, false);
        }
        Map<String, UsedConnection> usages2 = connectionUsagesService.listUsages_NT(authCtx, projectKey, false);
        // putAll lets the second source win on shared keys. If both return "pg1", the entry from
        // listUsages_NT is kept. This also requires the first map to be mutable.
        usages.putAll(usages2);
        
        return usages.values();
    }

    @AuditedCall({ "msgType", "admin-connection-discover-oauth-config" })
    @RequestMapping(value = "/api/admin/connections/discover-oauth-config", method = RequestMethod.POST)
    @ResponseBody
    public DSSConnection adminDiscoverOAuthConfig(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data
    ) throws IOException, URISyntaxException {
        // The connection comes from the request body, not from storage. For non-admins, the
        // ownership check therefore trusts the owner field in that payload.
        final DSSAuthCtx liu;
        final DSSConnection connection;
        try (Transaction t = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            connection = JSON.parse(data, DSSConnection.class);
            failIfMiraConnectionTypeDisabled(connection.type);

            if (!permissionsService.isAdmin(liu)) {
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }

                if (connection.owner == null || !connection.owner.equals(liu.getIdentifier())) {
                    throw new SecurityException("You do not have required privileges on this connection");
                }
            }
        }

        // Checked after the transaction, since it depends only on the parsed class. Unsupported
        // types fail with IllegalArgumentException naming the connection and its type.
        if (!(connection instanceof ConnectionWithOAuth2ConfigDiscoverySupport)) {
            throw new IllegalArgumentException("Connection " + connection.name + "(" + connection.type + ") doesn't support OAuth config discovery");
        }

        ConnectionWithOAuth2ConfigDiscoverySupport oauthConnection = (ConnectionWithOAuth2ConfigDiscoverySupport) connection;
        oauthConnection.discoverOAuthConfig(liu);

        // Returns the same object it passed to discoverOAuthConfig, so whatever state that call
        // leaves on it is what the client receives.
        return connection;
    }

    @AuditedCall({ "msgType", "admin-connection-register-dynamic-oauth-client" })
    @RequestMapping(value = "/api/admin/connections/register-dynamic-oauth-client", method = RequestMethod.POST)
    @ResponseBody
    public OAuth2DCRInfo adminRegisterDynamicOAuthClient(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam String dssExternalURL) throws IOException, DKUSecurityException {
        // Same permission rules as OAuth config discovery, applied to the parsed payload inside a
        // read transaction.
        final DSSAuthCtx liu;
        final DSSConnection connection;
        try (Transaction t = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            connection = JSON.parse(data, DSSConnection.class);
            failIfMiraConnectionTypeDisabled(connection.type);

            if (!permissionsService.isAdmin(liu)) {
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }

                if (connection.owner == null || !connection.owner.equals(liu.getIdentifier())) {
                    throw new SecurityException("You do not have required privileges on this connection");
                }
            }
        }

        if (!(connection instanceof ConnectionWithOAuth2DCRSupport)) {
            throw new IllegalArgumentException("Connection " + connection.name + "(" + connection.type + ") doesn't support OAuth DCR");
        }
        ConnectionWithOAuth2DCRSupport oauthConnection = (ConnectionWithOAuth2DCRSupport) connection;
        // The callback endpoint is built from dssExternalURL as the caller supplied it, and is
        // then passed to the connection's registration as the redirect URL.
        String redirectURL = connectionCredentialsService.buildCallbackEndpoint(dssExternalURL);
        OAuth2DCRInfo dcrInfo = oauthConnection.registerOAuth2Client(liu, redirectURL);
        return dcrInfo;
    }


    /**
     * True only when the mira flag is off and the type is one MiraFeatureFlag recognizes. With the
     * flag on, every type is available.
     */
    private static boolean isDisabledMiraConnectionType(String connectionType) {
        return !FeatureFlags.isEnabled("mira")
            && MiraFeatureFlag.isConnectionType(connectionType);
    }

    /**
     * Throws NotFoundException, so a hidden type looks the same to callers as a connection that
     * does not exist.
     */
    private static void failIfMiraConnectionTypeDisabled(String connectionType) throws NotFoundException {
        if (isDisabledMiraConnectionType(connectionType)) {
            throw new NotFoundException("Connection type is not available: " + connectionType);
        }
    }

    /**
     * Removes hidden entries from the given map in place through its entry set. Nothing is removed
     * while the flag is on.
     */
    private static void filterDisabledMiraConnections(Map<String, DSSConnection> connections) {
        if (!FeatureFlags.isEnabled("mira")) {
            connections.entrySet().removeIf(entry -> MiraFeatureFlag.isConnectionType(entry.getValue().type));
        }
    }

    /**
     * Logger used by the table listing from project datasets.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.connections.controller");
}
