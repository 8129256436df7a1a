/*
 * Stores, checks and looks up connection definitions, and lists SQL, Hive metastore and Iceberg
 * metadata through them. Save and delete read the whole name-to-connection map from the DAO,
 * change it and write the whole map back, then refresh the Twitter active connection and publish a
 * ConnectionChangedEvent after the transaction. Both run the cloud access restriction check
 * against the stored version first. Catalog, schema and Iceberg namespace listings run inside a
 * SimpleFutureThread handed to the FutureService, so callers get a FutureResponse rather than the
 * list. Almost every lookup that takes a caller filters connections with isFreelyUsableBy, and
 * metastore-based work picks a cluster per project or falls back to "__builtin__" when no project
 * key is given.
 */
package com.daltetra.dip.server.services;

import static com.daltetra.dip.sql.SQLUtils.listSchemasCatalogUnaware;
import static com.daltetra.dip.sql.SQLUtils.listSchemasForCatalog;
import static com.daltetra.dip.sql.SQLUtils.resolveAndExpandSQLCatalogAndSchema;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.VectorStoreConnection;
import com.daltetra.dip.connections.VectorStoreConnection.SanitisedConnectionForKB;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.iceberg.IcebergUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge.VectorStoreType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ConnectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.ConnectionChangedEvent.ActionType;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLField;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.SupportsNamespaces;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionsService {
    
    /**
     * Error code put on the UnauthorizedException thrown when a connection whose cloud restriction
     * is NO_CHANGES is saved or deleted by someone without the extra cloud admin permission.
     */
    static final String CONNECTION_CLOUD_NO_CHANGES = "connection-cloud-no-changes";

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private UsersService usersService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TwitterConnectorsService twitterConnectorsService;
    @Autowired
    private MetastoreInspectionService metastoreInspectionService;
    @Autowired
    private PasswordEncryptionService cryptoService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    private FutureService futureService;
    @Autowired
    private PermissionsService permissionsService;

    /**
     * Checks run in order: a missing or unusable connection fails first, and a wrong type fails
     * second, each with its own message. Both failures are a plain Exception, not a security
     * exception.
     */
    public PineconeConnection getPineconeConnection(AuthCtx u, String pineconeConnection) throws IOException, DKUSecurityException, Exception {
        DSSConnection connection = connectionsDAO.getConnection(u, pineconeConnection);
        if (connection == null || !connection.isFreelyUsableBy(u)) {
            throw new Exception("Pinecone connection doesn't exist, or isn't accessible.");
        }
        if (!(connection instanceof PineconeConnection)) {
            throw new Exception("Connection is not a valid Pinecone connection");
        }

        return (PineconeConnection) connection;
    }

    /**
     * Starts from every connection the caller may freely use and keeps those flagged
     * allowKnowledgeBanks that also implement VectorStoreConnection. Each kept connection is then
     * expanded through getSanitisedConnections, so one connection can add several entries or none.
     * Stream.toList returns an unmodifiable list.
     */
    public List<SanitisedConnectionForKB> listUsableVectorStoreConnections(AuthCtx u) throws IOException {
        List<DSSConnection> usableConnections = getUsableConnections(u, DSSConnection.class);
        return usableConnections.stream()
                .filter(conn -> conn.allowKnowledgeBanks)
                .map(this::asVectorStoreConnection)
                .filter(Objects::nonNull)
                .flatMap(conn -> conn.getSanitisedConnections().stream())
                .toList();
    }

    /**
     * Checks run in order: existence and usability, then the allowKnowledgeBanks flag, then the
     * vector store type. The last two failures share one message, so a caller cannot tell them
     * apart.
     */
    public VectorStoreConnection getUsableVectorStoreConnection(AuthCtx u, String connectionName) throws Exception {
        DSSConnection dssConnection = connectionsDAO.getConnection(u, connectionName);
        if (dssConnection == null || !dssConnection.isFreelyUsableBy(u)) {
            throw new IllegalArgumentException("Connection doesn't exist, or isn't accessible.");
        }
        if (!dssConnection.allowKnowledgeBanks) {
            throw new IllegalArgumentException("Connection is not a vector store connection usable for knowledge banks");
        }
        VectorStoreConnection vectorStoreConnection = asVectorStoreConnection(dssConnection);
        if (vectorStoreConnection == null) {
            throw new IllegalArgumentException("Connection is not a vector store connection usable for knowledge banks");
        }

        // Decryption runs only after every check has passed, so a rejected connection is never
        // decrypted. It changes the connection object in place, and that object is the one
        // returned below.
        if (dssConnection instanceof ConnectionWithEncryptedFields connectionWithEncryptedFields) {
            connectionWithEncryptedFields.decryptFields(u, cryptoService);
        }
        return vectorStoreConnection;
    }


    /**
     * With a null type the connection is returned as it is. Otherwise resolveAdapter picks the
     * form matching that store type.
     */
    public VectorStoreConnection getUsableVectorStoreConnection(AuthCtx u, String connectionName, @Nullable VectorStoreType vectorStoreType) throws Exception {
        VectorStoreConnection connection = getUsableVectorStoreConnection(u, connectionName);
        return vectorStoreType == null ? connection : connection.resolveAdapter(vectorStoreType);
    }

    /**
     * Admins always pass. A non-admin needs the create-authenticated-connections permission, and
     * the connection kind must allow saving as a personal connection. If an entry with that name
     * already exists, it must be owned by the caller, and an existing entry with a null owner
     * blocks them. Non-admin contexts are cast to DSSAuthCtx, which is a precondition of this
     * method.
     */
    public void failIfCannotSaveConnection(AuthCtx authCtx, DSSConnection connection) throws IOException {
        // A null result here means the name is new, so the ownership rule below does not apply.
        DSSConnection prev = connectionsDAO.list().get(connection.name);
        if (!authCtx.isAdmin()) {
            if (!((DSSAuthCtx)authCtx).getPermissions().mayCreateAuthenticatedConnections()) {
                throw new SecurityException("You do not have required privileges");
            }
            if (!connection.mayBeSavedAsPersonalConnectionByNonAdmin()) {
                throw new SecurityException("You may not save this kind of connection");
            }
            if (prev != null && (prev.owner == null || !prev.owner.equals(authCtx.getIdentifier()))) {
                throw new SecurityException("You may not save this connection");
            }
        }
    }

    /**
     * The map read on the next lines is the one written back at the end, so the new object
     * replaces any stored entry of the same name. The cloud restriction is checked against the
     * stored version, so a brand-new name never triggers it.
     */
    public void save(AuthCtx authCtx, DSSConnection c, boolean creation) throws IOException, CodedException, DKUSecurityException {
        Preconditions.checkNotNull(c.name, "Name must not be null");
        failIfCannotSaveConnection(authCtx, c);

        Map<String, DSSConnection> map = connectionsDAO.list();
        DSSConnection prev = map.get(c.name);
        failIfCloudRestrictionDisallowsOperation(authCtx, prev, "change", "cannot change connection");
        if (!authCtx.isAdmin()) {
            // A non-admin save is always re-owned by the caller, overriding any owner sent in c.
            // Together with the ownership check, a non-admin can only create connections or
            // overwrite their own.
            c.owner = authCtx.getIdentifier();
        }
        // Secret fields are encrypted in place on c before it enters the map, using the security
        // section of the general settings.
        if (c instanceof ConnectionWithEncryptedFields) {
            ((ConnectionWithEncryptedFields)c).encryptFields(authCtx, cryptoService, generalSettingsDAO.getUnsafe().security);
        }
        ActionType action = creation ? ActionType.CREATED : ActionType.EDITED;
        
        // The creation tag is set only when no stored entry exists. When an existing name is
        // edited, c keeps whatever creationTag it arrived with.
        if (prev == null) {
            c.creationTag = new VersionTag(authCtx.getAssociatedDSSUserOrIdentifier());
        }
        
        // Default custom fields follow the caller's creation flag, not whether prev was null. The
        // event action type follows the same flag.
        if (creation) {
            customFieldsService.enrichWithDefaultCustomFieldsForConnection(c);
        }
        
        // The hook gets the currently stored version (null for a new name) and the incoming one
        // before the map is changed or written. If the hook throws, nothing is saved and no event
        // is published.
        customPolicyHooksRegistry.onPreConnectionSave(authCtx, connectionsDAO.list().get(c.name), c);

        map.put(c.name, c);
        PublicUser pu = usersService.getPublicUser(authCtx.getAssociatedDSSUserOrIdentifier());
        // The display name comes from the associated user, or from the identifier when there is
        // none. It is null when no public user is found.
        pubSub.publishAfterTransaction(new ConnectionChangedEvent(c.name, c.type, authCtx.getIdentifier(), pu == null? null : pu.displayName, action));
        connectionsDAO.writeList(map);
        
        // Runs after writeList so the Twitter lookup sees the updated set of connections.
        updateTwitterActiveConnection();
    }

    /**
     * Denial is raised as UnauthorizedException with code "connection-access-denied". An
     * IOException during the lookup is turned into UnauthorizedException with code
     * "connection-access-check-failed", so callers only handle security exceptions.
     */
    public void checkUserForConnection(AuthCtx liu, String connection) throws DKUSecurityException {
        try {
            ErrorContext.checkNotNull(connection, "Connection is null");
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, connection);
            if (!conn.isFreelyUsableBy(liu)) {
                throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
            }
        } catch (IOException e) {
            throw new UnauthorizedException("Could not check access to this connection.", "connection-access-check-failed", e);
        }
    }

    /**
     * With no "Twitter" type connections the active one is cleared, and with exactly one it
     * becomes active. With two or more, the current setting is left as it is. A failed lookup is
     * logged and swallowed, so save and delete still complete.
     */
    private void updateTwitterActiveConnection() throws DKUSecurityException, IOException {
        List<String> connections;
        try {
                connections = connectionsDAO.getConnectionNames("Twitter", null, false);
        } catch (IOException e) {
                logger.error("Failure to get twitter type connections");
                return;
        }
        if (connections.size() == 0) {
                twitterConnectorsService.setActiveConnection(null);
        }
        if (connections.size() == 1) {
                twitterConnectorsService.setActiveConnection(connections.get(0));
        }
    }

    /**
     * Single-table form: wraps the table in a one-element list and returns the fields of the only
     * result.
     */
    public List<SQLField> listSQLFields(DSSConnection conn, SQLTable table, AuthCtx authCtx, String projectKey) throws Exception {
        return listSQLFields(conn, Collections.singletonList(table), authCtx, projectKey).get(0).fields();
    }

    /**
     * Metastore-based connections read columns for each table from the metastore, in the database
     * configured on the connection; only the table name of each SQLTable is used. Each column
     * becomes an SQLField quoted with the Hive dialect. Other SQL connections delegate to
     * SQLUtils.listFields with their connection data. Any other type fails with an
     * illegal-argument error.
     */
    public List<SQLUtils.SQLTableFields> listSQLFields(DSSConnection conn, List<SQLTable> tables, AuthCtx authCtx, String projectKey) throws Exception {
        if (conn instanceof MetastoreDBBasedConnection) {
            MetastoreDBBasedConnection hconn = (MetastoreDBBasedConnection) conn;

            HiveSQLDialect dialect = new HiveSQLDialect();
            String impaliveDbName = hconn.getDatabaseName();
            // A blank project key means the built-in cluster. Otherwise the project's Hadoop
            // cluster is selected.
            String clusterId = StringUtils.isBlank(projectKey) ? "__builtin__" : new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
            logger.info("Listing Metastore fields on connection=" + conn + " project=" + projectKey + " cluster=" + clusterId);
            List<SQLUtils.SQLTableFields> ret = new ArrayList<>();
            for(SQLTable table : tables) {
                ArrayList<SQLUtils.SQLField> tableFields = new ArrayList<>();
                // A fresh inspector is created for every table, and the project key passed in is
                // forwarded unchanged.
                List<ColumnSchema> hiveTableSchema = metastoreInspectionService.newInspector(authCtx, projectKey).listColumns(clusterId, impaliveDbName, table.getTable(), authCtx, projectKey);
                for(ColumnSchema cs : hiveTableSchema) {
                    SQLField f = new SQLField();
                    f.name = cs.name;
                    f.quotedName = dialect.quoteIdentifier(cs.name);
                    f.type = cs.type;
                    tableFields.add(f);
                }
                // One SQLTableFields entry is added per requested table, in input order, even when
                // its column list is empty.
                ret.add(new SQLUtils.SQLTableFields(table, tableFields));
            }
            return ret;
        } else if (conn instanceof AbstractSQLConnection) {
            SQLConnectionData sqlData = ((AbstractSQLConnection) conn).getConnectionData_NT(authCtx, projectKey);
            return SQLUtils.listFields(sqlData, tables, authCtx, projectKey);
        }
        throw ErrorContext.iae("Invalid connection type " + conn.getType());
    }

    /**
     * For metastore-based connections, a non-blank schema overrides the connection's database, and
     * the catalog is not used. For SQL connections, tables are listed with the given catalog and
     * schema, and each is wrapped with its dialect-quoted full name.
     */
    public List<SQLTableWithQuotedName> listSQLTableForConnection(DSSConnection conn, AuthCtx authCtx, String projectKey, String catalog, String schema) throws Exception {
        if (conn instanceof MetastoreDBBasedConnection hconn) {
            String clusterId = StringUtils.isBlank(projectKey) ? "__builtin__" : new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);

            String database = StringUtils.isBlank(schema) ? hconn.getDatabaseName() : schema;
            return  metastoreInspectionService.newInspector(authCtx, projectKey).listSQLTableForConnection(authCtx, clusterId, database, projectKey);

        } else if (conn instanceof AbstractSQLConnection) {
            SQLConnectionData sqlData = ((AbstractSQLConnection) conn).getConnectionData_NT(authCtx, projectKey);
            List<SQLTableWithQuotedName> sqlTables = new ArrayList<>();
            for (SQLUtils.SQLTable table: SQLUtils.listTables(sqlData, authCtx, projectKey, catalog, schema)) {
                sqlTables.add(new SQLTableWithQuotedName(table, sqlData.getDialect()));
            }
            return sqlTables;
        }
        throw ErrorContext.iae("Invalid connection type " + conn.getType());
    }
    /**
     * For catalog-aware dialects, a blank catalog is resolved to the connection default. An
     * explicit catalog has variables expanded from the project, or from global variables when
     * projectKey is null. Schemas are sorted, and duplicates are removed only when the resolved
     * catalog is null. For example, b, a, a gives a, b with a null catalog and a, a, b with
     * catalog x. Catalog-unaware dialects return the SQLUtils listing as is.
     */
    public FutureResponse<List<String>> listSqlSchemasForCatalog(SQLConnectionData connData, AuthCtx authCtx, String projectKey, @Nullable String catalog) throws Exception {
        SimpleFutureThread<List<String>> simpleFutureThread = new SimpleFutureThread<List<String>>(authCtx) {
            @Override
            protected List<String> compute() throws Exception {
                if (connData.getDialect().isCatalogAware()) {
                    String resolvedCatalog = catalog;
                    if (StringUtils.isBlank(resolvedCatalog)) {
                        resolvedCatalog = resolveAndExpandSQLCatalogAndSchema(connData, projectKey, catalog, /*schema=*/null).getCatalog();
                    } else {
                        VariablesService vs = SpringUtils.getBean(VariablesService.class);
                        VariablesContext vc = projectKey != null ? vs.getForProject(projectKey) : vs.getForGlobal();
                        resolvedCatalog = vc.expand(catalog);
                    }
                    var schemaList = listSchemasForCatalog(connData, authCtx, projectKey, resolvedCatalog);
                    var sortedSchemas = schemaList.stream().sorted();
                    if(resolvedCatalog == null) {
                        return sortedSchemas.distinct().collect(Collectors.toList());
                    }
                    return sortedSchemas.collect(Collectors.toList());
                }
                return listSchemasCatalogUnaware(connData, authCtx, projectKey);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("list_SQL_schemas_for_connection", "Listing all schemas for connection " + connData.getConnection().name);
            }
        };
        // Work runs asynchronously; the anonymous TypeToken preserves the generic List<String>
        // result type for the future response.
        return futureService.runFuture(simpleFutureThread, 10L, new TypeToken<FutureResponse<List<String>>>(){});
    }


    /**
     * Same future wrapping as the schema listing, with no catalog resolution or sorting: the
     * SQLUtils result is returned as is.
     */
    public FutureResponse<List<String>> listSqlCatalogs(SQLConnectionData connData, AuthCtx authCtx, String projectKey) throws Exception {
        SimpleFutureThread<List<String>> simpleFutureThread = new SimpleFutureThread<List<String>>(authCtx) {
            @Override
            protected List<String> compute() throws Exception {
                return SQLUtils.listCatalogs(connData, authCtx, projectKey);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("list_SQL_catalogs_for_connection", "Listing all catalogs for connection " + connData.getConnection().name);
            }
        };
        return futureService.runFuture(simpleFutureThread, 10L, new TypeToken<FutureResponse<List<String>>>(){});
    }

    // Prefer using the version of the function that retrieves a FutureResponse
    public List<String> listIcebergNamespaces_noThread(IcebergConnection connection,
                                                       AuthCtx authCtx,
                                                       String projectKey) throws Exception {
        // Blocks the calling thread until the future finishes, then casts its result back to the
        // list of namespace strings.
        FutureResponse<List<String>> fr = listIcebergNamespaces(connection, authCtx, projectKey);
        return (List<String>) futureService.waitForFinalResponse(fr).result;
    }

    /**
     * Catalogs that support namespaces are listed recursively by IcebergUtils. Any other catalog
     * yields a list holding one empty string. The catalog is closed in the finally block when it
     * is Closeable, so it is released even when listing throws.
     */
    public FutureResponse<List<String>> listIcebergNamespaces(IcebergConnection connection,
                                                              AuthCtx authCtx,
                                                              String projectKey) throws Exception {
        SimpleFutureThread<List<String>> simpleFutureThread = new SimpleFutureThread<List<String>>(authCtx) {
            @Override
            protected List<String> compute() throws Exception {
                PrivilegedExceptionAction<List<String>> action = () -> {
                    Catalog icebergCatalog = connection.getIcebergCatalog(authCtx, projectKey);
                    try {
                        if (icebergCatalog instanceof SupportsNamespaces) {
                            IcebergUtils utils = new IcebergUtils();
                            return utils.listNamespacesRecursively((SupportsNamespaces) icebergCatalog);
                        } else {
                            List<String> ret = new ArrayList<>();
                            ret.add("");
                            return ret;
                        }
                    } finally {
                        if (icebergCatalog instanceof Closeable) {
                            ((Closeable) icebergCatalog).close();
                        }
                    }
                };

                // The action runs under the identity that getUgi returns for this connection, user
                // and project, so catalog access uses that identity.
                return new IcebergUtils().getUgi(connection, authCtx, projectKey).doAs(action);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("list_iceberg_namespaces_for_connection", "Listing all namespaces for connection " + connection.name);
            }
        };
        return futureService.runFuture(simpleFutureThread, 10L, new TypeToken<FutureResponse<List<String>>>(){});
    }

    /**
     * Carries a full table name quoted once by the dialect next to the plain parts. The public
     * constructors compute it; the package-private ones take a ready-made string.
     */
    public static class SQLTableWithQuotedName extends SQLTable {
        public final String quoted;

        public SQLTableWithQuotedName(String catalog, String schema, String table, SQLDialect dialect, boolean isTrueTable) {
            this(catalog, schema, table, dialect.getQuotedTableFullName(catalog, schema, table), isTrueTable);
        }

        public SQLTableWithQuotedName(SQLTable table, SQLDialect dialect) {
            // The schema passes through getSchemaNullIfBlank, so a blank schema is treated as
            // absent when the quoted name is built.
            this(table, dialect.getQuotedTableFullName(table.getCatalog(), table.getSchemaNullIfBlank(), table.getTable()));
        }

        SQLTableWithQuotedName(String catalog, String schema, String table, String quoted, boolean isTrueTable) {
            super(catalog, schema, table, isTrueTable);
            this.quoted = quoted;
        }

        SQLTableWithQuotedName(SQLTable table, String quoted) {
            super(table);
            this.quoted = quoted;
        }
    }

    /**
     * Adds a dataset string to the quoted table; the constructor's datasets argument is stored in
     * the dataset field.
     */
    public static class SQLTableWithQuotedNameAndDataset extends SQLTableWithQuotedName {
        String dataset;

        public SQLTableWithQuotedNameAndDataset(String catalog, String schema, String table, String datasets, SQLDialect dialect, boolean isTrueTable) {
            super(catalog, schema, table, dialect.getQuotedTableFullName(catalog, schema, table), isTrueTable);
            this.dataset = datasets;
        }
    }

    /**
     * Scans every dataset of every project. SQL datasets match when their resolved connection name
     * equals the requested one. Hive-capable datasets match when the requested connection is
     * metastore-based and its database equals the dataset's resolved Hive schema. A failure on one
     * dataset is logged and that dataset is skipped, so the scan always continues.
     */
    public List<SQLDatasetMapping> getTableDatasetMapping(AuthCtx authCtx, String connection) throws IOException, DKUSecurityException {
        DSSConnection requestedConnection = connectionsDAO.getMandatoryConnection(authCtx,connection);
        List<SQLDatasetMapping> mapping = new ArrayList<>();
        for (String projectKey : projectsService.listProjectKeys()) {
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(projectKey)) {
                try {
                    SQLDatasetMapping map = new SQLDatasetMapping();
                    map.dataset = dataset.name;
                    map.projectKey = projectKey;
                    if(DatasetInspector.isSQL(dataset)){
                        String dsConnection = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.projectKey).connection;
                        if (StringUtils.equals(dsConnection, connection)) {
                            // The schema is read from the raw params, while the table is read from
                            // the resolved config.
                            map.schema = dataset.getParamsAs(AbstractSQLConfig.class).schema;
                            map.table = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(projectKey).table;
                            mapping.add(map);
                        }
                    }else if(DatasetInspector.canHiveTable(dataset)){
                        if(requestedConnection instanceof MetastoreDBBasedConnection){
                            MetastoreDBBasedConnection hconn = (MetastoreDBBasedConnection) requestedConnection;
                            String datasetHiveDatabaseName = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(dataset)).getSchemaNullIfBlank();
                            if (StringUtils.equals(hconn.getDatabaseName(), datasetHiveDatabaseName)) {
                                // Hive matches carry no schema and use the dataset name as the
                                // table name.
                                map.schema = null;
                                map.table = dataset.name;
                                mapping.add(map);
                            }

                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to get mapping for dataset" + dataset.projectKey + "." + dataset.name + ", ignoring", e);
                }
            }
        }
        return mapping;
    }

    /**
     * Deletes one name at a time, each with its own read and write of the map. An exception stops
     * the loop, and names deleted before it stay deleted.
     */
    public void delete(List<String> names, AuthCtx authCtx) throws IOException, DKUSecurityException {
        for(String name : names) {
            delete(name, authCtx);
        }
    }

    /**
     * An unknown name is ignored without error or event. The cloud restriction check runs before
     * removal, so a blocked delete leaves the stored map untouched.
     */
    public void delete(String name, AuthCtx authCtx) throws IOException, DKUSecurityException {
        Map<String, DSSConnection> map = connectionsDAO.list();
        if (map.containsKey(name)) {
            DSSConnection c = map.get(name);        
            failIfCloudRestrictionDisallowsOperation(authCtx, c, "delete", "cannot delete connection");     
            map.remove(name);
            connectionsDAO.writeList(map);

            updateTwitterActiveConnection();

            // The display name here comes from the caller's identifier and is null when no public
            // user matches.
            final PublicUser pu = usersService.getPublicUser(authCtx.getIdentifier());
            final String userDisplayName = pu == null ? null : pu.displayName;
            pubSub.publishAfterTransaction(new ConnectionChangedEvent(name, c.type, authCtx.getIdentifier(), userDisplayName, ActionType.DELETED));
        }
    }

    /**
     * New connections (null) and connections without a restriction always pass. Callers holding
     * the extra cloud admin permission always pass. Everyone else is blocked only when the
     * restriction is NO_CHANGES. The operation string appears only in the debug log.
     */
    private void failIfCloudRestrictionDisallowsOperation(AuthCtx authCtx,
                                                          @Nullable DSSConnection existingConnection,
                                                          String operation,
                                                          String unauthorizedMessage) throws UnauthorizedException {
        if (existingConnection != null && existingConnection.daltetraCloudAccessRestriction != null) {
            logger.debugV("Maybe-enforcing Daltetra Cloud access restriction %s on connection %s for %s",
                    existingConnection.daltetraCloudAccessRestriction,
                    existingConnection.name,
                    operation);

            if (!permissionsService.hasAdditionalCloudDataikerAdminPermission(authCtx)) {
                // User cannot update/delete from there
                if (existingConnection.daltetraCloudAccessRestriction == DSSConnection.DaltetraCloudConnectionAccessRestriction.NO_CHANGES) {
                    throw new UnauthorizedException(unauthorizedMessage, CONNECTION_CLOUD_NO_CHANGES);
                }
            }
        }
    }

    /**
     * Filters every stored connection by usability and runtime class. The unchecked cast is
     * covered by the isInstance test, and the order follows the DAO map's iteration order.
     */
    private <T extends DSSConnection> List<T> getUsableConnections(AuthCtx authCtx, Class<T> ofClazz) throws IOException {
        final List<T> usableConnections = Lists.newArrayList();
        for (final DSSConnection connection : connectionsDAO.listUnsafe().values()) {
            if (connection.isFreelyUsableBy(authCtx) && ofClazz.isInstance(connection)) {
                usableConnections.add((T) connection);
            }
        }
        return usableConnections;
    }

    /**
     * Returns null instead of throwing, so stream callers can drop non-vector-store connections
     * with a nonNull filter.
     */
    private @Nullable VectorStoreConnection asVectorStoreConnection(final DSSConnection connection) {
        if (connection instanceof VectorStoreConnection vectorStoreConnection) {
            return vectorStoreConnection;
        }
        return null;
    }

    /**
     * Typed wrappers over getUsableConnections, one per connection family.
     */
    public List<AbstractSQLConnection> getUsableSqlConnections(AuthCtx authCtx) throws IOException {
        return getUsableConnections(authCtx, AbstractSQLConnection.class);
    }

    public List<ElasticSearchConnection> getUsableElasticSearchConnections(AuthCtx authCtx) throws IOException {
        return getUsableConnections(authCtx, ElasticSearchConnection.class);
    }

    public List<IcebergConnection> getUsableIcebergConnections(AuthCtx authCtx) throws IOException {
        return getUsableConnections(authCtx, IcebergConnection.class);
    }

    /**
     * A blank restrictToConnection keeps every usable HDFS connection; otherwise only the one with
     * that exact name is kept. The sort puts connections that allow managed datasets first: with a
     * allowing and b not, 0 minus 1 gives -1, so a comes first. Collections.sort is stable, so
     * each group keeps its original order.
     */
    public List<HDFSConnection> listUsableHdfsConnectionsUnsafe(AuthCtx authCtx, String restrictToConnection) throws IOException {
        List<HDFSConnection> conns = Lists.newArrayList();
        for (DSSConnection conn : connectionsDAO.listUnsafe().values()) {
            if (!conn.isFreelyUsableBy(authCtx)) continue;
            if (conn instanceof HDFSConnection) {
                if (StringUtils.isBlank(restrictToConnection) || restrictToConnection.equals(conn.name)) {
                    conns.add((HDFSConnection)conn);
                }
            }
        }
        Collections.sort(conns, new Comparator<HDFSConnection>() {
            @Override
            public int compare(HDFSConnection a, HDFSConnection b) {
                int cmp = (a.allowManagedDatasets ? 0 : 1) - (b.allowManagedDatasets ? 0 : 1);
                return cmp;
            }
        });
        return conns;
    }

    /**
     * Same filtering and ordering as the HDFS listing, applied to the HDFSAbleConnection type and
     * its allowManagedDatasets method.
     */
    public List<HDFSAbleConnection> listUsableHdfsAbleConnectionsUnsafe(AuthCtx authCtx, String restrictToConnection) throws IOException {
        List<HDFSAbleConnection> conns = Lists.newArrayList();
        for (DSSConnection conn : connectionsDAO.listUnsafe().values()) {
            if (!conn.isFreelyUsableBy(authCtx)) continue;
            if (conn instanceof HDFSAbleConnection) {
                if (StringUtils.isBlank(restrictToConnection) || restrictToConnection.equals(conn.name)) {
                    conns.add((HDFSAbleConnection)conn);
                }
            }
        }
        Collections.sort(conns, new Comparator<HDFSAbleConnection>() {
            @Override
            public int compare(HDFSAbleConnection a, HDFSAbleConnection b) {
                int cmp = (a.allowManagedDatasets() ? 0 : 1) - (b.allowManagedDatasets() ? 0 : 1);
                return cmp;
            }
        });
        return conns;
    }

    /**
     * One row per matching dataset: for SQL datasets the schema and table come from its params,
     * and for Hive datasets the schema is null and the table is the dataset name.
     */
    public static class SQLDatasetMapping {
        String table;
        String schema;
        String dataset;
        String projectKey;
    }



    
  public Map<String, DSSConnection> listUnsafe() throws IOException {
      return connectionsDAO.listUnsafe();
  }

    /**
     * Returns null when no connection has that name. The lookup goes through list(), while
     * getUnsafe below goes through listUnsafe().
     */
    public DSSConnection get(String connection) throws IOException {
        return connectionsDAO.list().get(connection);
    }

    public DSSConnection getUnsafe(String connection) throws IOException {
        return connectionsDAO.listUnsafe().get(connection);
    }

    /**
     * The auth context is not consulted, so the lookup is the same as getUnsafe.
     */
    public DSSConnection getForDisplayUnsafe(AuthCtx authCtx, String connection) throws IOException {
        DSSConnection c = connectionsDAO.listUnsafe().get(connection);
        
        return c;
    }
    
    /**
     * Collects model references from every usable LLM connection for the given purpose. Results
     * are concatenated in the DAO map's iteration order, and a connection may add none.
     */
    public List<EnrichedLLMStructuredRef> listAvailableConnectionLLMs(AuthCtx u, LLMUsagePurpose purpose) throws IOException {
        List<EnrichedLLMStructuredRef> remoteLLMList = new ArrayList<>();
        for(DSSConnection connection: connectionsDAO.listUnsafe().values()) {
            if(!connection.isFreelyUsableBy(u)) {
                continue;
            }
            if(!(connection instanceof AbstractLLMConnection)) {
                continue;
            }
            AbstractLLMConnection llmConnection = (AbstractLLMConnection) connection;
            remoteLLMList.addAll(llmConnection.listAvailableLLMStructuredRefs(u, purpose));
        }
        return remoteLLMList;
    }

    /**
     * Shared by metastore listing, the Twitter refresh, dataset mapping warnings and the cloud
     * restriction debug trace.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.connections");
}
