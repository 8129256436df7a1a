/*
 * Writes dataset rows into a Cassandra table using asynchronous prepared INSERTs. CassandraOutput
 * holds the dataset, its config and the target partition, and getWriter builds a
 * CassandraOutputWriter, which acquires a cluster connection. init must run before emitRow: it
 * checks or creates the managed table, prepares the INSERT and clears the table or the target
 * partition when required. emitRow binds each row and sends it asynchronously, with a semaphore
 * capping the queries in flight. Callbacks on a single executor thread count successes and
 * failures. lastRowEmitted waits for all pending queries and releases the connection, while cancel
 * stops the callback thread and releases it too.
 */
package com.daltetra.dip.datasets.cassandra;

import com.daltetra.dip.connections.CassandraUtil;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.BoundStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ColumnDefinitions;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.PreparedStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ResultSet;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ResultSetFuture;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.TableMetadata;
import com.daltetra.dss.shadelibcassandra.com.google.common.util.concurrent.FutureCallback;
import com.daltetra.dss.shadelibcassandra.com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CassandraOutput implements Output {

	private AbstractCassandraDatasetHandler handler;
	private Dataset dataset;
	private Partition targetPartition;
	private ConnectionsDAO connectionsDAO;
	private AbstractCassandraDatasetHandler.Config config;
	
	protected static DKULogger logger = DKULogger.getLogger("dku.cassandra");	

	public CassandraOutput(
			AbstractCassandraDatasetHandler handler,
			Dataset dataset, 
			Partition targetPartition,
			ConnectionsDAO connectionsDAO) {

		assert dataset.getType().equals(AbstractCassandraDatasetHandler.META.getType());
		
		this.handler = handler;
		this.dataset = dataset;
		
		this.config = dataset.getParamsAs(AbstractCassandraDatasetHandler.Config.class);		
		this.targetPartition = targetPartition;
		this.connectionsDAO = connectionsDAO;

		// These asserts only run with assertions enabled: partitioned datasets need a partitioning
		// column, and managed ones also need a spread of at least 1.
		if (dataset.getPartitioningSchema().isPartitioned()) {
			assert config.partitioningColumn != null;
			if (dataset.isManaged()) {
				assert config.partitionSpread >= 1;
			}			
		}		
	}
	
	@Override
	public OutputWriter getWriter(WriteMode mode) throws IOException {
		// APPEND fails with an IllegalArgumentException; every other mode gets a writer.
		if (mode == WriteMode.APPEND) {
			throw new IllegalArgumentException("APPEND mode is not supported for Cassandra");
		}
		
		try {
			return new CassandraOutputWriter(connectionsDAO);
		} catch (DKUSecurityException e) {
			throw new IOException("Failed to create writer", e);
		}
	}

	public class CassandraOutputWriter extends OutputWriter {

		private CassandraUtil.ClusterConnection dbConn;
		private ColumnFactory cf;
		private List<SchemaColumn> schemaColumns;
		private SchemaColumn partitioningColumn;
		/**
		 * Stays 0 unless the dataset is managed and partitioned. A value of 0 disables the spread
		 * column, and random is only created when the spread is positive.
		 */
		private int partitionSpread;
		private Random random;

		private PreparedStatement ps;
		private long totalRows = 0;
		/**
		 * Atomic because the callbacks update these counters on the executor thread while emitRow
		 * reads them on the writer thread.
		 */
		private AtomicLong insertedRows = new AtomicLong(0);
		private AtomicLong failedRows = new AtomicLong(0);

		/**
		 * Defaults to true, so the table or partition is cleared before writing. It is turned off
		 * when init has just created the table, and for external partitioned datasets it comes
		 * from the config.
		 */
		private boolean deleteBeforeWrite = true;
		private long maxPrintErrors = 100;

		private int maxQueries = 500;
		/**
		 * Each sent statement takes one permit and its callback returns it, so at most maxQueries
		 * (500) inserts are in flight.
		 */
		private Semaphore availableQueries = new Semaphore(maxQueries);
		private ExecutorService asyncQueryExecutor = Executors.newSingleThreadExecutor();

		private FutureCallback<ResultSet> asyncQueryHandler = new FutureCallback<ResultSet>() {
			@Override
			public void onSuccess(ResultSet result) {
				insertedRows.incrementAndGet();
				// The permit is released on success and on failure alike; a lost permit would
				// leave lastRowEmitted blocked forever.
				availableQueries.release();
			}

			@Override
			public void onFailure(Throwable t) {				
				long failed = failedRows.incrementAndGet();
				availableQueries.release();
				// Only the first maxPrintErrors (100) failures are logged, with a notice at
				// exactly the 100th. The counter is shared with row-building failures in emitRow.
				if (failed <= maxPrintErrors) {
					logger.warn("Failed to insert Cassandra row", t);
					if (failed == maxPrintErrors) {
						logger.warn("Too many errors, stop reporting");
					}
				} 				
			}
		};
		
		public CassandraOutputWriter(ConnectionsDAO connectionsDAO) throws IOException, DKUSecurityException {
			logger.info("Connecting to cluster, connection=" + config.connection);
			dbConn = CassandraUtil.acquireConnection(handler.authCtx, config.connection);

			if (dataset.getPartitioningSchema().isPartitioned()) {
				if (dataset.isManaged()) {
					this.partitionSpread = config.partitionSpread;
					if (partitionSpread > 0) {
						this.random = new Random();
					}
				} else {
					// external partitioned datasets take the delete setting from the config
					this.deleteBeforeWrite = config.deleteBeforeWrite;
				}
			}
						
			// The job context is captured on the constructing thread and installed on the callback
			// thread, which is named "CASSANDRA-" followed by its thread id.
			JobContext jobContext = JobContext.getCurrentJobContext();
			asyncQueryExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable r) {
					return new Thread() {
						@Override
						public void run() {
							Thread.currentThread().setName("CASSANDRA-" + Thread.currentThread().getId());
							JobContext.setJobContext(jobContext);
							r.run();
						}
					};
				}
			});						
		}

		@Override
		public void init(ColumnFactory cf) {			
			this.cf = cf;
						
			// A null or column-less schema aborts init, because every INSERT column is taken from
			// it.
			if ((dataset.getSchema() == null) || (dataset.getSchema().getColumns().size() == 0)) {
				throw ErrorContext.iaef("Dataset %s has no schema, cannot write", dataset.getName());				
			}
			schemaColumns = dataset.getSchema().getColumns();
			
			// For managed datasets a mismatching table is dropped and recreated. On a partitioned
			// dataset a mismatch throws an Error instead, and the table is kept.
			if (dataset.isManaged()) {
				logger.info("Checking table");				
				TableMetadata tableMeta = dbConn.getKeyspaceMetadata().getTable(CassandraUtil.quote(config.table));				
				if (tableMeta != null) {
					try {
						CassandraUtil.checkManagedTableSchema(tableMeta, dataset.getSchema());
					} catch (IllegalArgumentException e) {
						logger.warn("table schema mismatch: " + e.getMessage());
						if (config.partitioningColumn != null) {
							throw new Error("table schema mismatch on partitioned dataset: " + config.table);
						}
						logger.info("dropping table");
						dbConn.getSession().execute("DROP TABLE " + CassandraUtil.quote(config.table));
						tableMeta = null;
					}
				}
				if (tableMeta == null) {
					logger.info("creating table: " + config.table);				
					String cql = handler.createTableCommand(false);
					logger.debug("Sending cql: " + cql);
					dbConn.getSession().execute(cql);					
					// The table was just created empty, so the delete step is skipped.
					deleteBeforeWrite = false;
				}				
			}		
							
			// Example: a managed dataset with columns a and b and spread 4 yields columns _dssId,
			// a, b, _dssSpread with values now(), ?, ?, ?. That is three bind variables, because
			// now() is not a bind variable.
			StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			if (dataset.isManaged()) {
				sb1.append(CassandraUtil.quote("_dssId"));
				sb2.append("now()");
			}
			for (SchemaColumn sc: schemaColumns) {
				// Testing sb2 rather than sb1 puts a comma after the managed now() entry, and
				// leaves no leading comma for external datasets.
				if (sb2.length() > 0) {
					sb1.append(',');
					sb2.append(',');					
				}
				String colName = sc.getName();
				// Remembered so that emitRow writes the partition id into this column instead of
				// the row value.
				if (colName.equals(config.partitioningColumn)) {
					partitioningColumn = sc;
				}				
				sb1.append(CassandraUtil.quote(colName));
				sb2.append('?');												
			}
			
			if (partitionSpread > 0) {
				sb1.append(',');
				sb1.append(CassandraUtil.quote("_dssSpread"));
				sb2.append(',');
				sb2.append('?');								
			}
			
			String insertCQL = "INSERT INTO " + CassandraUtil.quote(config.table) + "(" + sb1 + ") VALUES (" + sb2 + ")";
			logger.debug("Preparing cql: " + insertCQL);				
			ps = dbConn.prepare(insertCQL);
			ColumnDefinitions colDefs = ps.getVariables();

			// The bind count must equal the schema columns plus one when a spread column is
			// present. Otherwise the column indexes used in emitRow would be wrong.
			if (colDefs.size() != (schemaColumns.size() + ((partitionSpread > 0 ? 1 : 0)))) {
				throw ErrorContext.iaef("prepared query column number %d does not match schema column number %d",
						colDefs.size(), schemaColumns.size());
			}
			
			if (deleteBeforeWrite) {
				if (config.partitioningColumn == null) {
					logger.info("Deleting table contents: " + config.table);
					String cql = "TRUNCATE " + CassandraUtil.quote(config.table);
					logger.debug("Sending cql: " + cql);
					dbConn.getSession().execute(cql);							
				} else {
					logger.info("Deleting partition contents for table " + config.table + " partition=" + targetPartition.id());
					// Only the partition id is bound, at index 0.
					String cql = "DELETE FROM " + CassandraUtil.quote(config.table) + " WHERE " + CassandraUtil.partitionFilterTerm(config.partitioningColumn, partitionSpread);
					logger.debug("Preparing cql: " + cql);				
					BoundStatement st1 = dbConn.prepare(cql).bind();
					CassandraUtil.setCassandraValue(st1, 0, targetPartition.id());					
					dbConn.getSession().execute(st1);					
				}				
			}			
		}

		@Override
		public void emitRow(Row row) throws Exception {
			// Counts every row received, including rows that fail to build.
			totalRows++;
			
			BoundStatement st = ps.bind();			
			try {
				for (int i = 0; i < schemaColumns.size(); i++) {
					SchemaColumn sc = schemaColumns.get(i);
					// Schema index i doubles as the bind index, because the managed _dssId takes
					// no bind variable.
					String val = (sc == partitioningColumn) ? targetPartition.id() : row.get(cf.column(sc.getName()));
						
					if (val != null) {
						CassandraUtil.setCassandraValue(st, i, val);
					} else {
						st.setToNull(i);
					}
				}
			} catch (Exception e) {				
				long failed = failedRows.incrementAndGet();
				if (failed <= maxPrintErrors) {
					logger.warn("Failed to build Cassandra row", e);
					if (failed == maxPrintErrors) {
						logger.warn("Too many errors, stop reporting");
					}
				} 				
				return;
			}			
			
			if (partitionSpread > 0) {
				// The spread value goes in the slot after the schema columns and is drawn from 0
				// to partitionSpread - 1; for example, a spread of 4 gives 0 to 3.
				st.setInt(schemaColumns.size(), random.nextInt(partitionSpread));
			}								
			
			// Blocks the writer while 500 queries are still pending.
			availableQueries.acquire();
			ResultSetFuture future = dbConn.getSession().executeAsync(st);
			Futures.addCallback(future, asyncQueryHandler, asyncQueryExecutor);			
			
			// Logs progress every 10000 rows received.
			if (totalRows % 10000 == 0) {
				logger.info("Processed " + totalRows + " rows, appended=" + insertedRows.get() 
					+ " errors=" + failedRows.get());
			}			
		}

		@Override
		public void lastRowEmitted() throws Exception {
			logger.info("Done processing " + totalRows + 
					" rows, waiting for pending queries to complete");
			// Taking all 500 permits waits until every pending query's callback has run. The
			// shutdown and await then let queued callbacks finish before the counters are read.
			availableQueries.acquire(maxQueries);
			asyncQueryExecutor.shutdown();			
			asyncQueryExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			logger.info("Processed " + totalRows + " rows, appended=" + insertedRows.get() + " errors=" + failedRows.get());
			if (failedRows.get() > 0) {
				logger.warn("Errors were encountered on " + failedRows.get() + " rows");
			}
			CassandraUtil.releaseConnection(dbConn);			
		}

		@Override
		public long writtenBytes() throws IOException {
			// Bytes are not tracked, so this is always 0.
			return 0;
		}

		@Override
		public void cancel() throws Exception {
			logger.info("Aborting");
			// Interrupts the callback thread and waits at most one second. Queries still in flight
			// are not awaited before the connection is released.
			asyncQueryExecutor.shutdownNow();
			asyncQueryExecutor.awaitTermination(1, TimeUnit.SECONDS);
			logger.warn("Aborted: processed " + totalRows + " rows, appended=" + insertedRows.get() 
			+ " errors=" + failedRows.get());			
			CassandraUtil.releaseConnection(dbConn);
		}		
	}
}
