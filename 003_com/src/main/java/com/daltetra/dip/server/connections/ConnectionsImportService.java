/*
 * Lists the tables and indices that SQL, Hive and ElasticSearch connections expose, annotates them
 * with proposed dataset names and with the target project's datasets that already read them, and
 * creates datasets for the selected ones. Listing and mass import run as background futures
 * through FutureService; each is a SimpleFutureThread whose compute() reports progress through
 * nested FutureProgress states. The candidate types are passed between these steps. Listing
 * produces them, the explorer and keys methods fill in dataset names and links to existing
 * datasets, and massImportCandidates turns the chosen ones into datasets. Mass import first
 * prepares datasets from live connections, then saves them in one write transaction per source
 * kind. Proposed names come from one StringTransmogrifier per request, seeded with every dataset
 * name already in the target project.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.cluster.Cluster.ClusterArchitecture;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.ConnectionsDAO.VirtualConnectionId;
import com.daltetra.dip.connections.ConnectionsDAO.VirtualConnectionType;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.TeradataConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.exec.h2.H2TemporarySQLConfig;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchHttpClient;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.TeradataDatasetConfig;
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
import com.daltetra.dip.hive.MetastoreInspectionService.MetastoreInspector;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.HiveTableImportCandidate;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.HiveTablesImportCandidates;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.ImportCodes;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.PossibleConnection.Type;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.connections.ConnectionsImportController.ExplorerWorkflowType;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SchemaOptions;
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
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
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
 * ConnectionsImportService lists the tables and indices of connections (SQL, Hive, ElasticSearch)
 * and imports them into DSS as datasets (tables => datasets)
 */
@Service
public class ConnectionsImportService {

	/**
	 * Read transactions wrap the listing of a project's datasets; write transactions wrap each
	 * batch of dataset creations during mass import.
	 */
	@Autowired
	private TransactionService transactionService;

	@Autowired
	private DatasetsDAO dao;

	@Autowired
	private DatasetSaveService datasetSaveService;

	@Autowired
	private FutureService futureService;

	/**
	 * Resolves a connection name to a connection object for a given auth context. Hive virtual
	 * connection ids are passed to it as names too.
	 */
	@Autowired
	private ConnectionsDAO connectionsDAO;

	@Autowired
	private ConnectionsService connectionsService;

	/**
	 * Supplies the Hive metastore inspectors used both to list tables and to read a single table's
	 * schema.
	 */
	@Autowired
	private MetastoreInspectionService metastoreInspectionService;

	/**
	 * Its cache is invalidated once, at the end of every mass import that reaches the end of
	 * compute.
	 */
	@Autowired
	private FlowGraphService graphService;

	/**
	 * Attaches each saved SQL or ElasticSearch dataset to the requested flow zone after it is
	 * created.
	 */
	@Autowired
	private FlowZonesService flowZonesService;

	/**
	 * Result of the explorer and keys steps, with one list per source kind. Each call fills only
	 * the lists for the kinds of tables or keys it was given.
	 */
	public static class TableImportCandidates {
		public List<SQLTableImportCandidate> sqlImportCandidates = new ArrayList<>();
		public List<HiveTableImportCandidate> hiveImportCandidates = new ArrayList<>();
		public List<ElasticSearchIndexImportCandidate> elasticSearchImportCandidates = new ArrayList<>();

	}

	/**
	 * One SQL table as listed from a connection and later annotated. connectionName, catalog,
	 * schema and table form the DatabaseObjectKey used to find datasets that already read this
	 * table.
	 */
	public static class SQLTableImportCandidate extends ImportInfo {
		public String catalog;
		public String schema;
		public String table;
		public String type;
		public String remarks;
		public boolean checked;
		public boolean systemTable;
		/**
		 * Prefix of the created dataset's full name in importSQLTable.
		 * createSQLTableImportCandidate sets it; candidates parsed from JSON keep whatever value
		 * the JSON carried.
		 */
		public String projectKey;
		/**
		 * When filled from the AlreadyUsedDatasets multimap, this is an empty collection rather
		 * than null if no dataset reads the table.
		 */
		public Collection<String> existingDatasetsNames;
		public String datasetName;

		/**
		 * Supplies the object's name for the messages built by assignErrorMessageToResult.
		 */
		@Override
		String getName() {
			return table;
		}
	}

	public static class SQLTableImportData {
		public List<SQLTableImportCandidate> tables = new ArrayList<SQLTableImportCandidate>();
		public String connectionType;
	}

	/**
	 * Wraps the listing in a future; the anonymous TypeToken carries the generic result type
	 * SQLTableImportData for the FutureResponse.
	 */
	public FutureResponse<SQLTableImportData> startListSQLTables(AbstractSQLConnection connection,
			String sourceCatalog, String sourceSchema, AuthCtx authCtx, String projectKey) throws Exception {
		ListSQLMassImportTablesThread ft = new ListSQLMassImportTablesThread(connection, sourceCatalog, sourceSchema, authCtx, projectKey);
		return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<SQLTableImportData>>(){});
	}

	private static class ListSQLMassImportTablesThread extends SimpleFutureThread<SQLTableImportData> {
		private final AbstractSQLConnection connection;
		private final String sourceCatalog;
		private final String sourceSchema;
		private final String projectKey;

		public ListSQLMassImportTablesThread(AbstractSQLConnection connection, String sourceCatalog,
				String sourceSchema, AuthCtx authCtx, String projectKey) {
			super(authCtx);
			this.connection = connection;
			this.sourceCatalog = sourceCatalog;
			this.sourceSchema = sourceSchema;
			this.projectKey = projectKey;
		}

		@Override
		protected SQLTableImportData compute() throws Exception {
			SQLTableImportData ret = new SQLTableImportData();

			// Connection data is looked up by name for owner. Its type is returned to the caller
			// next to the table list.
			SQLConnectionData connData = SQLConnectionProvider.getConnectionData(owner, connection.name);
			ret.connectionType = connData.getConnection().getType();

			try (SQLConnectionWrapper wrapper = SQLConnectionProvider.newConnection(connData, owner, projectKey)){
				try (AutocloseableFutureProgressState state = FutureProgress
						.pushAutoCloseableState("Listing tables", 2, StateUnit.NONE)){
					// A blank catalog or schema from the request reaches listTables as null rather
					// than as an empty or whitespace string.
					String catalog = StringUtils.isBlank(sourceCatalog) ? null : sourceCatalog;
					String schemaPattern = StringUtils.isBlank(sourceSchema) ? null : sourceSchema;
					List<SQLTable> tables = SQLUtils.listTables(connData, wrapper, catalog, schemaPattern, connData.getDialect());
					state.increment(1);
						for (SQLTable table : tables) {
							SQLTableImportCandidate mic = new SQLTableImportCandidate();
							mic.connectionName = connection.name;
							mic.table = table.getTable();
							mic.catalog = table.getCatalog();
							// getSchemaNullIfBlank gives the same null-for-blank schema that
							// createDatabaseObjectKeyForSQLTable puts into its keys, so a later
							// lookup of existing datasets can match.
							mic.schema = table.getSchemaNullIfBlank();
							mic.remarks = table.getRemarks();
							mic.type = table.type;
							// Whether a table is a system table is decided from the connection
							// type and the three name parts alone.
							mic.systemTable = SQLUtils.isSystemTable(connData.getType(), mic.catalog, mic.schema, mic.table);
							ret.tables.add(mic);
						}
					state.increment(1);
				} catch (Exception e) {
					logger.error("Failed to list tables", e);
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
	 * INDEX entries come from the index listing; ALIAS entries are built from the _aliases
	 * response.
	 */
	enum ElasticSearchIndexType {
		INDEX, ALIAS;
	}

	public static abstract class ImportInfo {
		public String connectionName;

		abstract String getName();
	}

	public static class ElasticSearchIndexImportInfo extends ImportInfo {
		public String name;

		@Override
		String getName() {
			return name;
		}
	}

	public static class ElasticSearchIndexImportData extends ElasticSearchIndexImportInfo {
		/**
		 * For an INDEX it is the count the listing returned; for an ALIAS it is the sum of the
		 * counts of its listed indices.
		 */
		public int count;
		public ElasticSearchIndexType type;
		/** For indices, list all aliases found for that index; for alias, all indices */
		public Collection<String> aliasesOrIndices;
	}

	public static class ElasticSearchIndexImportCandidate extends ElasticSearchIndexImportInfo {
		public Collection<String> existingDatasetsNames;
		public String datasetName;
	}

	public static class ElasticSearchIndicesImportData {
		public List<ElasticSearchIndexImportData> tables = new ArrayList<>();
	}

	/**
	 * Runs the index and alias listing as a background future with ElasticSearchIndicesImportData
	 * as its result type.
	 */
	public FutureResponse<ElasticSearchIndicesImportData> startListElasticSearchIndices(ElasticSearchConnection connection, AuthCtx authCtx) throws Exception {
		ListElasticSearchMassImportIndicesThread ft = new ListElasticSearchMassImportIndicesThread(connection, authCtx);
		return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<ElasticSearchIndicesImportData>>(){});
	}

	private static class ListElasticSearchMassImportIndicesThread extends SimpleFutureThread<ElasticSearchIndicesImportData> {

		private final ElasticSearchConnection connection;

		public ListElasticSearchMassImportIndicesThread(ElasticSearchConnection connection, AuthCtx authCtx) {
			super(authCtx);
			this.connection = connection;
		}

		@Override
		protected ElasticSearchIndicesImportData compute() throws Exception {
			ElasticSearchIndicesImportData ret = new ElasticSearchIndicesImportData();

			String address = connection.getServerAddress();

			try (ElasticSearchHttpClient client = connection.getHttpClient(owner, null)) {
				// Keyed by name. An alias whose name equals a listed index reuses that index's
				// entry instead of getting an ALIAS entry of its own.
				Map<String, ElasticSearchIndexImportData> candidates = new HashMap<>();
				try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Listing ElasticSearch indices", 2 , StateUnit.NONE)){

					Map<String, Integer> indicesWithCount = ElasticSearchUtils.listIndicesWithCount(client, address);
					for (Entry<String, Integer> entry : indicesWithCount.entrySet()) {
						ElasticSearchIndexImportData candidate = new ElasticSearchIndexImportData();
						candidate.connectionName = connection.name;
						candidate.count = entry.getValue();
						candidate.name = entry.getKey();
						candidate.type = ElasticSearchIndexType.INDEX;
						candidate.aliasesOrIndices = new HashSet<>();
						candidates.put(candidate.name, candidate);
					}

					state.increment(1);
					// The response is a JSON object keyed by index name. Each value holds an
					// "aliases" object whose keys are the alias names.
					HttpResponse resp = client.execute(new HttpGet(address + "/_aliases"), false, "Couldn't fetch aliases");
					try {
						JSONObject jresp = new JSONObject(ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
						Iterator<String> indices = jresp.keys();
						while (indices.hasNext()) {
							String index = indices.next();
							if (! candidates.containsKey(index)) {
								continue; // skip indices that were not listed above
							}

							Iterator<String> aliases = jresp.getJSONObject(index).getJSONObject("aliases").keys();
							while (aliases.hasNext()) {
								String alias = aliases.next();
								// The index candidate is always present here, because the check
								// above skips indices missing from the map.
								ElasticSearchIndexImportData candidateIndex = candidates.get(index);
								candidateIndex.aliasesOrIndices.add(alias);
								if(!candidates.containsKey(alias)){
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
								// Adds the index's count to the alias; a freshly created alias
								// starts at 0, so it ends with the sum over its indices.
								candidateAlias.count += candidateIndex.count;
							}
						}
					} finally {
						// The entity is consumed in the finally block, so the HTTP response is
						// released even when JSON parsing throws.
						EntityUtils.consume(resp.getEntity());
					}
					state.increment(1);
					// Values come from a HashMap, so indices and aliases are returned in no fixed
					// order.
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
	 * The virtual connection id names the Hive source and its database; the project key selects
	 * the Hadoop cluster.
	 */
	public FutureResponse<HiveTablesImportCandidates> startListMetastoreTables(
			String projectKey, AuthCtx authCtx,
			VirtualConnectionId virtualConnection) throws Exception {
		ListHiveMassImportTablesThread ft = new ListHiveMassImportTablesThread(projectKey, authCtx, virtualConnection);
		return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<HiveTablesImportCandidates>>(){});
	}

	/**
	 * Non-static so compute can reach the injected metastoreInspectionService.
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
			logger.info("Reading tables from virtual connection: " + JSON.json(virtualConnection));

			HiveTablesImportCandidates ret = new HiveTablesImportCandidates();

			// The cluster is chosen from the project; both listing branches pass it to
			// listHiveTables.
			String clusterId = new ClusterSelector().getClusterForProject(projectKey, ClusterArchitecture.HADOOP);

			VirtualConnectionType type = VirtualConnectionType.forId(virtualConnection.type);
			List<String> tables = null;
			// Only HIVE_JDBC and metastore-over-SparkSQL-Thrift connections can be listed here.
			// The other virtual types end the future with an Error.
			switch (type) {
			case HIVE_JDBC:
				tables = metastoreInspectionService.newInspector(owner, null).listHiveTables(clusterId, virtualConnection.db, owner, projectKey);
				break;
			case METASTORE_OVER_SPARKSQL_THRIFT:
				// This inspector is built from the connection underlying the virtual one, whereas
				// HIVE_JDBC uses a per-user inspector.
				MetastoreInspector inspector = metastoreInspectionService.newSparkSQLThriftMetastoreInspectorFromUnderlyingConnection(virtualConnection.connection);
				tables = inspector.listHiveTables(clusterId, virtualConnection.db, owner, projectKey);
				break;
			case SPARKSQL_DATABRICKS_JDBC:
			case IMPALA_JDBC:
			case SPARK_LIVY:
			case HIVE_HPROXY:
				throw new Error("Unexpected virtual connection type: " + type);
			}

			// Each table becomes a bare candidate with only the source id, table and database.
			// Importability is computed later through the keys future.
			for (String table: tables) {
				HiveTableImportCandidate item = new HiveTableImportCandidate();
				item.sourceVirtualConnection = virtualConnection.getId();
				item.table = table;
				item.databaseName = virtualConnection.db;
				ret.tables.add(item);
			}

			return ret;
		}

		@Override
		public FuturePayload getPayload() {
			FuturePayload fp = new FuturePayload();
			fp.action = "hive_table_importability";
			// A project target is added to the payload only when a project key was given; the
			// database name is always added as an extra.
			if (projectKey != null){
				fp.targets.add(new FuturePayloadTarget(projectKey, TaggableType.PROJECT.name()));
			}
			fp.withExtra("database", virtualConnection.db);
			fp.displayName = "List importable Hive tables in " + virtualConnection.db;
			return fp;
		}
	}

	/**
	 * This method provides information (dataset name and datasets already imported to which it is mapped)
	 * about ElasticSearch indices.
	 *
	 */
	private TableImportCandidates getImportCandidatesFromElasticSearchCandidates(
			String targetProjectKey,
			List<ElasticSearchIndexImportCandidate> initialCandidates
			) throws Exception {
		assert targetProjectKey != null;
		TableImportCandidates result = new TableImportCandidates();
		StringTransmogrifier st = new StringTransmogrifier();
		// Loads the target project's datasets once: this fills the lookup multimaps and seeds st
		// with every existing dataset name before any new name is derived.
		AlreadyUsedDatasets usedDatasets = new AlreadyUsedDatasets();
		usedDatasets.findAlreadyUsedDatasets(targetProjectKey, st);
		for (ElasticSearchIndexImportCandidate imic: initialCandidates) {
			// Catalog and schema are null, the same shape createDatabaseObjectKeyForElasticSearch
			// produces, so a dataset on the same connection and index is found.
			DatabaseObjectKey imicKey = new DatabaseObjectKey(imic.connectionName, null, null, imic.name);
			// Each name is derived from the index name through the shared, seeded transmogrifier.
			imic.datasetName = createDatasetName(st, imic.name);
			imic.existingDatasetsNames = usedDatasets.existingDatasetsPerElasticSearchIndex.get(imicKey);
			result.elasticSearchImportCandidates.add(imic);
		}
		return result;
	}

	private TableImportCandidates getTableImportCandidatesFromSQLCandidates(
			String targetProjectKey,
			List<SQLTableImportCandidate> initialCandidates
			)
					throws Exception {
		assert targetProjectKey != null;
		TableImportCandidates result = new TableImportCandidates();
		StringTransmogrifier st = new StringTransmogrifier();
		AlreadyUsedDatasets usedDatasets = new AlreadyUsedDatasets();
		usedDatasets.findAlreadyUsedDatasets(targetProjectKey, st);
		for (SQLTableImportCandidate imic: initialCandidates) {
			// The key uses the candidate's catalog and schema as given. It matches stored keys
			// only if they carry the same null-for-blank schema the listing produced.
			DatabaseObjectKey imicKey = new DatabaseObjectKey(imic.connectionName, imic.catalog, imic.schema, imic.table);
			imic.datasetName = createDatasetName(st, imic.table);
			imic.existingDatasetsNames = usedDatasets.existingDatasetsPerSQLTable.get(imicKey);
			result.sqlImportCandidates.add(imic);
		}
		return result;
	}

	/**
	 * Normalizes the name, then the regex turns every character outside ASCII letters, digits and
	 * underscore into an underscore, so "order-items.v2" becomes "order_items_v2". The
	 * transmogrifier, seeded with the project's existing names, then produces the returned name.
	 */
	private String createDatasetName(StringTransmogrifier st, String tableOrIndex) {
		String slug = StringNormalizer.normalize(tableOrIndex);
		slug = slug.replaceAll("[^a-zA-Z0-9_]", "_");
		return st.transmogrify(slug);
	}

	/**
	 * SQL and ElasticSearch candidates are annotated synchronously and returned in an already
	 * completed FutureResponse. Hive candidates need schema inspection, so they go through the
	 * background keys future.
	 */
	public FutureResponse<TableImportCandidates> startGetTableImportCandidatesFromExplorer_NT(
			AuthCtx authCtx,
			String targetProjectKey,
			ExplorerWorkflowType workflowType,
			String tables
			)
					throws Exception {
		switch (workflowType) {
			case SQL:
				List<SQLTableImportCandidate> mics = JSON.parse(tables,
						new TypeToken<List<SQLTableImportCandidate>>() {});
				FutureResponse<TableImportCandidates> fr = new FutureResponse<>();
				fr.hasResult = true;
				fr.result = getTableImportCandidatesFromSQLCandidates(targetProjectKey, mics);
				return fr;
			case HIVE:
				List<HiveTableImportCandidate> a_mics = JSON.parse(tables,
						new TypeToken<List<HiveTableImportCandidate>>() {});
				List<DatabaseObjectKey> doks = new ArrayList<>();
				for (HiveTableImportCandidate htic : a_mics) {
					// The virtual connection id goes in the connection slot and the Hive database
					// in the schema slot. The keys future relies on this layout to recognize and
					// read Hive tables.
					doks.add(new DatabaseObjectKey(htic.sourceVirtualConnection, null, htic.databaseName, htic.table));
				}
				// A null targetConnection is passed when looking up the usable HDFS-able
				// connections.
				return startGetTableImportCandidatesFromKeys_NT(targetProjectKey, doks, null, authCtx);
			case ELASTIC_SEARCH:
				List<ElasticSearchIndexImportCandidate> b_mics = JSON.parse(tables,
						new TypeToken<List<ElasticSearchIndexImportCandidate>>() {});
				FutureResponse<TableImportCandidates> b_fr = new FutureResponse<>();
				b_fr.hasResult = true;
				b_fr.result = getImportCandidatesFromElasticSearchCandidates(targetProjectKey, b_mics);
				return b_fr;
			default:
				throw new IllegalArgumentException("Unsupported workflow type: " + workflowType);
		}
	}

	// Datasets of the target project that already point to SQL tables, Hive tables or ElasticSearch indices
	class AlreadyUsedDatasets {
		/**
		 * Hive datasets keyed by display name, with their resolved table reference. This map is
		 * passed to HiveImportabilityChecker when computing Hive candidates.
		 */
		Map<String, SQLTable> alreadyImportedHiveTables = Maps.newHashMap();
		/**
		 * Multimaps, since several datasets may read the same table or index.
		 */
		Multimap<DatabaseObjectKey, String> existingDatasetsPerSQLTable = HashMultimap.create();
		Multimap<DatabaseObjectKey, String> existingDatasetsPerElasticSearchIndex = HashMultimap.create();

		void findAlreadyUsedDatasets(String targetProjectKey, StringTransmogrifier st) throws IOException {
			// A blank project key leaves every map empty and st unseeded, so no name conflicts
			// with existing datasets are taken into account.
			if (StringUtils.isBlank(targetProjectKey)) return;
			try (Transaction t = transactionService.beginRead()){
				for (SerializedDataset d : dao.listUnsafe(targetProjectKey)) {
					// Every existing dataset name is registered with the transmogrifier, whatever
					// the dataset's type.
					st.addAlreadyTransmogrified(d.name);
					getTableImportCandidate(d);
				}
			}
		}

		/**
		 * Checks run in the order SQL table, Hive-able, ElasticSearch. A dataset is recorded under
		 * the first check it passes, or not at all.
		 */
		private void getTableImportCandidate(SerializedDataset d) {
			if (DatasetInspector.isSQLTable(d)) {
				DatabaseObjectKey dok = createDatabaseObjectKeyForSQLTable(d);
				if (dok != null){
					existingDatasetsPerSQLTable.put(dok, d.name);
				}
			} else if (DatasetInspector.canHiveTable(d)) {
				try {
					SQLTable table = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(d);
					// A Hive dataset whose resolved table name is blank is left out of the map.
					if (StringUtils.isNotBlank(table.getTable())) {
						alreadyImportedHiveTables.put(d.getDisplayName(), table);
					}
				} catch (Throwable e) {
					logger.warn("Cannot get dataset's table : " + ExceptionUtils.getMessageWithCauses(e));
				}
			} else if (DatasetInspector.isElasticSearch(d)) {
				DatabaseObjectKey dok = createDatabaseObjectKeyForElasticSearch(d);
				if (dok != null){
					existingDatasetsPerElasticSearchIndex.put(dok, d.name);
				}
			}
		}

		private DatabaseObjectKey createDatabaseObjectKeyForElasticSearch(SerializedDataset d) {
			try {
				DatasetParams params = d.getParams();
				ElasticSearchDatasetHandler.Config config = (ElasticSearchDatasetHandler.Config)params;
				if(StringUtils.isBlank(config.index)) {
					// Thrown only to reach the catch below, which logs it and returns null, so the
					// dataset is skipped.
					throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No index specified in dataset "+d.getFullName());
				}
				return new DatabaseObjectKey(config.connection, null, null, config.index);
			} catch (Exception e) {
				logger.error("Inspecting dataset " + d.getFullName() + " to check if already imported failed", e);
			}
			return null;
		}

		/**
		 * Resolves the table through a dataset handler built with DSSAuthCtx.newNone(). The key
		 * therefore holds the handler's resolved catalog, schema and table rather than the raw
		 * config values.
		 */
		private DatabaseObjectKey createDatabaseObjectKeyForSQLTable(SerializedDataset d) {
			try {
				DatasetParams params = d.getParams();
				Dataset ds = Dataset.fromSerializedUnsafe(d);

				AbstractSQLConfig config = (AbstractSQLConfig)params;
				if(StringUtils.isBlank(config.table)) {
					// As for ElasticSearch, this throw only routes a dataset without a table to
					// the logging catch and a null key.
					throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified in dataset "+d.getFullName());
				}
				// Try-with-resources closes the handler after the table is resolved.
				try (AbstractSQLTableDatasetHandler handler = (AbstractSQLTableDatasetHandler)DatasetHandlerFactory.build(DSSAuthCtx.newNone(), ds)) {
					SQLTable orig = handler.getResolvedTable();
					// getSchemaNullIfBlank gives the same schema normalization that the SQL
					// listing applies to candidates.
					return new DatabaseObjectKey(handler.getConnectionName(), orig.getCatalog(), orig.getSchemaNullIfBlank(), orig.getTable());
				}
			} catch (Exception e) {
				logger.error("Inspecting dataset " + d.getFullName() + " to check if already imported failed", e);
			}
			return null;
		}
	}

	/**
	 * A key whose connectionName parses as a virtual connection id is treated as a Hive table and
	 * inspected in the metastore. Any other key is resolved as a real connection and handled as an
	 * ElasticSearch index if that connection is ElasticSearch, or as a SQL table otherwise.
	 */
	public FutureResponse<TableImportCandidates> startGetTableImportCandidatesFromKeys_NT(
			final String targetProjectKey,
			final List<DatabaseObjectKey> tables,
			final String targetConnection,
			AuthCtx u)
					throws Exception {

		SimpleFutureThread<TableImportCandidates> sft = new SimpleFutureThread<TableImportCandidates>(u) {

			@Override
			public TableImportCandidates compute() throws Exception {
				TableImportCandidates result = new TableImportCandidates();
				StringTransmogrifier st = new StringTransmogrifier();
				AlreadyUsedDatasets usedDatasets = new AlreadyUsedDatasets();
				// Existing datasets are read before the loop, so every key shares the same lookup
				// maps and seeded transmogrifier.
				usedDatasets.findAlreadyUsedDatasets(targetProjectKey, st);

				// One checker and one list of HDFS-able connections serve every Hive key of the
				// request.
				HiveImportabilityChecker hiveImportabilityChecker = new HiveImportabilityChecker();
				// Fetch the usable HDFS-able connections
				List<HDFSAbleConnection> hdfsConnections = connectionsService.listUsableHdfsAbleConnectionsUnsafe(u, targetConnection);
				// The outer state has one unit per key; the increment after each nested state
				// closes advances it.
				try (AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Computing Hive tables import", tables.size(), StateUnit.NONE)) {
					for (DatabaseObjectKey tableKey : tables){
						try (AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState("Computing Hive import for " + tableKey.name)){
							// is this a Hive table ?
							VirtualConnectionId vc = ConnectionsDAO.parseVirtualConnection(tableKey.connectionName);
							if (vc != null) {
								// The cluster is chosen from the target project once per Hive key.
								String clusterId = new ClusterSelector().getClusterForProject(targetProjectKey, ClusterArchitecture.HADOOP);

								switch (vc.getType()) {
								case HIVE_JDBC:
									DSSConnection connection = connectionsDAO.getConnection(owner, tableKey.connectionName);
									assert (connection instanceof HiveConnection);
									HiveConnection hiveConnection = (HiveConnection) connection;

									try {
										// The schema comes from a per-user inspector on the
										// project's cluster. The candidate's database name,
										// however, comes from the Hive connection itself rather
										// than from tableKey.schema.
										TableSchema hiveTableSchema = metastoreInspectionService.newInspector(owner, targetProjectKey).getTableSchema(clusterId, tableKey.schema, tableKey.name, null, u, targetProjectKey);
										HiveTableImportCandidate hiveTableImportResult = hiveImportabilityChecker.computeTableImportCandidate(
												targetProjectKey, clusterId, u, hiveConnection.getDatabaseName(), tableKey.name, null, hiveTableSchema, st, hdfsConnections, usedDatasets.alreadyImportedHiveTables);
										hiveTableImportResult.sourceVirtualConnection = vc.getId();
										result.hiveImportCandidates.add(hiveTableImportResult);
									} catch (Exception e) {
										logger.error("Failed to prepare table candidate", e);
										result.hiveImportCandidates.add(HiveTableImportCandidate.ofError(hiveConnection.getDatabaseName(), tableKey.name, e));
									}
									break;
								case METASTORE_OVER_SPARKSQL_THRIFT:
									try {
										MetastoreInspector inspector = metastoreInspectionService.newSparkSQLThriftMetastoreInspectorFromUnderlyingConnection(vc.connection);
										// This inspector is called with a null cluster id and
										// reads the database from tableKey.schema, which is also
										// the candidate's database name.
										TableSchema hiveTableSchema = inspector.getTableSchema(null, tableKey.schema, tableKey.name, null, u, targetProjectKey);
										HiveTableImportCandidate hiveTableImportResult = hiveImportabilityChecker.computeTableImportCandidate(
												targetProjectKey, clusterId, u, tableKey.schema, tableKey.name, null, hiveTableSchema, st, hdfsConnections, usedDatasets.alreadyImportedHiveTables);
										hiveTableImportResult.sourceVirtualConnection = vc.getId();
										result.hiveImportCandidates.add(hiveTableImportResult);
									} catch (Exception e) {
										logger.error("Failed to prepare table candidate", e);
										result.hiveImportCandidates.add(HiveTableImportCandidate.ofError(tableKey.schema, tableKey.name, e));
									}
									break;
								default:
									// Any other virtual connection type ends the whole future with
									// an Error instead of an error candidate.
									throw new Error("Illegal virtual connection type " + vc.getType());
								}
							} else {
								DSSConnection connection = connectionsDAO.getConnection(owner, tableKey.connectionName);
								if (connection instanceof ElasticSearchConnection) {
									ElasticSearchIndexImportCandidate mic = createElasticSearchImportCandidate(st, tableKey);
									result.elasticSearchImportCandidates.add(mic);
								} else {
									// ElasticSearch candidates get no existing-dataset names here.
									// SQL candidates look up the key exactly as given, so it must
									// carry the same catalog and schema normalization as the
									// stored keys.
									SQLTableImportCandidate mic = createSQLTableImportCandidate(targetProjectKey, st, usedDatasets.existingDatasetsPerSQLTable.get(tableKey), tableKey);
									result.sqlImportCandidates.add(mic);
								}
							}
						}
						FutureProgress.incrementState(1);
					}
				}
				return result;
			}

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("get-table-import-candidates", "Compute tables importability from catalog");
			}

			// Builds a SQL candidate straight from the key. The catalog and schema are copied as
			// given, with no metadata query against the database.
			private SQLTableImportCandidate createSQLTableImportCandidate(final String targetProjectKey,
					StringTransmogrifier st, Collection<String> alreadyImportedDatasets,
					DatabaseObjectKey tableKey) {
				SQLTableImportCandidate mic = new SQLTableImportCandidate();
				mic.connectionName = tableKey.connectionName;
				mic.projectKey = targetProjectKey;
				mic.table = tableKey.name;
				mic.catalog = tableKey.catalog;
				mic.schema = tableKey.getSchema();
				mic.datasetName = createDatasetName(st, tableKey.name);
				mic.existingDatasetsNames = alreadyImportedDatasets;
				return mic;
			}

			// Builds an ElasticSearch candidate with just connection, index name and proposed
			// dataset name; count and aliases stay unset.
			private ElasticSearchIndexImportCandidate createElasticSearchImportCandidate(
					StringTransmogrifier st,
					DatabaseObjectKey tableKey) {
				ElasticSearchIndexImportCandidate mic = new ElasticSearchIndexImportCandidate();
				mic.connectionName = tableKey.connectionName;
				mic.name = tableKey.name;
				mic.datasetName = createDatasetName(st, tableKey.name);
				return mic;
			}
		};
		return futureService.runFuture(sft, 0, new TypeToken<FutureResponse<TableImportCandidates>>(){});
	}

	/**
	 * zoneId is the flow zone that every created dataset is attached to or created in.
	 */
	public FutureResponse<InfoMessages> massImportCandidates(
			String projectKey,
			List<SQLTableImportCandidate> sqlCandidates,
			List<HiveTableImportCandidate> hiveCandidates,
			List<ElasticSearchIndexImportCandidate> elasticSearchCandidates,
			AuthCtx authCtx, final String zoneId) throws Exception{
		MassImportCandidatesThread ft = new MassImportCandidatesThread(projectKey, sqlCandidates, hiveCandidates, elasticSearchCandidates, authCtx, zoneId);
		return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<InfoMessages>>(){});
	}

	private class MassImportCandidatesThread extends SimpleFutureThread<InfoMessages> {

		/**
		 * Two progress units for each non-empty source kind, matching the two increments each
		 * import branch makes in compute.
		 */
		final private int numberOfSteps;
		final private List<SQLTableImportCandidate> sqlCandidates;
		final private List<HiveTableImportCandidate> hiveCandidates;
		final private List<ElasticSearchIndexImportCandidate> elasticSearchCandidates;
		final private String zoneId;
		final private String projectKey;

		/**
		 * dataset stays null when preparation failed. saveDatasets then skips the result, and only
		 * its fatal message is returned.
		 */
		class SQLOrElasticSearchImportResult {
			public String name;
			public String datasetName;
			public InfoMessages messages = new InfoMessages();
			public transient SerializedDataset newDataset;
			public SerializedDataset dataset;
			/**
			 * Number of columns in the prepared schema; set only when preparation succeeded.
			 */
			int columnCount;
		}

		/**
		 * Shared flow for SQL and ElasticSearch: prepare datasets from live connections into
		 * results, then save all of them in one write transaction.
		 */
		abstract class ImportResults<IF extends ImportInfo>  {
			public List<SQLOrElasticSearchImportResult> results = new ArrayList<>();

			abstract void prepareDatasets(List<IF> massImportCandidates) throws IOException, InterruptedException, DKUSecurityException, SQLException;

			protected abstract void saveDatasets(String zoneId) throws InterruptedException, TransactionFailedException, TransactionGitException;

			/**
			 * Makes exactly two increments on the caller's state, one after preparation and one
			 * after saving. It returns the messages of every result merged, failures included.
			 */
			InfoMessages importCandidates(String zoneId, AutocloseableFutureProgressState state, List<IF> massImportCandidates) throws InterruptedException, SQLException, IOException, DKUSecurityException {
				//Prepare datasets from connection
				prepareDatasets(massImportCandidates);
				state.increment(1);
				//Save datasets to transaction
				saveDatasets(zoneId);
				state.increment(1);

				InfoMessages messages = new InfoMessages();
				for (SQLOrElasticSearchImportResult createdDataset : results){
					messages.mergeFrom(createdDataset.messages);
				}
				return messages;
			}

			protected void saveDatasets(String zoneId, String prefix, String commitMsgFrom,
					ImportCodes successCode, ImportCodes errorCode)
					throws InterruptedException, TransactionFailedException, TransactionGitException {
				// One write transaction covers every result of this kind. A dataset that fails to
				// save gets a fatal message, while the transaction is still committed for the
				// others.
				try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)){
					try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Create datasets", results.size(), StateUnit.NONE)){
						for (SQLOrElasticSearchImportResult createDataset : results){
							if(createDataset.dataset != null){
								try {
									DatasetCreationContext dsCtx = DatasetCreationContext.buildDefault();
									WithMessages<SerializedDataset> newDataset =
											datasetSaveService.create(projectKey, createDataset.dataset, dsCtx, owner);
									// The stored dataset returned by create replaces the prepared
									// one, and its display name is what the success message
									// reports.
									createDataset.dataset = newDataset.value;
									createDataset.datasetName = newDataset.value.getDisplayName();
									// Attached to the zone after creation. Hive datasets instead
									// get the zone through their creation context.
									flowZonesService.attachObjectToZone(zoneId, projectKey, createDataset.dataset);
									createDataset.messages.mergeFrom(newDataset.messages);
									createDataset.messages.addMessage(InfoMessage.success(successCode, prefix + " '" + createDataset.name + "' imported as dataset '" + createDataset.datasetName + "'"));
								} catch (Throwable e) {
									logger.error("Creation of dataset failed", e);
									createDataset.messages.addMessage(InfoMessage.fatal(errorCode, ExceptionUtils.getMessageWithCauses(e)));
								}
							}
							listState.increment(1);
							// Checked after each result, so an interrupted future leaves the loop
							// by exception before reaching commit.
							FutureProgressState.checkInterrupt();
						}
					}
					StringBuilder sb = new StringBuilder();
					for (SQLOrElasticSearchImportResult createdDataset : results){
						// The commit message lists full names of the results without a fatal
						// message, comma separated, e.g. "Created datasets from SQL Tables: P.a,
						// P.b".
						if(!createdDataset.messages.anyFatal()){
							if(sb.length() > 0 )
								sb.append(", ");
							sb.append(createdDataset.dataset.getFullName());
						}
					}
					t.commit("Created datasets from " + commitMsgFrom + ": " + sb);
				}
			}

			/**
			 * Groups candidates by connection name, keeping list order within each group.
			 * Candidates on pg, es, pg give {pg: [1st, 3rd], es: [2nd]}; group order follows
			 * HashMap iteration.
			 */
			protected Map<String, List<IF>> groupCandidatesByConnection(List<IF> massImportCandidates) {
				Map<String, List<IF>> massImportCandidatesByConnection = new HashMap<>();
				for (IF massImportCandidate: massImportCandidates) {
					if (!massImportCandidatesByConnection.containsKey(massImportCandidate.connectionName))
						massImportCandidatesByConnection.put(massImportCandidate.connectionName, new ArrayList<>());
					List<IF> candidates = massImportCandidatesByConnection.get(massImportCandidate.connectionName);
					candidates.add(massImportCandidate);
				}
				return massImportCandidatesByConnection;
			}

			/**
			 * Adds one nameless, dataset-less result per candidate, holding only a fatal message
			 * such as "Could not import table orders : Cannot use connection pg".
			 */
			protected void assignErrorMessageToResult(List<IF> massImportCandidates, String message,
					String kind) {
				for (IF massImportCandidate : massImportCandidates) {
					SQLOrElasticSearchImportResult result = new SQLOrElasticSearchImportResult();
					result.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_FAILED,
							String.format("Could not import %s %s : %s", kind, massImportCandidate.getName(), message)));
					results.add(result);
				}
			}
		}

		private class ElasticSearchIndicesImportResult extends ImportResults<ElasticSearchIndexImportCandidate> {
			public List<SQLOrElasticSearchImportResult> indices = new ArrayList<>();


			@Override
			protected void saveDatasets(String zoneId) throws InterruptedException, TransactionFailedException, TransactionGitException {
				// Uses the index-specific success and error codes and "Index" as the label in
				// success messages.
				saveDatasets(zoneId, "Index", "ElasticSearch Indices",
						ImportCodes.INFO_IMPORT_INDEX_SUCCESS, ImportCodes.ERR_IMPORT_INDEX_FAILED);
			}

			private void assignErrorMessageToResult(List<ElasticSearchIndexImportCandidate> massImportCandidates, String message) {
				assignErrorMessageToResult(massImportCandidates, message, "index");
			}

			@Override
			protected void prepareDatasets(List<ElasticSearchIndexImportCandidate> massImportCandidates) throws IOException, InterruptedException, DKUSecurityException {
				// collect candidates by connection to re-use the connection
				Map<String, List<ElasticSearchIndexImportCandidate>> massImportCandidatesByConnection = groupCandidatesByConnection(massImportCandidates);

				try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Preparing ElasticSearch datasets", massImportCandidates.size(), StateUnit.NONE)){
					for (Entry<String, List<ElasticSearchIndexImportCandidate>> massImportCandidatesWithConnectionName: massImportCandidatesByConnection.entrySet()) {
						String connectionName = massImportCandidatesWithConnectionName.getKey();

						DSSConnection connection = null;
						List<ElasticSearchIndexImportCandidate> candidatesByConnection = null;

						connection = connectionsDAO.getConnection(owner, connectionName);
						candidatesByConnection = massImportCandidatesWithConnectionName.getValue();

						// Each of the three checks below turns the whole connection group into
						// fatal results, one per candidate, and moves on to the next connection.
						if (! (connection instanceof ElasticSearchConnection)) {
							assignErrorMessageToResult(
									candidatesByConnection,
									String.format("Expected ElasticSearch connection type, got %s",
											connection.getType()));
							continue;
						}

						if(!connection.isFreelyUsableBy(owner)) {
							assignErrorMessageToResult(
									candidatesByConnection,
									String.format("Cannot use connection %s", connection.name));
							continue;
						}

						ElasticSearchConnection conn = (ElasticSearchConnection) connection;
						// Only connections whose dialect is ES_7 are imported; any other dialect
						// is rejected for the whole group.
						if (!ElasticSearchDialect.ES_7.equals(conn.params.dialect)) {
							assignErrorMessageToResult(
									candidatesByConnection,
									String.format("Importing ElasticSearch connections for ES <7 is not supported, got %s",
											conn.params.dialect));
							continue;
						}

						/* preparing dataset information as dataset are created on a transaction */
						for (ElasticSearchIndexImportCandidate mic : mergeCandidatesByDataset(candidatesByConnection)) {
							// Each merged candidate yields one result, which is added to the
							// shared results list for saveDatasets.
							SQLOrElasticSearchImportResult res = importElasticSearchIndex(conn, projectKey, mic);
							results.add(res);
							listState.increment(1);
							FutureProgressState.checkInterrupt();
						}
					}
				}
			}

			/**
			 * Candidates with the same datasetName collapse into one whose name joins the index
			 * names with commas, so "logs-a" and "logs-b", both named logs, give one candidate
			 * "logs-a,logs-b". That joined string later becomes the dataset's index. New objects
			 * are built, so the input candidates are left unchanged.
			 */
			private Collection<ElasticSearchIndexImportCandidate> mergeCandidatesByDataset(
					List<ElasticSearchIndexImportCandidate> candidatesByConnection) {
				Map<String, ElasticSearchIndexImportCandidate> byDataset = new HashMap<>();
				for(ElasticSearchIndexImportCandidate candidate : candidatesByConnection) {
					if(byDataset.containsKey(candidate.datasetName)) {
						ElasticSearchIndexImportCandidate candidate1 = byDataset.get(candidate.datasetName);
						candidate1.name = new StringBuilder().append(candidate1.name).append(",").append(candidate.name).toString();
					} else {
						ElasticSearchIndexImportCandidate newCandidate = new ElasticSearchIndexImportCandidate();
						newCandidate.connectionName = candidate.connectionName;
						newCandidate.name = candidate.name;
						newCandidate.datasetName = candidate.datasetName;
						byDataset.put(candidate.datasetName, newCandidate);
					}
				}
				return byDataset.values();
			}

			/**
			 * Builds the dataset in memory only: the schema is inferred from the index mapping and
			 * the dataset is serialized for saveDatasets. Any Throwable becomes a fatal message on
			 * the result, and its dataset stays null.
			 */
			private SQLOrElasticSearchImportResult importElasticSearchIndex(ElasticSearchConnection connection, String projectKey,
					ElasticSearchIndexImportCandidate mic) {
				SQLOrElasticSearchImportResult ret = new SQLOrElasticSearchImportResult();
				ret.name = mic.name;
				try {
					Dataset dataset = new Dataset().withType(connection.getType());
					dataset.setFullName(projectKey + "." + mic.datasetName);
					ElasticSearchDatasetHandler.Config config = new ElasticSearchDatasetHandler.Config();
					config.connection = connection.name;
					config.index = mic.name;
					dataset.setParams(config);
					// Tags record the import origin and the connection name.
					dataset.getModel().tags.add("origin:elasticsearch_import");
					dataset.getModel().tags.add(connection.name);

					// The ElasticSearchIndex is closed once the schema has been inferred.
					try (ElasticSearchIndex esIndex = new ElasticSearchIndex(owner, connection, config, dataset)) {
						Schema schema = esIndex.inferSchemaFromMapping(config.index).inferredSchema;
						dataset.setSchema(schema);
						ret.columnCount = schema.getColumns().size();
						logger.infoV("Creating dataset %s with %d columns (listed in schema=%s index=%s)", dataset.getName(), ret.columnCount, schema, config.index);
						ret.dataset = dataset.serialize();
					}
				} catch(Throwable t) {
					String message = "Import failed for index " + connection.name + ": " + mic.name;
					logger.error(message, t);
					ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_INDEX_FAILED,  message + ": " + ExceptionUtils.getMessageWithCauses(t)));
				}
				return ret;
			}
		}


		private class SQLTablesImportResult extends ImportResults<SQLTableImportCandidate>{
			public List<SQLOrElasticSearchImportResult> tables = new ArrayList<>();

			@Override
			protected void saveDatasets(String zoneId) throws InterruptedException, TransactionFailedException, TransactionGitException {
				// Uses the table success and error codes and "Table" as the label in success
				// messages.
				saveDatasets(zoneId, "Table", "SQL Tables",
						ImportCodes.INFO_IMPORT_SUCCESS, ImportCodes.ERR_IMPORT_FAILED);
			}

			private void assignErrorMessageToResult(List<SQLTableImportCandidate> massImportCandidates, String message) {
				assignErrorMessageToResult(massImportCandidates, message, "table");
			}

			@Override
			protected void prepareDatasets(List<SQLTableImportCandidate> massImportCandidates) throws IOException, InterruptedException, DKUSecurityException, SQLException {

				// collect candidates by connection to re-use the connection
				Map<String, List<SQLTableImportCandidate>> massImportCandidatesByConnection = groupCandidatesByConnection(massImportCandidates);

				try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Preparing SQL datasets", massImportCandidates.size(), StateUnit.NONE)){
					for (Entry<String, List<SQLTableImportCandidate>> massImportCandidatesWithConnectionName: massImportCandidatesByConnection.entrySet()) {
						String connectionName = massImportCandidatesWithConnectionName.getKey();

						DSSConnection connection = null;

						connection = connectionsDAO.getConnection(owner, connectionName);

						if (!(connection instanceof AbstractSQLConnection)) {
							assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(),
									String.format("Expected SQL connection type, got %s", connection.getType()));
							continue;
						}

						if(!connection.isFreelyUsableBy(owner)) {
							assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(),
									String.format("Cannot use connection %s", connection.name));
							continue;
						}

						// One JDBC connection is opened per connection group and reused for every
						// table in it; the finally block below closes it.
						SQLConnectionData connData = ((AbstractSQLConnection)connection).getConnectionData();
						SQLConnectionWrapper conn = null;
						try {
							conn = SQLConnectionProvider.newConnection(connData, owner, projectKey);
						} catch (Exception e) {
							assignErrorMessageToResult(massImportCandidatesWithConnectionName.getValue(),
									ExceptionUtils.getMessageWithCauses(e));
						}

						if (conn != null) {
							try {
								// A single DatabaseMetaData serves the column lookups of every
								// table in the group.
								DatabaseMetaData meta = conn.getMetaData();

								for (SQLTableImportCandidate mic: massImportCandidatesWithConnectionName.getValue()) {
									SQLOrElasticSearchImportResult res = importSQLTable(owner, connection.name, connData, meta, mic);
									results.add(res);
									listState.increment(1);
									FutureProgressState.checkInterrupt();
								}
							} finally {
								conn.close();
							}
						}
					}
				}
			}

			/**
			 * Builds a table-mode dataset config and schema without saving anything. On any
			 * Throwable the result carries a fatal message and no dataset.
			 */
			private SQLOrElasticSearchImportResult importSQLTable(AuthCtx authCtx, String connectionName, SQLConnectionData connData, DatabaseMetaData meta,
					SQLTableImportCandidate mic) {
				SQLOrElasticSearchImportResult ret = new SQLOrElasticSearchImportResult();
				ret.name = mic.table;
				try {
					// The name is passed to DatabaseMetaData.getColumns as a search pattern, where
					// "_" and "%" are wildcards, so the dialect escapes it as for its other metadata
					// lookups, e.g. "a_b" becomes "a\_b" on PostgreSQL.
					String tableSearchPattern = connData.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(mic.table);

					AbstractSQLConnection connection = connData.getConnection();
					Dataset dataset = new Dataset().withType(connection.getType());
					// The full name uses the candidate's own projectKey, not the thread's
					// projectKey.
					dataset.setFullName(mic.projectKey + "." + mic.datasetName);
					// Teradata connections get a TeradataDatasetConfig; every other SQL type gets
					// an H2TemporarySQLConfig.
					AbstractSQLConfig config = connection instanceof TeradataConnection ? new TeradataDatasetConfig() : new H2TemporarySQLConfig();
					// The connection's default assumed time zone for values of unknown zone is
					// copied into the config; Teradata also copies a database-side default.
					config.setAssumedJavaTzForUnknownTz(connection.getParams().defaultAssumedTzForUnknownTz);
					if (config instanceof TeradataDatasetConfig)
						((TeradataDatasetConfig)config).assumedDbTzForUnknownTz = ((TeradataConnection)connection).getParams().defaultAssumedDbTzForUnknownTz;
					config.connection = connectionName;
					config.mode = "table";
					// A blank catalog or schema is left unset in the config instead of being
					// stored as an empty string.
					if (!StringUtils.isBlank(mic.catalog)) config.catalog = mic.catalog;
					if (!StringUtils.isBlank(mic.schema)) config.schema = mic.schema;
					config.table = mic.table;
					// Partitioning type is set to "custom" on every imported table dataset.
					config.partitioningType = "custom";
					dataset.setParams(config);
					dataset.getModel().tags.add("origin:sql_import");
					dataset.getModel().tags.add(connectionName);

					Schema schema = new Schema();

					// Some dialects return the schema directly. Others are read column by column
					// from JDBC metadata into the Schema object the dataset already holds.
					if (connData.getDialect().supportsDirectSchemaRetrieval()) {
						// The options are the negations of the config flags, e.g.
						// readSQLDateColsAsDSSDates true gives readDatesAsString false.
						SchemaOptions options = new SchemaOptions()
								.withReadDatesAsString(!config.readSQLDateColsAsDSSDates)
								.withReadTimestampsWithoutTimezoneAsString(!config.readColsWithUnknownTzAsDates);
						schema = connData.getDialect().directRetrieveSchema(authCtx, connection, config.catalog,
								config.schema, config.table, options);
						dataset.setSchema(schema);
					} else {
						dataset.setSchema(schema);
						// With "%" as the column pattern, getColumns returns every column of the
						// tables matching the escaped table pattern. Catalog and schema are the
						// candidate's raw values.
						try (ResultSet set = meta.getColumns(mic.catalog, mic.schema, tableSearchPattern, "%")){
							while(set.next()){
								// Positions follow the standard JDBC getColumns layout: 4 column
								// name, 5 SQL type, 6 type name, 7 column size, 9 decimal digits,
								// 12 remarks.
								int sqlType = set.getInt(5);
								String sqlTypeName = set.getString(6);
								int sqlPrecision = set.getInt(7);
								String sqlScaleStr = set.getString(9);
								String colName = set.getString(4);
								String comment = set.getString(12);
								// A null or blank decimal-digits value gives scale 0; "2" gives 2.
								int sqlScale = StringUtils.isBlank(sqlScaleStr) ? 0 : Integer.parseInt(sqlScaleStr);
								// A BigQuery comment holding the literal text "null" is treated as
								// no comment.
								if (connData.getType().equals(SQLConnectionType.BIGQUERY) && "null".equals(comment))
									comment = null;

								// The unknown-time-zone and date flags are passed negated,
								// consistent with the SchemaOptions used in the direct branch.
								SchemaColumn col = connData.getDialect().fromSQLType(colName, sqlType, sqlTypeName, sqlPrecision, sqlScale, !config.readColsWithUnknownTzAsDates, !config.readSQLDateColsAsDSSDates);
								col.comment = comment;
								col.originalType = sqlTypeName;
								schema.getColumns().add(col);
							}
						}
					}
					logger.infoV("Creating dataset %s with %d columns (listed in schema=%s table=%s)", dataset.getName(), schema.getColumns().size(), mic.schema, tableSearchPattern);
					ret.dataset = dataset.serialize();
					ret.columnCount = schema.getColumns().size();
				} catch(Throwable t) {
					logger.error("Import failed for table " + connectionName + ":" + mic.schema + " " + mic.table, t);
					ret.messages.addMessage(InfoMessage.fatal(ImportCodes.ERR_IMPORT_FAILED, "Import failed for table " + connectionName + ":" + mic.schema + " " + mic.table + ": " + ExceptionUtils.getMessageWithCauses(t)));
				}
				return ret;
			}
		}

		/**
		 * Counts two progress steps for each non-empty candidate list. For example, SQL and
		 * ElasticSearch candidates with no Hive ones give 4.
		 */
		public MassImportCandidatesThread(String projectKey, List<SQLTableImportCandidate> sqlCandidates,
				List<HiveTableImportCandidate> hiveCandidates, List<ElasticSearchIndexImportCandidate> elasticSearchCandidates,
				AuthCtx owner, final String zoneId) {
			super(owner);
			this.projectKey = projectKey;
			this.sqlCandidates = sqlCandidates;
			this.hiveCandidates = hiveCandidates;
			this.elasticSearchCandidates = elasticSearchCandidates;
			this.zoneId = zoneId;
			int numberOfSteps = 0;
			if(sqlCandidates != null && !sqlCandidates.isEmpty())
				numberOfSteps += 2;
			if(hiveCandidates != null && !hiveCandidates.isEmpty())
				numberOfSteps += 2;
			if(elasticSearchCandidates != null && !elasticSearchCandidates.isEmpty())
				numberOfSteps += 2;
			this.numberOfSteps = numberOfSteps;
		}

		@Override
		protected InfoMessages compute() throws Exception {
			try (AutocloseableFutureProgressState state = FutureProgress
					.pushAutoCloseableState("Import tables or indices", numberOfSteps, StateUnit.NONE)){
				InfoMessages ret = new InfoMessages();
				// Hive uses its own prepare and save pair rather than ImportResults, and
				// increments the state itself after each.
				if (!hiveCandidates.isEmpty()) {
					logger.info("Import: creating Hive datasets " + hiveCandidates.size());
					List<HiveTableImportCandidate> preparedCandidates = prepareHiveDatasets();
					state.increment(1);
					ret.mergeFrom(saveHiveDatasets(preparedCandidates));
					state.increment(1);
				}

				if (!sqlCandidates.isEmpty()) {
					logger.info("Import: creating SQL datasets " + sqlCandidates.size());
					SQLTablesImportResult importer = new SQLTablesImportResult();
					InfoMessages messages = importer.importCandidates(zoneId, state, sqlCandidates);
					ret.mergeFrom(messages);
				}

				if (!elasticSearchCandidates.isEmpty()) {
					logger.info("Import: creating ElasticSearch datasets from " + elasticSearchCandidates.size() + " indices");
					ElasticSearchIndicesImportResult importer = new ElasticSearchIndicesImportResult();
					InfoMessages messages = importer.importCandidates(zoneId, state, elasticSearchCandidates);
					ret.mergeFrom(messages);
				}

				// Runs only after all three kinds have been processed; an exception earlier in
				// compute skips it.
				graphService.invalidateCache();

				return ret;
			}
		}

		/**
		 * Saves every prepared Hive candidate in one write transaction and merges the messages of
		 * all candidates, including those that failed during preparation.
		 */
		private InfoMessages saveHiveDatasets(List<HiveTableImportCandidate> importabilities) throws InterruptedException, IOException {
			InfoMessages ret = new InfoMessages();
			//Save datasets to transaction
			try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)){
				try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState("Create datasets", importabilities.size(), StateUnit.NONE)){
					for (HiveTableImportCandidate importability: importabilities) {
						// Candidates already carrying a fatal message are not saved, but their
						// messages are still merged below.
						if(!importability.messages.anyFatal()){
							try {
								if (importability.newDataset != null) {
									logger.info("Saving dataset " + importability.newDataset.name);
									// The tag records the Hive database the table came from.
									importability.newDataset.tags.add("origin:hive_import:" + importability.databaseName);

									DatasetCreationContext dsCtx = DatasetCreationContext.buildDefault();
									// The zone is set through the creation context, unlike SQL and
									// ElasticSearch datasets, which are attached to it after
									// creation.
									dsCtx.setZoneId(zoneId);
									datasetSaveService.create(importability.newDataset.projectKey, importability.newDataset, dsCtx, owner);
									importability.messages.withSuccess(ImportCodes.INFO_IMPORT_SUCCESS,
											"Table '" + importability.table + "' imported as dataset '" + importability.newDataset.name + "'");
								}
							} catch(Throwable e) {
								logger.error("Import failed", e);
								importability.messages.withFatal(ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(e));
							}
						}
						// Messages are merged for every candidate, whether it was saved, skipped
						// or failed.
						ret.mergeFrom(importability.messages);
						listState.increment(1);
						FutureProgressState.checkInterrupt();
					}
				}
				t.commit("Imported datasets from Hive db into project " + projectKey);
			}

			return ret;
		}

		/**
		 * Recomputes each Hive candidate from the metastore with the user's choices applied. Only
		 * candidates with no fatal message carry a dataset on to saving.
		 */
		private List<HiveTableImportCandidate> prepareHiveDatasets() throws Exception {
			List<HiveTableImportCandidate> importabilities = Lists.newArrayList();

			// The transmogrifier is seeded with the project's current dataset names, as in the
			// listing steps.
			StringTransmogrifier st = new StringTransmogrifier();
			try (Transaction t = transactionService.beginRead()){
				for (SerializedDataset d: dao.listUnsafe(projectKey)) {
					st.addAlreadyTransmogrified(d.name);
				}
			}

			try (AutocloseableFutureProgressState listState = FutureProgress.pushAutoCloseableState(
					"Prepare Hive datasets", hiveCandidates.size(), StateUnit.NONE)) {
				for (HiveTableImportCandidate initCandidate : hiveCandidates) {
					logger.info("Importing " + JSON.json(initCandidate));
					List<HDFSAbleConnection> connections = Lists.newArrayList();
					// A missing connection choice throws outside the per-candidate try, which ends
					// the whole mass import rather than marking one table.
					if (initCandidate.selectedConnection == null) {
						throw new IllegalArgumentException("No connection selected for " + initCandidate.table);
					} else if (initCandidate.selectedConnection.type == Type.FILES) {
						HDFSAbleConnection connection = (HDFSAbleConnection)connectionsDAO.getConnection(owner, initCandidate.selectedConnection.connectionName);
						connections.add(connection);
					}

					VirtualConnectionId vc = ConnectionsDAO.parseVirtualConnection(initCandidate.sourceVirtualConnection);
					assert(vc != null);
					String clusterId = new ClusterSelector().getClusterForProject(projectKey, ClusterArchitecture.HADOOP);

					// Read the Hive table schema
					TableSchema hiveTableSchema = null;
					// The schema is read outside the try below, so a metastore failure here also
					// ends the whole import.
					switch (vc.getType()) {
					case HIVE_JDBC:
						hiveTableSchema = metastoreInspectionService.newInspector(owner, projectKey).getTableSchema(clusterId, initCandidate.databaseName, initCandidate.table, null, owner, projectKey);
						break;
					case METASTORE_OVER_SPARKSQL_THRIFT:
						MetastoreInspector inspector = metastoreInspectionService.newSparkSQLThriftMetastoreInspectorFromUnderlyingConnection(vc.connection);
						hiveTableSchema = inspector.getTableSchema(clusterId, initCandidate.databaseName, initCandidate.table, null, owner, projectKey);
						break;
					default:
						throw new IllegalArgumentException("Illegal virtual connection type " + vc.getType());
					}

					HiveTableImportCandidate ret = new HiveTableImportCandidate();
					try {
						HiveImportabilityChecker checker = new HiveImportabilityChecker();
						// An empty map is passed in place of the already imported Hive tables.
						ret = checker.computeTableImportCandidate(projectKey, clusterId, owner,
								initCandidate.databaseName, initCandidate.table,
								initCandidate.selectedConnection, hiveTableSchema, st, connections, new HashMap<>());
						// On success the dataset is moved to this project, and a non-blank name
						// chosen by the user replaces the proposed one.
						if (!ret.messages.anyFatal()) {
							ret.newDataset.projectKey = projectKey;
							if (StringUtils.isNotBlank(initCandidate.datasetName)) {
								ret.newDataset.name = initCandidate.datasetName;
							}
						}
					} catch(Throwable t) {
						// On failure ret may be the blank candidate created above, now holding
						// only the fatal message.
						logger.error("Import failed", t);
						ret.messages.withFatal(ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(t));
					}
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
	 * Static, so the static nested listing threads can log through it as well.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.connections.import");
}
