/*
 * Runs SQL queries over a pooled JDBC connection and streams their rows over HTTP in two calls
 * joined by a random query id. startStreamingSQLQuery folds extra settings into the connection,
 * checks any script steps, opens the connection, runs pre-queries and the query (wrapped by
 * translated script steps when given), and parks the open result set in a cache bounded by size
 * and idle time. streamSQLQuery later takes that session, writes rows through an output formatter
 * and invalidates it, and the cache's removal listener then runs post-queries and closes statement
 * and connection. Errors raised after the HTTP status is committed are kept in a second cache so
 * verifySQLQuery can rethrow them later.
 */
package com.daltetra.dip.server.services;

import static com.daltetra.dip.shaker.sql.ShakerSQLTranslator.ShakerSQLTranslatorContext.STREAMING_WITH_STEPS;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.FormatDef;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorMeta.ProcessorCapabilitiesSummary;
import com.daltetra.dip.shaker.sql.AbstractSqlQueryWithSchemaBuilder;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;
import com.daltetra.dip.spark.sparksql.DkuSparkSQLConnection;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SQLQueryStreamService {

	/*
	 * Hidden switches
	 */

	private static final Pattern LONG_TYPED_HINTS = Pattern.compile("/\\*\\s*(fail_after_n_rows)\\s*=\\s*([0-9]+)\\s*\\*/");

	/*
	 * Cache contents
	 */

	Cache<String, Exception> queryFailures = CacheBuilder.newBuilder()
	        .maximumSize(1000)
	        .expireAfterWrite(10, TimeUnit.MINUTES)
	        .build();


	/**
	 * One open query with the schema read from its result set at construction; schema is null when
	 * the query produced no result set, and finished is set only by the removal listener after a
	 * successful release.
	 */
	private class SQLStreamingSession {
		List<SchemaColumn> schema;
		StreamingQuery query;
		DSSConnection connInfo;
		boolean finished;
		public SQLStreamingSession(StreamingQuery query) throws SQLException {
			this.query = query;
			this.schema = query.getResultSet() != null ? query.getResultSet().getSchema().getColumns() : null;
			this.finished = false;
		}
	}

	// Need to close idle SQL connections
	int sessionsPoolMaxSize = (DKUApp.getParams().getIntParam("dku.streamingSql.maxSessions", 200));
	int sessionsPoolMaxAge = (DKUApp.getParams().getIntParam("dku.streamingSql.maxAgeMn", 5));
	/**
	 * A session is evicted when the size limit is exceeded or it goes unaccessed for the max age;
	 * any getIfPresent counts as access, which is why streaming touches the entry periodically,
	 * and every eviction or invalidation passes through the closer.
	 */
	Cache<String, SQLStreamingSession> streamingSessions = CacheBuilder.newBuilder()
			.maximumSize(sessionsPoolMaxSize)
			.expireAfterAccess(sessionsPoolMaxAge, TimeUnit.MINUTES)
			.removalListener(new SQLStreamingSessionCloser())
			.build();

	/**
	 * Returned to the caller of startStreamingSQLQuery; when hasResults is false the session was
	 * never cached, so its queryId cannot be streamed.
	 */
	public static class SQLStreamingSessionInfo {
		public String queryId;
		public boolean hasResults;
		public List<SchemaColumn> schema;
		public SQLStreamingSessionInfo(String queryId, boolean hasResults, List<SchemaColumn> schema) {
			this.queryId = queryId;
			this.hasResults = hasResults;
			this.schema = schema;
		}
	}

	/**
	 * Guava calls this for explicit invalidation as well as size or expiry eviction, running it in
	 * whatever thread does that cache operation, including the cleanup timer thread.
	 */
	private class SQLStreamingSessionCloser implements RemovalListener<String, SQLStreamingSession> {
		@Override
		public void onRemoval(RemovalNotification<String, SQLStreamingSession> removed) {
			final String key = removed.getKey();
			final SQLStreamingSession streamingSession = removed.getValue();
			if (key != null && streamingSession != null && !streamingSession.finished) {
				logger.error("Close the SQL streaming session " + key);
				try {
					streamingSession.query.releaseResources();
					streamingSession.finished = true;
				} catch (Exception e) {
					logger.error("Closing the SQL streaming session " + key + " failed.", e);
					// Only the first failure per id is recorded here; streamSQLQuery stores its
					// own error afterwards with an unconditional put, so a streaming error
					// overwrites a close error for the same id.
					if (queryFailures.getIfPresent(key) == null) {
						queryFailures.put(key, e);
					}
				}
			}
		}
	}

	/**
	 * Guava caches only evict during other cache operations, so without this timer an idle pool
	 * would keep connections open until the next request; cleanup runs every 300000 ms (5
	 * minutes), first after one delay, on a daemon thread that does not keep the JVM alive.
	 */
	SQLQueryStreamService() {
		Timer cacheExpirationTimer = new Timer("SQLQueryCache-cleanup", true);

		long delay = 300000;
		cacheExpirationTimer.schedule(new TimerTask() {
			@Override public void run() {
				logger.info("Perform routine cleanup on streaming sql queries cache (" + streamingSessions.size() + " sessions open)");
				streamingSessions.cleanUp();
			}
		}, delay, delay);
	}

	/**
	 * Request shape carrying the same inputs as startStreamingSQLQuery; collections default to
	 * empty, type to "sql" and both temporal read modes to AS_IS.
	 */
	public static class SQLQueryRequest {
		public String connection;
		public String database;
		public String datasetFullName;
		public String query;
		public String projectKey;
		public List<String> preQueries = new ArrayList<String>();
		public List<String> postQueries = new ArrayList<String>();
		public Map<String, String> extraConf = new HashMap<String, String>();
		public String type = "sql";
		public List<ScriptStep> scriptSteps;
		public Schema scriptInputSchema;
		public Schema scriptOutputSchema;
		public String scriptReportLocation;
		public ReadTemporalMode dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
		public ReadTemporalMode datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
		public Boolean readTimestampWithoutTimezoneAsString;
		public Boolean readDateAsString;
	}

	/**
	 * Resolves a connection name either directly or from the dataset named by
	 * connectionOrDatasetName, loads it as an SQL connection for the caller, and refuses it when
	 * the caller may not freely use it.
	 */
	public AbstractSQLConnection getConnectionForStreaming(AuthCtx authCtx, String connectionOrDatasetName, boolean findConnectionFromDataset, String dbType, DatasetsDAO datasetsDAO) throws Exception {
		String connectionName;

		if(findConnectionFromDataset) {
			DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveFull(connectionOrDatasetName);
			SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);
			// Hive capability is tested first, so such a dataset goes through a virtual connection
			// even if its params are an SQL config; e.g. dbType "X" and table database "sales"
			// give "@virtual(X):sales".
			if(DatasetInspector.canHiveTable(dataset)) {
				String database = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerialized(dataset)).getSchemaNullIfBlank();
				if (database == null) {
					throw new Exception("The hive database is not configured on the connection of dataset " +  dataset.name);
				}
				connectionName = "@virtual("+dbType+"):" + database;
			} else if (dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
				connectionName = ((AbstractSQLDatasetHandler.AbstractSQLConfig)dataset.getParams()).connection;
			} else {
				throw new Exception("Dataset " + connectionOrDatasetName + " is neither of SQL nor HDFS type.");
			}
		} else {
			connectionName = connectionOrDatasetName;
		}

		AbstractSQLConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, AbstractSQLConnection.class);

		// Checked after the lookup, so an existing but unusable connection yields
		// UnauthorizedException rather than a not-found error.
		if(!connection.isFreelyUsableBy(authCtx)) {
			throw new UnauthorizedException("You may not submit queries to this connection", "connection-usage-disallowed");
		}

		return connection;
	}

	/**
	 * Decodes JSON-encoded arguments then delegates; blank script strings become null, while null
	 * pre-queries, post-queries and extraConf become empty collections, which the other overload
	 * needs because it calls extraConf.isEmpty() unguarded.
	 */
	public SQLStreamingSessionInfo startStreamingSQLQuery(AbstractSQLConnection connection, String query, String preQueries, String postQueries, String extraConf, String scriptStepsData, String scriptInputSchemaData, String scriptOutputSchemaData,
														  String scriptReportLocation, AuthCtx authCtx, ReadTemporalMode datetimeNoTZMode, ReadTemporalMode dateOnlyNoTZMode, String projectKey) throws Exception {
		List<ScriptStep> scriptSteps = StringUtils.isNotBlank(scriptStepsData) ?
				JSON.parse(scriptStepsData, new TypeToken<List<ScriptStep>>() {}) : null;
		Schema scriptInputSchema = StringUtils.isNotBlank(scriptInputSchemaData) ?
				JSON.parse(scriptInputSchemaData, Schema.class) : null;
		Schema scriptOutputSchema = StringUtils.isNotBlank(scriptOutputSchemaData) ?
				JSON.parse(scriptOutputSchemaData, Schema.class) : null;

		List<String> lPreQueries = new ArrayList<String>();
		List<String> lPostQueries = new ArrayList<String>();
		Map<String, String> extraConfMap = new HashMap<String, String>();

		if (preQueries != null) {
			lPreQueries = JSON.parse(preQueries, JSON.StringList.class);
		}
		if (postQueries != null) {
			lPostQueries = JSON.parse(postQueries, JSON.StringList.class);
		}
		if (extraConf != null) {
			extraConfMap = JSON.parse(extraConf, new TypeToken<Map<String, String>>() {});
		}

		return startStreamingSQLQuery(connection, query, lPreQueries, lPostQueries, extraConfMap,
				scriptSteps, scriptInputSchema, scriptOutputSchema, scriptReportLocation, authCtx, datetimeNoTZMode, dateOnlyNoTZMode, projectKey);
	}

	/**
	 * Sets the compute usage context on the current thread, prepares the connection and query,
	 * takes resources, then caches the session only when a result set exists.
	 */
	public SQLStreamingSessionInfo startStreamingSQLQuery(AbstractSQLConnection connection, String query, List<String> preQueries, List<String> postQueries, Map<String, String> extraConf,
														  List<ScriptStep> scriptSteps, Schema scriptInputSchema, Schema scriptOutputSchema,
														  String scriptReportLocation, AuthCtx authCtx, ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode, String projectKey) throws Exception {
		ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forSqlStreaming(authCtx, projectKey);
		CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

		// Null lists become empty arrays so takeResources and releaseResources can loop without
		// null checks.
		String[] preStatements = preQueries == null ? new String[0] : preQueries.toArray(new String[0]);
		String[] postStatements = postQueries == null ? new String[0] : postQueries.toArray(new String[0]);

		String queryId = UUID.randomUUID().toString();

		// Settings are appended to the passed connection object itself: to hiveconf for Hive, to
		// sparkconf for Spark, and as custom properties for every connection, all before the
		// connection data below is derived from it.
		if (!extraConf.isEmpty()) {
			if (connection instanceof HiveConnection) {
				HiveConnection hiveConnection = ((HiveConnection)connection);

				for (Entry<String,String> kv : extraConf.entrySet()) {
					hiveConnection.params.hiveconf.add(new SimpleKeyValue(kv.getKey(), kv.getValue()));
				}
			}

			if (connection instanceof SparkConnection) {
				SparkConnection sparkConnection = ((SparkConnection)connection);

				for (Entry<String,String> kv : extraConf.entrySet()) {
					sparkConnection.params.sparkconf.add(new SimpleKeyValue(kv.getKey(), kv.getValue()));
				}
			}


			for (Entry<String,String> kv : extraConf.entrySet()) {
				connection.getParams().properties.add(new AbstractSQLConnection.CustomDatabaseProperty(kv.getKey(), kv.getValue(), false));
			}
		}

		SQLConnectionData connectionData = connection.getConnectionData_NT(authCtx, projectKey);

		if (scriptSteps != null && !scriptSteps.isEmpty()) {
			// The Spark dialect skips the translatability check because takeResources hands the
			// steps to the Spark connection instead of translating them to SQL.
			if (connection.getDialect() instanceof SparkSQLDialect) {
				logger.info("Apply script using Spark");
			} else {
				// Every enabled step must be translatable to SQL
				for(ProcessorScriptStep pss : AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(scriptSteps)) {
					ProcessorMeta<?, ?> meta = BaseProcessorsFactory.getMeta(pss);

					ProcessorCapabilitiesSummary capabilities = meta.getCapabilities(pss.params, pss.designTimeReport, connectionData.getDialect(), connection);
					if(!pss.disabled && !capabilities.can(ProcessorCapabilities.SQL_TRANSLATABLE)) {
						throw new IllegalArgumentException("Script step " + pss.type + " cannot be translated to SQL : " + capabilities.reasonForInability(ProcessorCapabilities.SQL_TRANSLATABLE));
					}
				}
				logger.info("Apply script using SQL");
			}
		} else {
			// An empty step list is normalised to null so the query object treats it as a plain
			// query.
			scriptSteps = null;
		}
		StreamingQuery streamingQuery = new StreamingJdbcQuery(connectionData, preStatements, query, postStatements, scriptSteps, scriptInputSchema, scriptOutputSchema, scriptReportLocation, authCtx, projectKey, datetimenotzReadMode, dateonlyReadMode);

		logger.info("Start a SQL query with queryId=" + queryId);

		// On failure takeResources closes its own connection before throwing, so nothing needs
		// releasing here.
		streamingQuery.takeResources(projectKey); // Will throw if something goes bad

		SQLStreamingSession streamingSession;
		// Reading the schema can fail on an open connection; it is released and the original error
		// rethrown, with a release failure only logged.
		try {
			streamingSession = new SQLStreamingSession(streamingQuery);
		} catch (Exception e) {
			try {
				streamingQuery.releaseResources();
			} catch (Exception e2) {
				logger.error("Failed to release resources of SQL query " + queryId, e2);
			}
			throw e;
		}
		streamingSession.connInfo = connection;
		boolean hasResults;
		// Only queries that yield a result set are cached; others, such as statements returning an
		// update count, are released at once, which also runs their post-queries.
		if (streamingQuery.getResultSet() != null) {
			streamingSessions.put(queryId, streamingSession);
			hasResults = true;
		} else {
			streamingQuery.releaseResources(); // will throw if something goes bad
			hasResults = false;
		}
		return new SQLStreamingSessionInfo(queryId, hasResults, streamingSession.schema);
	}

	/**
	 * Looking the session up counts as access and so extends its idle lifetime.
	 */
	public DSSConnection getConnection(String queryId) {
		SQLStreamingSession streamingSession = streamingSessions.getIfPresent(queryId);
		if (streamingSession != null) {
			return streamingSession.connInfo;
		}

		throw new IllegalArgumentException("SQL streaming session " + queryId + " not found");
	}

	/**
	 * Each session streams once: the finally block invalidates it whether streaming worked or not,
	 * which through the closer runs post-queries and closes the connection.
	 */
	public void streamSQLQuery(HttpServletResponse resp, AuthCtx authCtx, String queryId, FormatDef formatDef) throws Exception {
		SQLStreamingSession streamingSession = streamingSessions.getIfPresent(queryId);
		if (streamingSession == null) {
			throw new Exception("SQL streaming session " + queryId +  " is not in cache anymore");
		}
		if (streamingSession.finished) {
			throw new Exception("SQL streaming session " + queryId +  " is closed");
		}

		try {
			try {
				StreamedResultSet streamedResultSet = streamingSession.query.getResultSet();
				streamFromResultSet(authCtx, streamedResultSet, resp, queryId, formatDef);
			} finally {
				streamingSessions.invalidate(queryId);
			}
		} catch (Exception e) {
			// streamFromResultSet sets status 200 only after reading the schema; before that the
			// error can still go back to the client, after it the body is under way, so the error
			// is stored for verifySQLQuery instead of rethrown.
			if(resp.getStatus() != 200) {
				throw e;
			} else {
				queryFailures.put(queryId, e);
			}
		}
	}

	/**
	 * Returns normally when no failure is recorded or it expired; the entry is not removed, so
	 * repeated calls keep rethrowing the same exception.
	 */
	public void verifySQLQuery(String queryId) throws Exception {
		Exception exception = queryFailures.getIfPresent(queryId);
		logger.info("Verification call for "+queryId);
		if(exception != null) {
			logger.info("Verification has something to say: " + exception.getMessage());
			throw exception;
		}
	}

	/**
	 * For the JDBC implementation getSchema must run before fillRow because it fills the column
	 * type array that fillRow reads.
	 */
	private interface StreamedResultSet {
		Schema getSchema() throws SQLException;
		boolean next() throws SQLException;
		void fillRow(Row row, List<Column> columns, List<SchemaColumn> schemaColumns) throws SQLException;
	}

	private class StreamedJdbcResultSet implements StreamedResultSet {
		private final ResultSet resultSet;

		private final SQLConnectionData connectionData;
		private final ResultSetMetaData resultSetMetadata;
		private final SQLDialect dialect;
		private final ReadTemporalMode dateonlyReadMode;
		private final ReadTemporalMode datetimenotzReadMode;
		/**
		 * Hint values parsed from the query text; streamFromResultSet reads fail_after_n_rows from
		 * here.
		 */
		private final Map<String, Object> testProps;
		private int[] columnTypes;

		public StreamedJdbcResultSet(ResultSet resultSet, SQLConnectionData connectionData,
				ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode, Map<String, Object> testProps) throws SQLException {
			this.resultSet = resultSet;
			this.connectionData = connectionData;
			this.datetimenotzReadMode = datetimenotzReadMode;
			this.dateonlyReadMode = dateonlyReadMode;
			this.resultSetMetadata = resultSet.getMetaData();
			this.dialect = connectionData.getDialect();
			this.testProps = testProps;
		}

		/**
		 * Recomputes the column types on every call; e.g. three columns read JDBC indices 1 to 3
		 * into slots 0 to 2.
		 */
		public Schema getSchema() throws SQLException {
			Schema schema = SchemaReader.metadataToSchema(connectionData.getDialect(), resultSetMetadata, datetimenotzReadMode, dateonlyReadMode);
			columnTypes = new int[schema.getColumns().size()];
			for (int i = 1; i <= schema.getColumns().size(); ++i) {
				columnTypes[i - 1] = resultSetMetadata.getColumnType(i);
			}
			return schema;
		}
		public boolean next() throws SQLException {
			return resultSet.next();
		}
		public void fillRow(Row row, List<Column> columns, List<SchemaColumn> schemaColumns) throws SQLException {
			for (int i = 1; i <= columns.size(); i++) {
				// Be careful, these jdbc columns query methods are 1 indexed
				SchemaColumn schemaColumn = schemaColumns.get(i - 1);
				// Every value is converted to a string with the dialect's rules, using UTC as the
				// time zone.
				String val = dialect.getValueAsDSSString(resultSet, columnTypes[i - 1], i, schemaColumn, true, false, DateTimeZone.UTC);
				row.put(columns.get(i-1), val);
			}
		}
	}

	/**
	 * Lifecycle is takeResources, then getResultSet, then releaseResources once the caller is
	 * done.
	 */
	private interface StreamingQuery {
		void takeResources(String projectKey) throws Exception;
		StreamedResultSet getResultSet();
		void releaseResources() throws Exception;
	}

	private class StreamingJdbcQuery implements StreamingQuery {
		private final SQLConnectionData connectionData;
		private final String[] postStatements;
		private final String[] preStatements;
		private final String query;
		private final List<ScriptStep> scriptSteps;
		/**
		 * Not final because takeResources infers it when the caller supplied no input schema.
		 */
		private Schema scriptInputSchema;
		private final Schema scriptOutputSchema;
		private final String scriptReportLocation;
		private final ReadTemporalMode dateonlyReadMode;
		private final ReadTemporalMode datetimenotzReadMode;

		/**
		 * Replaced by the Spark connection's own statement on the Spark path.
		 */
		private Statement statement;
		private SQLConnectionWrapper connection;
		/**
		 * Becomes true only once the main query has run, so post-queries are never run for a query
		 * that failed.
		 */
		private boolean runPostQueries;
		private StreamedJdbcResultSet resultSet;
		private AuthCtx authCtx;
		private final String projectKey;

		public StreamingJdbcQuery(SQLConnectionData connectionData, String[] preStatements, String query,
								  String[] postStatements, List<ScriptStep> scriptSteps,
								  Schema scriptInputSchema, Schema scriptOutputSchema, String scriptReportLocation, AuthCtx authCtx,
								  String projectKey, ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode) {
			this.connectionData = connectionData;
			this.preStatements = preStatements;
			this.query = query;
			this.postStatements = postStatements;
			this.scriptSteps = scriptSteps;
			this.scriptInputSchema = scriptInputSchema;
			this.scriptOutputSchema = scriptOutputSchema;
			this.scriptReportLocation = scriptReportLocation;
			this.authCtx = authCtx;
			this.projectKey = projectKey;
			this.dateonlyReadMode = dateonlyReadMode;
			this.datetimenotzReadMode = datetimenotzReadMode;
		}

		/**
		 * Opens a fresh connection and leaves it open with the result set positioned for
		 * streaming; on any failure it closes statement and connection itself and throws.
		 */
		public void takeResources(String projectKey) throws Exception {
			this.runPostQueries = false;
			this.connection = SQLConnectionProvider.newConnection(connectionData, authCtx, projectKey);

			try {

				// Prefixes any error, e.g. a failing pre-query "SET x" is reported as "During
				// pre-query 'SET x': <message>".
				String currentOperation = "statement creation";
				statement = SQLUtils.getProperlyStreamableStatement(connectionData, connection);

				try {
					for (String preQuery: preStatements) {
						logger.info("Executing pre-query: " + preQuery);
						currentOperation = "pre-query '" + preQuery + "'";

						// Each pre-query uses its own statement, closed right away, leaving the
						// main statement free for the query.
						try (Statement preStatement = SQLUtils.getProperlyStreamableStatement(connectionData, connection)) {
							SQLUtils.execute(connection, preStatement, preQuery, true);
						}
					}

					if (scriptSteps != null && !scriptSteps.isEmpty()) {
						logger.info("Apply script steps to query or dataframe in dialect " + connectionData.getDialect().getClass().getCanonicalName());

						// Translation needs the input schema, taken from prepared statement
						// metadata when the dialect allows it, else from
						// getQuerySchemaWithoutPrepare.
						if (scriptInputSchema == null) {
							if (connectionData.getDialect().supportsResultSetMetadataOnPreparedStatement(query)) {
								try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
									scriptInputSchema = SchemaReader.metadataToSchema(
											connectionData.getDialect(), preparedStatement.getMetaData(),
											datetimenotzReadMode, dateonlyReadMode);
								} catch (Throwable e) {
									logger.warn("Unable to prepare the query in order to get the schema");
									getQuerySchemaWithoutPrepare();
								}
							} else {
								getQuerySchemaWithoutPrepare();
							}
							
							// Default column lengths are applied only to a schema inferred here,
							// not to one the caller passed.
							connectionData.getDialect().setDefaultLengthForSchemaColumn(connectionData.getConnection(), null, scriptInputSchema, Collections.emptyList(), new InfoMessage.InfoMessages());
						}


						if (connection.getConnectionUnsafe(true) instanceof DkuSparkSQLConnection) {
							DkuSparkSQLConnection sparkSQLConnection = (DkuSparkSQLConnection) connection.getConnectionUnsafe(true);
							// The statement created earlier is closed before being replaced,
							// otherwise it would stay open until the connection closes.
							statement.close();
							statement = sparkSQLConnection.executeQueryAndScript(query, scriptSteps, scriptOutputSchema, scriptReportLocation);
						} else {
							// The translated SQL reads from the alias __temp_query__, and
							// withInlineQuery below binds the original query under that name, so
							// the final SQL wraps the user's query.
							SQLTable withTable = new SQLTable(null, null, "__temp_query__", false);

							List<ProcessorScriptStep> processorScriptSteps = AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(scriptSteps);
							SQLQueryWithSchema translatedSqb;
							// With an output schema the translation also casts the result to it.
							if (scriptOutputSchema != null) {
								translatedSqb = new ShakerSQLTranslator().translateAndCast(
										this.authCtx, this.projectKey,
										processorScriptSteps, scriptInputSchema, withTable, connectionData.getConnection(),
										STREAMING_WITH_STEPS, new Dataset()
												.withSchema(scriptOutputSchema),
										null, null).translated;
							} else {
								translatedSqb = new ShakerSQLTranslator().translate(this.authCtx, this.projectKey,
										processorScriptSteps, scriptInputSchema, withTable, connectionData.getConnection(),
										STREAMING_WITH_STEPS).translated;
							}

							translatedSqb.withInlineQuery(query, "__temp_query__");
							String translatedScript = translatedSqb.toSQL(connectionData.getDialect());

							logger.info("Executing SQL query in " + connection + ": " + translatedScript);
							currentOperation = "query '" + translatedScript + "'";
							SQLUtils.execute(connection, statement, translatedScript, true);
						}
					} else {
						logger.info("Executing SQL query in " + connection + ": " + query);
						currentOperation = "query '" + query + "'";
						SQLUtils.execute(connection, statement, query, true);
					}

					// Null when the executed statement produced no result set, which makes
					// startStreamingSQLQuery release at once.
					ResultSet jdbcResultSet = statement.getResultSet();
					if (jdbcResultSet != null) {
						Map<String, Object> testProps = new HashMap<>();
						// Hints are searched in the original query text, not in the translated
						// one.
						Matcher matcher = LONG_TYPED_HINTS.matcher(query);
						while(matcher.find()) {
							testProps.put(matcher.group(1), Long.parseLong(matcher.group(2)));
						}
						resultSet = new StreamedJdbcResultSet(jdbcResultSet, connectionData, datetimenotzReadMode, dateonlyReadMode, testProps);
					} else {
						resultSet = null;
					}
					this.runPostQueries = true;
				} catch (Exception ex) {
					this.statement.close();
					throw new Exception("During "+currentOperation+": "+ex.getMessage(), ex);
				}
			} catch (Exception ex) {
				try {
					this.connection.close();
				} catch (Exception ex2) {
					logger.error("Failed to close connection", ex2);
				}
				throw ex;
			}
		}

		/**
		 * Tries a zero-row limited query first; if that fails it runs the full query once just to
		 * read its metadata, before the real execution.
		 */
		private void getQuerySchemaWithoutPrepare() throws SQLException {
			String limitedQuery = connectionData.getDialect().getLimitedQuery(query, 0);
			try (Statement regularStatement = connection.createStatement(); ResultSet schemaResultSet = regularStatement.executeQuery(limitedQuery)) {
				scriptInputSchema = SchemaReader.metadataToSchema(
						connectionData.getDialect(), schemaResultSet.getMetaData(),
						datetimenotzReadMode, dateonlyReadMode);
			} catch (Throwable e) {
				// Fall back to running the full query to read its metadata
				logger.warn("Unable to limit 0 the query in order to get the schema");
				try (Statement regularStatement = connection.createStatement(); ResultSet schemaResultSet = regularStatement.executeQuery(query)) {
					scriptInputSchema = SchemaReader.metadataToSchema(
							connectionData.getDialect(), schemaResultSet.getMetaData(),
							datetimenotzReadMode, dateonlyReadMode);
				}
			}
		}
		/**
		 * Runs post-queries, then closes the statement, then the connection; nested finally blocks
		 * ensure both closes are attempted even when a post-query throws.
		 */
		public  void releaseResources() throws Exception {
			try {
				try {
					if (runPostQueries) {
						// This often runs in the cache's removal listener, on a request or cleanup
						// timer thread other than the one that started the query, so the usage
						// context is set again.
						ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forSqlStreaming(this.authCtx, this.projectKey);
						CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
						for (String postQuery: postStatements) {
							logger.info("Executing post-query: " + postQuery);
							try (Statement postStatement = SQLUtils.getProperlyStreamableStatement(connectionData, connection)) {
								SQLUtils.execute(connection, postStatement, postQuery, true);
							}
						}
					}
				} finally {
					if (statement != null) {
						statement.close();
					}
				}
			} finally {
				if (connection != null) {
					connection.close();
				}
			}
		}
		@Override
		public StreamedResultSet getResultSet() {
			return resultSet;
		}
	}

	/**
	 * Writes header, one formatted row per result row and footer into a buffered response stream,
	 * reading the schema first so each column gets a stream column.
	 */
	private void streamFromResultSet(AuthCtx authCtx, StreamedResultSet resultSet, HttpServletResponse resp, String queryId, FormatDef fd) throws Exception {
		ColumnFactory cf = new StreamColumnFactory();
		RowFactory rf = new StreamRowFactory();

		BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
		OutputFormatter formatter = FormatFactory.buildFormatter(authCtx, null, fd.formatMeta.getType(), fd.params);
		List<Column> columns = new ArrayList<Column>();

		Schema dssSchema = resultSet.getSchema();
		for (SchemaColumn cs : dssSchema.getColumns()) {
			columns.add(cf.column(cs.getName()));
		}

		logger.info("Query done, streaming results");

		// From here on the response counts as started, which decides in streamSQLQuery whether an
		// error is rethrown or stored.
		resp.setStatus(200);
		resp.setContentType("text/csv");
		formatter.header(cf, bos);
		formatter.setOutputSchema(dssSchema);

		Map<String, Object> testProps = resultSet instanceof StreamedJdbcResultSet ? ((StreamedJdbcResultSet) resultSet).testProps : new HashMap<>();
		// Null when the hint is absent or the result set is not a JDBC one, which disables the
		// forced failure.
		Long failAfterNRows = (Long)testProps.getOrDefault("fail_after_n_rows", null);

		long nextTouch = 0;
		long count = 0;

		while (resultSet.next()) {
			// With fail_after_n_rows 3, three rows are written and the fourth available row
			// throws, since count is then 3.
			if(failAfterNRows != null && count >= failAfterNRows) {
				throw new Exception("Designed to fail");
			}
			Row row = rf.row();

			resultSet.fillRow(row, columns, dssSchema.getColumns());

			formatter.format(row, cf, bos);

			count++;

			long now = System.currentTimeMillis();

			// The first row always touches because nextTouch starts at 0; later touches happen at
			// most once per 60000 ms, keeping a long download from hitting the idle expiry.
			if (nextTouch != 0 && now <= nextTouch) {
				continue;
			}

			nextTouch = now + 60000;
			streamingSessions.getIfPresent(queryId); // touch
		}

		formatter.footer(cf, bos);

		// Flushes but does not close the stream; the servlet container owns the response stream.
		bos.flush();

		logger.info("Query reading done, sent " + count + " rows");
	}

	private static Logger logger = Logger.getLogger("dku.stream.sql");
}
