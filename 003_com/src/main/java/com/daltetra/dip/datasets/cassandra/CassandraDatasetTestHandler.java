/*
 * Tests a Cassandra dataset against its cluster and reports the outcome in a TestResult. test
 * first computes a suggested dataset name. It then acquires a cluster connection, lists the
 * keyspace tables and, when a table is configured and exists, compares its schema with the dataset
 * schema using the managed or external check. Unless only the connection was requested, it clears
 * the dataset schema, samples rows through a freshly built handler, infers types and stores them
 * as a preview. testSchemaConsistency runs a full test and turns a schema mismatch into a fatal
 * warning. Any acquired connection is released in a finally block.
 */
package com.daltetra.dip.datasets.cassandra;

import com.daltetra.dip.connections.CassandraUtil;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.TableMetadata;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.exceptions.DriverException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The DatasetHandler passed in belongs to this object and is closed by close().
 */
public class CassandraDatasetTestHandler implements DatasetTestHandler {

	@Autowired
	private DatasetsDAO dao;
	
	@Autowired
	private TransactionService transactionService;
	
	protected final Dataset dataset;
	protected final AuthCtx authCtx;
	protected DatasetHandler handler;

	public CassandraDatasetTestHandler(AuthCtx authCtx, Dataset dataset, DatasetHandler handler) {
		this.authCtx = authCtx;
		this.dataset = dataset;
		this.handler = handler;		
	}

	@Override
	public void close() throws IOException {
		if (handler != null) {
			try {
				handler.close();
			} finally {
				// Nulling in finally makes a second close() a no-op, even when the first
				// handler.close() threw.
				handler = null;
			}
		}
	}
	
	/**
	 * Fields keep their Java defaults (false or null) when the step that sets them is not reached
	 * or fails.
	 */
	public static class TestResult {
		public boolean testedConnectionOnly;
		public String suggestedName;
		public boolean connectionOK;
		public String connectionErrorMsg;
		public List<String> tableList;
		public boolean tableExists;
		public Schema tableSchema;
		public boolean schemaMatchesTable;
		public String schemaMismatchMsg;
		public String previewErrorMsg;
		public SerializedMemTableSimple preview;
	}
	
	
	
	public TestResult test(boolean connectionOnly) throws Exception {
		assert dataset.getType().equals(AbstractCassandraDatasetHandler.META.getType());		
		AbstractCassandraDatasetHandler.Config config = dataset.getParamsAs(AbstractCassandraDatasetHandler.Config.class);		

		logger.info("Testing, dataset = " + dataset.getName() + " connectionOnly = " + connectionOnly);
		
		TestResult result = new TestResult();
		// Starts true and is only cleared just before the preview is gathered, so every early
		// return reports a connection-only test.
		result.testedConnectionOnly = true;

		// Always compute a suggested name, even if connection errors

		try (DatasetHandler dhForName = DatasetHandlerFactory.build(authCtx, dataset)) {
			// Computed before any connection attempt, so the name is present even when the
			// connection fails.
			result.suggestedName = DatasetInspector.slufigyAndUnicize(
					dataset.getProjectKey(), dhForName.suggestName(),
					dao, transactionService);

		}
		
		// A blank connection only records a message. The acquire below still runs, and a
		// DriverException it raises replaces this message.
		if (StringUtils.isBlank(config.connection)) {
			result.connectionErrorMsg = String.format("Missing connection for dataset %s", dataset.getName());
		}
		
		CassandraUtil.ClusterConnection dbConn = null;
		try {
			try {
				dbConn = CassandraUtil.acquireConnection(authCtx, config.connection);
				List<String> tableList = new ArrayList<>();
				for (TableMetadata tableMeta : dbConn.getKeyspaceMetadata().getTables()) {
					tableList.add(tableMeta.getName());
				}
				result.tableList = tableList;
				result.connectionOK = true;
	
				if (! StringUtils.isBlank(config.table)) {				
					logger.info("Checking table: " + config.table);
					// The table name is quoted before the metadata lookup, and null means the
					// table was not found.
					TableMetadata tableMeta = dbConn.getKeyspaceMetadata().getTable(CassandraUtil.quote(config.table));
				
					if (tableMeta != null) {
						result.tableExists = true;
						
						Schema sch = CassandraUtil.getSchemaFromTable(tableMeta);				
						result.tableSchema = new Schema(sch);
						
						// A null or column-less dataset schema leaves schemaMatchesTable false and
						// records this text as the mismatch.
						if (dataset.getSchema() == null || dataset.getSchema().getColumns().size() == 0) {
							result.schemaMismatchMsg = "dataset has no schema";
						} else {
							try {
								if (dataset.isManaged()) {
									CassandraUtil.checkManagedTableSchema(tableMeta, dataset.getSchema());
								} else {
									CassandraUtil.checkExternalTableSchema(tableMeta, dataset.getSchema());
								}
								result.schemaMatchesTable = true;
							} catch (IllegalArgumentException e) {
								result.schemaMismatchMsg = e.getMessage();
							}
						}						
					}
				}				
			} catch (DriverException e) {
				result.connectionErrorMsg = e.getMessage();
				logger.warn("Server connection failed for connection " + config.connection + " : " + e.getMessage());
				return result;
			}
			
			if (connectionOnly || !result.tableExists) {
				return result;
			} 
			
			result.testedConnectionOnly = false;
		
			logger.info("Gathering table preview");
			// preview the table's own columns, without the dataset schema
			dataset.setSchema(null);
			
			try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
				// Assumes the factory returns a RowOrientedDatasetHandler for this dataset;
				// otherwise a ClassCastException propagates out of test.
				RowsInputSplit split = ((RowOrientedDatasetHandler)dh).getSampleSplit();
		
				MemTable mt  = new MemTable();
				if (split != null) {
					// The sample is capped by an ExtractionLimit of 100. A null split leaves the
					// MemTable empty, giving a preview with no rows.
					split.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(100), null, null);
				}
				inferer.processFullAuto(null, mt);
		
				SerializedMemTableSimple smt = new SerializedMemTableSimple();
				// Serializes every sampled row, from index 0 to nrows().
				smt.fromMemTable(mt, 0, mt.nrows());
						
				result.preview = smt;
			} catch (DriverException e) {
				logger.warn("Failed to get preview for table " + config.table + " : " + e.getMessage());
				result.previewErrorMsg = e.getMessage();				
			} catch (IllegalArgumentException e) {
				logger.warn("Failed to process table " + config.table + " : " + e.getMessage());
				result.previewErrorMsg = e.getMessage();				
			}			
			return result;
		} finally {
			if (dbConn != null) {
				CassandraUtil.releaseConnection(dbConn);
			}
		}
	}

	/**
	 * Maps a full test(false) onto a schema-consistency result whose handling type is always
	 * FIXED_TYPE_AND_SCHEMA.
	 */
	@Override
	public SchemaConsistencyResult testSchemaConsistency() throws Exception {
		SchemaConsistencyResult ret = new SchemaConsistencyResult();
		TestResult result = test(false);
		
		ret.empty = !result.tableExists;
		ret.result = new SchemaDetection.SchemaDetectionResult();
		ret.result.type = SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
		// Example: the table exists but the dataset schema is empty, so schemaMatchesTable is
		// false and the result is FATAL with reason "dataset has no schema" and the table schema
		// as the new schema. A missing table only sets empty.
		if (!ret.empty && !result.schemaMatchesTable) {
			ret.result.setWarningLevel(SchemaDetection.WarningLevel.FATAL);
			ret.result.textReasons.add(result.schemaMismatchMsg);
			ret.result.newSchema = result.tableSchema;
			ret.result.detectedSchema = result.tableSchema;
		}
		return ret;
	}
	
	private static final Pattern validNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

	@Override
	public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
		InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
		// With both anchors, find() acts as a full match. "t1_data" passes, while "1data" or
		// "my-data" produce the warning.
		if (!validNamePattern.matcher(newDatasetName).find()) {
			ret.withWarning(DatasetCodes.WARN_DATASET_UNSAFE_NAME, "Cassandra dataset names should be alphanumeric and starting with a letter");
		}
		return ret;
	}
	
	/**
	 * A single inferrer instance is shared by every test() call on this object.
	 */
	private TypeInferrer2 inferer = new TypeInferrer2();
	private static DKULogger logger = DKULogger.getLogger("dku.cassandra");

}
