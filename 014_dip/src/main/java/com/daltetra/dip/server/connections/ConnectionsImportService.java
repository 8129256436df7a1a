/*
 * Lists the tables and indices that can be imported from SQL, Iceberg, Hive and ElasticSearch
 * connections, and turns the chosen ones into saved datasets in a project. Listing runs in
 * background futures started through FutureService, and each thread returns plain candidate lists.
 * Candidate computation either fills in candidates sent by the client or builds new ones from
 * DatabaseObjectKey values. It gives each candidate a dataset name that does not clash with
 * existing ones and lists the existing datasets that already read the same object, using
 * AlreadyUsedDatasets. The mass import thread handles each source kind in turn: it prepares
 * serialized datasets with inferred schemas, creates them in one write transaction per kind,
 * places them in the requested flow zone, and merges every outcome into one InfoMessages report.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.ConnectionsDAO.VirtualConnectionId;
import com.daltetra.dip.connections.ConnectionsDAO.VirtualConnectionType;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.TeradataConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.exec.h2.H2TemporarySQLConfig;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchHttpClient;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchUtils;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetParams;
import com.daltetra.dip.datasets.iceberg.IcebergSchemaConverter;
import com.daltetra.dip.datasets.iceberg.IcebergUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.TeradataDatasetConfig;
import com.daltetra.dip.datasets.sql.bigquery.BigQueryDatasetConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FuturePayload.FuturePayloadTarget;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.HiveTableImportCandidate;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.HiveTablesImportCandidates;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.ImportCodes;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.PossibleConnection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.connections.ConnectionsImportController.ExplorerWorkflowType;
import com.daltetra.dip.server.connections.ConnectionsImportService.SQLOrElasticSearch.ImportResult;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.sql.SchemaReader.SchemaWithInfo;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.utils.WithMessages;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.dss.shadelib.org.apache.iceberg.PartitionSpec;
import com.daltetra.dss.shadelib.org.apache.iceberg.Table;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.SupportsNamespaces;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service with no mutable instance state of its own: apart from the static logger, every
 * field is an injected collaborator. Each start method builds a fresh future thread, so concurrent
 * requests share nothing through this object.
 */
@Service
public class ConnectionsImportService {
    
    /**
     * Opens the read transactions used to list a project's existing datasets and the write
     * transactions in which imported datasets are created and committed.
     */
    @Autowired
    private TransactionService transactionService;
    
    /**
     * Source of a project's serialized datasets. They seed dataset-name uniqueness and show which
     * external objects are already imported.
     */
    @Autowired
    private DatasetsDAO dao;    

    /**
     * Creates each prepared dataset inside the mass-import write transaction and returns the
     * stored value together with any messages raised during creation.
     */
    @Autowired
    private DatasetSaveService datasetSaveService;
    
    /**
     * Runs every listing, candidate and import thread of this service as a background future and
     * returns the FutureResponse the caller polls.
     */
    @Autowired
    private FutureService futureService;
    
    /**
     * Resolves connection names for the acting user, including the virtual Hive connection ids
     * carried by Hive candidates and keys.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    
    /**
     * Supplies the HDFS-able connections that HiveImportabilityChecker may propose as storage for
     * imported Hive tables.
     */
    @Autowired
    private ConnectionsService connectionsService;
    
    /**
     * Lists the tables of a Hive database and reads table schemas from the metastore of the
     * project's Hadoop cluster.
     */
    @Autowired
    private MetastoreInspectionService metastoreInspectionService;
    
    /**
     * Its cache is invalidated once, after all kinds in a mass import have been processed, so the
     * flow graph is rebuilt with the new datasets.
     */
    @Autowired
    private FlowGraphService graphService;

    /**
     * Attaches each dataset created by the SQL, Iceberg and ElasticSearch save path to the
     * requested zone. Hive datasets get their zone through the creation context instead.
     */
    @Autowired
    private FlowZonesService flowZonesService;

    /**
     * Result of candidate computation, with one list per source kind. The lists start empty and
     * are never null, so a response that carries only SQL candidates still serializes the other
     * three as empty lists.
     */
    public static class TableImportCandidates {
        public List<SQLTableImportCandidate> sqlImportCandidates = new ArrayList<>();
        public List<IcebergTableImportCandidate> icebergImportCandidates = new ArrayList<>();
        public List<HiveImportabilityChecker.HiveTableImportCandidate> hiveImportCandidates = new ArrayList<>();
        public List<ElasticSearchIndexImportCandidate> elasticSearchImportCandidates = new ArrayList<>();
    }

    /**
     * One SQL table, used both as a listing entry and as an import request. Listing fills the
     * location fields. projectKey, datasetName and existingDatasetsNames are set later by
     * candidate computation or by the client, and importSQLTable uses projectKey and datasetName
     * to build the dataset's full name.
     */
    public static class SQLTableImportCandidate extends ImportInfo {
        public String catalog;
        public String schema;
        public String table;
        public String type;
        public String remarks;
        public boolean checked;
        /**
         * Set during listing from SQLUtils.isSystemTable, using the connection type and the
         * table's catalog, schema, name and type.
         */
        public boolean systemTable;
        public String projectKey;

        /**
         * Supplies the table name used in the per-candidate error messages that
         * assignErrorMessageToResult builds.
         */
        @Override
        String getName() {
            return table;
        }

        /** Existing datasets on the same SQL connection that import the same table */
        public Collection<String> existingDatasetsNames;
        /** the target dataset name */
        public String datasetName;
    }

    /**
     * Iceberg counterpart of the SQL candidate. schema holds the table's namespace rendered by
     * IcebergUtils.namespaceToQuotedString. There is no catalog field because every Iceberg
     * DatabaseObjectKey built here uses a null catalog.
     */
    public static class IcebergTableImportCandidate extends ImportInfo {
        public String schema;
        public String table;
        public String type;
        public String remarks;
        public boolean checked;
        public String projectKey;
        /** Existing datasets on the same connection that import the same table */
        public Collection<String> existingDatasetsNames;
        /** the target dataset name */
        public String datasetName;

        @Override
        String getName() {
            return table;
        }
    }

    /**
     * Listing result for one SQL connection. connectionType is read from the resolved connection
     * data before any table is listed, so it is present even when only a partial table list comes
     * back.
     */
    public static class SQLTableImportData {
        public List<SQLTableImportCandidate> tables = new ArrayList();
        public String connectionType;
    }
    /**
     * Listing result for one Iceberg connection. connectionType is set before any catalog access
     * starts.
     */
    public static class IcebergTableImportData {
        public List<IcebergTableImportCandidate> tables = new ArrayList();
        public String connectionType;
    }

    /**
     * Starts the SQL table listing as a future. The catalog and schema filters may be blank, and
     * the thread turns them into null before listing.
     */
    public FutureResponse<SQLTableImportData> startListSQLTables(final AbstractSQLConnection connection, final String sourceCatalog, final String sourceSchema, AuthCtx authCtx, String projectKey) throws Exception {
        ListSQLMassImportTablesThread ft = new ListSQLMassImportTablesThread(connection, sourceCatalog, sourceSchema, authCtx, projectKey);
        return futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<SQLTableImportData>>() {});
    }

    /**
     * Future that lists the tables of one SQL connection and builds an unchecked candidate for
     * each. It reports two progress steps: one after the database returns the table list and one
     * after all candidates are built.
     */
    private static class ListSQLMassImportTablesThread extends SimpleFutureThread<SQLTableImportData> {

        private final AbstractSQLConnection connection;

        private final String sourceCatalog;

        private final String sourceSchema;

        private final String projectKey;

        public ListSQLMassImportTablesThread(AbstractSQLConnection connection,
                                             final String sourceCatalog, final String sourceSchema,
                                             AuthCtx authCtx, String projectKey) {
            super(authCtx);
            this.connection = connection;
            this.sourceCatalog = sourceCatalog;
            this.sourceSchema = sourceSchema;
            this.projectKey = projectKey;
        }

        @Override
        protected SQLTableImportData compute() throws Exception {
            SQLTableImportData ret = new SQLTableImportData();
            // Resolves the connection again by name for the thread owner and project. Beyond its
            // name, the connection object passed in is not used to reach the database.
            SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(owner, projectKey, connection.name);
            ret.connectionType = connData.getConnection().getType();
            // The JDBC wrapper is closed by try-with-resources after listing, including when
            // listing or candidate building throws.
            try (SQLConnectionProvider.SQLConnectionWrapper wrapper = SQLConnectionProvider.newConnection(connData, owner, projectKey)) {
                try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Listing tables", 2, StateUnit.NONE)) {
                    // A blank catalog or schema is passed to SQLUtils.listTables as null rather
                    // than as an empty or whitespace string.
                    String catalog = StringUtils.isBlank(sourceCatalog) ? null : sourceCatalog;
                    String schema = StringUtils.isBlank(sourceSchema) ? null : sourceSchema;
                    List<SQLTable> tables = SQLUtils.listTables(connData, wrapper, catalog, schema, connData.getDialect());
                    state.increment(1);
                    for (SQLTable table : tables) {
                        SQLTableImportCandidate mic = new SQLTableImportCandidate();
                        mic.connectionName = connection.name;
                        mic.table = table.getTable();
                        mic.catalog = table.getCatalog();
                        // A blank schema is stored as null, the same normalization
                        // createDatabaseObjectKeyForSQLTable applies to existing datasets, so the
                        // keys built from the two sides can compare equal.
                        mic.schema = table.getSchemaNullIfBlank();
                        mic.remarks = table.getRemarks();
                        mic.type = table.type;
                        mic.systemTable = SQLUtils.isSystemTable(connData.getType(), mic.catalog, mic.schema, mic.table, mic.type);
                        ret.tables.add(mic);
                    }
                    state.increment(1);
                } catch (Exception e) {
                    logger.error("Failed to list tables", e);
                    if (ret.tables.isEmpty()) {
                        throw new SQLException("Failed to list tables", e);
                    }
                }
            }
            return ret;
        }

        /**
         * Describes the future in the futures list, with a fixed action key and a display name
         * that includes the connection name.
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "sql_table_importability";
            fp.displayName = "List importable SQL tables in " + connection.name;
            return fp;
        }
    }

    /**
     * Starts the Iceberg table listing as a future. A non-blank namespace restricts listing to
     * that namespace. Otherwise the thread discovers the namespaces itself.
     */
    public FutureResponse<IcebergTableImportData> startListIcebergTables(AuthCtx authCtx, String projectKey, String namespace,
                                                                         IcebergConnection connection) throws Exception {
        ListIcebergMassImportTablesThread ft = new ListIcebergMassImportTablesThread(connection, authCtx, projectKey, namespace);
        return futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<IcebergTableImportData>>() {});
    }

    /**
     * Future that lists Iceberg tables. All catalog access runs inside a PrivilegedExceptionAction
     * passed to doAs on the identity IcebergUtils.getUgi returns for the connection, owner and
     * project.
     */
    private static class ListIcebergMassImportTablesThread extends SimpleFutureThread<IcebergTableImportData> {

        private final IcebergConnection connection;

        private final String projectKey;

        private final String namespace;

        public ListIcebergMassImportTablesThread(IcebergConnection connection, AuthCtx authCtx, String projectKey, String namespace) {
            super(authCtx);
            this.connection = connection;
            this.projectKey = projectKey;
            this.namespace = namespace;
        }

        @Override
        protected IcebergTableImportData compute() throws Exception {
            IcebergTableImportData ret = new IcebergTableImportData();
            ret.connectionType = connection.getType();
            // One IcebergUtils instance is shared by namespace listing, parsing and rendering for
            // the whole run.
            IcebergUtils utils = new IcebergUtils();
            // The catalog is created and closed inside the action, so its whole lifetime falls
            // within the doAs call.
            PrivilegedExceptionAction<IcebergTableImportData> action = () -> {
                Catalog icebergCatalog = connection.getIcebergCatalog(owner, projectKey);
                try {
                    List<String> namespaces;
                    // A caller-supplied namespace is used as given, and no namespace discovery
                    // happens.
                    if (org.apache.commons.lang.StringUtils.isNotBlank(namespace)) {
                        namespaces = Lists.newArrayList(namespace);
                    } else {
                        // Namespace discovery counts as its own progress state, separate from the
                        // table listing that follows.
                        try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Listing namespaces", 2, StateUnit.NONE)) {
                            if (icebergCatalog instanceof SupportsNamespaces) {
                                // Catalogs that implement SupportsNamespaces are walked
                                // recursively, so nested namespaces are listed too.
                                namespaces = utils.listNamespacesRecursively((SupportsNamespaces) icebergCatalog);
                            } else {
                                // some catalogs does not support listing namespaces
                                // use the default namespace
                                namespaces = new ArrayList<>();
                                namespaces.add("");
                            }
                        }
                    }
                    // Table listing gets a progress state of its own that spans every namespace.
                    try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Listing tables", 2, StateUnit.NONE)) {
                        for (String namespace : namespaces) {
                            logger.info("List tables in namespace " + namespace);
                            Namespace icebergNamespace = utils.toNamespace(namespace);
                            // Namespaces that isSnowflakeDatabaseNamespace flags for this catalog
                            // are skipped with a warning, because the warning requires a
                            // schema-level namespace for table listing.
                            if (IcebergUtils.isSnowflakeDatabaseNamespace(icebergCatalog, icebergNamespace)) {
                                logger.warn(String.format("Namespace '%s' should be a schema namespace to list tables.", namespace));
                                continue;
                            }
                            // A failure in one namespace is logged as a warning and that namespace
                            // is skipped, so tables from the remaining namespaces are still
                            // returned.
                            try {
                                for (TableIdentifier tableId : icebergCatalog.listTables(icebergNamespace)) {
                                    IcebergTableImportCandidate mic = new IcebergTableImportCandidate();
                                    mic.connectionName = connection.name;
                                    mic.table = tableId.name();
                                    // The namespace comes from the returned TableIdentifier rather
                                    // than from the loop variable, rendered as a quoted string.
                                    // createDatabaseObjectKeyForIceberg renders existing datasets
                                    // the same way, so the keys can match.
                                    mic.schema = utils.namespaceToQuotedString(tableId.namespace());
                                    ret.tables.add(mic);
                                }
                            } catch (Exception e) {
                                logger.warn("Unable to list tables in namespace " + namespace, e);
                            }
                        }
                    }
                } finally {
                    // The catalog is closed only when it implements Closeable. The finally block
                    // runs even when discovery or listing throws.
                    if (icebergCatalog instanceof Closeable) {
                        ((Closeable)icebergCatalog).close();
                    }
                }
                return ret;
            };
            // The action's return value, the filled result, becomes the future's result.
            return utils.getUgi(connection, owner, projectKey).doAs(action);
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "iceberg_table_importability";
            fp.displayName = "List importable Iceberg tables in " + connection.name;
            return fp;
        }
    }

    /**
     * INDEX is a concrete index with its own document count. ALIAS is a name that points to one or
     * more listed indices, and its count is the sum of theirs.
     */
    enum ElasticSearchIndexType {INDEX, ALIAS}
    /**
     * Common base of every candidate type. connectionName groups candidates per connection during
     * mass import, and getName gives the label used in per-candidate error messages.
     */
    public static abstract class ImportInfo {
        /**
         * The name of the connection of origin of the table
         */
        public String connectionName;
        
        abstract String getName();   
    }
    
    /**
     * name holds an index or alias name. After merging by target dataset in mass import, it can
     * hold several names joined by commas.
     */
    public static class ElasticSearchIndexImportInfo extends ImportInfo {
        /**
         * The index
         */
        public String name;
        
        @Override
        String getName() {
            return name;
        } 
    }
    
    /**
     * One listing entry. For an index, count is its document count and aliasesOrIndices holds its
     * aliases. For an alias, count is summed over its indices and aliasesOrIndices holds those
     * indices.
     */
    public static class ElasticSearchIndexImportData extends ElasticSearchIndexImportInfo {
        public int count;
        public ElasticSearchIndexType type;
        public Collection<String> aliasesOrIndices;
    }
    
    /**
     * Index or alias chosen for import, enriched with a generated target dataset name and the
     * existing datasets on the same connection that read the same name.
     */
    public static class ElasticSearchIndexImportCandidate extends ElasticSearchIndexImportInfo {
        
        
        /** Existing datasets on the same connection that import the same index */
        public Collection<String> existingDatasetsNames;
        /** the target dataset name */
        public String datasetName;
    }
    
    /**
     * Holds both indices and aliases. They come from a HashMap's values, so their order carries no
     * meaning.
     */
    public static class ElasticSearchIndicesImportData {
        public List<ElasticSearchIndexImportData> tables = new ArrayList();
    }   

    /**
     * Starts the ElasticSearch index and alias listing as a future for the given connection.
     */
    public FutureResponse<ElasticSearchIndicesImportData> startListElasticSearchIndices(ElasticSearchConnection connection, AuthCtx authCtx) throws Exception {
    	ListElasticSearchMassImportIndicesThread ft = new ListElasticSearchMassImportIndicesThread(connection, authCtx);
        return futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<ElasticSearchIndicesImportData>>() {});
    }

    /**
     * Future that first lists indices with their document counts, then reads the _aliases endpoint
     * to add alias entries and link each alias to its indices. Everything goes through one HTTP
     * client that is closed at the end.
     */
    private static class ListElasticSearchMassImportIndicesThread extends SimpleFutureThread<ElasticSearchIndicesImportData> {

        private final ElasticSearchConnection connection;

        public ListElasticSearchMassImportIndicesThread(ElasticSearchConnection connection, AuthCtx authCtx) {
            super(authCtx);
            this.connection = connection;
        }

        @Override
        protected ElasticSearchIndicesImportData compute() throws Exception {
            ElasticSearchIndicesImportData ret = new ElasticSearchIndicesImportData();
            // Server address used as a URL prefix. The endpoint path is appended to it directly,
            // with no separator added.
            String address = connection.getServerAddress();
            try (ElasticSearchHttpClient client = connection.getHttpClient(owner, null)) {
            	HttpResponse resp;
                // Keyed by index or alias name, so an alias shared by several indices is created
                // once and then accumulated.
                Map<String,ElasticSearchIndexImportData> candidates = new HashMap<>();
                try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Listing ElasticSearch indices", 2, StateUnit.NONE)) {
                	Map<String, Integer> indicesWithCount = ElasticSearchUtils.listIndicesWithCount(client, address);
                	for(Map.Entry<String, Integer> entry : indicesWithCount.entrySet()) {
                		ElasticSearchIndexImportData candidate = new ElasticSearchIndexImportData();
                        candidate.connectionName = connection.name;
                        candidate.count = entry.getValue();
                        candidate.name = entry.getKey();
                        candidate.type = ElasticSearchIndexType.INDEX;
                        candidate.aliasesOrIndices = new HashSet<>();
                        candidates.put(candidate.name, candidate);
                	}
                    state.increment(1);
                    // Second phase: the alias mapping is read as an object keyed by index name,
                    // each with an aliases object whose keys are the alias names.
                    resp = client.execute(new HttpGet(address + "_aliases"), false, "Couldn't fetch aliases");
                    try {
                    	JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                    	Iterator<String> indices = jresp.keys();
                    	while(indices.hasNext()) {
                    		String index = indices.next();
                    		// Indices missing from the first listing are skipped, so their aliases
                    		// are not added unless a listed index also carries them.
                    		if(!candidates.containsKey(index)) {
                    			continue;
                    		}
                    		Iterator<String> aliases = jresp.getJSONObject(index).getJSONObject("aliases").keys();
                    		while(aliases.hasNext()) {
                    			String alias = aliases.next();
                    			ElasticSearchIndexImportData candidateIndex = candidates.get(index);
                        		candidateIndex.aliasesOrIndices.add(alias);
                    			// An alias gets an entry with count 0 the first time it is seen,
                    			// and every index that carries it then adds itself and its count.
                    			// Example: index a has 10 documents and index b has 5, and both
                    			// carry alias x. Entry x ends with count 15 and aliasesOrIndices
                    			// {a, b}, while a and b each record x.
                    			if(!candidates.containsKey(alias)) {
                    				ElasticSearchIndexImportData candidateAlias = new ElasticSearchIndexImportData();
                                    candidateAlias.connectionName = connection.name;
                                    candidateAlias.count = 0;
                                    candidateAlias.name = alias;
                                    candidateAlias.type = ElasticSearchIndexType.ALIAS;
                                    candidateAlias.aliasesOrIndices = new HashSet<>();
                                    candidates.put(candidateAlias.name, candidateAlias);
                                }
                    			ElasticSearchIndexImportData candidateAlias = candidates.get(alias);
                    			candidateAlias.aliasesOrIndices.add(candidateIndex.name);
                        		candidateAlias.count += candidateIndex.count;
                    		}
                    	}
                    } finally {
                    	// The response entity is consumed in finally, so the HTTP connection is
                    	// released even when JSON parsing or alias handling throws.
                    	EntityUtils.consume(resp.getEntity());
                    }
                    state.increment(1);
                    ret.tables.addAll(candidates.values());
                } catch (Exception e) {
                    logger.error("Failed to fetch indices", e);
                    throw e;
                }
            }
            return ret;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "sql_table_importability";
            fp.displayName = "List importable SQL tables in " + connection.name;
            return fp;
        }
    }

    /**
     * Starts listing the tables of the Hive database named by the virtual connection id, for the
     * given project.
     */
    public FutureResponse<HiveTablesImportCandidates> startListMetastoreTables(final String projectKey, 
            final AuthCtx authCtx,  VirtualConnectionId virtualConnection) throws Exception {
        ListHiveMassImportTablesThread ft = new ListHiveMassImportTablesThread(projectKey, authCtx, virtualConnection);
        return futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<HiveTablesImportCandidates>>() {});
    }   

    /**
     * Non-static inner class because it calls the injected metastore inspection service. Each
     * table found becomes a bare candidate that carries only its location.
     */
    private class ListHiveMassImportTablesThread extends SimpleFutureThread<HiveTablesImportCandidates> {
		
		private final VirtualConnectionId virtualConnection;
		private final String projectKey;

        public ListHiveMassImportTablesThread(String projectKey, AuthCtx authCtx, VirtualConnectionId virtualConnection) {
            super(authCtx);
            this.projectKey = projectKey;
            this.virtualConnection = virtualConnection;
        }

        @Override
        protected HiveTablesImportCandidates compute() throws Exception {
            logger.info("Reading tables from virtual connection: " + JSON.log(virtualConnection));
            HiveTablesImportCandidates ret = new HiveTablesImportCandidates();
            // dynamic clusters usage not debugged
            String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);

            VirtualConnectionType type = VirtualConnectionType.forId(virtualConnection.type);

            List<String> tables = null;
            // Only HIVE_JDBC reads tables from the metastore. The other listed virtual types throw
            // an Error instead of returning candidates.
            switch (type) {
                case HIVE_JDBC: {
                    tables = metastoreInspectionService.newInspector(owner, null).listHiveTables(clusterId, virtualConnection.db, owner, projectKey);
                    break;
                }
                case IMPALA_JDBC:
                case HIVE_HPROXY:
                case SPARK_LIVY:
                    throw new Error("Unexpected virtual connection type: " + type);
            }
           
            // Each candidate carries the virtual connection id and the database name.
            // startGetTableImportCandidatesFromExplorer_NT later turns these back into
            // DatabaseObjectKeys.
            for (String table : tables) {
                HiveTableImportCandidate item = new HiveTableImportCandidate();
                item.sourceVirtualConnection = virtualConnection.getId();
                item.table = table;
                item.databaseName = virtualConnection.db;
                ret.tables.add(item);
            }
            return ret;
        }
		
        /**
         * Tags the future with the project when one is given, records the database as an extra,
         * and names the database in the display name.
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "hive_table_importability";
            if (projectKey != null) {
                fp.targets.add(new FuturePayloadTarget(projectKey, ITaggingService.TaggableType.PROJECT.name()));
            }
            fp.withExtra("database", virtualConnection.db);
            fp.displayName = "List importable Hive tables in " + virtualConnection.db;
            return fp;
        }
	}
    
    /**
     * Fills in client-sent ElasticSearch candidates in place. Each gets a dataset name generated
     * from its index name and the names of datasets in the target project that already read that
     * index through the same connection.
     */
    private TableImportCandidates getImportCandidatesFromElasticSearchCandidates(String targetProjectKey,
                                                                                 List<ElasticSearchIndexImportCandidate> initialCandidates) throws Exception {
        // Assertions run only when enabled. A blank key also makes findAlreadyUsedDatasets return
        // early, leaving its maps and the StringTransmogrifier unseeded.
        assert (targetProjectKey != null);
        TableImportCandidates result = new TableImportCandidates();

        // A fresh StringTransmogrifier per request, seeded below with every existing dataset name
        // of the target project before any names are generated.
        StringTransmogrifier st = new StringTransmogrifier();
        AlreadyUsedDatasets usedDatasets = new AlreadyUsedDatasets();
        usedDatasets.findAlreadyUsedDatasets(targetProjectKey, st);

        for (ElasticSearchIndexImportCandidate imic : initialCandidates) {
            // Null catalog and schema match the keys built by
            // createDatabaseObjectKeyForElasticSearch, so the multimap lookup finds existing
            // datasets for this index.
            DatabaseObjectKey imicKey = new DatabaseObjectKey(imic.connectionName, null, null, imic.name);
            imic.datasetName = createDatasetName(st, imic.name);
            // Multimap.get returns an empty collection, not null, when no existing dataset reads
            // this index.
            imic.existingDatasetsNames = usedDatasets.existingDatasetsPerElasticSearchIndex.get(imicKey);
            result.elasticSearchImportCandidates.add(imic);
        }
        return result;
    }

    /**
     * SQL counterpart: fills each client-sent candidate in place with a generated dataset name and
     * the existing datasets keyed by connection, catalog, schema and table.
     */
    private TableImportCandidates getTableImportCandidatesFromSQLCandidates(String targetProjectKey,
            List<SQLTableImportCandidate> initialCandidates) throws Exception {
        assert (targetProjectKey != null);
        TableImportCandidates result = new TableImportCandidates();

        StringTransmogrifier st = new StringTransmogrifier();
        AlreadyUsedDatasets usedDatasets = new AlreadyUsedDatasets();
        usedDatasets.findAlreadyUsedDatasets(targetProjectKey, st);

        for (SQLTableImportCandidate imic : initialCandidates) {
            // The key uses the candidate's fields as sent. Listing stores a blank schema as null,
            // which keeps it equal to the normalized keys of existing datasets.
            DatabaseObjectKey imicKey = new DatabaseObjectKey(imic.connectionName, imic.catalog, imic.schema, imic.table);
            imic.datasetName = createDatasetName(st, imic.table);
            imic.existingDatasetsNames = usedDatasets.existingDatasetsPerSQLTable.get(imicKey);
            result.sqlImportCandidates.add(imic);
        }
        return result;
    }

    /**
     * Iceberg counterpart: the key has a null catalog, and its schema is the quoted namespace
     * string produced by listing.
     */
    private TableImportCandidates getTableImportCandidatesFromIcebergCandidates(String targetProjectKey,
                                                                                List<IcebergTableImportCandidate> initialCandidates) throws Exception {
        assert (targetProjectKey != null);
        TableImportCandidates result = new TableImportCandidates();

        StringTransmogrifier st = new StringTransmogrifier();
        AlreadyUsedDatasets usedDatasets = new AlreadyUsedDatasets();
        usedDatasets.findAlreadyUsedDatasets(targetProjectKey, st);

        for (IcebergTableImportCandidate imic : initialCandidates) {
            DatabaseObjectKey imicKey = new DatabaseObjectKey(imic.connectionName, null, imic.schema, imic.table);
            imic.datasetName = createDatasetName(st, imic.table);
            imic.existingDatasetsNames = usedDatasets.existingDatasetsPerIcebergTable.get(imicKey);
            result.icebergImportCandidates.add(imic);
        }
        return result;
    }

    /**
     * Builds a valid dataset name from the table or index name, using DatasetUtils.makeValidName
     * with "table" as its second argument. The StringTransmogrifier then adjusts that name against
     * the names already registered with it.
     */
    private String createDatasetName(StringTransmogrifier st, final String tableOrIndex) {
        final String validName = DatasetUtils.makeValidName(tableOrIndex, "table");
        return st.transmogrify(validName);
    }

    /**
     * Parses the JSON list of selected items according to the workflow type. SQL, ElasticSearch
     * and Iceberg candidates are filled in synchronously and returned in a response that already
     * holds its result. Hive items need metastore reads, so they are turned into keys and sent to
     * the background key-based computation. Any other workflow type raises
     * IllegalArgumentException.
     */
    public FutureResponse<TableImportCandidates> startGetTableImportCandidatesFromExplorer_NT(final AuthCtx authCtx, final String targetProjectKey, final ExplorerWorkflowType workflowType, final String tables) throws Exception {
        switch (workflowType) {
            case SQL:
                final List<SQLTableImportCandidate> mics = JSON.parse(tables,  new TypeToken<List<SQLTableImportCandidate>>(){});
                FutureResponse<TableImportCandidates> fr = new FutureResponse<>();
                // The response is marked as already holding its result, and no future is
                // registered for these three kinds.
                fr.hasResult = true;
                fr.result = getTableImportCandidatesFromSQLCandidates(targetProjectKey, mics);
                return fr;

            case HIVE:
                final List<HiveTableImportCandidate> micsHive = JSON.parse(tables,  new TypeToken<List<HiveTableImportCandidate>>(){});
                List<DatabaseObjectKey> doks = new ArrayList<>();
                for (HiveTableImportCandidate htic : micsHive) {
                    // For Hive, the key's connection name is the virtual connection id, the
                    // catalog is null and the schema slot carries the Hive database name.
                    doks.add(new DatabaseObjectKey(htic.sourceVirtualConnection, null, htic.databaseName, htic.table));
                }
                // No remarks and no target connection are passed for items coming from the
                // explorer.
                return startGetTableImportCandidatesFromKeys_NT(targetProjectKey, doks, null, null, authCtx);

            case ELASTIC_SEARCH:
                final List<ElasticSearchIndexImportCandidate> micsES = JSON.parse(tables,  new TypeToken<List<ElasticSearchIndexImportCandidate>>(){});
                FutureResponse<TableImportCandidates> fr2 = new FutureResponse<>();
                fr2.hasResult = true;
                fr2.result = getImportCandidatesFromElasticSearchCandidates(targetProjectKey, micsES);
                return fr2;

            case ICEBERG:
                final List<IcebergTableImportCandidate> micsIceberg = JSON.parse(tables,  new TypeToken<List<IcebergTableImportCandidate>>(){});
                FutureResponse<TableImportCandidates> fr3 = new FutureResponse<>();
                fr3.hasResult = true;
                fr3.result = getTableImportCandidatesFromIcebergCandidates(targetProjectKey, micsIceberg);
                return fr3;

            default:
                throw new IllegalArgumentException("Unsupported workflow type: " + workflowType);
        }
    }

    /**
     * Index of a project's existing datasets by the external object each one reads.
     * findAlreadyUsedDatasets fills it. It is an inner class because it uses the injected dao and
     * transactionService. Hive entries are keyed by dataset display name; the other kinds map
     * DatabaseObjectKeys to dataset names.
     */
    class AlreadyUsedDatasets {
        /**
         * Display name to resolved Hive table. Passed to HiveImportabilityChecker so it can see
         * which Hive tables the project already reads.
         */
        Map<String, SQLTable> alreadyImportedHiveTables = Maps.newHashMap();
        /**
         * One external table can be read by several datasets. HashMultimap keeps each key and
         * dataset-name pair only once.
         */
        Multimap<DatabaseObjectKey, String> existingDatasetsPerSQLTable = HashMultimap.create();
        Multimap<DatabaseObjectKey, String> existingDatasetsPerElasticSearchIndex = HashMultimap.create();
        Multimap<DatabaseObjectKey, String> existingDatasetsPerIcebergTable = HashMultimap.create();

        /**
         * Does nothing for a blank project key, which leaves all maps empty and the
         * StringTransmogrifier unseeded. Otherwise, under one read transaction, it registers every
         * existing dataset name and files the dataset by the object it reads.
         */
        void findAlreadyUsedDatasets(String targetProjectKey, StringTransmogrifier st) throws IOException{
            if (StringUtils.isBlank(targetProjectKey)) {
                return;
            }
            try (Transaction t = transactionService.beginRead()) {
                for (SerializedDataset d : dao.listUnsafe(targetProjectKey)) {
                    // The name is registered before classification, so a dataset whose inspection
                    // fails still blocks its name from being generated again.
                    st.addAlreadyTransmogrified(d.name);
                    getTableImportCandidate(d);
                }
            }
        }

        /**
         * Files the dataset into at most one map, checking in order: SQL table, Hive-capable,
         * ElasticSearch, then FS-based tabular handled through the Iceberg key builder. A dataset
         * that matches an earlier check is never tried against a later one.
         */
        private void getTableImportCandidate(SerializedDataset d) {
            if(DatasetInspector.isSQLTable(d)) {
                DatabaseObjectKey dok = createDatabaseObjectKeyForSQLTable(d);
                // A null key means inspection failed and was already logged. That dataset is then
                // not reported as an existing import.
                if (dok != null) {
                    existingDatasetsPerSQLTable.put(dok, d.name);
                }
            } else if (DatasetInspector.canHiveTable(d)) {
                // Any Throwable while resolving the Hive table only produces a warning, so one
                // broken dataset does not stop the scan of the project.
                try {
                    SQLTable table = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(d);
                    // Resolved references with a blank table name are not recorded.
                    if (StringUtils.isNotBlank(table.getTable())) {
                        alreadyImportedHiveTables.put(d.getDisplayName(), table);
                    }
                } catch (Throwable e) {
                    logger.warn("Cannot get dataset's table : " + ExceptionUtils.getMessageWithCauses(e));
                }
            } else if(DatasetInspector.isElasticSearch(d)) {
                DatabaseObjectKey dok = createDatabaseObjectKeyForElasticSearch(d);
                if (dok != null) {
                    existingDatasetsPerElasticSearchIndex.put(dok, d.name);
                }
            } else if (DatasetInspector.isFSBasedTabular(d)) {
                // Any exception inside createDatabaseObjectKeyForIceberg is caught there and
                // yields null, so datasets it cannot key are skipped.
                DatabaseObjectKey dok = createDatabaseObjectKeyForIceberg(d);
                if (dok != null) {
                    existingDatasetsPerIcebergTable.put(dok, d.name);
                }
            }
        }

        /**
         * Keys an ElasticSearch dataset by its configured connection and index, with null catalog
         * and schema. A blank index raises a coded error that is caught here, and like every other
         * failure it yields null after an error log.
         */
        private DatabaseObjectKey createDatabaseObjectKeyForElasticSearch(SerializedDataset d) {
            try {
                DatasetHandler.DatasetParams params = d.getParams();
                ElasticSearchDatasetHandler.Config config = (ElasticSearchDatasetHandler.Config) params;
                if(org.apache.commons.lang.StringUtils.isBlank(config.index)) {
                    throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No index specified in dataset " + d.getFullName());
                }
                return new DatabaseObjectKey(config.connection, null, null, config.index);
            } catch (Exception e) {
                logger.error("Inspecting dataset " + d.getFullName() + " to check if already imported failed", e);
                return null;
            }
        }

        /**
         * Builds a handler with an auth context from DSSAuthCtx.newNone() and keys the dataset by
         * the handler's connection name and the table it resolves, not by the raw config values. A
         * blank configured table is rejected first, and every failure is logged and yields null.
         */
        private DatabaseObjectKey createDatabaseObjectKeyForSQLTable(SerializedDataset d) {
            try {
                DatasetHandler.DatasetParams params = d.getParams();
                Dataset ds = Dataset.fromSerializedUnsafe(d);
                AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) params;
                if(org.apache.commons.lang.StringUtils.isBlank(config.table)) {
                    throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified in dataset " + d.getFullName());
                }
                // The handler is closed by try-with-resources once the resolved table has been
                // read.
                try (AbstractSQLTableDatasetHandler handler = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), ds)) {
                    SQLTable orig = handler.getResolvedTable();
                    // The schema is normalized with getSchemaNullIfBlank, the same way SQL listing
                    // stores it, so keys from both sides compare equal.
                    return new DatabaseObjectKey(handler.getConnectionName(), orig.getCatalog(), orig.getSchemaNullIfBlank(), orig.getTable());
                }
            } catch (Exception e) {
                logger.error("Inspecting dataset " + d.getFullName() + " to check if already imported failed", e);
                return null;
            }
        }
        /**
         * Keys an FS-based tabular dataset by its configured connection and the TableIdentifier
         * its IcebergDatasetHandler resolves. The namespace is rendered with
         * namespaceToQuotedString, as in Iceberg listing.
         */
        private DatabaseObjectKey createDatabaseObjectKeyForIceberg(SerializedDataset d) {
            try {
                DatasetHandler.DatasetParams params = d.getParams();
                Dataset ds = Dataset.fromSerializedUnsafe(d);
                IcebergDatasetParams config = (IcebergDatasetParams) params;
                if(org.apache.commons.lang.StringUtils.isBlank(config.table)) {
                    throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified in dataset " + d.getFullName());
                }
                try (IcebergDatasetHandler handler = (IcebergDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), ds)) {
                    TableIdentifier tableId = handler.resolveTableIdentifier();
                    return new DatabaseObjectKey(((IcebergDatasetParams) params).connection, null,
                            new IcebergUtils().namespaceToQuotedString(tableId.namespace()), tableId.name());
                }
            } catch (Exception e) {
                logger.error("Inspecting dataset " + d.getFullName() + " to check if already imported failed", e);
                return null;
            }
        }
    }

    /**
     * Computes candidates from DatabaseObjectKeys in a background future. Each key is routed by
     * its connection: virtual Hive ids go through HiveImportabilityChecker with the table's
     * metastore schema, ElasticSearch and Iceberg connections get simple candidates, and every
     * other connection is handled as SQL. remarks, when given, is read in key order, but only by
     * Iceberg and SQL keys.
     */
    public FutureResponse<TableImportCandidates> startGetTableImportCandidatesFromKeys_NT(
            final String targetProjectKey,
            final List<DatabaseObjectKey> tables,
            final List<String> remarks,
            final String targetConnection,
            final AuthCtx u) throws Exception {
        final SimpleFutureThread<TableImportCandidates> sft = new SimpleFutureThread<TableImportCandidates>(u) {
            @Override
            public TableImportCandidates compute() throws Exception {
                TableImportCandidates result = new TableImportCandidates();

                StringTransmogrifier st = new StringTransmogrifier();
                AlreadyUsedDatasets usedDatasets = new AlreadyUsedDatasets();
                // Existing datasets are indexed once per run and shared by every key, so all names
                // generated in the run go through the same StringTransmogrifier.
                usedDatasets.findAlreadyUsedDatasets(targetProjectKey, st);

                HiveImportabilityChecker hiveImportabilityChecker = new HiveImportabilityChecker();

                // Computed once per run from the thread's auth context and targetConnection, then
                // passed to every Hive importability check as the candidate storage connections.
                List<HDFSAbleConnection> hdfsConnections = connectionsService.listUsableHdfsAbleConnectionsUnsafe(u, targetConnection);

                // One progress unit per key, incremented after each key's nested state has closed.
                try (AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Computing Hive tables import", tables.size(), StateUnit.NONE)) {
                    int tableIndex = 0;
                    for (DatabaseObjectKey tableKey : tables) {
                        try (AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState("Computing Hive import for " + tableKey.name)) {
                            // parseVirtualConnection returns non-null only for virtual ids. Every
                            // other name is looked up as a regular connection below.
                            VirtualConnectionId vc = ConnectionsDAO.parseVirtualConnection(tableKey.connectionName);
                            if (vc != null) {
                                // dynamic clusters usage not debugged
                                String clusterId = new ClusterSelector().getClusterForProject(targetProjectKey, Cluster.ClusterArchitecture.HADOOP);
                                switch (vc.getType()) {
                                    case HIVE_JDBC: {
                                        DSSConnection connection = connectionsDAO.getConnection(owner, tableKey.connectionName);
                                        assert(connection instanceof HiveConnection);
                                        HiveConnection hiveConnection = (HiveConnection) connection;
                                        try {
                                            // The schema is read with the key's schema slot as the
                                            // Hive database and the key's name as the table.
                                            TableSchema hiveTableSchema = metastoreInspectionService.newInspector(owner, targetProjectKey)
                                                    .getTableSchema(clusterId, tableKey.schema, tableKey.name, null, u, targetProjectKey);
                                            // The Hive database name passed here comes from the
                                            // resolved HiveConnection, while the schema above was
                                            // read with the key's schema.
                                            HiveTableImportCandidate hiveTableImportResult = hiveImportabilityChecker.computeTableImportCandidate(targetProjectKey, clusterId, u,
                                                    hiveConnection.getDatabaseName(), tableKey.name, null, hiveTableSchema,
                                                    st, hdfsConnections, usedDatasets.alreadyImportedHiveTables);
                                            hiveTableImportResult.sourceVirtualConnection = vc.getId();
                                            result.hiveImportCandidates.add(hiveTableImportResult);
                                        } catch (Exception ee) {
                                            logger.error("Failed to prepare table candidate", ee);
                                            result.hiveImportCandidates.add(HiveTableImportCandidate.ofError(hiveConnection.getDatabaseName(), tableKey.name, ee));
                                        }
                                        break;
                                    }
                                    case HIVE_HPROXY:
                                    case IMPALA_JDBC:
                                    case SPARK_LIVY:
                                    default:
                                        // Any other virtual type throws an Error. It escapes the
                                        // per-key handling and ends the whole future.
                                        throw new Error("Illegal virtual connection type " + vc.getType());
                                }
                            } else {
                                DSSConnection connection = connectionsDAO.getConnection(owner, tableKey.connectionName);
                                if(connection instanceof ElasticSearchConnection) {
                                    ElasticSearchIndexImportCandidate mic = createElasticSearchImportCandidate(st, tableKey);
                                    result.elasticSearchImportCandidates.add(mic);
                                } else if (connection instanceof IcebergConnection) {
                                    // tableIndex moves forward only when a remark is consumed.
                                    // Example: keys [hive h, sql s1, es e, sql s2] with remarks
                                    // [r1, r2] give s1 r1 and s2 r2, because Hive and
                                    // ElasticSearch keys never read a remark.
                                    String remark = remarks != null && tableIndex < remarks.size() ? remarks.get(tableIndex++) : null;
                                    IcebergTableImportCandidate mic = createIcebergTableImportCandidate(targetProjectKey, st,
                                            usedDatasets.existingDatasetsPerIcebergTable.get(tableKey), tableKey, remark);
                                    result.icebergImportCandidates.add(mic);
                                } else {
                                    String remark = remarks != null && tableIndex < remarks.size() ? remarks.get(tableIndex++) : null;
                                    SQLTableImportCandidate mic = createSQLTableImportCandidate(targetProjectKey, st,
                                            usedDatasets.existingDatasetsPerSQLTable.get(tableKey), tableKey, remark);
                                    result.sqlImportCandidates.add(mic);
                                }
                            }
                        }
                        // Advances the outer per-key state once the nested state for this key has
                        // closed.
                        FutureProgress.incrementState(1);
                    }
                }
                return result;
            }

            @Override
            public FuturePayload getPayload() {
                // Fixed action key and label for the futures list.
                return FuturePayload.newSimple("get-table-import-candidates", "Compute tables importability from catalog");
            }

            // Copies location fields straight from the key and generates the dataset name through
            // the shared StringTransmogrifier.
            private SQLTableImportCandidate createSQLTableImportCandidate(String targetProjectKey, StringTransmogrifier st,
                                                                          Collection<String> alreadyImportedDatasets, DatabaseObjectKey tableKey,
                                                                          String remark) {
                SQLTableImportCandidate mic = new SQLTableImportCandidate();
                mic.connectionName = tableKey.connectionName;
                mic.projectKey = targetProjectKey;
                mic.table = tableKey.name;
                mic.catalog = tableKey.catalog;
                mic.schema = tableKey.getSchema();
                mic.datasetName = createDatasetName(st, tableKey.name);
                mic.existingDatasetsNames = alreadyImportedDatasets;
                mic.remarks = remark;
                return mic;
            }

            // Iceberg counterpart. The key's schema slot carries the quoted namespace, which
            // becomes the candidate's schema.
            private IcebergTableImportCandidate createIcebergTableImportCandidate(String targetProjectKey, StringTransmogrifier st,
                                                                                  Collection<String> alreadyImportedDatasets, DatabaseObjectKey tableKey,
                                                                                  String remark) {
                IcebergTableImportCandidate mic = new IcebergTableImportCandidate();
                mic.connectionName = tableKey.connectionName;
                mic.projectKey = targetProjectKey;
                mic.table = tableKey.name;
                mic.schema = tableKey.getSchema();
                mic.datasetName = createDatasetName(st, tableKey.name);
                mic.existingDatasetsNames = alreadyImportedDatasets;
                mic.remarks = remark;
                return mic;
            }

            // ElasticSearch candidate built from the key's connection and name, with a generated
            // dataset name.
            private ElasticSearchIndexImportCandidate createElasticSearchImportCandidate(StringTransmogrifier st, DatabaseObjectKey tableKey) {
                ElasticSearchIndexImportCandidate mic = new ElasticSearchIndexImportCandidate();
                mic.connectionName = tableKey.connectionName;
                mic.name = tableKey.name;
                mic.datasetName = createDatasetName(st, tableKey.name);
                return mic;
            }
        };
        return futureService.runFuture(sft, 0L, new TypeToken<FutureResponse<TableImportCandidates>>() {
        });
    }
   
    
    /**
     * Starts the mass import. All four lists must be non-null, because compute calls isEmpty on
     * each of them. Pass an empty list for a kind that is not imported.
     */
    public FutureResponse<InfoMessages> massImportCandidates(String projectKey,
            List<SQLTableImportCandidate> sqlCandidates,
            List<HiveTableImportCandidate> hiveCandidates,
            List<ElasticSearchIndexImportCandidate> elasticSearchCandidates,
            List<IcebergTableImportCandidate> icebergCandidates,
            AuthCtx authCtx,
            String zoneId) throws Exception {
    	MassImportCandidatesThread ft = new MassImportCandidatesThread(projectKey, sqlCandidates, hiveCandidates, elasticSearchCandidates, icebergCandidates, authCtx, zoneId);
        return futureService.runFuture(ft, 100L, new TypeToken<FutureResponse<InfoMessages>>() {});
    }
    
    /**
     * Holds the per-candidate result type and the static SQL table preparation. Neither uses the
     * service's injected state.
     */
    public static class SQLOrElasticSearch {
    	/**
    	 * Outcome for one candidate. dataset is the prepared serialized dataset, or null when
    	 * preparation failed, and saveDatasets replaces it with the stored value. messages
    	 * collects fatal or success messages, which are merged into the final report.
    	 */
    	public static class ImportResult {
            public String name;
            public String datasetName;
            public InfoMessages messages = new InfoMessages();
            public transient SerializedDataset newDataset;
            public SerializedDataset dataset;
            /**
             * Column count of the inferred schema. It is set only when preparation succeeds.
             */
            int columnCount;
        }

        /**
         * Builds, but does not save, a dataset for one SQL table. It picks the config class for
         * the connection, fills the table location, reads the schema and comments over the
         * already-open connection, and enables partitioning when the database reports a partition.
         * Any Throwable becomes a fatal message and leaves dataset null, so the save step skips
         * it.
         */
        public static ImportResult importSQLTable(AuthCtx authCtx, String connectionName, SQLConnectionWrapper conn, DatabaseMetaData meta, SQLTableImportCandidate mic) {
            ImportResult ret = new ImportResult();
            SQLConnectionData connData = conn.getConnectionData();

            ret.name = mic.table;

            try {
                AbstractSQLConnection connection = connData.getConnection();
                final Dataset dataset = new Dataset().withType(connection.getType());
                // The full name is the candidate's projectKey and datasetName joined by a dot, so
                // both must be set on the candidate.
                dataset.setFullName(mic.projectKey + "." + mic.datasetName);
                AbstractSQLDatasetHandler.AbstractSQLConfig config;
                // A TeradataConnection gets its connection-level default database time zone, a
                // BigQueryConnection gets BigQueryDatasetConfig, and every other connection type
                // uses H2TemporarySQLConfig.
                if (connection instanceof TeradataConnection) {
                    TeradataDatasetConfig teradataConfig = new TeradataDatasetConfig();
                    teradataConfig.assumedDbTzForUnknownTz = ((TeradataConnection) connection).getParams().defaultAssumedDbTzForUnknownTz;
                    config = teradataConfig;
                } else if (connection instanceof BigQueryConnection) {
                    config = new BigQueryDatasetConfig();
                } else {
                    config = new H2TemporarySQLConfig();
                }
                // The assumed Java time zone for unknown zones applies to every config type and
                // comes from the connection's defaults.
                config.setAssumedJavaTzForUnknownTz(connection.getParams().defaultAssumedTzForUnknownTz);
                config.connection = connectionName;
                config.mode = "table";
                // A blank catalog or schema is left unset on the config, so the schema read below
                // receives whatever default the config holds.
                if (!StringUtils.isBlank(mic.catalog)) {
                    config.catalog = mic.catalog;
                }
                if (!StringUtils.isBlank(mic.schema)) {
                    config.schema = mic.schema;
                }
                config.table = mic.table;
                config.partitioningType = "custom";
                dataset.setParams(config);
                dataset.getModel().tags.add("origin:sql_import");
                dataset.getModel().tags.add(connectionName);
                dataset.getModel().description = mic.remarks;

                // The schema is read with the config's date-time and date-only read modes, so the
                // column types follow the config chosen above.
                final SchemaWithInfo schemaWithInfo = SchemaReader.getTableSchemaWithInfoAndComments(authCtx,
                        conn, meta, config.catalog, config.schema, config.table, config.datetimenotzReadMode, config.dateonlyReadMode, null);
                final Schema schema = schemaWithInfo.schema;
                dataset.setSchema(schema);
                logger.infoV("Creating dataset %s with %d columns (listed in schema=%s table=%s)", dataset.getName(), schema.getColumns().size(), mic.schema, mic.table);

                // Partitioning is set up only when the dialect supports both direct schema
                // retrieval and table partition retrieval, and the table reports a partition
                // dimension. That single dimension becomes the dataset's partitioning. A BigQuery
                // config also records the dimension's column as its external partition field.
                if (connData.getDialect().supportsDirectSchemaRetrieval() && connData.getDialect().supportsTablePartitionInfoRetrieval()) {
                    SchemaReader.TablePartitionInfo partitionInfo = schemaWithInfo.tablePartitionInfo;
                    if(partitionInfo.dimension != null) {
                        PartitioningScheme partitioningScheme = new PartitioningScheme();
                        partitioningScheme.addDimension(partitionInfo.dimension);
                        dataset.setPartitioningScheme(partitioningScheme);
                        logger.infoV("Table in DB has a partition, activating %s partitioning on dataset %s on column %s", partitionInfo.dimension.getType(), dataset.getName(), partitionInfo.dimension.getName());
                        if (config instanceof BigQueryDatasetConfig) {
                            ((BigQueryDatasetConfig)config).externalPartitionField = partitionInfo.dimension.getName();
                        }
                    }
                }

                // The dataset is serialized only after every step succeeded, so a non-null dataset
                // always means full preparation.
                ret.dataset = dataset.serialize();
                ret.columnCount = schema.getColumns().size();

            } catch (Throwable t) {
                logger.error("Import failed for table " + connectionName + ":" + mic.schema + " " +  mic.table, t);
                ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_FAILED,
                        "Import failed for table " + connectionName + ":" + mic.schema + " " +  mic.table + ": " + ExceptionUtils.getMessageWithCauses(t)));
            }

            return ret;
        }
    }

    /**
     * Future that imports each non-empty kind in the order Hive, SQL, ElasticSearch, Iceberg, and
     * merges their messages. Each kind reports two progress steps, prepare and save. It is
     * non-static because it uses the injected services.
     */
    private class MassImportCandidatesThread extends SimpleFutureThread<InfoMessages> {
        /**
         * Counted in advance by the constructor, two per non-empty list. Example: non-empty SQL
         * and Iceberg lists with empty Hive and ElasticSearch lists give 4 steps.
         */
        private final int numberOfSteps;
        private final List<SQLTableImportCandidate> sqlCandidates;
		private final List<HiveTableImportCandidate> hiveCandidates;
        private final List<IcebergTableImportCandidate> icebergCandidates;
		private final List<ElasticSearchIndexImportCandidate> elasticSearchCandidates;
        private final String zoneId;
        private final String projectKey;

        /**
         * Template for each non-Hive kind. prepareDatasets fills results with one entry per
         * candidate or per error, saveDatasets stores them, and importCandidates runs both in
         * order. Each run creates a new instance per kind, so results never mixes kinds.
         */
        abstract class ImportResults<IF extends ImportInfo> {
        	public List<ImportResult> results = new ArrayList<>();
        	
        	abstract void prepareDatasets(List<IF> candidates) throws Exception;
            
			protected abstract void saveDatasets(String zoneId) throws InterruptedException, TransactionFailedException, TransactionGitException;
            
            /**
             * The two increments match the two steps the constructor counted for this kind. All
             * results' messages are merged after saving, so the report includes both preparation
             * and creation failures.
             */
            InfoMessages importCandidates(String zoneId, AutocloseableFutureProgressState state, List<IF> candidates) throws Exception {
                prepareDatasets(candidates);
                state.increment(1);
                saveDatasets(zoneId);
                state.increment(1);
            	InfoMessages messages = new InfoMessages();
                for (ImportResult createdDataset : results) {
                    messages.mergeFrom(createdDataset.messages);
                }
                return messages;
            }
            
            /**
             * Creates every prepared dataset of one kind in a single write transaction that is
             * committed once at the end. A failed creation only adds a fatal message to that
             * result, and the rest of the batch continues.
             */
            protected void saveDatasets(String zoneId, String prefix, String commitMsgFrom, ImportCodes successCode, ImportCodes errorCode) throws InterruptedException, TransactionFailedException, TransactionGitException {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                    try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Create datasets", results.size(), StateUnit.NONE)) {
                        for (ImportResult createDataset : results) {
                            // Results from failed preparation have no dataset and are skipped.
                            // Their fatal messages are still reported.
                            if (createDataset.dataset == null) {
                                // no dataset to create due to previous errors
                                continue;
                            }
                            try {
                                // The default creation context carries no zone. The zone is
                                // attached after creation through flowZonesService.
                                DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
                                final WithMessages<SerializedDataset> newDataset = datasetSaveService.create(projectKey,
                                        createDataset.dataset, dsCtx, owner);
                                // The stored value replaces the prepared dataset, so the reported
                                // name and the commit message use the name the save actually
                                // produced.
                                createDataset.dataset = newDataset.value;

                                createDataset.datasetName = newDataset.value.getDisplayName();
                                flowZonesService.attachObjectToZone(zoneId, projectKey, createDataset.dataset);

                                createDataset.messages.mergeFrom(newDataset.messages);
                                createDataset.messages.addMessage(InfoMessage.success(successCode, prefix + " '" + createDataset.name + "' imported as dataset '" + createDataset.datasetName + "'"));
                            } catch (Throwable e) {
                                logger.error("Creation of dataset failed", e);
                                createDataset.messages.addMessage(InfoMessage.fatal(errorCode, ExceptionUtils.getMessageWithCauses(e)));
                            }
                            listState.increment(1);
                            // Checks for cancellation after each dataset.
                            FutureProgressState.checkInterrupt();
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    for (ImportResult createdDataset : results) {
                        // Every result without a fatal message has a non-null dataset, because
                        // both preparation failures and creation failures add fatal messages.
                        if (!createdDataset.messages.anyFatal()) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(createdDataset.dataset.getFullName());
                        }
                    }
                    // Example commit message: "Created datasets from SQL Tables: P.a, P.b" when
                    // datasets a and b were created in project P.
                    t.commit("Created datasets from " + commitMsgFrom + ": " + sb);
                }
            }
            
            /**
             * Groups candidates by connection name in a HashMap, so connections are handled in no
             * fixed order. Within one connection, the input order of its candidates is kept.
             */
            protected Map<String, List<IF>> groupCandidatesByConnection(List<IF> candidates) {
            	Map<String, List<IF>> massImportCandidatesByConnection = new HashMap<>();
                for (IF candidate : candidates) {
                    if (!massImportCandidatesByConnection.containsKey(candidate.connectionName)) {
                    	massImportCandidatesByConnection.put(candidate.connectionName, new ArrayList<>());
                    }
                    massImportCandidatesByConnection.get(candidate.connectionName).add(candidate);
                }
                return massImportCandidatesByConnection;
            }
            
            /**
             * Adds one fatal result per candidate, so a connection-level failure is reported once
             * for each candidate. These results carry no name and no dataset.
             */
            protected void assignErrorMessageToResult(List<IF> massImportCandidates , String message, String kind) {
            	for(IF massImportCandidate : massImportCandidates) {
            		ImportResult result = new ImportResult();
                    result.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_FAILED, String.format("Could not import %s %s : %s", kind, massImportCandidate.getName(), message)));
                    results.add(result);
                }
            }

        }
        
        /**
         * ElasticSearch kind: rejects unusable connections per connection, merges candidates that
         * share a target dataset, and infers each dataset's schema from the index mapping.
         */
        private class ElasticSearchIndicesImportResult extends ImportResults<ElasticSearchIndexImportCandidate> {

        	@Override
			protected void saveDatasets(String zoneId) throws InterruptedException, TransactionFailedException, TransactionGitException {
            	// Success messages say "Index" and the commit message names ElasticSearch indices.
            	// Index-specific codes are used for success and failure.
            	saveDatasets(zoneId, "Index", "ElasticSearch Indices", ImportCodes.INFO_IMPORT_INDEX_SUCCESS, ImportCodes.ERR_IMPORT_INDEX_FAILED);
			}
        	
        	private void assignErrorMessageToResult(List<ElasticSearchIndexImportCandidate> massImportCandidates , String message) {
        		assignErrorMessageToResult(massImportCandidates , message, "index");
            }

			@Override
			protected void prepareDatasets(List<ElasticSearchIndexImportCandidate> candidates) throws IOException, InterruptedException, DKUSecurityException {
                Map<String, List<ElasticSearchIndexImportCandidate>> massImportCandidatesByConnection = groupCandidatesByConnection(candidates);

                try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Preparing ElasticSearch datasets", candidates.size(), StateUnit.NONE)) {
            		 for (Entry<String, List<ElasticSearchIndexImportCandidate>> massImportCandidatesWithConnectionName : massImportCandidatesByConnection.entrySet()) {
                         String connectionName = massImportCandidatesWithConnectionName.getKey();
                         DSSConnection connection = connectionsDAO.getConnection(owner, connectionName);
                         List<ElasticSearchIndexImportCandidate> candidatesByConnection = massImportCandidatesWithConnectionName.getValue();
                         if (!(connection instanceof ElasticSearchConnection)) {
                             assignErrorMessageToResult(candidatesByConnection, String.format("Expected ElasticSearch connection type, got %s", connection.getType()));
                             continue;
                         }
                         if (!connection.isFreelyUsableBy(owner)) {
                             assignErrorMessageToResult(candidatesByConnection, String.format("Cannot use connection %s", connection.name));
                             continue;
                         }
                         ElasticSearchConnection conn = (ElasticSearchConnection) connection;
                         if (!ElasticSearchDialect.ES_7.equals(conn.params.dialect)) {
                             assignErrorMessageToResult(candidatesByConnection, String.format("Importing ElasticSearch connections for ES <7 is not supported, got %s", conn.params.dialect));
                             continue;
                         }
                         for (ElasticSearchIndexImportCandidate mic : mergeCandidatesByDataset(candidatesByConnection)) {
                             ImportResult res = importElasticSearchIndex(conn, projectKey, mic);
                             results.add(res);
                             listState.increment(1);
                             FutureProgressState.checkInterrupt();
                         }
                     }
                }
			}

			/**
			 * Candidates with the same target dataset name become one new candidate whose name
			 * joins their index names with commas. Example: a and b targeting ds1 and c targeting
			 * ds2 give ds1 with name "a,b" and ds2 with name "c". The inputs are not modified,
			 * because new candidate objects are built.
			 */
			private Collection<ElasticSearchIndexImportCandidate> mergeCandidatesByDataset(List<ElasticSearchIndexImportCandidate> candidatesByConnection) {
				Map<String, ElasticSearchIndexImportCandidate> byDataset = new HashMap<>();
				for(ElasticSearchIndexImportCandidate candidate : candidatesByConnection) {
					if(!byDataset.containsKey(candidate.datasetName)) {
						ElasticSearchIndexImportCandidate newCandidate = new ElasticSearchIndexImportCandidate();
						newCandidate.connectionName = candidate.connectionName;
						newCandidate.name = candidate.name;
						newCandidate.datasetName = candidate.datasetName;
						byDataset.put(candidate.datasetName, newCandidate);
					} else {
						ElasticSearchIndexImportCandidate candidate1 = byDataset.get(candidate.datasetName);
						candidate1.name += ","+candidate.name;
					}
				}
				return byDataset.values();
			}
            
            /**
             * Builds an ElasticSearch dataset whose index is the candidate's name, which may be a
             * comma-joined list after merging. The schema is inferred from the mapping through an
             * ElasticSearchIndex that is closed after use. Any Throwable becomes a fatal message
             * with the index-failure code.
             */
            private ImportResult importElasticSearchIndex(ElasticSearchConnection connection, String projectKey, ElasticSearchIndexImportCandidate mic) {
                ImportResult ret = new ImportResult();

                ret.name = mic.name;

                try {
                    final Dataset dataset = new Dataset().withType(connection.getType());
                    dataset.setFullName(projectKey+ "." + mic.datasetName);
                    ElasticSearchDatasetHandler.Config config = new ElasticSearchDatasetHandler.Config();
                    config.connection = connection.name;
                    config.index = mic.name;
                    dataset.setParams(config);
                    dataset.getModel().tags.add("origin:elasticsearch_import");
                    dataset.getModel().tags.add(connection.name);
                    
                    try(
                    	ElasticSearchIndex esIndex = new ElasticSearchIndex(owner, connection, config, dataset);
                       ) {
                    	final Schema schema = esIndex.inferSchemaFromMapping(config.index).inferredSchema;
                        dataset.setSchema(schema);
                        ret.columnCount = schema.getColumns().size();
                        logger.infoV("Creating dataset %s with %d columns (listed in schema=%s index=%s)", dataset.getName(), ret.columnCount, schema, config.index);
                        ret.dataset = dataset.serialize();
                    }
                } catch (Throwable t) {
                	String message = "Import failed for index " + connection.name + ": " + mic.name;
                    logger.error(message, t);
                    ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_INDEX_FAILED, message +": " + ExceptionUtils.getMessageWithCauses(t)));
                }

                return ret;
            }
        	
        }
        
        /**
         * SQL kind: opens one database connection per source connection and prepares each of its
         * tables through SQLOrElasticSearch.importSQLTable.
         */
        private class SQLTablesImportResult extends ImportResults<SQLTableImportCandidate> {

        	@Override
			protected void saveDatasets(String zoneId) throws InterruptedException, TransactionFailedException, TransactionGitException {
            	saveDatasets(zoneId, "Table", "SQL Tables", ImportCodes.INFO_IMPORT_SUCCESS, ImportCodes.ERR_IMPORT_FAILED);
			}
        	
        	private void assignErrorMessageToResult(List<SQLTableImportCandidate> massImportCandidates , String message) {
        		assignErrorMessageToResult(massImportCandidates , message, "table");
            }
        	
			@Override
			protected void prepareDatasets(List<SQLTableImportCandidate> candidates) throws IOException, InterruptedException, DKUSecurityException, SQLException {
                Map<String, List<SQLTableImportCandidate>> massImportCandidatesByConnection = groupCandidatesByConnection(candidates);

                try(AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Preparing SQL datasets", candidates.size(), StateUnit.NONE))
                {
            		for (Entry<String, List<SQLTableImportCandidate>> massImportCandidatesWithConnectionName :massImportCandidatesByConnection.entrySet()) {
                        String connectionName = massImportCandidatesWithConnectionName.getKey();
                        DSSConnection connection = connectionsDAO.getConnection(owner, connectionName);
                        if (!(connection instanceof AbstractSQLConnection)) {
                            assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(), String.format("Expected SQL connection type, got %s", connection.getType()));
                            continue;
                        }
                        if (!connection.isFreelyUsableBy(owner)) {
                            assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(), String.format("Cannot use connection %s", connection.name));
                            continue;
                        }
                        // Connection data is resolved for the owner and the target project, the
                        // same project the datasets are created in.
                        SQLConnectionData connData = ((AbstractSQLConnection) connection).getConnectionData_NT(owner, projectKey);
                        SQLConnectionWrapper conn = null;
                        try {
                            conn = SQLConnectionProvider.newConnection(connData, owner, projectKey);
                        } catch (Exception e) {
                            assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(), ExceptionUtils.getMessageWithCauses(e));
                        }
                        if (conn != null) {
                            try {
                                DatabaseMetaData meta = conn.getMetaData();
                                for (SQLTableImportCandidate mic : massImportCandidatesWithConnectionName.getValue()) {
                                    ImportResult res = SQLOrElasticSearch.importSQLTable(owner, connection.name, conn, meta, mic);
                                    results.add(res);
                                    listState.increment(1);
                                    FutureProgressState.checkInterrupt();
                                }
                            } finally {
                                // The connection is closed in finally, so a failure or
                                // cancellation during one table still releases it.
                                conn.close();
                            }
                        }
                    }
                }

			}
        }
        
        /**
         * Iceberg kind: loads each table through the connection's catalog and converts its schema
         * and partition spec into the dataset definition.
         */
        private class IcebergTablesImportResult extends ImportResults<IcebergTableImportCandidate> {

            @Override
            protected void saveDatasets(String zoneId) throws InterruptedException, TransactionFailedException, TransactionGitException {
                saveDatasets(zoneId, "Table", "SQL Tables", ImportCodes.INFO_IMPORT_SUCCESS, ImportCodes.ERR_IMPORT_FAILED);
            }

            private void assignErrorMessageToResult(List<IcebergTableImportCandidate> massImportCandidates , String message) {
                assignErrorMessageToResult(massImportCandidates , message, "table");
            }

            @Override
            protected void prepareDatasets(List<IcebergTableImportCandidate> candidates) throws Exception {
                Map<String, List<IcebergTableImportCandidate>> massImportCandidatesByConnection = groupCandidatesByConnection(candidates);

                try(AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Preparing SQL datasets", candidates.size(), StateUnit.NONE))
                {
                    for (Entry<String, List<IcebergTableImportCandidate>> massImportCandidatesWithConnectionName :massImportCandidatesByConnection.entrySet()) {
                        String connectionName = massImportCandidatesWithConnectionName.getKey();
                        DSSConnection connection = connectionsDAO.getConnection(owner, connectionName);
                        if (!(connection instanceof IcebergConnection)) {
                            assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(), String.format("Expected Iceberg connection type, got %s", connection.getType()));
                            continue;
                        }
                        if (!connection.isFreelyUsableBy(owner)) {
                            assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(), String.format("Cannot use connection %s", connection.name));
                            continue;
                        }
                        IcebergConnection icebergConnection = (IcebergConnection) connection;
                        // The action adds to the enclosing results list and progress state, so its
                        // work shows up in this kind's results like the SQL path.
                        PrivilegedExceptionAction<Void> action = () -> {
                            Catalog icebergCatalog = null;
                            try {
                                icebergCatalog = icebergConnection.getIcebergCatalog(owner, projectKey);
                            } catch (Exception e) {
                                assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(), ExceptionUtils.getMessageWithCauses(e));
                            }
                            if (icebergCatalog != null) {
                                try {
                                    for (IcebergTableImportCandidate mic : massImportCandidatesWithConnectionName.getValue()) {
                                        ImportResult res = importIcebergTable(owner, connection.name, icebergCatalog, icebergConnection, mic);
                                        results.add(res);
                                        listState.increment(1);
                                        FutureProgressState.checkInterrupt();
                                    }
                                } finally {
                                    if (icebergCatalog instanceof Closeable) {
                                        ((Closeable) icebergCatalog).close();
                                    }
                                }
                            }
                            return null;
                        };
                        new IcebergUtils().getUgi(icebergConnection, owner, projectKey).doAs(action);
                    }
                }

            }

            /**
             * Builds, without saving, an Iceberg dataset for one table: fills connection, table
             * and namespace, loads the table to convert its schema and, when partitioned, infers a
             * partitioning scheme. Any Throwable becomes a fatal message and leaves dataset null.
             */
            private ImportResult importIcebergTable(AuthCtx authCtx,
                                                    String connectionName,
                                                    Catalog icebergCatalog,
                                                    IcebergConnection icebergConnection,
                                                    IcebergTableImportCandidate mic) {
                ImportResult ret = new ImportResult();

                ret.name = mic.table;

                try {
                    final Dataset dataset = new Dataset().withType("iceberg");
                    dataset.setFullName(mic.projectKey + "." + mic.datasetName);
                    IcebergDatasetParams config = new IcebergDatasetParams();
                    config.connection = connectionName;
                    config.table = mic.table;
                    config.namespace = mic.schema;
                    dataset.setParams(config);
                    dataset.getModel().tags.add("origin:iceberg_import");
                    dataset.getModel().tags.add(connectionName);
                    dataset.getModel().description = mic.remarks;

                    IcebergUtils utils = new IcebergUtils();
                    // The identifier is rebuilt from the quoted namespace string. It is passed
                    // through makeSnowflakeCompatible when the catalog's simple class name matches
                    // the one tested here.
                    TableIdentifier tableId = TableIdentifier.of(utils.toNamespace(mic.schema), mic.table);
                    if (icebergCatalog.getClass().getSimpleName().equals("SnowflakeCatalog")) {
                        tableId = utils.makeSnowflakeCompatible(tableId);
                    }
                    Table table = icebergCatalog.loadTable(tableId);
                    com.daltetra.dss.shadelib.org.apache.iceberg.Schema icebergSchema = table.schema();
                    logger.info("Iceberg schema is " + icebergSchema);
                    // The converter follows the connection's case-insensitivity setting when
                    // mapping Iceberg columns to dataset columns.
                    IcebergSchemaConverter converter = new IcebergSchemaConverter(icebergConnection.isCaseInsensitive());
                    Schema schema = converter.convert(icebergSchema);
                    dataset.setSchema(schema);
                    logger.infoV("Creating dataset %s with %d columns (listed in namespace=%s table=%s)",
                            dataset.getName(), schema.getColumns().size(), mic.schema, mic.table);
                    PartitionSpec icebergSpec = table.spec();
                    if (icebergSpec.isPartitioned()) {
                        // A partitioning scheme is set only for partitioned specs. Unpartitioned
                        // tables keep the dataset's default.
                        dataset.setPartitioningScheme(utils.inferPartitioningScheme(icebergSpec, icebergSchema));
                    }
                    ret.dataset = dataset.serialize();
                    ret.columnCount = schema.getColumns().size();

                } catch (Throwable t) {
                    logger.error("Import failed for table " + connectionName + ":" + mic.schema + " " +  mic.table, t);
                    ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_FAILED,
                            "Import failed for table " + connectionName + ":" + mic.schema + " " +  mic.table + ": " + ExceptionUtils.getMessageWithCauses(t)));
                }

                return ret;
            }
        }        

        /**
         * Stores the lists and counts two progress steps for each non-empty one. A null list
         * counts as empty here, but compute still needs it non-null.
         */
        public MassImportCandidatesThread(String projectKey,
                                          List<SQLTableImportCandidate> sqlCandidates,
                                          List<HiveTableImportCandidate> hiveCandidates,
                                          List<ElasticSearchIndexImportCandidate> elasticSearchCandidates,
                                          List<IcebergTableImportCandidate> icebergCandidates,
                                          AuthCtx owner,
                                          String zoneId) {
            super(owner);
            this.projectKey = projectKey;
            this.sqlCandidates = sqlCandidates;
			this.hiveCandidates = hiveCandidates;
            this.icebergCandidates = icebergCandidates;
			this.elasticSearchCandidates = elasticSearchCandidates;
            this.zoneId = zoneId;
            int numberOfSteps = 0;
            if (sqlCandidates != null && !sqlCandidates.isEmpty()) {
                numberOfSteps += 2;
            }
            if (hiveCandidates != null && !hiveCandidates.isEmpty()) {
                numberOfSteps += 2;
            }
            if (elasticSearchCandidates != null && !elasticSearchCandidates.isEmpty()) {
                numberOfSteps += 2;
            }
            if (icebergCandidates != null && !icebergCandidates.isEmpty()) {
                numberOfSteps += 2;
            }
            this.numberOfSteps = numberOfSteps;
        }

        @Override
        protected InfoMessages compute() throws Exception {
            try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Import tables or indices", numberOfSteps, StateUnit.NONE)) {
                InfoMessages ret = new InfoMessages();
                // Hive has its own prepare and save path instead of ImportResults, with the same
                // two progress increments.
                if (!hiveCandidates.isEmpty()) {
                	logger.info("Import: creating Hive datasets " + hiveCandidates.size());
                    List<HiveTableImportCandidate> preparedCandidates = prepareHiveDatasets();
                    state.increment(1);
                    ret.mergeFrom(saveHiveDatasets(preparedCandidates));
                    state.increment(1);
                }
                if(!sqlCandidates.isEmpty()) {
                	logger.info("Import: creating SQL datasets " + sqlCandidates.size());
                    SQLTablesImportResult importer = new SQLTablesImportResult();
                    InfoMessages messages = importer.importCandidates(zoneId, state, sqlCandidates);
                    ret.mergeFrom(messages);
                }
                if(!elasticSearchCandidates.isEmpty()) {
                	logger.info("Import: creating ElasticSearch datasets from " + elasticSearchCandidates.size() + " indices");
                    ElasticSearchIndicesImportResult importer = new ElasticSearchIndicesImportResult();
                    InfoMessages messages = importer.importCandidates(zoneId, state, elasticSearchCandidates);
                    ret.mergeFrom(messages);
                }
                if (!icebergCandidates.isEmpty()) {
                    logger.info("Import: creating Iceberg datasets from " + icebergCandidates.size() + " tables");
                    IcebergTablesImportResult importer = new IcebergTablesImportResult();
                    InfoMessages messages = importer.importCandidates(zoneId, state, icebergCandidates);
                    ret.mergeFrom(messages);
                }
                graphService.invalidateCache();
                return ret;
            }
        }
        
        
        /**
         * Creates the prepared Hive datasets in one write transaction with one commit. Candidates
         * with fatal messages, or with no new dataset, are not saved, but their messages are still
         * merged into the report.
         */
        private InfoMessages saveHiveDatasets(List<HiveTableImportCandidate> importabilities) throws InterruptedException, IOException {
            InfoMessages ret = new InfoMessages();
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Create datasets", importabilities.size(), StateUnit.NONE)) {
                    for (HiveTableImportCandidate importability : importabilities) {
                        if (!importability.messages.anyFatal()) {
                            try {
                                if (importability.newDataset != null) {
                                    logger.info("Saving dataset " + importability.newDataset.name);
                                    // The tag records the source Hive database on the dataset.
                                    importability.newDataset.tags.add("origin:hive_import:" + importability.databaseName);
                                    DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
                                    // Unlike the other kinds, the zone goes through the creation
                                    // context instead of a separate attach call.
                                    dsCtx.setZoneId(zoneId);
                                    datasetSaveService.create(importability.newDataset.projectKey, importability.newDataset, dsCtx, owner);
                                    importability.messages.withSuccess(ImportCodes.INFO_IMPORT_SUCCESS, "Table '" + importability.table + "' imported as dataset '" + importability.newDataset.name + "'");
                                }
                            } catch (Throwable t2) {
                                logger.error("Import failed", t2);
                                importability.messages.withFatal(ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(t2));
                            }
                        }
                        ret.mergeFrom(importability.messages);
                        listState.increment(1);
                        FutureProgressState.checkInterrupt();
                    }
                }
                // Committed after the loop even when some creations failed, so successful Hive
                // datasets are kept together with the failure messages.
                t.commit("Imported datasets from Hive db into project " + projectKey);
            }
            return ret;
        }

        /**
         * Recomputes every Hive candidate against its selected connection and a fresh metastore
         * schema. The StringTransmogrifier is seeded only with existing dataset names. A candidate
         * without a selected connection throws and aborts the whole import, while per-table
         * failures become fatal messages on that candidate.
         */
        private List<HiveTableImportCandidate> prepareHiveDatasets() throws Exception {
            List<HiveTableImportCandidate> importabilities = Lists.newArrayList();

            StringTransmogrifier st = new StringTransmogrifier();

            try (Transaction t = transactionService.beginRead()) {
                for (SerializedDataset d : dao.listUnsafe(projectKey)) {
                    st.addAlreadyTransmogrified(d.name);
                }
            }

            try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Prepare Hive datasets", hiveCandidates.size(), StateUnit.NONE)) {
                for (HiveTableImportCandidate initCandidate : hiveCandidates) {
                    logger.info("Importing " + JSON.log(initCandidate));
                    // Stays empty unless the selected connection is of type FILES, in which case
                    // it holds only that HDFS-able connection.
                    List<HDFSAbleConnection> connections = Lists.newArrayList();
                    if (initCandidate.selectedConnection == null) {
                        throw new IllegalArgumentException("No connection selected for " + initCandidate.table);
                    }

                    if (initCandidate.selectedConnection.type == PossibleConnection.Type.FILES) {
                        HDFSAbleConnection connection = (HDFSAbleConnection) connectionsDAO.getConnection(owner, initCandidate.selectedConnection.connectionName);
                        connections.add(connection);
                    }

                    // The virtual connection id comes from the candidate as sent, and only
                    // HIVE_JDBC passes the switch below.
                    VirtualConnectionId vc = ConnectionsDAO.parseVirtualConnection(initCandidate.sourceVirtualConnection);
                    assert(vc != null);
                    String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);

                    TableSchema hiveTableSchema = null;
                    switch (vc.getType()) {
                        case HIVE_JDBC:
                            hiveTableSchema = metastoreInspectionService.newInspector(owner, projectKey)
                                    .getTableSchema(clusterId, initCandidate.databaseName, initCandidate.table, null, owner, projectKey);
                            break;
                        case HIVE_HPROXY:
                        case IMPALA_JDBC:
                        default:
                            throw new IllegalArgumentException("Illegal virtual connection type " + vc.getType());
                    }

                    // A fresh candidate is made first so the catch block has something to attach
                    // the error to when the checker throws.
                    HiveTableImportCandidate ret = new HiveTableImportCandidate();
                    try {
                        HiveImportabilityChecker checker = new HiveImportabilityChecker();
                        ret = checker.computeTableImportCandidate(projectKey, clusterId, owner, initCandidate.databaseName,
                                initCandidate.table, initCandidate.selectedConnection, hiveTableSchema,
                                st, connections, new HashMap<>());
                        if(!ret.messages.anyFatal()) {
                            ret.newDataset.projectKey = projectKey;
                            // A non-blank dataset name chosen by the client replaces the generated
                            // one. The project key is always forced to the import target.
                            if(StringUtils.isNotBlank(initCandidate.datasetName)) {
                                ret.newDataset.name = initCandidate.datasetName;
                            }
                        }
                    } catch (Throwable e2) {
                        logger.error("Import failed", e2);
                        ret.messages.withFatal(ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(e2));
                    }

                    // Every candidate is added, failed or not, so saveHiveDatasets can report its
                    // messages.
                    importabilities.add(ret);
                    listState.increment(1);
                    FutureProgressState.checkInterrupt();
                }
            }

            return importabilities;
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }
    }

    /**
     * Shared by the service and all its nested thread classes, static ones included.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.import");

    /**
     * Same as the five-argument form, without remarks.
     */
    public FutureResponse<TableImportCandidates> startGetTableImportCandidatesFromKeys_NT(
            final String targetProjectKey,
            final List<DatabaseObjectKey> tables,
            final String targetConnection,
            AuthCtx u)
                    throws Exception {
        return startGetTableImportCandidatesFromKeys_NT(targetProjectKey, tables, null, targetConnection, u);
    }
}
