/*
 * Writes rows into the table, or table partition, behind a SQL dataset. The constructor rejects
 * datasets with no schema or in "query" mode and turns each partition dimension value into a
 * string once. getWriter hands out an inner writer bound to the connection share given through
 * shareSQLConnection, or to a new share. The writer must be driven in order: init prepares the
 * table and the insert statement, emitRow runs once per row, and either lastRowEmitted or cancel
 * ends it. Rows are sent one by one or in batches, either as prepared-statement parameters or as
 * literal multi-row INSERT text.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SQLTableOutput implements Output, CanShareSQLConnection {
    private AbstractSQLTableDatasetHandler handler;
    private Dataset dataset;
    private final Partition targetPartition;
    private WarningsContext warningsContext;
    /**
     * Maps each dimension of the partitioning schema to its value as a string, or to null when the
     * target partition has no value for it; it stays empty when there is no target partition or it
     * has no dimension values.
     */
    private final Map<String, String> targetPartitionValues = Maps.newHashMap();

    /**
     * Both checks throw before dataset and targetPartition are assigned, so a rejected dataset
     * leaves no half-built output.
     */
    public SQLTableOutput(AbstractSQLTableDatasetHandler handler, Dataset dataset, Partition targetPartition, WarningsContext warningsContext) throws Exception{
        this.handler = handler;
        this.warningsContext = warningsContext;

        assert DatasetInspector.isSQL(dataset);
        if (dataset.getSchema() == null) {
            throw ErrorContext.iaef("Cannot write to a SQLTable dataset with no schema: %s", dataset.getName());
        }
        if (handler.getResolvedAbstractConfig().mode.equals("query")) {
            throw ErrorContext.iaef("Cannot write to a SQL dataset in 'query' mode: %s", dataset.getName());
        }
        this.dataset = dataset;
        this.targetPartition = targetPartition;

        if (this.targetPartition != null && this.targetPartition.getDimensionValues().size() > 0) {
            for (String dimensionName : this.dataset.getPartitioningSchema().getDimensionNames()) {
                final DimensionValue dimensionValue = this.targetPartition.getDimensionValues().get(dimensionName);

                if (dimensionValue == null) {
                    targetPartitionValues.put(dimensionName, null);
                    continue;
                }

                // The string form depends on the column type, so a dimension with no same-named
                // schema column cannot be converted and is reported as an invalid dataset config.
                SchemaColumn partitionColumn = this.dataset.getSchema().getColumn(dimensionName);

                if(partitionColumn == null) {
                    throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset '"+this.dataset.getName()+"' does not contain the partitioning column: "+dimensionName);
                }

                Type partitionColumnType = partitionColumn.getType();
                targetPartitionValues.put(dimensionName, ExpressionUtils.getStringForDimensionValue(dimensionValue, partitionColumnType));
            }
        }
    }

    /**
     * Stays null unless shareSQLConnection is called before getWriter; when set, the writer takes
     * its connection from this share instead of from a share built on the handler's connection
     * data.
     */
    private SQLConnectionShare connectionShare = null;
    public void shareSQLConnection(SQLConnectionShare sqlConnectionShare) throws DKUSecurityException {
        this.connectionShare = sqlConnectionShare;
    }


    /**
     * Holds one connection from take() until lastRowEmitted or cancel hands it back through
     * give().
     */
    public class SQLTableOutputWriter extends OutputWriter {
        SQLConnectionProvider.SQLConnectionWrapper conn;
        PreparedStatement ps;
        private Output.WriteMode mode;
        private AbstractSQLDatasetHandler.AbstractSQLConfig config;
        private SQLConnectionShare connectionShare;

        /**
         * columns and types are parallel lists in schema order: schema index i is JDBC parameter i
         * + 1.
         */
        private List<Column> columns = new ArrayList<>();
        private List<Type> types = new ArrayList<>();
        /**
         * Maps a schema index to a dimension name for columns whose value comes from the target
         * partition instead of from the row.
         */
        private Map<Integer, String> partitioningColumnIndices = Maps.newHashMap();

        private boolean supportBatchUpdates = true;
        private SQLDialect dialect;
        private ComputeResourceUsage cru;
        /**
         * Non-null only when the config or the dialect cannot insert through a prepared statement;
         * accepted rows are then kept here as SQL strings and sent as one literal INSERT by
         * executeQuery.
         */
        private List<String[]> rows;
        private String sql;

        public SQLTableOutputWriter(Output.WriteMode mode, SQLConnectionShare sqlConnectionShare) throws SQLException{
            this.mode = mode;
            this.connectionShare = sqlConnectionShare;
            this.config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        }

        @Override
        public void init(ColumnFactory cf) throws Exception {
            Set<String> partitioningColumnNames = Sets.newHashSet();
            if (dataset.getPartitioningSchema().isPartitioned()) {
                partitioningColumnNames.addAll(dataset.getPartitioningSchema().getDimensionNames());
            }

            for (SchemaColumn sc : dataset.getSchema().getColumns()) {
                if (partitioningColumnNames.contains(sc.getName())) {
                    partitioningColumnIndices.put(columns.size(), sc.getName());
                }
                columns.add(cf.column(sc.getName()));
                types.add(sc.getType());
            }

            SQLConnectionProvider.SQLConnectionData connData = connectionShare.getConnectionData();
            conn = connectionShare.take(handler.getAuthCtx(), handler.getDataset().getProjectKey());
            dialect = connData.getDialect();
            supportBatchUpdates = dialect.supportsBatchUpdates(connData) && conn.getMetaData().supportsBatchUpdates();

            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            // Drops and/or creates the table or partition according to the write mode; any
            // messages it gathers become one SQL_CREATE_QUERY_WARNING joined by newlines.
            dialect.dropIfNeededAndCreateTableOrPartition(handler.getAuthCtx(), connData, conn, dataset, targetPartition, mode, messages);

            if(!messages.isEmpty()) {
                warningsContext.addWarning(
                        WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING,
                        messages.report("\n"),
                        logger);
            }

            // The same two checks are repeated in emitRow and executeQuery, which keeps the choice
            // of insert path consistent with this buffer being created.
            if (!config.supportsInsertWithPreparedStatement() || !dialect.supportsInsertWithPreparedStatement(connData)) {
                rows = new ArrayList<>();
            }

            SQLUtils.executePreWriteStatements(connData, conn, dataset);

            // A non-blank "write.forced_statement" dku property replaces the generated INSERT; on
            // the buffered path buildSQLInsertQuery keeps only the text before its first "VALUES",
            // so the statement needs that word there.
            sql = AbstractSQLConnection.CustomDatabaseProperty.getDkuPropertyOrNull(dataset.getModel().dkuProperties, "write.forced_statement");
            if(StringUtils.isBlank(sql)) {
                sql = dialect.getInsertStatementSQL(
                        handler.getResolvedAbstractConfig().catalog,
                        handler.getResolvedAbstractConfig().schema,
                        handler.getResolvedAbstractConfig().table,
                        dataset.getSchema().getColumns());
            }
            ps = conn.prepareStatement(sql);
            // cru is set only as the last step of init, which is why cancel checks it for null.
            cru = SQLComputeResourceUsage.startSQLQuery(conn, sql, true);
        }


        /**
         * totalRows counts every emitted row, dropped or not; failedRows counts rows dropped under
         * DISCARD_ROW; rowsWithFailedCells counts rows with at least one cell blanked under
         * DISCARD_CELL; rowsInBatch counts rows added since the last batch execution.
         */
        int totalRows = 0, failedRows = 0;
        int rowsWithFailedCells = 0;
        int rowsInBatch = 0;
        @Override
        public void emitRow(Row row) throws Exception {
            boolean rowFailed = false;
            boolean rowHasFailedCells = false;
            SQLConnectionProvider.SQLConnectionData connData = handler.getConnectionData();
            cru.setUpdateCheckingIfMissing(SQLComputeResourceUsage.getUpdateChecking());
            // rowCols is null on the prepared-statement path; otherwise it receives one SQL string
            // per schema column.
            String[] rowCols = config.supportsInsertWithPreparedStatement() && dialect.supportsInsertWithPreparedStatement(connData)
                    ? null
                    : new String[dataset.getSchema().getColumns().size()];
            for (int i = 0; i < dataset.getSchema().getColumns().size(); i++) {
                String val;
                // Partition columns ignore the row and always get the precomputed partition value,
                // which is null when the partition has no value for that dimension.
                if (partitioningColumnIndices.containsKey(i)) {
                    assert targetPartition.getScheme().isPartitioned();
                    String partVal = targetPartitionValues.get(partitioningColumnIndices.get(i));
                    dialect.fill(ps, types.get(i), i+1, partVal);
                    val = partVal;
                } else {
                    val = row.get(columns.get(i));
                    // Null and empty strings are both written through fillWithEmpty.
                    if (val != null && !val.isEmpty()) {
                        try {
                            dialect.fill(ps, types.get(i), i + 1, val);
                        } catch (Exception e) {
                            // Each value that cannot be bound gives a warning whose type follows
                            // the column type: for instance, a bad value in a BIGINT column gives
                            // OUTPUT_DATA_BAD_INT. Types not listed leave the warning type null.
                            String error =  String.format("Failed sending SQL data: column=%s type=%s val=%s err=%s",
                                    columns.get(i).getName(), types.get(i), val, ExceptionUtils.getMessageWithCauses(e));
                            WarningsContext.WarningType wt = null;

                            switch (types.get(i)) {
                                case TINYINT:
                                case SMALLINT:
                                case INT:
                                case BIGINT:
                                    wt = WarningsContext.WarningType.OUTPUT_DATA_BAD_INT;
                                    break;
                                case ARRAY:
                                case MAP:
                                case STRING:
                                case GEOMETRY:
                                case GEOPOINT:
                                case OBJECT:
                                    wt = WarningsContext.WarningType.OUTPUT_DATA_SQL_BAD_DATA;
                                    break;
                                case BOOLEAN:
                                    wt = WarningsContext.WarningType.OUTPUT_DATA_BAD_BOOLEAN;
                                    break;
                                case DATE:
                                case DATEONLY:
                                case DATETIMENOTZ:
                                    wt = WarningsContext.WarningType.OUTPUT_DATA_BAD_DATE;
                                    break;
                                case DOUBLE:
                                case FLOAT:
                                    wt = WarningsContext.WarningType.OUTPUT_DATA_BAD_FLOAT;
                                    break;
                                default:
                                    break;
                            }
                            warningsContext.addWarning(wt, error, logger);
                            // Under DISCARD_CELL the parameter is blanked and a null goes into
                            // rowCols; under DISCARD_ROW filling stops at this column; any other
                            // setting rethrows, which stops the whole write.
                            if (config.writeJDBCBadDataBehavior == AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior.DISCARD_CELL) {
                                rowHasFailedCells = true;
                                dialect.fillWithEmpty(ps, dataset, types.get(i), i + 1);
                                val = null;
                            } else if (config.writeJDBCBadDataBehavior == AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior.DISCARD_ROW) {
                                rowFailed = true;
                                break;
                            } else {
                                // Default behavior: fail on bad data
                                throw new IllegalArgumentException(error, e);
                            }
                        }
                    } else {
                        dialect.fillWithEmpty(ps, dataset, types.get(i), i + 1);
                    }
                }
                if (rowCols != null) {
                      rowCols[i] = val == null ? null : dialect.getValueAsSQLString(types.get(i), val);
                }
            }
            // A dropped row never reaches the buffer, so the literal INSERT holds only accepted
            // rows.
            if (rowCols != null && !rowFailed) {
                rows.add(rowCols);
            }
            // Unbatched path: each accepted row is executed at once; on the buffered path the
            // buffer then holds just this row. Parameters are cleared after every row, dropped or
            // not.
            if (!supportBatchUpdates) {
                try {
                    if (!rowFailed) {
                        logger.info("Database does not support batch operation. Inserting single row.");
                        executeQuery(connData, false);
                    } else {
                        failedRows++;
                    }
                    if (rowHasFailedCells) {
                        rowsWithFailedCells++;
                    }
                    totalRows++;
                    ps.clearParameters();
                } catch (SQLException e){
                    logger.error("Encountered SQL exception", e);
                    for (SQLException cur = e.getNextException(); cur != null; cur = cur.getNextException()) {
                        logger.error("Nested exception", cur);
                    }
                    throw e;
                }
            } else {
                // A dropped row may have some parameters already bound, so they are cleared
                // instead of being added to the batch.
                if (!rowFailed) {
                    rowsInBatch++;
                    ps.addBatch();
                } else {
                    failedRows++;
                    ps.clearParameters();
                }
                if (rowHasFailedCells) {
                    rowsWithFailedCells++;
                }
                totalRows++;
                try {
                    // The flush counts dropped rows too: with a batch size of 3, where row 2 of
                    // rows 1 to 3 is dropped, the flush happens at totalRows 3 and sends 2 rows.
                    if (totalRows % config.writeInsertBatchSize == 0) {
                        logger.info("Executing SQL insert batch ...");
                        executeQuery(connData, true);
                        ps.clearBatch();

                        // The resource tracker is given the running total of emitted rows,
                        // including dropped ones.
                        cru.updateInsertedRowCountAndCheck(totalRows);
                        rowsInBatch = 0;

                        logger.info("SQL insert batch done");

                        // Teradata gets a commit after each batch, which the log message ties to
                        // its error 9128.
                        if (connData.getType() == ConnectionUtils.SQLConnectionType.TERADATA) {
                            logger.info("Doing partial Teradata commit to avoid error 9128");
                            conn.commit();
                        }

                        logger.info("appended " + totalRows + " rows, failedRows=" + failedRows + " rowsWithFailedCells=" + rowsWithFailedCells);
                    }
                } catch (SQLException e){
                    logger.error("Encountered SQL exception", e);
                    for (SQLException cur = e.getNextException(); cur != null; cur = cur.getNextException()) {
                        logger.error("Nested exception", cur);
                    }
                    throw e;
                }
            }
        }

        /**
         * Prepared-statement path: runs the batch or the single statement. Buffered path: sends
         * all buffered rows as one literal INSERT and empties the buffer, and does nothing when
         * the buffer is empty.
         */
        private void executeQuery(SQLConnectionProvider.SQLConnectionData connData, boolean isBatched) throws SQLException {
            if (config.supportsInsertWithPreparedStatement() && dialect.supportsInsertWithPreparedStatement(connData)) {
                if (isBatched) {
                    ps.executeBatch();
                } else {
                    ps.execute();
                }
            } else if (!rows.isEmpty()) {
                try (Statement stmt = conn.createStatement()) {
                    String equivalentSQL = buildSQLInsertQuery(rows);
                    stmt.execute(equivalentSQL);
                }
                rows.clear();
            }
        }

        @Override
        public void lastRowEmitted() throws Exception {
            logger.info("committing, appended " + totalRows + " failedRows=" + failedRows + " rowsWithFailedCells=" + rowsWithFailedCells);
            if (failedRows > 0) {
                logger.warn("Errors were encountered on " + failedRows + " rows");
            }
            try {
                if (ps != null) {
                    if (rowsInBatch > 0) { // we have something to commit
                        try {
                            logger.info("Executing final batch");
                            executeQuery(handler.getConnectionData(), true);
                            logger.info("Executed final batch");
                        } catch (SQLException e) {
                            logger.error("Encountered SQL exception", e);
                            for (SQLException cur = e.getNextException(); cur != null; cur = cur.getNextException()) {
                                logger.error("Nested exception", cur);
                            }
                            throw e;
                        }
                    }

                    ps.close();
                    ps = null;
                }

                if (conn != null) {
                    SQLConnectionProvider.SQLConnectionData connData = handler.getConnectionData();
                    // On Teradata the data is committed before the post-write statements run.
                    if (connData.getType() == ConnectionUtils.SQLConnectionType.TERADATA) {
                        logger.info("Doing partial Teradata commit before post-write statements");
                        conn.commit();
                    }

                    SQLUtils.executePostWriteStatements(connData, conn, dataset);
                    // The connection is handed back with false here, and with true in cancel.
                    connectionShare.give(false);
                    conn = null;
                }
            } finally {
                cru.reportCompleteWithRowCount(totalRows);
            }
            logger.info("Transaction done");
        }

        @Override
        public void cancel() throws Exception {
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            logger.info("Aborting transaction");
            if (ps != null) {
                ps.close();
                ps = null;
            }
            if (conn != null) {
                connectionShare.give(true);
                conn = null;
            }
        }

        @Override
        public long writtenBytes() throws IOException {
            return 0; // unknown
        }



        /**
         * Rebuilds the statement with literals in place of parameters. For example, with sql
         * "INSERT INTO t (a,b) VALUES (?,?)" and two buffered rows, the text before "VALUES" is
         * kept and followed by "VALUES (x1, y1), (x2, y2)". Each literal comes from the dialect,
         * using the column's type and its buffered string, null included.
         */
        private String buildSQLInsertQuery(List<String[]> rows) {
            String[] templateParts = sql.split("VALUES");
            StringBuilder queryBuilder = new StringBuilder(templateParts[0]);
            queryBuilder.append("VALUES ");
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                queryBuilder.append("(");
                for (int j = 0; j < row.length; j++) {
                    queryBuilder.append(dialect.appendLiteralForInsertStatementFromValueAsSQLString(types.get(j), row[j]));
                    if (j < row.length - 1) {
                        queryBuilder.append(", ");
                    }
                }
                queryBuilder.append(")");
                if (i < rows.size() - 1) {
                    queryBuilder.append(", ");
                }
            }
            logger.trace(() -> "Manual insert : " + queryBuilder.toString());
            return queryBuilder.toString();
        }
    }


    @SuppressWarnings("resource")
    @Override
    public OutputWriter getWriter(Output.WriteMode mode) throws IOException, DKUSecurityException {
        try {
            // The SQLException declared by the writer constructor is rethrown wrapped in an
            // IOException.
            SQLConnectionShare connectionShareToUse = connectionShare == null ? new SQLConnectionShare(handler.getConnectionData()) : connectionShare;
            return new SQLTableOutputWriter(mode, connectionShareToUse);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.output.sql");
}
