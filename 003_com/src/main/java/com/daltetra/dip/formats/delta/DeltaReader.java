/*
 * Reads a Delta Lake dataset through a pooled Spark SQL connection over Livy and turns each result
 * row into a Row of string values. push resolves the Hadoop and Kubernetes clusters for the
 * project and copies the "default" Spark configuration. It then checks access to the connection,
 * runs a read statement with an optional head limit and streams the result set out. GlobalSplit
 * takes column names and types from the dataset schema and first checks that the query columns
 * match it. SampleSplit derives them from the result metadata, using the format's date setting.
 * getSchema returns null until push has stored the statement's schema.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterPropertyList;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplitWithSchema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;
import com.daltetra.dip.spark.sparksql.DkuDatasetReadPreparedStatement;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DeltaReader {
	private static DKULogger logger = DKULogger.getLogger("dku.spark.Read");

	/**
	 * Uses the dataset schema, when one exists, for column names and types.
	 */
	public static class GlobalSplit extends GlobalSplitBase {
		public GlobalSplit(AuthCtx authCtx, HDFSableDatasetHandler datasetHandler) {
			super(authCtx, datasetHandler, true);
		}
	}

	/**
	 * Ignores any dataset schema and always derives columns from the result metadata.
	 */
	public static class SampleSplit extends GlobalSplitBase {
		public SampleSplit(AuthCtx authCtx, HDFSableDatasetHandler datasetHandler) {
			super(authCtx, datasetHandler, false);
		}
	}

	public static abstract class GlobalSplitBase extends RowsInputSplitWithSchema {
		private final AuthCtx authCtx;
		private final HDFSableDatasetHandler datasetHandler;
		private final String projectKey;
		private final boolean useDatasetSchema;
		/**
		 * Set only inside push, from the executed statement.
		 */
		private Schema schema;

		public GlobalSplitBase(AuthCtx authCtx, HDFSableDatasetHandler datasetHandler, boolean useDatasetSchema) {
			this.authCtx = authCtx;
			this.datasetHandler = datasetHandler;
			// Read once at construction. A blank key later selects the built-in cluster.
			this.projectKey = datasetHandler.getDataset().getProjectKey();
			this.useDatasetSchema = useDatasetSchema;
		}

		@Override
		public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit,
				InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
			ClusterSelector clusterSelector = new ClusterSelector();
			// With a blank project key both ids become "__builtin__". Otherwise each is the
			// cluster configured for the project under that architecture.
			String clusterId = StringUtils.isBlank(projectKey) ? "__builtin__" : new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
			String k8sClusterId = StringUtils.isBlank(projectKey) ? "__builtin__" : new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.KUBERNETES);
			// Falls back to the global settings only when the resolved Hadoop cluster id is blank.
			ClusterSettings clusterSettings = StringUtils.isNotBlank(clusterId) ? clusterSelector.selectForCluster(authCtx, clusterId, k8sClusterId) : clusterSelector.selectGlobal(authCtx);
			HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
			// The Spark configuration named "default" is flattened into key/value pairs. take
			// receives the same name together with these pairs.
			ClusterPropertyList cpl = clusterSettings.getSparkSettings().getByName("default").conf;
			List<SimpleKeyValue> list = new ArrayList<>();
			for (ClusterProperty cp : cpl) {
				list.add(new SimpleKeyValue(cp.key, cp.value));
			}
			DSSConnection connection = datasetHandler.getHDFSAbleConnection();
			ImpersonationResolverService resolver = SpringUtils.getBean(ImpersonationResolverService.class);
			// The check runs when impersonation is enabled or the property is "true" in any case.
			// Otherwise connection details are not checked.
			boolean checkSecurity = resolver.isEnabled() || DKUApp.getProperty("security.hideConnectionsInSingleUserSecurity", "false").equalsIgnoreCase("true");
			if (checkSecurity && !connection.detailsReadableBy(authCtx)) {
				throw new SecurityException("You are not to read details of the connection " + connection.name + ", can't read Delta Lake");
			}
			SparkSQLConnectionPoolService connPoolService = SpringUtils.getBean(SparkSQLConnectionPoolService.class);
			// try-with-resources closes the pooled connection on every exit, including a thrown
			// exception.
			try (SparkSQLConnectionPoolService.SparkSQLConnection conn = connPoolService.take(clusterId, k8sClusterId, authCtx, "default", list, projectKey)) {
				SamplingParam sampling;
				// A positive maxRecords caps the read with head-only sampling. A null limit, or a
				// maxRecords of zero or less, reads everything.
				if (limit != null && limit.maxRecords > 0) {
					sampling = StreamableDatasetSelection.newHEADOnly();
					sampling.maxRecords = limit.maxRecords;
					logger.info("Limit reading to " + limit.maxRecords + " rows");
				} else {
					sampling = null;
				}
				DkuDatasetReadPreparedStatement ps = new DkuDatasetReadPreparedStatement(conn.getLivyConnection(), 2000, authCtx, hadoopSettings,
						datasetHandler.getDataset(), sampling, null, null, null);
					ps.execute(null);
				// Captured before any row is read, so getSchema is valid as soon as execution
				// succeeds.
				this.schema = ps.getSchema();
				logger.info("Got schema from Livy: " + JSON.log(schema));
				Dataset dataset = datasetHandler.getDataset();
				ResultSet rs = ps.getResultSet();
				ResultSetMetaData rsmd = rs.getMetaData();
				logger.info("Columns in RSMD: " + rsmd.getColumnCount());
				SparkSQLDialect dialect = new SparkSQLDialect();
				// Null when there is no dataset, the dataset has no schema, or this is a
				// SampleSplit.
				List<SchemaColumn> columns = dataset != null && dataset.getSchema() != null ? dataset.getSchema().getColumns() : null;
				if (!useDatasetSchema) {
					columns = null;
				}
				logger.info("Columns from dataset: " + JSON.log(columns));
				if (columns != null) {
					// The count must match exactly. Names are then compared by position, ignoring
					// case: "ID" matches a schema column "id" at the same index, but swapped
					// columns fail.
					if (rsmd.getColumnCount() != columns.size()) {
						throw ErrorContext.iae("Invalid number of columns in query . Please check dataset schema");
					}
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						String schemaName = dataset.getSchema().getColumns().get(i - 1).getName();
						if (!SchemaUtils.getColumnNameToUse(dialect, rsmd, i).equalsIgnoreCase(schemaName)) {
							throw ErrorContext.iae("Column name not matching between query and schema");
						}
					}
				}
				// Parallel arrays indexed from 0, while JDBC columns are indexed from 1, hence the
				// i - 1 and i + 1 offsets below.
				String[] columnNames = new String[rsmd.getColumnCount()];
				Type[] columnTypes = new Type[rsmd.getColumnCount()];
				boolean[] columnTimestampNoTzAsDate = new boolean[rsmd.getColumnCount()];
				if (columns != null) {
					for (int i = 0; i < columnNames.length; i++) {
						columnNames[i] = columns.get(i).getName();
						columnTypes[i] = columns.get(i).getType();
						// The schema's timestampNoTzAsDate flag is honoured only for datasets that
						// are not managed.
						columnTimestampNoTzAsDate[i] = columns.get(i).timestampNoTzAsDate && !dataset.isManaged();
					}
				} else {
					// With AS_DATE, date-only columns map to AS_DATE and zone-less datetimes to
					// AS_STRING. With AS_TEMPORAL, both map to AS_IS.
					DeltaFormat.Config deltaConfig = dataset.getFormatParamsAs(DeltaFormat.Config.class);
					AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode = deltaConfig.readTemporalMode == DeltaFormat.Config.ReadTemporalMode.AS_DATE
							? AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE : AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
					AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode = deltaConfig.readTemporalMode == DeltaFormat.Config.ReadTemporalMode.AS_DATE
							? AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING : AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
					for (int i = 0; i < columnNames.length; i++) {
						String name = SchemaUtils.getColumnNameToUse(dialect, rsmd, i + 1);
						SchemaColumn column = dialect.fromSQLType(name, rsmd.getColumnType(i + 1),
								rsmd.getColumnTypeName(i + 1), rsmd.getPrecision(i + 1), rsmd.getScale(i + 1),
								datetimenotzReadMode, dateonlyReadMode);
						columnNames[i] = name;
						columnTypes[i] = column.getType();
						columnTimestampNoTzAsDate[i] = column.timestampNoTzAsDate && !dataset.isManaged();
					}
				}
				// Declares every column in result order before any row, so the cf.column(col)
				// lookups below resolve to these columns.
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					cf.column(columnNames[i - 1]);
				}
				int rowsPushed = 0;
				int rowsBefore = 0;
				// The limit is enforced again alongside the sampling. For example, maxRecords 500
				// stops the loop once 500 rows have been pushed.
				while (rs.next() && (limit == null || limit.maxRecords <= 0 || (rowsPushed < limit.maxRecords))) {
					Row r = rf.row();
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						String col = columnNames[i - 1];
						boolean timestampNoTzAsDate = columnTimestampNoTzAsDate[i - 1];
						SchemaColumn schemaColumn = new SchemaColumn(col, columnTypes[i - 1]);
						// Each value becomes a DSS string, with UTC as the zone used in the
						// conversion.
						String v = dialect.getValueAsDSSString(rs, rsmd.getColumnType(i), i, schemaColumn, true, timestampNoTzAsDate, DateTimeZone.UTC);
						r.put(cf.column(col), v);
					}
					rowsPushed++;
					// Every 100th row reports progress and checks for interruption. Every 2000th
					// row also logs, so row 2000 does both, while row 2100 only reports and
					// checks.
					if (rowsPushed % 100 == 0) {
						if (listener != null) {
							listener.setData(0, 0, rowsBefore + rowsPushed);
						}
						// Check for interruption (job abortion)
						FutureProgressState.checkInterrupt();
						if (rowsPushed % 2000 == 0) {
							logger.infoV("Read %d records from DB", rowsPushed);
						}
					}
					// Emitted after the check, so an interruption detected at row 100 prevents
					// that row from being emitted.
					out.emitRow(r);
				}
				logger.infoV("Done iterating result set, returned %d rows", rowsPushed);
				// The count of emitted rows, widened from int to the long return type.
				return rowsPushed;
			}
		}
		@Override
		public String getDesc() {
			return "SparkRead";
		}
		@Override
		public Schema getSchema() {
			// Null until push has executed the statement.
			return schema;
		}
	}

}
