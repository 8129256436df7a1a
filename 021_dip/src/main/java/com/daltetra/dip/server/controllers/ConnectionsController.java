/*
 * Serves HTTP endpoints that list, read, save, delete and test data connections, and that run
 * catalog scanning, indexing and HDFS permission resyncs. Most handlers open a read transaction
 * only to resolve the calling user and check privileges, then close it before the slower work
 * (table listing, Hive inspection, indexing, connection tests) runs. Writes go through a UI write
 * transaction that is committed explicitly. Results are sent as JSON, through writeJSON or, for
 * the test endpoints, as @ResponseBody return values. Every test endpoint first calls
 * parseConnection to check the posted JSON has the expected connection subtype, then
 * authenticateAndPrepareConnection to resolve the user, fill in a default name, expand global
 * variables and check the user could save that connection.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.CassandraConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadataWithState;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.connections.ConnectionsIndexingService.ListIndexableConnectionsResponse;
import com.daltetra.dip.server.services.ConnectionUsagesService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ConnectionsService.FieldsRequest;
import com.daltetra.dip.server.services.ConnectionsService.SQLTableWithQuotedName;
import com.daltetra.dip.server.services.ConnectionsService.SQLTableWithQuotedNameAndDataset;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.ConnectionsTestService.AzureConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.CassandraConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.DynamoDBConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.EC2ConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.ElasticSearchConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.GCSConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.KafkaTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.KsqlTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.MongoDBConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.SQLConnectionTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.SQSTestResult;
import com.daltetra.dip.server.services.ConnectionsTestService.TwitterTestResult;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.TwitterConnectorsService;
import com.daltetra.dip.server.services.catalog.CatalogCodes;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLField;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * writeJSON, checkNotBlank and checkNotNull are not declared or imported here, so they are
 * inherited from DIPInternalControllerBase.
 */
@Controller
public class ConnectionsController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ConnectionsTestService connectionsTestService;

    /**
     * Holds the catalog scan and index state that the admin list endpoints attach to each
     * connection as indexingMetadata.
     */
    @Autowired
    private ConnectionsIndexingService indexingService;

    @Autowired
    private TwitterConnectorsService twitterConnectorsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Source of stored connection definitions; its lookups take the caller's AuthCtx, except list
     * and listUnsafe, which return the whole name-to-connection map.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    @Autowired
    private ConnectionUsagesService connectionUsagesService;

    /**
     * Supplies the global variable context that authenticateAndPrepareConnection expands into a
     * connection before it is tested.
     */
    @Autowired
    private VariablesService variablesService;

    /**
     * Returns the names of connections the caller can see, optionally filtered by type as
     * interpreted by the DAO. Collections.sort works in place, so the DAO must return a mutable
     * list; the order is plain String order, which is case-sensitive ("Zeta" sorts before
     * "alpha").
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/connections/get-names")
    public void listNames(HttpServletRequest req, HttpServletResponse resp, String type) throws IOException, UnauthorizedException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            List<String> ret = connectionsDAO.getConnectionNames(type, liu);
            Collections.sort(ret);
            writeJSON(resp, ret);
        }
    }

    /**
     * Returns type and name pairs, sorted by type first and then by name.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/connections/get-type-and-names")
    public void listTypeAndNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionType) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            List<ConnectionsDAO.ConnectionTypeAndName> ret = connectionsDAO.getConnectionTypesAndNames(connectionType, liu);
            Collections.sort(ret, new Comparator<ConnectionsDAO.ConnectionTypeAndName>() {
                @Override
                public int compare(ConnectionsDAO.ConnectionTypeAndName a, ConnectionsDAO.ConnectionTypeAndName b) {
                    // Example: (PostgreSQL, b), (HDFS, z), (PostgreSQL, a) sorts to (HDFS, z),
                    // (PostgreSQL, a), (PostgreSQL, b). A null type or name in either entry would
                    // make compareTo throw.
                    int t = a.type.compareTo(b.type);
                    if (t != 0) return t;
                    return a.name.compareTo(b.name);
                }
            });
            writeJSON(resp, ret);
        }
    }

    /**
     * Lists Hive entries for a project's cluster. The read transaction covers only the user
     * lookup, and the metastore call runs after it has closed. When Hadoop is not enabled the
     * response is an empty JSON array.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/connections/get-hive-names")
    public void listHiveNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        List<String> ret = Lists.newArrayList();
        if (HadoopLoader.hadoopEnabled()) {
            // A null projectKey selects the global cluster; otherwise the cluster is chosen for
            // the project, taking the caller into account.
            String clusterId = projectKey == null ?
                new ClusterSelector().selectGlobal().getClusterId() :
                new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
            // The literal "default" is passed as the database argument, so the listing always
            // targets that database on the selected cluster.
            ret.addAll(metastoreInspectionService.newInspector(authCtx, projectKey)
                .listHiveDatabase(clusterId, "default", authCtx, projectKey));
        }
        Collections.sort(ret);
        writeJSON(resp, ret);
    }

    /**
     * Lists tables visible through one connection. The usability check runs inside the read
     * transaction; the listing itself runs after it has closed, using the connection and user
     * captured there.
     */
    @AuditedCall({"msgType", "connection-sql-list-tables", "connectionName", "${connectionName}"})
    @RequestMapping("/api/connections/list-sql-tables")
    public void listSQLTables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String connectionName) throws Exception {
        DSSConnection conn;
        AuthCtx liu;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            // A connection that exists but is not freely usable by the caller is refused with a
            // plain java.lang.SecurityException rather than DKUSecurityException.
            if (!conn.isFreelyUsableBy(liu))
                throw new SecurityException("You may not list tables on connection " + connectionName);
        }

        List<SQLTableWithQuotedName> res = connectionsService.listSQLTableForConnection(conn, liu, projectKey);
        writeJSON(resp, res);
    }

    /**
     * Returns the tables that the project's datasets point at on this connection; it reads the
     * stored dataset definitions and never queries the database. The response entries carry both
     * the table reference and the owning dataset name.
     */
    @AuditedCall({"msgType", "connection-sql-list-tables", "connectionName", "${connectionName}"})
    @RequestMapping("/api/connections/list-sql-tables-from-project")
    public void listSQLTablesFromProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName,
            @RequestParam String projectKey) throws Exception {

        // Both parameters are checked for emptiness before any transaction or permission lookup
        // takes place.
        ErrorContext.checkNotEmpty(connectionName, "connection name");
        ErrorContext.checkNotEmpty(projectKey, "projectKey");

        List<SQLTableWithQuotedName> tables = new ArrayList<SQLTableWithQuotedName>();
        try(Transaction t = transactionService.beginRead()) {
            // Project READ_CONF is checked before the user and the connection are resolved, so a
            // caller lacking it fails before the connection lookup is done.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            AuthCtx liu = authService.getMandatoryUser(req);

            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            if (!conn.isFreelyUsableBy(liu))
            throw new SecurityException("You may not list tables on connection " + connectionName);
            // Hive virtual connections map to a Hive database. A dataset is listed when its
            // resolved Hive table lives in that database. Example: connection database "sales" and
            // a dataset resolving to sales.orders gives an entry with no catalog, schema "sales",
            // table "orders".
            if (conn instanceof MetastoreDBBasedConnection) {
                MetastoreDBBasedConnection hconn = (MetastoreDBBasedConnection)conn;
                HiveSQLDialect dialect = new HiveSQLDialect();
                String connectionHiveDb = HiveSchemaHandler.getHiveDatabaseFromVirtualConnection(hconn);

                logger.infoV("Listing datasets of project %s in virtual connection %s (hive db: %s)", projectKey, connectionName, connectionHiveDb);
                for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
                    // Datasets that cannot be backed by a Hive table are skipped without trying to
                    // resolve one.
                    if (DatasetInspector.canHiveTable(sds)) {
                        try {
                            SQLTable datasetHiveTable = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(sds));
                            logger.infoV(" dataset %s database %s", sds.name, datasetHiveTable.getSchemaNullIfBlank());
                            // getSchemaNullIfBlank gives null for a table with no schema, and
                            // equals then returns false, so such datasets are never matched.
                            if (connectionHiveDb.equals(datasetHiveTable.getSchemaNullIfBlank())) {
                                tables.add(new SQLTableWithQuotedNameAndDataset(null, connectionHiveDb, datasetHiveTable.getTable(), sds.name, dialect, true));
                            }
                        } catch (IllegalArgumentException ex) {
                            logger.infoV(" did not find Hive table for " + sds.name + ": " + ExceptionUtils.getMessageWithCauses(ex));
                        }
                    }
                }

            } else {
                // For ordinary SQL connections the connection data supplies the default catalog
                // and the dialect that the result entries use for quoting.
                SQLConnectionProvider.SQLConnectionData connectionData = SQLConnectionProvider.getConnectionData(liu, connectionName);
                AbstractSQLConnection sqlConnection = connectionData.getConnection();
                SQLDialect dialect = connectionData.getDialect();

                for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
                    // Only datasets whose params are SQL configs can reference a table on an SQL
                    // connection.
                    if (!(sds.getParams() instanceof AbstractSQLConfig)) continue;
                    // The comparisons below use the config as resolved for this project, not the
                    // raw stored params.
                    AbstractSQLConfig config = ((AbstractSQLConfig) sds.getParams()).getResolved(projectKey);
                    // The match on connection name is exact and case-sensitive.
                    if (!config.connection.equals(connectionName)) continue;

                    // Datasets with no table name contribute no entry.
                    if (StringUtils.isBlank(config.table)) continue;

                    try {
                        // A catalog is set only when a schema is given. Example: schema "public"
                        // with a blank catalog takes the connection's default catalog; a blank
                        // schema leaves the catalog null even when config.catalog is set.
                        String catalog = null;
                        if (StringUtils.isNotBlank(config.schema)) {
                            catalog = StringUtils.isNotBlank(config.catalog) ? config.catalog : sqlConnection.getDefaultCatalog();
                        }
                        tables.add(new SQLTableWithQuotedNameAndDataset(catalog, config.schema, config.table, sds.name, dialect, true));
                    } catch (IllegalArgumentException ex) {
                        logger.warn(ex);
                    }
                }
            }
        }
        // The JSON is written after the transaction has closed, from the list gathered inside it.
        writeJSON(resp, tables);
    }

    /**
     * Delegates the mapping between tables and datasets for one connection, passing the connection
     * name unchanged.
     */
    @AuditedCall({"msgType", "connection-sql-list-tables", "connectionName", "${connection}"})
    @RequestMapping("/api/connections/get-sql-table-mapping")
    public void tableDatasetMapping(HttpServletRequest req, HttpServletResponse resp, @RequestParam  String connection) throws IOException, DKUSecurityException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, connectionsService.getTableDatasetMapping(authCtx, connection));
        }
    }

    /**
     * Returns the Twitter connector configuration. This handler is not audited and does not
     * resolve the user.
     */
    @AuditNotNeeded
    @RequestMapping("/api/connections/get-twitter-config")
    public void getActiveTwitterConnection(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try(Transaction t = transactionService.beginRead()) {
            writeJSON(resp, twitterConnectorsService.getConfig());
        }
    }

    /**
     * Admin-only. Writes true when the named connection is already active or has just become
     * active, and false when it exists but is not a Twitter connection.
     */
    @AuditedCall({"msgType", "connection-twitter-set-active", "connectionName", "${name}"})
    @RequestMapping("/api/admin/connections/set-active-twitter-connection")
    public void setActiveTwitterConnection(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException, DKUSecurityException {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
            String connName = twitterConnectorsService.getConfig().connection;
            // When the name is already active the handler returns before commit, and the
            // try-with-resources closes the write transaction without committing.
            if (name.equals(connName)) {
                writeJSON(resp, true);
                return;
            }
            // Looking up the connection under the caller's context fails when no connection has
            // this name.
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, name);
            if (conn instanceof TwitterConnection) {
                twitterConnectorsService.setActiveConnection(name);
                writeJSON(resp, true);
            } else {
                    writeJSON(resp, false);
            }
            // The commit runs after the JSON has been written, in both the true and false
            // branches, and its message records the requested name.
            t.commit("Set active Twitter connection to " + name);
        }
    }

    /**
     * The tables parameter is JSON decoded into a FieldsRequest before any authentication. The
     * usability check runs in a read transaction, and the field listing runs after it has closed.
     */
    @AuditedCall({"msgType", "connection-sql-list-fields", "connectionName", "${name}"})
    @RequestMapping("/api/connections/list-sql-fields")
    public void listSQLFields(HttpServletRequest req, HttpServletResponse resp, String projectKey, String name, String tables) throws Exception {
        FieldsRequest fr = JSON.parse(tables, FieldsRequest.class);

        DSSConnection conn;
        AuthCtx liu;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, name);

            if (!conn.isFreelyUsableBy(liu))
                throw new SecurityException("You may not list tables on connection " + name);
        }

        List<SQLField> res = connectionsService.listSQLFields(conn, fr, liu, projectKey);
        writeJSON(resp, res);
    }

    /**
     * Admins get every connection. Users allowed to create authenticated connections get only the
     * connections whose owner equals their identifier. Everyone else is refused. The cast requires
     * the resolved AuthCtx to be a DSSAuthCtx.
     */
    @AuditedCall({"msgType", "admin-connections-list"})
    @RequestMapping("/api/admin/connections/list")
    public void adminList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Map<String, DSSConnection> connections = new HashMap<String, DSSConnection>();
        try(Transaction t = transactionService.beginRead()) {
            DSSAuthCtx liu = (DSSAuthCtx)authService.getMandatoryUser(req);
            if (permissionsService.isAdmin(liu)) {
                connections = connectionsDAO.list();
            } else if (liu.getPermissions().mayCreateAuthenticatedConnections()) {
                for (Entry<String, DSSConnection> c : connectionsDAO.list().entrySet()) {
                    DSSConnection connection = c.getValue();
                    // Connections with no owner never match, so non-admins never see them.
                    if (connection.owner != null && connection.owner.equals(liu.getIdentifier())) {
                        connections.put(c.getKey(), connection);
                    }
                }
            } else {
                throw new SecurityException("You do not have required privileges");
            }
        }
        // Indexing metadata is read after the transaction has closed and is attached by connection
        // name. A connection with no entry in the map gets null.
        Map<String, ConnectionMetadataWithState> cmws = indexingService.getAllMetadataWithState();
        for (Entry<String, DSSConnection> entry : connections.entrySet()) {
            entry.getValue().indexingMetadata = cmws.get(entry.getKey());
        }
        writeJSON(resp, connections);
    }

    @AuditedCall({"msgType", "admin-connections-list"})
    @RequestMapping("/api/admin/connections/list-hive-virtual")
    public void adminListVirtualHive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Map<String, ConnectionMetadataWithState> cmws = indexingService.getAllMetadataWithState();
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }
         Map<String, DSSConnection> result = new HashMap<String, DSSConnection>();
        // The Hive database listing runs outside the transaction and uses the AuthCtx captured
        // inside it.
        for (String db : indexingService.getHiveDatabases_NT(authCtx)) {
            String name = "@virtual(hive-jdbc):" + db;
            DSSConnection connection = connectionsDAO.getConnection(authCtx, name);
            connection.indexingMetadata = cmws.get(name);
            result.put(name, connection);
        }

        writeJSON(resp, result);
    }

    /**
     * Admin-only. The check runs in a short read transaction, and the metadata is read after it
     * has closed.
     */
    @AuditedCall({"msgType", "admin-connections-metadata"})
    @RequestMapping("/api/admin/connections/metadata")
    public void getConnectionsMetadata(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, indexingService.getAllMetadataWithState());
    }

    /**
     * data is a JSON array of connection names decoded into a Set, so duplicates collapse:
     * ["a","b","a"] becomes {a, b}. It is parsed before the admin check, so malformed input fails
     * first.
     */
    @AuditedCall({"msgType", "admin-connections-scan"})
    @RequestMapping("/api/admin/connections/scan")
    public void startScan(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        Set<String> connections = JSON.parse(data, new TypeToken<Set<String>>(){});
        AuthCtx liu;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
        }
        // Scanning and indexing are started after the read transaction has closed, and whatever
        // the service returns is sent back as JSON.
        writeJSON(resp, indexingService.startScanAndIndex(connections, liu));
    }


    /**
     * Admin-only. It asks the indexing service to abort all indexation, then responds with the
     * metadata state read after that call.
     */
    @AuditedCall({"msgType", "admin-connections-abort-indexation"})
    @RequestMapping("/api/admin/connections/abort-indexation")
    public void abortIndexation(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx liu;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
        }
        indexingService.abortAllIndexation(liu);
        writeJSON(resp, indexingService.getAllMetadataWithState());
    }

    /**
     * Same input and checks as the scan endpoint, but it calls startIndex instead of
     * startScanAndIndex.
     */
    @AuditedCall({"msgType", "admin-connections-index"})
    @RequestMapping("/api/admin/connections/index")
    public void index(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        Set<String> connections = JSON.parse(data, new TypeToken<Set<String>>(){});
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }
        writeJSON(resp, indexingService.startIndex(connections, user));
    }

    @AuditedCall({"msgType", "admin-connections-list"})
    @RequestMapping("/api/admin/connections/list-indexable-connections")
    public void listIndexableConnections(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam(required = false) Set<String> selectedConnections) throws Exception {
        // When the catalog flag is off (it defaults to true when absent), the handler answers with
        // a warning-only response before resolving the user or checking admin rights.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.enabled", true)) {
            ListIndexableConnectionsResponse ret = new ListIndexableConnectionsResponse();
            ret.messages.withWarning(CatalogCodes.WARN_CATALOG_DISABLED, "Catalog indexing is disabled, check dku.catalog.enabled parameter in your configuration");
            writeJSON(resp, ret);
            return;
        }
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }
        ListIndexableConnectionsResponse ret = indexingService.getIndexableConnections_NT(user);
        // An optional selection narrows both sets. Example: scannable {a, b, c} with selection {b,
        // d} gives {b}. Guava's intersection returns an unmodifiable live view, not a copy.
        if (selectedConnections != null) {
            ret.scannableConnections = Sets.intersection(ret.scannableConnections, selectedConnections);
            ret.indexableConnections = Sets.intersection(ret.indexableConnections, selectedConnections);
        }
        writeJSON(resp, ret);
    }

    /**
     * Any logged-in user may call this; the counts are computed outside the transaction for the
     * resolved user.
     */
    @AuditedCall({"msgType", "connections-list-names"})
    @RequestMapping("/api/connections/count-indexed-and-unindexed")
    public void countIndexedAndUnindexed(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, indexingService.countIndexedAndUnindexed_NT(user));
    }

    /**
     * Reads one connection from the unfiltered map. The access rules match the admin list: admins
     * see any connection, users allowed to create authenticated connections see only their own,
     * and everyone else is refused.
     */
    @AuditedCall({"msgType", "admin-connection-get", "connectionName", "${name}"})
    @RequestMapping("/api/admin/connections/get")
    public void adminGet(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException, UnauthorizedException {
        // A blank name is rejected before a transaction is opened.
        checkNotBlank(name, "Connection name not specified");
        try(Transaction t = transactionService.beginRead()) {
            DSSAuthCtx liu = (DSSAuthCtx)authService.getMandatoryUser(req);
            DSSConnection c = connectionsDAO.listUnsafe().get(name);
            // An unknown name is reported as not found before any privilege check, so the lookup
            // runs first.
            if (c == null) {
                throw new NotFoundException("Connection does not exist: " + name);
            }
            if (permissionsService.isAdmin(liu)) {
                writeJSON(resp, c);
            } else if (liu.getPermissions().mayCreateAuthenticatedConnections()) {
                if (c.owner != null && c.owner.equals(liu.getIdentifier())) {
                    writeJSON(resp, c);
                } else {
                    throw new SecurityException("You do not have required privileges on this connection");
                }
            } else {
                throw new SecurityException("You do not have required privileges");
            }
        }
    }

    /**
     * Audited inline: success is recorded after a successful commit, and any exception, commit
     * failures included, is recorded as a failure and then rethrown. The name is read before the
     * try so the failure record can include it.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/save")
    public void adminSave(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Parsing happens outside the try, so a parse failure propagates without a failure audit
        // entry.
        DSSConnection c = JSON.parse(data, DSSConnection.class);
        String name = c.name;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx liu = authService.getMandatoryUser(req);
            // Permission checks are left to the connections service.
            connectionsService.save(liu, c, false);
            t.commit("Saved connection: " + name);
            auditTrailService.generic("admin-connection-save").with("connectionName", name).with("connectionType", c.type).emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-connection-save", e).with("connectionName", name).with("connectionType", c.type).emit();
            throw e;
        }
    }

    /**
     * data is a JSON array of connection names. The admin check runs inside the write transaction,
     * the service deletes with the transaction's user, and the commit message embeds the raw data
     * string.
     */
    @AuditedCall({"msgType", "admin-connection-delete", "connectionName", "${name}"})
    @RequestMapping("/api/admin/connections/delete")
    public void adminDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        List<String> connections = JSON.parse(data, new TypeToken<List<String>>(){});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            connectionsService.delete(connections, t.getUser());
            t.commit("Deleted a connection: " + data);
        }
    }

    /**
     * Any RuntimeException from parsing, preparing or testing becomes an error result, so the
     * client gets a result body instead of a failed request; checked exceptions propagate and skip
     * the audit entry. The test runs after the helper's transaction has closed, and the optional
     * project key is passed on to it.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-sql")
    @ResponseBody
    public SQLConnectionTestResult adminTestSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam(required = false) String massImportTargetProjectKey) throws Exception {
        SQLConnectionTestResult res = null;
        try {
            AbstractSQLConnection connection = parseConnection(data, AbstractSQLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSQL_NOTRANSACTION(massImportTargetProjectKey, connection, authCtx);
        } catch (RuntimeException e) {
            res = SQLConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sql").emit();
        return res;
    }

    /**
     * Accepts only JSON whose concrete type is PostgreSQLConnection or a subclass; the user
     * context is passed to the test.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-postgresql")
    @ResponseBody
    public SQLConnectionTestResult adminTestPostgreSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        SQLConnectionTestResult res = null;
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

    /**
     * Unlike the SQL tests, the error result is built from the message text with causes rather
     * than from the exception object.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-ec2")
    @ResponseBody
    public EC2ConnectionTestResult adminTestEC2(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        EC2ConnectionTestResult res = null;
        try {
            EC2Connection connection = parseConnection(data, EC2Connection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testEC2(authCtx, connection);
        } catch (RuntimeException e) {
            res = EC2ConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-ec2").emit();
        return res;
    }

    /**
     * The AuthCtx returned by the helper is not used here, but the helper's save-permission check
     * still applies before the test.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-gcs")
    @ResponseBody
    public GCSConnectionTestResult adminTestGCS(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        GCSConnectionTestResult res = null;
        try {
            GCSConnection connection = parseConnection(data, GCSConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testGCS(connection);
        } catch (RuntimeException e) {
            res = GCSConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-gcs").emit();
        return res;
    }

    /**
     * The Azure test receives the caller's AuthCtx.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-azure")
    @ResponseBody
    public AzureConnectionTestResult adminTestAzure(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        AzureConnectionTestResult res = null;
        try {
            AzureConnection connection = parseConnection(data, AzureConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzure(authCtx, connection);
        } catch (RuntimeException e) {
            res = AzureConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-azure").emit();
        return res;
    }

    /**
     * The Twitter test is called with the connection only.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-twitter")
    @ResponseBody
    public TwitterTestResult adminTestTwitter(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        TwitterTestResult res = null;
        try {
            TwitterConnection connection = parseConnection(data, TwitterConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testTwitter(connection);
        } catch (RuntimeException e) {
            res = TwitterTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-twitter").emit();
        return res;
    }

    /**
     * The Kafka test is called with the connection only.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-kafka")
    @ResponseBody
    public KafkaTestResult adminTestKafka(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        KafkaTestResult res = null;
        try {
            KafkaConnection connection = parseConnection(data, KafkaConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testKafka(connection);
        } catch (RuntimeException e) {
            res = KafkaTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-kafka").emit();
        return res;
    }

    /**
     * Parses the same KafkaConnection type as the Kafka test but runs the ksql test on it.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-ksql")
    @ResponseBody
    public KsqlTestResult adminTestKsql(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        KsqlTestResult res = null;
        try {
            KafkaConnection connection = parseConnection(data, KafkaConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testKsql(connection);
        } catch (RuntimeException e) {
            res = KsqlTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-ksql").emit();
        return res;
    }

    /**
     * The SQS test receives the caller's AuthCtx.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-sqs")
    @ResponseBody
    public SQSTestResult adminTestSQS(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        SQSTestResult res = null;
        try {
            SQSConnection connection = parseConnection(data, SQSConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSQS(authCtx, connection);
        } catch (RuntimeException e) {
            res = SQSTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-sqs").emit();
        return res;
    }

    /**
     * The ElasticSearch test is called with the connection only.
     */
    @AuditInline()
    @RequestMapping("/api/admin/connections/test-elasticsearch")
    @ResponseBody
    public ElasticSearchConnectionTestResult adminTestElasticSearch(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        ElasticSearchConnectionTestResult res = null;
        try {
            ElasticSearchConnection connection = parseConnection(data, ElasticSearchConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testElasticSearch(connection);
        } catch (RuntimeException e) {
            res = ElasticSearchConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-elasticsearch").emit();
        return res;
    }

    @AuditedCall({"msgType", "connection-test-mongodb"})
    @RequestMapping("/api/admin/connections/test-mongodb")
    @ResponseBody
    public MongoDBConnectionTestResult adminTestMongoDB(HttpServletRequest req, HttpServletResponse resp, String data, Integer sequenceId) throws IOException {
        MongoDBConnectionTestResult res = null;
        try {
            MongoDBConnection connection = parseConnection(data, MongoDBConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMongoDB(authCtx, connection);
        } catch (RuntimeException e) {
            res = MongoDBConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        res.sequenceId = sequenceId;
        auditTrailService.generic("connection-test-mongodb").emit();
        return res;
    }

    /**
     * Same pattern as the MongoDB test: configError on RuntimeException, and sequenceId echoed
     * into the result.
     */
    @AuditedCall({"msgType", "connection-test-dynamodb"})
    @RequestMapping("/api/admin/connections/test-dynamodb")
    @ResponseBody
    public DynamoDBConnectionTestResult adminTestDynamoDB(HttpServletRequest req, HttpServletResponse resp, String data, Integer sequenceId) throws IOException {
        DynamoDBConnectionTestResult res = null;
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

    /**
     * Same pattern as the MongoDB test, but without a sequenceId.
     */
    @AuditedCall({"msgType", "connection-test-cassandra"})
    @RequestMapping("/api/admin/connections/test-cassandra")
    @ResponseBody
    public CassandraConnectionTestResult adminTestCassandra(HttpServletRequest req, HttpServletResponse resp, String data) throws IOException {
        CassandraConnectionTestResult res = null;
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

    /**
     * Admin-only. It asks the synchronizer to start setting permissions on the connection's
     * datasets and writes what that call returns; the call is made inside the read transaction.
     */
    @AuditedCall({"msgType", "admin-connection-hdfs-resync-permissions", "connectionName", "${connectionName}"})
    @RequestMapping("/api/admin/connections/hdfs/resync-permissions")
    public void resyncHDFSPermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            writeJSON(resp, sync.startSetPermissionsOnConnectionDatasets(authCtx, connectionName));
        }
    }

    /**
     * Admin-only. Same flow as the dataset resync, but it targets the connection root.
     */
    @AuditedCall({"msgType", "admin-connection-hdfs-resync-permissions", "connectionName", "${connectionName}"})
    @RequestMapping("/api/admin/connections/hdfs/resync-root-permissions")
    public void resyncHDFSRootPermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            writeJSON(resp, sync.startSetPermissionsOnConnectionRoot(authCtx, connectionName));
        }
    }

    /**
     * Requires READ_CONF on the project. Only the map's values are sent, as a JSON array, so its
     * keys do not appear in the response.
     */
    @RequestMapping("/api/connections/list-usages")
    @AuditedCall({"msgType", "connections-list"})
    public void listUsages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws IOException, DKUSecurityException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            writeJSON(resp, connectionUsagesService.listUsages(authCtx, projectKey).values());
        }
    }

    /**
     * Decodes as the base DSSConnection, so the concrete subclass comes from the JSON itself. It
     * then requires that subclass to be expectedClass or a subtype, and the unchecked cast cannot
     * fail after that check. Null or empty input that decodes to null is rejected by checkNotNull.
     */
    private <T extends DSSConnection> T parseConnection(String data, Class<T> expectedClass) {
        DSSConnection connection = JSON.parse(data, DSSConnection.class);
        checkNotNull(connection, "Connection not specified");
        if (!expectedClass.isAssignableFrom(connection.getClass())) {
            // The message reports the connection's own type value, not its Java class.
            throw ErrorContext.iaef("Expected %s type, got: %s", expectedClass.getName(), connection.getType());
        }
        return (T)connection;
    }

    /**
     * Changes the connection in place before testing and returns the caller's AuthCtx. The
     * transaction closes on return, so the test itself runs with no transaction open.
     */
    private AuthCtx authenticateAndPrepareConnection(HttpServletRequest req, DSSConnection connection) throws IOException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Example: a name of "" or "   " becomes "connection-being-tested", and a non-blank
            // name is kept.
            connection.name = StringUtils.isBlank(connection.name) ? "connection-being-tested" : connection.name;
            // Only the global variable context is used, so project-level variables are not
            // expanded in a connection under test.
            connection.expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(variablesService.getGlobalContext());
            // Testing a connection requires the same rights as saving it; a user who cannot save
            // it is refused before any test runs.
            connectionsService.failIfCannotSaveConnection(authCtx, connection);
            return authCtx;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.connections.controller");
}
