/*
 * Streams rows into a BigQuery table through a retrying writer that takes batches of JSON objects.
 * The constructor checks the dataset and works out fixed JSON values for the target partition's
 * dimension columns. getWriter builds the inner writer on a shared or new connection share. The
 * writer's init must run before any row: it takes the connection, gets a native client, creates or
 * truncates the table, runs pre-write statements, checks partitioning and creates the writer
 * worker. emitRow turns each row into a JSON object and buffers it, appending full batches at a
 * running offset. lastRowEmitted flushes, commits and runs post-write statements, and cancel or
 * any failure releases the connection marked as failed.
 */
package com.daltetra.dip.datasets.sql.bigquery;

import static com.daltetra.dip.warnings.WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.bigquery.builtin.BigQueryJdbcConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.StorageTypeVerifier.DataTypeMismatchBehavior;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.CanShareSQLConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.BigQueryUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.bigquery.BigQueryNativeClient;
import com.daltetra.dip.sql.bigquery.RetryingWriter;
import com.daltetra.dip.sql.bigquery.RetryingWriter.JSONArrayWorker;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableId;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BigQuerySQLTableOutput implements Output, CanShareSQLConnection {

	private final AbstractSQLTableDatasetHandler handler;

	private final Partition targetPartition;

	private final WarningsContext warningsContext;

	/**
	 * Maps each partition dimension name to a value ready for JSON, or JSONObject.NULL when the
	 * target partition has no value for it. The map is filled only when a target partition is
	 * given. Its keys are left out of the per-row columns and copied unchanged into every row
	 * object.
	 */
	private final Map<String, Object> dimensionValues = new HashMap<>();

	/**
	 * Set through shareSQLConnection. When it is still null, getWriter builds a new share from the
	 * handler's connection data instead.
	 */
	private SQLConnectionShare connShare;

	public BigQuerySQLTableOutput(AbstractSQLTableDatasetHandler handler, Partition targetPartition, WarningsContext warningsContext) {
		Dataset dataset = handler.getDataset();
		assert DatasetInspector.isBigQuery(dataset.getType());
		// The schema is required because init builds both the column list and the table writer
		// from it.
		if (dataset.getSchema() == null) {
			throw ErrorContext.iaef("Cannot write to a BigQuerySQLTable dataset with no schema: %s", dataset.getName());
		}

		String datasetMode = handler.getResolvedAbstractConfig().mode;
		// Only the "table" mode is accepted. The check uses the resolved config, so a null mode is
		// rejected too.
		if (!"table".equals(datasetMode)) {
			throw ErrorContext.iaef("Cannot write to a BigQuery dataset in '%s' mode: %s", datasetMode, dataset.getName());
		}

		this.handler = handler;
		this.targetPartition = targetPartition;
		this.warningsContext = warningsContext;
		if (targetPartition != null) {
			assert targetPartition.getScheme() == null || targetPartition.getScheme().equals(dataset.getPartitioningSchema());
			for (String dimensionName : dataset.getPartitioningSchema().getDimensionNames()) {
				DimensionValue dimensionValue = targetPartition.getDimensionValues().get(dimensionName);
				// A missing dimension still becomes a key with JSON null, so the column stays in
				// every row object rather than being left out.
				if (dimensionValue == null) {
					dimensionValues.put(dimensionName, JSONObject.NULL);
				} else {
					SchemaColumn partitionColumn = dataset.getSchema().getColumn(dimensionName);
					if (partitionColumn == null) {
						throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, String.format("Dataset '%s' does not contain the partitioning column: %s", dataset.getName(), dimensionName));
					}
					Type partitionColumnType = partitionColumn.getType();
					String value = ExpressionUtils.getStringForDimensionValue(dimensionValue, partitionColumnType);
					// The length check stops substring from failing on shorter values. Only the
					// character at index 10 is replaced, which gives the same form emitRow
					// produces for row values.
					if (partitionColumn.getType() == Type.DATETIMENOTZ && value.length() >= 19) {
						value = value.substring(0, 10) + "T" + value.substring(11); // change 2021-01-01 00:00:00 to 2021-01-01T00:00:00
					}
					dimensionValues.put(dimensionName, convertValueToJSONValue(value, partitionColumn));
				}
			}
		}
	}

	@Override
	public void shareSQLConnection(SQLConnectionShare connShare) {
		this.connShare = connShare;
	}

	/**
	 * Holds all per-write state. As an inner class it reads the outer handler, targetPartition,
	 * dimensionValues and logger.
	 */
	private class BigQuerySQLTableOutputWriter extends OutputWriter {
		private final StorageTypeVerifier storageTypeVerifier = new StorageTypeVerifier();
		private final WriteMode mode;
		private final SQLConnectionShare connShare;
		private SQLConnectionWrapper conn;
		private BigQueryNativeClient bigQueryClient;
		private RetryingWriter writer;
		private JSONArrayWorker writerWorker;
		private WriteJDBCBadDataBehavior writeJDBCBadDataBehavior;
		private DataTypeMismatchBehavior dataTypeMismatchBehavior;
		private int appendBatchSize;
		private JSONArray jsonObjectBuffer;
		/**
		 * Number of rows already appended to the worker, passed as the start offset of the next
		 * batch.
		 */
		private long offset;
		/**
		 * Counts every row passed to emitRow, including rows dropped under DISCARD_ROW.
		 */
		private long numRowsEmitted;
		private long numRowsFailed;
		private long numRowsWithFailedCells;

		private List<SchemaColumn> schemaColumns;
		private List<Column> columns;

		public BigQuerySQLTableOutputWriter(WriteMode mode, SQLConnectionShare connShare) throws SQLException {
			this.mode = mode;
			this.connShare = connShare;
		}

		@Override
		public void init(ColumnFactory columnFactory) throws Exception {
			AuthCtx authCtx = handler.getAuthCtx();
			Dataset dataset = handler.getDataset();
			Schema schema = dataset.getSchema();
			AbstractSQLConfig config = handler.getResolvedAbstractConfig();
			SQLConnectionData connData = connShare.getConnectionData();

			/* Get the underlying connection, it could be using the BigQuery driver or JDBC driver */
			conn = connShare.take(authCtx, dataset.getProjectKey());
			// The builtin driver exposes its own client. Otherwise a client is obtained from the
			// connection data's BigQueryConnection, and cleanup later closes that one.
			BigQueryJdbcConnection rawConn = getRawConnectionIfBuiltinDriver();
			if (rawConn != null) {
				bigQueryClient = rawConn.getBigQueryClient();
			} else {
				BigQueryConnection bigQueryConn = (BigQueryConnection)connData.getConnection();
				bigQueryClient = bigQueryConn.getClient(authCtx, dataset.getProjectKey());
			}

			/* Check that the schema and table name are set */
			Preconditions.checkState(StringUtils.isNotBlank(config.schema), "No Schema has been specified in the dataset settings. Schema is mandatory for BigQuery and corresponds to the BigQuery's dataset ID.");
			Preconditions.checkState(StringUtils.isNotBlank(config.table), "No table name has been specified in the dataset settings.");

			/* Create or truncate the table or its partition */
			SQLDialect dialect = connData.getDialect();
			boolean dropPartitionedTableOnSchemaMismatch = false; // Hardcoded to false
			// OVERWRITE drops and recreates the table or only the target partition. Every other
			// mode only creates the table if it is missing. In both paths, any messages become a
			// SQL_CREATE_QUERY_WARNING.
			if (mode == WriteMode.OVERWRITE) {
				InfoMessages messages = new InfoMessages();
				dialect.dropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, targetPartition, dropPartitionedTableOnSchemaMismatch, messages);
				if (!messages.isEmpty()) {
					warningsContext.addWarning(SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
				}
			} else {
				InfoMessages messages = new InfoMessages();
				dialect.createTableIfNeeded(authCtx, connData, conn, dataset, dropPartitionedTableOnSchemaMismatch, messages);
				if (!messages.isEmpty()) {
					warningsContext.addWarning(SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
				}
			}

			SQLUtils.executePreWriteStatements(connData, conn, dataset);

			/* If the table exists, make sure that its partitioning is correct */
			BigQueryUtils.checkPartitioningConsistency(authCtx, connData.getConnection(), config, dataset.getPartitioningSchema());

			/* Create a BigQuery writer and a writer worker */
			String project = StringUtils.defaultIfBlank(config.catalog, bigQueryClient.getProjectId());
			TableId tableId = TableId.of(project, config.schema, config.table);
			writer = bigQueryClient.createRetryingWriter(tableId, schema);
			writerWorker = writer.createJSONArrayWorker();

			/* Misc init */
			appendBatchSize = config.writeInsertBatchSize;
			writeJDBCBadDataBehavior = config.writeJDBCBadDataBehavior;
			// Only ERROR makes type mismatches fail. DISCARD_ROW, DISCARD_CELL and any other
			// setting map to DISCARD_WARNING, under which the verifier returns null for a bad
			// value.
			dataTypeMismatchBehavior = writeJDBCBadDataBehavior == WriteJDBCBadDataBehavior.ERROR ? DataTypeMismatchBehavior.ERROR
					: DataTypeMismatchBehavior.DISCARD_WARNING;
			jsonObjectBuffer = new JSONArray(appendBatchSize);
			offset = numRowsWithFailedCells = numRowsFailed = numRowsEmitted = 0;

			/* Now get all the dataset's columns, except the partitioning dimensions */
			schemaColumns = schema.getColumns().stream()
					.filter(sc -> !dimensionValues.containsKey(sc.getName())) // exclude dimensions
					.collect(Collectors.toList());
			columns = schemaColumns.stream()
					.map(sc -> columnFactory.column(sc.getName()))
					.collect(Collectors.toList());
		}

		@Override
		public void emitRow(Row row) throws Exception {
			boolean allTypesOk = true;

			/* Build a JSON object for this row instead of using ordered JSONArrays */
			JSONObject jsonObject = new JSONObject();

			/* Add dimension values in case of partitioned output (otherwise this map is empty, so it's no-op) */
			for (Entry<String, Object> dimension : dimensionValues.entrySet()) {
				jsonObject.put(dimension.getKey(), dimension.getValue());
			}

			// Under DISCARD_ROW, the break stops at the first bad cell. The half-built object is
			// then dropped, because allTypesOk is false and the behavior is not DISCARD_CELL.
			for (int i = 0; i < schemaColumns.size(); i++) {
				SchemaColumn schemaColumn = schemaColumns.get(i);
				Column column = columns.get(i);
				String value = row.get(column);

				/* If the value is empty, skip the normalization process */
				if (!StringUtils.isBlank(value)) {

					/* Verify the type of the field */
					value = storageTypeVerifier.verify(value, schemaColumn, dataTypeMismatchBehavior, warningsContext, null, true);
					// Under DISCARD_CELL the loop goes on and the null value is written as JSON
					// null, or as an empty array for an ARRAY column.
					if (value == null) { // null means the value must be skipped
						allTypesOk = false;
						if (writeJDBCBadDataBehavior == WriteJDBCBadDataBehavior.DISCARD_ROW) {
							numRowsFailed++;
							break;
						}
					} else {
						value = StorageTypeVerifier.normalize(value, schemaColumn);
					}

					/* For timestamps without time zone, add 'T' in place of the whitespace */
					if (value != null && schemaColumn.getType() == Type.DATETIMENOTZ && value.length() >= 19) {
						value = value.substring(0, 10) + "T" + value.substring(11);
					}
				}

				/* Put column name and value in JSON object. Nested JSON (ARRAY, MAP and OBJECT types) are handled here */
				jsonObject.put(schemaColumn.getName(), convertValueToJSONValue(value, schemaColumn));
			}

			/* Append the row to the JSON array buffer */
			if (allTypesOk || writeJDBCBadDataBehavior == WriteJDBCBadDataBehavior.DISCARD_CELL) {
				jsonObjectBuffer.put(jsonObject);
				// Batches are sent once the buffer is full. With a batch size of 1000, the 1000th
				// row triggers an append at offset 0, and the next full batch goes at offset 1000.
				// A size of 1 or less flushes every row at once.
				if (jsonObjectBuffer.length() >= appendBatchSize) {
					flushJSONObjectBuffer();
				}
				if (!allTypesOk) {
					numRowsWithFailedCells++;
				}
			}

			// Logs after every 10000 rows, counting dropped rows as well.
			if (++numRowsEmitted % 10000 == 0) {
				logStatus();
			}
		}

		@Override
		public void lastRowEmitted() throws Exception {
			boolean failure = false;
			try {
				// Skips the final status line when the last emitRow call has just logged the same
				// counts.
				if (numRowsEmitted % 10000 != 0) {
					logStatus();
				}
				logger.info("Last row emitted");

				// Order matters: leftover rows are appended first, then the stream is finalized
				// and committed, and only then do post-write statements run. Any throwable sets
				// failure, so cleanup gives the connection back as failed before the throwable is
				// rethrown.
				flushJSONObjectBuffer();
				writerWorker.finalizeStream();
				writer.commit(writerWorker);
				SQLConnectionData connData = connShare.getConnectionData();
				SQLUtils.executePostWriteStatements(connData, conn, handler.getDataset());
				logger.info("Write stream committed");
			} catch (Throwable t) {
				failure = true;
				throw t;
			} finally {
				cleanup(failure);
			}
		}

		/**
		 * An empty buffer returns early, so no zero-length append is sent. The offset moves
		 * forward before the buffer is cleared, so the next batch continues right after this one.
		 */
		private void flushJSONObjectBuffer() throws Exception {
			if (jsonObjectBuffer.isEmpty()) {
				return;
			}
			writerWorker.append(jsonObjectBuffer, offset);
			offset += jsonObjectBuffer.length();
			jsonObjectBuffer.clear();
		}

		private void logStatus() {
			logger.infoV("Written rows=%d failedRows=%d rowsWithFailedCells=%d", numRowsEmitted, numRowsFailed, numRowsWithFailedCells);
		}

		@Override
		public void cancel() throws SQLException {
			cleanup(true);
			logger.info("Write stream cancelled");
		}

		/**
		 * Closes the worker, and closes the client only when it was obtained from the
		 * BigQueryConnection rather than the builtin driver. It then gives the connection back.
		 * Setting conn to null stops a later call, such as cancel after lastRowEmitted, from
		 * giving it back a second time.
		 */
		private void cleanup(boolean failure) throws SQLException {
			if (writerWorker != null) {
				writerWorker.close();
			}
			if (conn != null) {
				if (getRawConnectionIfBuiltinDriver() == null && bigQueryClient != null) {
					bigQueryClient.close();
				}
				connShare.give(failure);
				conn = null;
			}
		}

		@Override
		public long writtenBytes() {
			// Returns -1 rather than a byte count.
			return -1;
		}

		/**
		 * Unwraps the taken connection, so it needs init to have set conn. It returns null when a
		 * driver other than the builtin one is in use.
		 */
		private BigQueryJdbcConnection getRawConnectionIfBuiltinDriver() {
			Connection rawConn = conn.getConnectionUnsafe(true);
			return rawConn instanceof BigQueryJdbcConnection ? (BigQueryJdbcConnection)rawConn : null;
		}
	}

	@Override
	public OutputWriter getWriter(WriteMode mode) throws IOException, DKUSecurityException {
		try {
			// A shared connection is used when one was provided through shareSQLConnection.
			// Otherwise a new share is built for this writer.
			SQLConnectionShare connShareToUse = connShare == null ? new SQLConnectionShare(handler.getConnectionData()) : connShare;
			return new BigQuerySQLTableOutputWriter(mode, connShareToUse);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * An ARRAY column becomes an empty array when blank and is parsed otherwise, so "[1,2]" gives
	 * a two-element JSONArray. MAP and OBJECT become JSON null when blank and are parsed
	 * otherwise, and bad JSON throws a JSONException. Every other type keeps the string as it is.
	 */
	private Object convertValueToJSONValue(String value, SchemaColumn column) {
		Object jsonValue;
		switch (column.getType()) {
		case ARRAY: {
			jsonValue = StringUtils.isBlank(value) ? new JSONArray() : new JSONArray(value);
			break;
		}
		case MAP:
		case OBJECT: {
			jsonValue = StringUtils.isBlank(value) ? JSONObject.NULL : new JSONObject(value);
			break;
		}
		default: {
			// null value json must use the special JSONObject.NULL object to not be omitted
			jsonValue = value == null ? JSONObject.NULL : value;
			break;
		}
		}
		return jsonValue;
	}

	/**
	 * Shared by the constructor-time checks and every writer instance.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql");
}
