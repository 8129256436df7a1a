/*
 * Writes rows of a SQL table dataset into a PostgreSQL-compatible database through COPY FROM
 * STDIN, feeding the driver's copy API with CSV text. Each writer's init takes a connection from a
 * share and has the dialect drop or create the table or partition. It then runs the pre-write
 * statements and starts a background thread that runs copyIn over a pipe. emitRow formats each row
 * as one CSV line into the pipe, and partitioning columns take the target partition's value
 * instead of the row's. lastRowEmitted closes the pipe, waits for the thread, runs post-write
 * statements and returns the connection; cancel closes the pipe and returns the connection as
 * failed. A copy-thread exception is kept in a volatile field and rethrown on the caller's thread,
 * and calls must run init first, then emitRow, then lastRowEmitted or cancel.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.RecordContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Fast output path for postgres and postgres-like, using the COPY FROM STDIN mode,
 * streaming rows as CSV through the JDBC driver's copy API
 * 
 * Only handles SQLTable datasets (not SQLQuery)
 *
 */
public class PGCopySQLTableOutput implements Output, CanShareSQLConnection {
    /**
     * Source of the meta checked when choosing the COPY escape, the auth context, the resolved
     * catalog/schema/table and the connection data.
     */
    private final AbstractSQLTableDatasetHandler handler;
    private final Dataset dataset;
    private final Partition targetPartition;
    /**
     * Dimension name to SQL string for that dimension in targetPartition, filled once by the
     * constructor; a dimension the partition lacks maps to null, and the map stays empty for an
     * unpartitioned target.
     */
    private final Map<String, String> targetPartitionValues = Maps.newHashMap();
    private final SQLConnectionProvider.SQLConnectionData connData;
    /**
     * Chooses cell checking in emitRow: DISCARD_CELL and ERROR run the storage type verifier, and
     * any other value, including the NOVERIFY_ERROR default, writes cells unverified.
     */
    private final PostgreSQLDialect.PostgreSQLDatasetConfig.WriteWithCopyBadDataBehavior writeWithCopyBadDataBehavior;
    
    private final WarningsContext warnContext;
    /**
     * Set by shareSQLConnection; while null, getWriter builds a fresh share for each writer.
     */
    private CanShareSQLConnection.SQLConnectionShare connectionShare;
    
    /**
     * Forwards close, flush and each char-array write unchanged to the wrapped writer; it sits
     * between the BufferedWriter and the UTF-8 encoder on the pipe.
     */
    public class Tee extends Writer {

        private Writer wr;
        
        public Tee(Writer wr) {
            this.wr = wr;
        }
        
        @Override
        public void close() throws IOException {
            wr.close();
        }

        @Override
        public void flush() throws IOException {
            wr.flush();
        }

        @Override
        public void write(char[] text, int start, int end) throws IOException {
            wr.write(text, start, end);
        }
    }
    
    /**
     * One writer per getWriter call; its fields hold the state of a single COPY from init to
     * lastRowEmitted or cancel.
     */
    private class PGCopySQLTableOutputWriter extends OutputWriter {

        private WriteMode writeMode;
        private SQLConnectionProvider.SQLConnectionWrapper conn;
        /**
         * The caller's thread writes into pos through wr, and the copy thread reads pis; a java.io
         * pipe needs distinct reader and writer threads, and writes block while its buffer is full
         * until copyIn drains it.
         */
        private PipedInputStream pis;
        private PipedOutputStream pos;
        
        private Writer wr;
        /**
         * Volatile so emitRow and lastRowEmitted on the caller's thread see the exception stored
         * by the copy thread.
         */
        private volatile Exception writingThreadFailure;
        private Thread writingThread;
        private List<Column> columns = new ArrayList<>();
        private List<SchemaColumn> schemaColumns = new ArrayList<>();
        /**
         * Schema column position to dimension name; positions found here are written from
         * targetPartitionValues rather than from the row.
         */
        private Map<Integer,String> partitioningColumnIndices = Maps.newHashMap();
        /**
         * Carries the current 1-based row number to the verifier for its warnings.
         */
        private RecordContext rc = new RecordContext();
        private StorageTypeVerifier storageTypeVerifier = new StorageTypeVerifier();
        
        private CanShareSQLConnection.SQLConnectionShare connectionShare;
        
        private ComputeResourceUsage cru;
        
        PGCopySQLTableOutputWriter(WriteMode mode, CanShareSQLConnection.SQLConnectionShare connectionShare) {
            this.writeMode = mode;
            this.connectionShare = connectionShare;
        }
        
        /**
         * Builds the COPY statement for the resolved catalog, schema and table. In SQL the first
         * branch reads ESCAPE '\' and the second ESCAPE '\\', because Java halves each backslash
         * pair in the literals.
         */
        private String createCopyStatement(final SQLDialect dialect) {
            final boolean isYellowBrick = "Yellowbrick".equalsIgnoreCase(dialect.getId()) && handler.getMeta() == BuiltinSQLDatasets.JDBC_META;
            // True only for the GREENPLUM_META handler whose dialect id is non-blank and ends with
            // "5".
            final boolean isGreenplum5 = handler.getMeta() == BuiltinSQLDatasets.GREENPLUM_META && StringUtils.isNotBlank(dialect.getId()) 
                    && dialect.getId().endsWith("5");
            if (handler.getMeta() == BuiltinSQLDatasets.POSTGRESQL_META 
                    || handler.getMeta() == BuiltinSQLDatasets.ALLOYDB_META
                    || handler.getMeta() == BuiltinSQLDatasets.DATABRICKS_LAKEBASE_META 
                    || isYellowBrick 
                    || isGreenplum5
                )
                // PostgreSQL and compatible targets: single backslash as escape character
                return "COPY " 
                        + dialect.getQuotedTableFullName(handler.resolvedAbstractConfig.catalog, handler.resolvedAbstractConfig.schema, handler.resolvedAbstractConfig.table)
                        + " FROM STDIN WITH CSV QUOTE '\"' ESCAPE '\\'";
            else
                // Other targets: doubled backslash as escape character
                return "COPY " 
                        + dialect.getQuotedTableFullName(handler.resolvedAbstractConfig.catalog, handler.resolvedAbstractConfig.schema, handler.resolvedAbstractConfig.table)
                        + " FROM STDIN WITH CSV QUOTE '\"' ESCAPE '\\\\'";
        }

        @Override
        public void init(ColumnFactory cf) throws Exception {
            
            SQLConnectionProvider.SQLConnectionData dataSet = connectionShare.getConnectionData();
            
            // The connection is held by this writer until lastRowEmitted or cancel hands it back
            // to the share.
            conn = connectionShare.take(handler.getAuthCtx(), handler.getDataset().getProjectKey());
            SQLDialect dialect = dataSet.getDialect();
            final InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            // Runs before COPY starts, so the target table or partition exists per writeMode; any
            // messages become one warning, joined by newlines.
            dialect.dropIfNeededAndCreateTableOrPartition(handler.getAuthCtx(), dataSet, conn, dataset, targetPartition, writeMode, messages);
            if (!messages.isEmpty()) {
                warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
            }
            
            SQLUtils.executePreWriteStatements(dataSet, conn, dataset);
            
            
            // The unwrapped JDBC connection is needed because the copy API is looked up by
            // reflection on its concrete class; a driver without getCopyAPI makes getMethod throw
            // NoSuchMethodException here, before any pipe or thread exists.
            Connection c = conn.getConnectionUnsafe(true);
            Object copyManager;
            final Method copyInMethod;
            // The copy API and its copyIn method are reached by reflection on the driver's connection
            copyManager = c.getClass().getMethod("getCopyAPI").invoke(c);
            copyInMethod = copyManager.getClass().getMethod("copyIn", String.class, InputStream.class);
         
            pis = new PipedInputStream();
            pos = new PipedOutputStream(pis);
            // Rows are encoded as UTF-8 and buffered before reaching the pipe, so characters may
            // sit in the BufferedWriter until a flush or close.
            wr = new BufferedWriter(new Tee(new OutputStreamWriter(pos, "utf8")));
            
            final String copySQL = createCopyStatement(dialect);
            // Resource tracking starts with the COPY text before the thread starts; emitRow and
            // lastRowEmitted then update it.
            cru = SQLComputeResourceUsage.startSQLQuery(conn, copySQL, true);
            
            // copyIn blocks reading pis until pos is closed, which gives it end of stream. On
            // error it stores the exception and closes pis, so the caller's next write into pos
            // throws IOException instead of blocking on a full pipe.
            writingThread = new Thread() {
                public void run() {
                    try {
                        copyInMethod.invoke(copyManager, copySQL, pis);
                    } catch (Exception e) {
                        logger.error("Copy thread failed", e);
                        writingThreadFailure = e;
                        IOUtils.closeQuietly(pis);
                    }
                };
            };
            writingThread.start();
            final Set<String> partitioningColumnNames = Sets.newHashSet();
            if (dataset.getPartitioningSchema().isPartitioned())
            {
                partitioningColumnNames.addAll(dataset.getPartitioningSchema().getDimensionNames());
            }
            // columns, schemaColumns and the keys of partitioningColumnIndices share schema order.
            // For schema (id, day, value) partitioned by day, partitioningColumnIndices becomes
            // {1: "day"}.
            for (SchemaColumn sc : dataset.getSchema().getColumns()) {
                if (partitioningColumnNames.contains(sc.getName()))
                    partitioningColumnIndices.put(columns.size(), sc.getName());
                columns.add(cf.column(sc.getName()));
                schemaColumns.add(sc);
            }
            
        }
        
        /**
         * Row counters for progress logs and resource tracking; rowsWithFailedCells grows by one
         * for each discarded cell.
         */
        int totalRows = 0;
        int rowsWithFailedCells = 0;
        @Override
        public void emitRow(Row row) throws Exception {
            // Reports a copy failure before writing anything more; a failure that happens later
            // shows up as an IOException caught below.
            if (writingThreadFailure != null) {
                logger.error("Background thread failed, aborting");
                throw writingThreadFailure;
            }
            cru.setUpdateCheckingIfMissing(SQLComputeResourceUsage.getUpdateChecking());
            try {
                rc.setLine(totalRows + 1);
                for (int col = 0; col < columns.size(); col++) {
                    // Fields are comma-separated and each row ends with '\n'; example row (1, "a")
                    // becomes 1,a followed by a newline.
                    if (col > 0)
                        wr.write(',');
                    
                    if (partitioningColumnIndices.containsKey(col)) {
                    	CSVOutputFormatter.appendUNIXStyle(wr, targetPartitionValues.get(partitioningColumnIndices.get(col)), ',', '"', '\\');
                    } else {
                        Column column = columns.get(col);
                        String v = row.get(column);
                        // True for null, empty or whitespace-only input, so a blank original cell
                        // never counts as discarded.
                        boolean wasNull = StringUtils.isBlank(v);
                        
                       
                        if (writeWithCopyBadDataBehavior == PostgreSQLDialect.PostgreSQLDatasetConfig.WriteWithCopyBadDataBehavior.DISCARD_CELL) {
                            v = storageTypeVerifier.verify(v, schemaColumns.get(col), StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING, warnContext, rc, true);
                            // A cell that was non-blank but that the verifier turned blank counts
                            // as discarded.
                            if (StringUtils.isBlank(v) && !wasNull)
                                rowsWithFailedCells++;
                        } else if (writeWithCopyBadDataBehavior == PostgreSQLDialect.PostgreSQLDatasetConfig.WriteWithCopyBadDataBehavior.ERROR) {
                            v = storageTypeVerifier.verify(v, schemaColumns.get(col), StorageTypeVerifier.DataTypeMismatchBehavior.ERROR, warnContext, rc, true);
                        }
                        // Normalization runs in every mode, after any verification.
                        v = StorageTypeVerifier.normalize(v, schemaColumns.get(col));
                        if (v==null || v.isEmpty()) {// treat empty in same way as NULL
                            CSVOutputFormatter.appendUNIXStyle(wr, "", ',', '"', '\\');
                        } else {
                        	CSVOutputFormatter.appendUNIXStyle(wr, v, ',', '"', '\\');
                        }
                    }
                }
                wr.write('\n');
                totalRows++;
                
                // Every 10,000 rows (at 10000, 20000 and so on) the running count goes to resource
                // tracking and to the log.
                if (totalRows % 10000 == 0) {
                    cru.updateInsertedRowCountAndCheck(totalRows);
                    logger.infoV("Written rows=%d rowsWithFailedCells=%d", totalRows, rowsWithFailedCells);
                }
                
            } catch (IOException e) {
                // A write that failed because the copy thread closed the pipe rethrows the
                // thread's own exception, the root cause, instead of the pipe error.
                if (writingThreadFailure != null) {
                    logger.error("Background thread failed, aborting");
                    throw writingThreadFailure;
                }
                throw e;
            }
        }
        
        @Override
        public long writtenBytes() throws IOException {
            return 0L;
        }

        @Override
        public void lastRowEmitted() throws Exception {
            // Tracking is marked complete with the row count before the pipe is closed.
            cru.reportCompleteWithRowCount(totalRows);
            try {
                // Closing wr flushes the last buffered rows and closes pos, which ends copyIn's
                // input. If that fails, pos is closed quietly and the thread is joined; the
                // IOException is rethrown only when the thread recorded no failure, otherwise the
                // thread's exception is thrown below.
                wr.close();
            } catch (IOException e) {
                IOUtils.closeQuietly(pos);
                writingThread.join();
                if (writingThreadFailure == null)
                    throw e;
            }
            pos.close();
            // After the join, copyIn has returned, so writingThreadFailure can no longer change.
            writingThread.join();
            if (writingThreadFailure != null) {
                logger.error("Copy failed", writingThreadFailure);
                // On a copy failure the connection is rolled back and closed here.
                SQLUtils.unsafeRollbackAndClose(conn);
                throw writingThreadFailure;
            }
            logger.info("Copy done, copied " + totalRows + " records");

            // Post-write statements run only after COPY succeeded, using the handler's connection
            // data captured in the constructor.
            SQLUtils.executePostWriteStatements(connData, conn, dataset);

            boolean failed = false;
            // false marks success for the share; conn is nulled so a later cancel does not give it
            // back twice.
            connectionShare.give(failed);
            conn = null;

            logger.info("Transaction done, copied " + totalRows + " records");
        }
        
        @Override
        public void cancel() throws Exception {
            if (cru != null)
                cru.reportCompleteNoFail();
            logger.info("Aborting transaction");
            if (pos != null)
                pos.close();
            if (writingThread != null)
                writingThread.join();
            if (conn != null) {
                boolean failed = true;
                connectionShare.give(failed);
                conn = null;
            }
        }
    }
    
    public PGCopySQLTableOutput(
            AbstractSQLTableDatasetHandler handler,
            Dataset outputDatast,
            Partition targetPartition,
            WarningsContext warnContext) throws Exception {
        super();
        this.handler = handler;
        // The assert runs only when assertions are enabled; the two checks after it always run.
        assert DatasetInspector.isSQL(outputDatast);
        if (outputDatast.getSchema() == null)
            throw ErrorContext.iaef("Cannot write to a SQLTable dataset with no schema: %s", outputDatast.getName());
        if (!DatasetInspector.isSQLTable(outputDatast))
            throw ErrorContext.iaef("Cannot write to a SQL dataset in 'query' mode: %s", outputDatast.getName());
        this.dataset = outputDatast;
        this.targetPartition = targetPartition;
        
        this.connData = handler.getConnectionData();
        
        // Only a PostgreSQL dataset config carries a bad-data setting; any other config falls back
        // to NOVERIFY_ERROR.
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        if (config instanceof PostgreSQLDialect.PostgreSQLDatasetConfig) {
            writeWithCopyBadDataBehavior = ((PostgreSQLDialect.PostgreSQLDatasetConfig)config).writeWithCopyBadDataBehavior;
        } else {
            writeWithCopyBadDataBehavior = PostgreSQLDialect.PostgreSQLDatasetConfig.WriteWithCopyBadDataBehavior.NOVERIFY_ERROR;
        }
        
        this.warnContext = warnContext;
        
        // Partition values are computed only when the target partition has at least one dimension
        // value.
        if (targetPartition != null && targetPartition.getDimensionValues().size() > 0) {
            Schema schema = dataset.getSchema();
            if (schema == null) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                        "Empty dataset schema");
            }
            // Each dimension of the dataset's partitioning schema gets an entry; a dimension with
            // a value needs a matching schema column, whose type decides the SQL string built by
            // ExpressionUtils.
            for (String dimensionName : dataset.getPartitioningSchema().getDimensionNames()) {
                DimensionValue dimensionValue = targetPartition.getDimensionValues().get(dimensionName);
                if (dimensionValue == null) {
                    targetPartitionValues.put(dimensionName, null);
                    continue;
                }
                SchemaColumn partitionColumn = dataset.getSchema().getColumn(dimensionName);
                if (partitionColumn == null) {
                    throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG,
                            "Dataset '" + dataset.getName() + "' does not contain the partitioning column: "
                                    + dimensionName);
                }
                Type partitionColumnType = partitionColumn.getType();
                targetPartitionValues.put(dimensionName, ExpressionUtils.getStringForDimensionValue(dimensionValue,
                        partitionColumnType));
            }
        }
        
    }
    
    @Override
    public void shareSQLConnection(CanShareSQLConnection.SQLConnectionShare connectionShare) throws DKUSecurityException {
        this.connectionShare = connectionShare;
    }
    

    @Override
    public OutputWriter getWriter(WriteMode mode) throws IOException, DKUSecurityException {
                
        // Without a shared connection, each writer gets its own share over the handler's
        // connection data.
        SQLConnectionShare connddShare = connectionShare == null ? new SQLConnectionShare(handler.getConnectionData()) : connectionShare;
        return new PGCopySQLTableOutputWriter(mode, connddShare);
    }

    /**
     * Static and shared by the output, its writers and their copy threads.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.output.sql.pglike");
}
