/*
 * Serves the HTTP endpoints that let a signed-in user browse data sources and import many tables
 * or indices from them into a project at once. Sources can be SQL, Elasticsearch and Iceberg
 * connections, plus Hive metastore databases exposed as virtual connections. Most handlers open a
 * short read transaction only to resolve the user, load the connection and check permissions. The
 * listing or import work then runs after that transaction closes, through ConnectionsImportService
 * or ConnectionsService, and the result is written as JSON. Several endpoints serve requests
 * coming from an external data catalog: they register a catalog selection, then hand back enriched
 * import candidates for it.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handlers mostly write JSON through writeJSON on the raw response, not through return values;
 * listElasticSearchMassImportIndices is the one exception.
 */
@Controller
public class ConnectionsImportController extends DIPInternalControllerBase {

    /**
     * Used for metastore listing failures and for tracing external-catalog open requests.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.import");

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ConnectionsImportService importService;

    @Autowired
    private AlationImportService alationService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    /**
     * Bound from the workflowType request parameter of getTableImportCandidatesFromExplorer and
     * passed through unchanged to the import service. Spring converts the parameter text to a
     * constant by name, so a value outside these four is rejected before the handler runs.
     */
    public static enum ExplorerWorkflowType {
        SQL, HIVE, ELASTIC_SEARCH, ICEBERG
    }

    /**
     * Tells the client how catalog and schema are chosen for a SQL source: picked from a list, or
     * typed. listMassImportSources switches a source to FREE_TEXT only when that connection's
     * properties turn the dropdown off.
     */
    public static enum CatalogAndSchemaInputMode {
        DROPDOWN, FREE_TEXT
    }

    /**
     * One entry in the source list returned by listMassImportSources. writeJSON serializes it, so
     * the public field names are the JSON keys the client reads.
     */
    static class MassImportSourceConnection {

        /**
         * For real connections this is the connection name, later sent back as connectionName. For
         * metastore databases it is a virtual id of the form built in listMassImportSources.
         */
        public final String name;
        public final String description;
        /**
         * Plain connection type, or the type with " (as SQL)" appended for metastore-source SQL
         * connections, or "HDFS" for virtual Hive entries.
         */
        public final String type;
        public final String displayName;
        /**
         * Set only through the five-argument constructor, which listMassImportSources uses just
         * for Elasticsearch entries; other entries leave it null.
         */
        public String dialect;
        /**
         * Computed only for non-metastore JdbcConnection sources; every other entry keeps the
         * default false.
         */
        public boolean jdbcConnectionSupportsBrowsingCatalogs;
        /**
         * The three input-mode fields default to dropdown only. listMassImportSources overrides
         * them from the connection's dku properties.
         */
        public CatalogAndSchemaInputMode defaultCatalogAndSchemaInputMode = CatalogAndSchemaInputMode.DROPDOWN;
        public boolean allowCatalogAndSchemaFreeTextInput = false;
        public boolean allowCatalogAndSchemaDropdownInput = true;
        /**
         * Read from the connection's dku properties for non-metastore SQL sources; other source
         * types never set these two fields.
         */
        public String defaultCatalog;
        public String defaultSchema;

        MassImportSourceConnection(String name, String displayName, String description, String type) {
            this.name = name;
            this.displayName = displayName;
            this.description = description;
            this.type = type;
        }

        MassImportSourceConnection(String name, String displayName, String description, String type, String dialect) {
            this(name, displayName, description, type);
            this.dialect = dialect;
        }
    }

    /**
     * Response of listMassImportSources. messages can hold a fatal error from the metastore step
     * while sources still lists every connection gathered before it.
     */
    public static class MassImportSources {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        public List<MassImportSourceConnection> sources = Lists.newArrayList();
    }

    /**
     * Builds the list of everything the user can mass-import from. Usable SQL, Elasticsearch and
     * Iceberg connections come first, then, when enabled, one virtual entry per Hive metastore
     * database. projectKey is optional and only affects metastore support and cluster choice.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-sources"})
    @RequestMapping(value="/api/connections/list-mass-import-sources")
    public void listMassImportSources(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey) throws Exception {
        List<AbstractSQLConnection> metastoreSourceSQLConnections = Lists.newArrayList();
        AuthCtx authCtx;
        List<AbstractSQLConnection> usableSQLConnections;
        List<ElasticSearchConnection> usableESConnections;
        List<IcebergConnection> usableIcebergConnections;

        // The transaction covers only user resolution and the three usable-connection lookups. The
        // per-connection property reads and the metastore call run after it has closed.
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);

            usableSQLConnections = connectionsService.getUsableSqlConnections(authCtx);
            usableESConnections = connectionsService.getUsableElasticSearchConnections(authCtx);
            usableIcebergConnections = connectionsService.getUsableIcebergConnections(authCtx);
        }

        MassImportSources ret = new MassImportSources();
        for (AbstractSQLConnection connection : usableSQLConnections) {
            // Metastore-source SQL connections are listed with a suffixed type and skip the
            // catalog/schema input settings computed in the else branch.
            if (connection.getParams().useAsMetastoreSource) {
                ret.sources.add(new MassImportSourceConnection(connection.name, connection.name, connection.description, connection.type + " (as SQL)"));
                metastoreSourceSQLConnections.add(connection);
            }else {
                MassImportSourceConnection misc = new MassImportSourceConnection(connection.name, connection.name, connection.description, connection.type);
                if (connection instanceof JdbcConnection) {
                    final SQLDialect dialect = connection.getDialect();
                    // Catalog browsing is on if the dialect is catalog aware, or if the
                    // connection's own params opt in even though the dialect is not.
                    misc.jdbcConnectionSupportsBrowsingCatalogs = dialect.isCatalogAware() || ((JdbcConnection) connection).params.supportsBrowsingCatalogs;
                }

                final Params p = ((AbstractSQLConnection) connection).getDkuPropertiesAsParams();

                // Example: if allowCatalogAndSchemaDropdownInput is false, the entry becomes
                // FREE_TEXT with free text allowed and dropdown disallowed. If neither property is
                // set, the defaults stay: DROPDOWN mode, dropdown only.
                if (!p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaDropdownInput", true)){
                    misc.defaultCatalogAndSchemaInputMode = CatalogAndSchemaInputMode.FREE_TEXT;
                    misc.allowCatalogAndSchemaFreeTextInput = true;
                    misc.allowCatalogAndSchemaDropdownInput = false;
                }
                // This property can only add free text. With it true and the dropdown left on, the
                // mode stays DROPDOWN and both inputs are allowed.
                if (p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaFreeTextInput", false)){
                    misc.allowCatalogAndSchemaFreeTextInput = true;
                }
                misc.defaultCatalog = p.getParam("dku.connection.sql.defaultCatalogForTablesListing");
                misc.defaultSchema = p.getParam("dku.connection.sql.defaultSchemaForTablesListing");

                ret.sources.add(misc);
            }
        }

        // Elasticsearch entries carry their dialect name; listElasticSearchMassImportIndices later
        // accepts only the ES_7 dialect.
        for (ElasticSearchConnection connection : usableESConnections) {
            ret.sources.add(new MassImportSourceConnection(connection.name, connection.name, connection.description, connection.type, connection.params.dialect.toString()));
        }

        for (IcebergConnection connection : usableIcebergConnections) {
            ret.sources.add(new MassImportSourceConnection(connection.name, connection.name, connection.description, connection.type));
        }

        // This is the typical connection to databases virtually found on the filesystem side of the Hadoop connection.
        // This allows massively importing tables from this Metastore instance.
        final boolean listMetastoreTablesFromMainCatalog = HadoopLoader.hadoopEnabled() && metastoreInspectionService.metastoreSupportEnabled(authCtx, projectKey);
        // Metastore databases are added only when Hadoop is enabled and metastore support is on
        // for this user and project.
        if (listMetastoreTablesFromMainCatalog) {
            try {
                // The cluster is chosen for the project's Hadoop architecture. projectKey may be
                // null here because the parameter is optional.
                String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
                List<String> databases = metastoreInspectionService.newInspector(authCtx, projectKey).listHiveDatabase(clusterId, "default", authCtx, projectKey);
                for (String db : databases) {
                    // Example: database sales yields name "@virtual(hive-jdbc):sales", display
                    // name "Hive (sales)", no description and type "HDFS".
                    ret.sources.add(new MassImportSourceConnection("@virtual(hive-jdbc):" + db, "Hive (" + db + ")", null, "HDFS"));
                }
            } catch (Exception e) {
                logger.error("Failed to list hive databases", e);
                ret.messages.withFatal(ConnectionCodes.ERR_CONNECTION_METASTORE_DATABASES_LIST_FAILED, "FAiled to list databases from metastore: " + ExceptionUtils.getMessageWithCauses(e));

            }
        }

        writeJSON(resp, ret);
    }

    /**
     * Lists schemas without regard to catalogs for one SQL connection. The result of
     * SQLUtils.listSchemasCatalogUnaware is written directly.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-schemas"})
    @RequestMapping(value="/api/connections/list-sql-mass-import-schemas")
    public void listSQLMassImportSchemas(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx;
        DSSConnection connection;

        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);

            connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            // The usability check runs inside the transaction and raises DKUSecurityException. The
            // SQL type check comes after the transaction, so an unusable connection fails with a
            // security error before its type is looked at.
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("You may not use this connection");
            }
        }

        // Connection data is fetched with getConnectionData_NT outside the transaction, for the
        // given optional projectKey.
        if(connection instanceof AbstractSQLConnection) {
            writeJSON(resp, SQLUtils.listSchemasCatalogUnaware(((AbstractSQLConnection) connection).getConnectionData_NT(authCtx, projectKey), authCtx, projectKey));
        }else{
            throw new IllegalArgumentException("Connection " + connectionName + " is of type " + connection.getType() + " and doesn't have several schemas");
        }

    }

    /**
     * Lists schemas of one SQL connection, optionally within a catalog. The optional flag can
     * short-circuit the listing for metastore DB-based connections.
     */
    @AuditedCall({"msgType", "connection-list-sql-schemas"})
    @RequestMapping(value="/api/connections/list-sql-schemas")
    public void listSQLSchemas(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String connectionName, @RequestParam(required = false) String catalog, @RequestParam(required=false, defaultValue="false") boolean limitMetastoreResultsToDatabase) throws Exception {
        AuthCtx authCtx;
        DSSConnection connection;

        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);

            connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("You may not use this connection");
            }
        }

        // With the flag set on a metastore DB-based connection, no database is queried. The reply
        // is an already-completed FutureResponse holding a one-element list with the connection's
        // database name, the same shape the listing path returns.
        if (limitMetastoreResultsToDatabase && connection instanceof MetastoreDBBasedConnection) {
            MetastoreDBBasedConnection metastoreDBBasedConnection = (MetastoreDBBasedConnection) connection;
            FutureResponse<List<String>> fr = new FutureResponse<List<String>>();
            fr.hasResult = true;
            fr.result = Collections.singletonList(metastoreDBBasedConnection.getDatabaseName());

            writeJSON(resp, fr);
            return;
        }

        if(connection instanceof AbstractSQLConnection) {
            // catalog may be null, because the parameter is optional. It is handed to
            // ConnectionsService as is.
            FutureResponse<List<String>> res = connectionsService.listSqlSchemasForCatalog(((AbstractSQLConnection) connection).getConnectionData_NT(authCtx, projectKey), authCtx, projectKey, catalog);
            writeJSON(resp, res);
        }else{
            throw new IllegalArgumentException("Connection " + connectionName + " is of type " + connection.getType() + " and doesn't have several schemas");
        }

    }

    /**
     * Lists namespaces of an Iceberg connection for mass import. It writes whatever
     * listIcebergNamespaces_noThread returns, whereas listIcebergNamespaces below writes a
     * FutureResponse.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-namespaces"})
    @RequestMapping(value="/api/connections/list-iceberg-mass-import-namespaces")
    public void listIcebergMassImportNamespaces(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx;
        DSSConnection connection;

        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);

            connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("You may not use this connection");
            }
        }

        // Only IcebergConnection is accepted; any other type raises IllegalArgumentException after
        // the usability check has passed.
        if(connection instanceof IcebergConnection) {
            writeJSON(resp, connectionsService.listIcebergNamespaces_noThread((IcebergConnection) connection, authCtx, projectKey));
        }else{
            throw new IllegalArgumentException("Connection " + connectionName + " is of type " + connection.getType() + " and doesn't have several namespaces");
        }

    }

    /**
     * Same access checks as listIcebergMassImportNamespaces. The reply is the FutureResponse from
     * ConnectionsService.listIcebergNamespaces.
     */
    @AuditedCall({"msgType", "connection-list-iceberg-namespaces"})
    @RequestMapping(value="/api/connections/list-iceberg-namespaces")
    public void listIcebergNamespaces(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String connectionName) throws Exception {

        AuthCtx authCtx;
        DSSConnection connection;

        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);

            connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("You may not use this connection");
            }
        }

        if(connection instanceof IcebergConnection) {
            FutureResponse<List<String>> res = connectionsService.listIcebergNamespaces((IcebergConnection) connection, authCtx, projectKey);
            writeJSON(resp, res);
        }else{
            throw new IllegalArgumentException("Connection " + connectionName + " is of type " + connection.getType() + " and doesn't have several catalogs");
        }
    }

    /**
     * Lists catalogs of one SQL connection. Access checks happen inside the read transaction; the
     * listing and the SQL type check happen after it.
     */
    @AuditedCall({"msgType", "connection-list-sql-catalogs"})
    @RequestMapping(value="/api/connections/list-sql-catalogs")
    public void listSQLCatalogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx;
        DSSConnection connection;

        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);

            connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("You may not use this connection");
            }
        }

        if(connection instanceof AbstractSQLConnection) {
            FutureResponse<List<String>> res = connectionsService.listSqlCatalogs(((AbstractSQLConnection) connection).getConnectionData_NT(authCtx, projectKey), authCtx, projectKey);
            writeJSON(resp, res);
        }else{
            throw new IllegalArgumentException("Connection " + connectionName + " is of type " + connection.getType() + " and doesn't have several catalogs");
        }

    }


    /**
     * Lists schemas together with their catalogs for one SQL connection. It shares the audit
     * msgType of listSQLMassImportSchemas, so audit entries do not tell the two apart.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-schemas"})
    @RequestMapping(value="/api/connections/list-sql-mass-import-schemas-with-catalogs")
    public void listSQLMassImportSchemasWithCatalogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String connectionName) throws Exception {

        AuthCtx authCtx;
        DSSConnection connection;
        try (Transaction t = transactionService.beginRead()) {

            authCtx = authService.getMandatoryUser(req);
            connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("You may not use this connection");
            }

        }

        if (connection instanceof AbstractSQLConnection) {
            writeJSON(resp, SQLUtils.listSchemasWithCatalogs(((AbstractSQLConnection) connection).getConnectionData_NT(authCtx, projectKey), authCtx, projectKey));
        } else {
            throw new IllegalArgumentException("Connection " + connectionName + " is of type " + connection.getType() + " and doesn't have several schemas");
        }
    }

    /**
     * Starts listing tables of one SQL connection. The source catalog and schema are optional and
     * passed through to the import service, which returns a FutureResponse.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-sql-tables"})
    @RequestMapping(value="/api/connections/list-sql-mass-import-tables")
    public void listSQLMassImportTables(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey, @RequestParam String connectionName, @RequestParam(required = false) String sourceCatalog, @RequestParam(required = false) String sourceSchema) throws Exception {
        AuthCtx authCtx;
        AbstractSQLConnection sqlConnection;

        try (Transaction t = transactionService.beginRead()) {
        	authCtx = authService.getMandatoryUser(req);

        	// This uses getConnection rather than getMandatoryConnection. Type and usability
        	// failures are raised through ErrorContext.iaef, not DKUSecurityException.
        	DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
        	// The type check comes before the usability check. A connection of the wrong type is
        	// reported as such even if the user could not use it.
        	if (!(connection instanceof AbstractSQLConnection)) {
        		throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
        	}
        	if (!connection.isFreelyUsableBy(authCtx)) {
        		throw ErrorContext.iaef("Cannot use connection %s", connection.name);
        	}

        	sqlConnection = (AbstractSQLConnection) connection;
        }

        FutureResponse<ConnectionsImportService.SQLTableImportData> res = importService.startListSQLTables(sqlConnection, sourceCatalog, sourceSchema, authCtx, projectKey);
        writeJSON(resp, res);
    }

    @AuditedCall({"msgType", "connection-list-mass-import-elasticsearch-indices"})
    @RequestMapping(value="/api/connections/list-elasticsearch-mass-import-indices")
    @ResponseBody
    public FutureResponse<ConnectionsImportService.ElasticSearchIndicesImportData> listElasticSearchMassImportIndices(HttpServletRequest req, @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx;
        ElasticSearchConnection elasticSearchConnection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            if (!(connection instanceof ElasticSearchConnection)) {
                throw ErrorContext.iaef("Expected ElasticSearch connection type, got %s", connection.getType());
            }
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw ErrorContext.iaef("Cannot use connection %s", connection.name);
            }
            elasticSearchConnection = (ElasticSearchConnection) connection;

            // Listing Elasticsearch indices is only supported for ES7 dialect
            if(!ElasticSearchDialect.ES_7.equals(elasticSearchConnection.params.dialect)){
                throw ErrorContext.iaef("Listing indices is only supported for ES7 dialect, got %s", elasticSearchConnection.params.dialect);
            }
        }

        return importService.startListElasticSearchIndices(elasticSearchConnection, authCtx);
    }

    /**
     * Lists tables of a Hive metastore database. connectionName is parsed as a virtual connection
     * id, like the Hive entries emitted by listMassImportSources.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-hive-tables"})
    @RequestMapping(value="/api/connections/list-hive-mass-import-tables")
    public void listHiveMassImportTables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName, @RequestParam(required = false) String projectKey) throws Exception {
        // Parsing happens before the user is resolved, so a name that parseVirtualConnection
        // cannot read fails before authentication.
        ConnectionsDAO.VirtualConnectionId virtualConnectionId = ConnectionsDAO.parseVirtualConnection(connectionName);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        writeJSON(resp, importService.startListMetastoreTables(projectKey, authCtx, virtualConnectionId));
    }

    /**
     * Lists tables of one Iceberg connection, optionally limited to a namespace. The connection is
     * checked for type and usability inside the read transaction.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-iceberg-tables"})
    @RequestMapping(value="/api/connections/list-iceberg-mass-import-tables")
    public void listIcebergMassImportTables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName, @RequestParam(required = false) String projectKey, @RequestParam(required = false) String namespace) throws Exception {
        AuthCtx authCtx;
        IcebergConnection icebergConnection;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            if (!(connection instanceof IcebergConnection)) {
                throw ErrorContext.iaef("Expected Iceberg connection type, got %s", connection.getType());
            }
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw ErrorContext.iaef("Cannot use connection %s", connection.name);
            }

            icebergConnection = (IcebergConnection) connection;
        }

        writeJSON(resp, importService.startListIcebergTables(authCtx, projectKey, namespace, icebergConnection));
    }

    
    /**
     * Turns explicit table keys into import candidates for a project. tables is a JSON array of
     * DatabaseObjectKey; remarks, when sent, is a JSON array of strings. Reading the project
     * configuration is required.
     */
    @AuditedCall({"msgType", "table-import-candidate", "connection", "${connection}", "catalog", "${catalog}", "schema",
            "${schema}", "table", "${table}", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/connections/get-table-import-candidates-from-keys")
    public void getTableImportCandidatesFromKeys(HttpServletRequest req, HttpServletResponse resp,
                                                 @RequestParam String tables,
                                                 @RequestParam(required = false) String remarks,
                                                 @RequestParam String projectKey,
                                                 @RequestParam(required = false) String targetConnection) throws Exception {
        // Both JSON arguments are parsed before the transaction starts, so malformed input fails
        // before the user or permission is checked.
        List<DatabaseObjectKey> keys = JSON.parse(tables, new TypeToken<List<DatabaseObjectKey>>(){});
        List<String> remarksList = null;
        // Without remarks, remarksList stays null and is passed on as null.
        if (remarks != null) {
            remarksList = JSON.parse(remarks, new TypeToken<List<String>>(){});
        }
        AuthCtx u;

        try (Transaction t = transactionService.beginRead()){
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // targetConnection is optional and forwarded as sent.
        writeJSON(resp, importService.startGetTableImportCandidatesFromKeys_NT(projectKey, keys, remarksList, targetConnection, u));
    }

    /**
     * Like the keys variant, but tables is forwarded as raw text along with the workflow type, and
     * the import service interprets it.
     */
    @AuditedCall({"msgType", "table-import-candidates-from-explorer", "workflowType", "${workflowType}", "projectKey",
            "${projectKey}"})
    @RequestMapping(value="/api/connections/get-table-import-candidates-from-explorer")
    public void getTableImportCandidatesFromExplorer(HttpServletRequest req, HttpServletResponse resp,
                                                     @RequestParam ExplorerWorkflowType workflowType,
                                                     @RequestParam String tables,
                                                     @RequestParam String projectKey) throws Exception {
        AuthCtx u;

        try (Transaction t = transactionService.beginRead()){
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, importService.startGetTableImportCandidatesFromExplorer_NT(u, projectKey, workflowType, tables));
    }

    /**
     * Performs the mass import of chosen candidates into a project, optionally into a zone. It
     * requires WRITE_CONF, while the candidate-listing endpoints above require only READ_CONF.
     */
    @AuditedCall({"msgType", "connection-mass-import-candidates"})
    @RequestMapping(value="/api/connections/mass-import-candidates")
    public void massImportCandidates(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey,
                                     @RequestParam(required=false) String sqlTableCandidates,
                                     @RequestParam(required=false) String hiveTableCandidates,
                                     @RequestParam(required=false) String elasticSearchIndexCandidates,
                                     @RequestParam(required=false) String icebergTableCandidates,
                                     @RequestParam(required=false) String zoneId
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The four candidate lists are parsed only after the permission check, so a user without
        // write rights is rejected before any JSON is read. Each list is parsed with its own
        // TypeToken, so the element types match what massImportCandidates expects.
        List<ConnectionsImportService.SQLTableImportCandidate> sqlCandidates = JSON.parse(sqlTableCandidates, new TypeToken<List<ConnectionsImportService.SQLTableImportCandidate>>(){});
        List<HiveImportabilityChecker.HiveTableImportCandidate> hiveCandidates = JSON.parse(hiveTableCandidates, new TypeToken<List<HiveImportabilityChecker.HiveTableImportCandidate>>(){});
        List<ConnectionsImportService.ElasticSearchIndexImportCandidate> elasticSearchCandidates = JSON.parse(elasticSearchIndexCandidates,new TypeToken<List<ConnectionsImportService.ElasticSearchIndexImportCandidate>>(){});
        List<ConnectionsImportService.IcebergTableImportCandidate> icebergCandidates = JSON.parse(icebergTableCandidates, new TypeToken<List<ConnectionsImportService.IcebergTableImportCandidate>>(){});

        // All four lists go to the service together. The reply is a FutureResponse of
        // InfoMessages, not the created objects.
        FutureResponse<InfoMessage.InfoMessages> res = importService.massImportCandidates(projectKey, sqlCandidates, hiveCandidates, elasticSearchCandidates, icebergCandidates, authCtx, zoneId);
        writeJSON(resp, res);
    }

    /**
     * Turns a selection made in an external data catalog, sent as JSON, into table import
     * candidates for a project. It reuses the audit msgType of listSQLMassImportTables.
     */
    @AuditedCall({"msgType", "connection-list-mass-import-sql-tables"})
    @RequestMapping(value="/api/connections/get-table-import-candidates-from-alation-mcc")
    public void getImportableFromAlation(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String alationSelection
    ) throws Exception {
        // The selection is parsed before authentication, so malformed JSON is reported first.
        final AlationImportService.AlationCatalogSelection catalogSelection = JSON.parse(alationSelection, AlationImportService.AlationCatalogSelection.class);
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, alationService.getTableImportCandidatesFromAlationSelection_NT(authCtx, projectKey, catalogSelection));
    }

    /**
     * Registers the external catalog's opener with the given API token. Only administrators pass
     * the check, which runs in a read transaction before the service call.
     */
    @AuditedCall({"msgType", "alation-register-opener"})
    @RequestMapping(value="/api/connections/register-alation-opener")
    public void registerAlationOpenIn(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String alationAPIToken) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        alationService.registerAlationOpener_NT(alationAPIToken);
    }

    /**
     * Receives a POSTed open request from the external catalog. Its bracket-named form fields are
     * copied into a new AlationOpenRequest. The request is registered, and the reply gives the
     * client a location to go to next.
     */
    @AuditedCall({"msgType", "start-mass-import-from-alation-open"})
    @RequestMapping(value = "/api/connections/init-import-from-alation-open", method = RequestMethod.POST)
    public void startMassImportFromAlationOpen(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        logger.info("Starting Alation import-from-open with params: " + JSON.log(req.getParameterMap()));

        // Nested objects are created before their fields are set. Parameters that are absent are
        // stored as null, since getParameter returns null for them.
        final AlationImportService.AlationOpenRequest openRequest = new AlationImportService.AlationOpenRequest();
        openRequest.catalogSelection = new AlationImportService.AlationCatalogSelection();
        openRequest.catalogSelection.semanticMetadata = new AlationImportService.AlationCatalogSelection.AlationSemanticMetadata();

        openRequest.catalogSelection.semanticMetadata.title = req.getParameter("semanticMetadata[title]");
        openRequest.catalogSelection.semanticMetadata.description = req.getParameter("semanticMetadata[description]");
        openRequest.catalogSelection.qualifiedName = req.getParameter("qualifiedName");
        openRequest.catalogSelection.dataSource = new AlationImportService.AlationCatalogSelection.AlationCatalogDataSource();
        openRequest.catalogSelection.dataSource.catalogUrl = req.getParameter("dataSource[catalogUrl]");
        openRequest.catalogSelection.dataSource.type = req.getParameter("dataSource[type]");

        String requestId = alationService.registerNewOpenRequest(openRequest);
        JsonObject ret = new JsonObject();
        // The location is the studio's external URL, then a fixed path segment, then the id
        // returned by registerNewOpenRequest. This id is what getAlationOpenInfo later receives as
        // alationOpenId.
        ret.addProperty("location", ApplicationConfigurator.getGeneralSettings().studioExternalUrl + "/alation-open/" + requestId);
        writeJSON(resp, ret);
    }

    /**
     * Looks up a registered open request by id and returns it enriched for the current user.
     * Unlike the other handlers, enrichment and response writing both happen inside the read
     * transaction.
     */
    @AuditedCall({"msgType", "get-alation-open-info"})
    @RequestMapping(value = "/api/connections/get-alation-open-info")
    public void getAlationOpenInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String alationOpenId) throws Exception {
        logger.info("Getting Alation open info for openId=" + alationOpenId);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            AlationImportService.AlationOpenRequest enrichedRequest = alationService.getEnrichedOpenRequest(authCtx, alationOpenId);
            writeJSON(resp, enrichedRequest);
        }
    }
}
