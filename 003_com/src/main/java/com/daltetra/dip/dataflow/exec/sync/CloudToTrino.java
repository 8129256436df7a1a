/*
 * Loads blob-storage datasets into a Trino table by letting Trino read the files where they are
 * stored. initForAutoFastPath sets the inherited fields that run reads: datasets, partitions,
 * write mode and contexts. run then prepares the output table and handles each input partition in
 * turn. For each one it creates an external temporary table over that partition's files
 * (makeTableFromInput), copies the rows into the output with one INSERT ... SELECT (executeCopy),
 * and drops the temporary table. Subclasses only supply the storage path of a partition, through
 * getPartitionRootPath. Pre- and post-write statements run around the copies, and the shared
 * connection is committed and closed, or rolled back if anything fails.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.TrinoConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.sync.TrinoSupport.CopyMode;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import static com.daltetra.dip.sql.SQLUtils.execute;

/**
 * T is the blob handler type that subclasses use to resolve partition paths; run casts the
 * straightened input handler to T without a check.
 */
public abstract class CloudToTrino<T extends BlobLikeDatasetHandler<?>>
    extends SISORecipeExecutor
    implements AutoFastPathConnector {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.cloudtotrino");

    /**
     * Must be called before run, since it sets every field run reads. The input list holds only
     * this one partition, and the output partition is the same object as the input partition.
     */
    @Override
    public void initForAutoFastPath(
        AuthCtx authCtx,
        WarningsContext warnContext,
        Dataset inputDataset,
        Partition inputPartition,
        Dataset outputDataset,
        WriteMode writeMode
    ) throws Exception {
        this.outputDS = outputDataset;
        this.inputDS = inputDataset;
        this.contextProjectKey = outputDataset.getProjectKey();
        this.inputPartitions = Lists.newArrayList(inputPartition);
        this.outputPartition = inputPartition;
        this.writeMode = writeMode;
        this.authCtx = authCtx;
        this.warnContext = warnContext;

        // Called only after the fields above are assigned, so the inherited cleanup sees this
        // job's datasets, partition and write mode.
        clearOutputPartitionsIfNeeded();
    }

    /**
     * Returns an empty list because the whole copy is done directly in run rather than through
     * flow runnables.
     */
    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }

    @Override
    public void run() throws Exception {
        // The copy mode comes from the input dataset. It decides two things: whether
        // temporary-table columns are declared varchar and cast later (CSV, TEXTFILE), and whether
        // they are declared with typed SQL types.
        CopyMode mode = TrinoSupport.getCopyMode(inputDS);

        // Both handlers are resources of this try, so they are closed when run ends, whether it
        // succeeds or throws.
        try (
            // The SQL dataset handler (from the output DS)
            AbstractSQLTableDatasetHandler dsh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS);
            // Force a straighten for the input
            @SuppressWarnings("unchecked") T blobDShandler = (T) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, inputDS);
        ) {

            // Get the output table
            SQLConnectionData connData = dsh.getConnectionData();
            SQLTable outputTable = dsh.getResolvedTable();

            // The cast requires the output connection to use the Trino dialect; any other dialect
            // fails here with a ClassCastException.
            TrinoSQLDialect dialect = (TrinoSQLDialect) connData.getDialect();
            final boolean isAppendMode = writeMode == WriteMode.APPEND;
            // The connection is opened outside the inner try so that its catch block can still
            // roll it back and close it.
            final SQLConnectionWrapper connWrapper = dsh.newConnection();
            try {
                InfoMessages messages = new InfoMessages();
                // Drops and recreates the output table or partition as the write mode requires.
                // Non-fatal notes go into messages and are reported as a single warning, with the
                // notes joined by newlines.
                dialect.dropIfNeededAndCreateTableOrPartition(authCtx, connData, connWrapper, outputDS, outputPartition, writeMode, messages);
                if (!messages.isEmpty()) {
                    warnContext.addWarning(WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
                }

                // Run any pre-write statements
                SQLUtils.executePreWriteStatements(connData, connWrapper, outputDS);

                // When set up by initForAutoFastPath this list has one entry; each partition gets
                // its own temporary table and its own INSERT.
                for (Partition inputPartition: inputPartitions) {
                    // An 8-character random suffix on the input dataset name keeps temporary table
                    // names apart between partitions and between runs.
                    final String inputTableName = blobDShandler.getDataset().getName() + "_" + SecretKeyGenerator.generate(8);
                    final TrinoConnection trinoConnection = (TrinoConnection) connData.getConnection();
                    // The temporary table is defined relative to the output table, using the Trino
                    // connection.
                    final SQLTable temporaryInputTable = TrinoSupport.createTemporaryTable(outputTable, inputTableName, trinoConnection);

                    // The finally block drops the temporary table whether the create or the copy
                    // succeeded or threw.
                    try {
                        makeTableFromInput(connData, connWrapper, temporaryInputTable, blobDShandler, inputPartition, mode);

                        // Insert from the temporary table into the output table
                        executeCopy(connData, connWrapper, blobDShandler, temporaryInputTable, inputPartition, dsh, outputTable, outputPartition, mode);

                    } finally {
                        // A failed drop is only logged, so it neither hides an exception from the
                        // copy nor fails a load that otherwise succeeded.
                        try {
                            dialect.dropTable(authCtx, connData, connWrapper, temporaryInputTable);
                        } catch (Exception e2) {
                            logger.warn("Failed to clear temporary table", e2);
                        }
                    }
                }

                // Run any post-write statements
                SQLUtils.executePostWriteStatements(connData, connWrapper, outputDS);

                // Commit & close
                try {
                    // A failed commit is logged, not thrown, so a connection that rejects commit
                    // still gets closed and the load completes.
                    connWrapper.commit();
                } catch (Exception e) {
                    logger.warn("Commit doesn't work on this Trino connection : " + e.getMessage());
                }
                connWrapper.close();

            } catch (Exception e) {
                // Any failure after the connection opens triggers a rollback and close, then the
                // original exception is rethrown unchanged.
                logger.error("Trino load failed", e);
                SQLUtils.unsafeRollbackAndClose(connWrapper);
                throw e;
            }

        }
    }

    /**
     * Returns the storage location of one partition's files; makeTableFromInput writes it into the
     * temporary table's external_location.
     */
    protected abstract String getPartitionRootPath(T datasetHandler, Partition partition)
        throws DKUSecurityException, CodedException, IOException;

    /**
     * Builds one SELECT expression per output column, in output-schema order, and runs INSERT INTO
     * output SELECT ... FROM temporary table. Each column uses the first case that matches: an
     * output partition value, then an input column of the same name, then an input partition
     * value; if none matches, it throws an IOException.
     */
    private void executeCopy(SQLConnectionData connData, SQLConnectionWrapper connWrapper,
                             T inputDatasetHandler, SQLTable inputTable,
                             Partition inputPartition,
                             AbstractSQLTableDatasetHandler outputDatasetHandler, SQLTable outputTable,
                             Partition outputPartition,
                             CopyMode mode
    ) throws SQLException, IOException {
        final TrinoSQLDialect dialect = (TrinoSQLDialect) connData.getDialect();

        final Dataset inputDataset = inputDatasetHandler.getDataset();
        final Dataset outputDataset = outputDatasetHandler.getDataset();
        final Schema inputSchema = inputDataset.getSchema();
        final Schema outputSchema = outputDataset.getSchema();

        // Compute partition columns
        final Map<String, DimensionValue> outputPartitionValues;
        // A null partition, or one for which isNP is true, contributes no dimension values, so the
        // partition cases below can never match it.
        if (outputPartition != null && !outputPartition.isNP()) {
            outputPartitionValues = outputPartition.getDimensionValues();
        } else {
            outputPartitionValues = new HashMap<>();
        }
        final Map<String, DimensionValue> inputPartitionValues;
        if (inputPartition != null && !inputPartition.isNP()) {
            inputPartitionValues = inputPartition.getDimensionValues();
        } else {
            inputPartitionValues = new HashMap<>();
        }

        List<String> inserted = new ArrayList<>();
        for (SchemaColumn outputColumn : outputSchema.getColumns()) {
            // Input columns are matched by name, not position; a null result means the input has
            // no column with this name.
            final SchemaColumn inputColumn = inputSchema.getColumn(outputColumn.getName());
            String quotedIdentifier = dialect.quoteIdentifier(outputColumn.getName());

            // A partition value takes priority over an input column of the same name, so the file
            // data for that column is ignored.
            if (outputPartitionValues.containsKey(outputColumn.getName())) {
                // Case 1 - Output column is a partition value. Resolve using partition

                final String value = ExpressionUtils.getStringForDimensionValue(outputPartitionValues.get(outputColumn.getName()), outputColumn.getType());
                // Temporal types get typed literals; every other type, numbers included, is
                // inserted as a quoted string literal.
                if (outputColumn.getType() == Type.DATE) {
                    inserted.add(dialect.quoteDate(value) + " AS " + quotedIdentifier);
                } else if (outputColumn.getType() == Type.DATEONLY) {
                    inserted.add(dialect.quoteDateOnly(value) + " AS " + quotedIdentifier);
                } else if (outputColumn.getType() == Type.DATETIMENOTZ) {
                    inserted.add(dialect.quoteDatetimeNoTz(value) + " AS " + quotedIdentifier);
                } else {
                    inserted.add(dialect.quoteString(value) + " AS " + quotedIdentifier);
                }

            } else if (inputColumn != null) {
                // Case 2 - Output column is read from input
                if (mode.type == CopyMode.CopyModeType.CSV || mode.type == CopyMode.CopyModeType.TEXTFILE) {
                    // CSV and TEXTFILE temporary tables hold only varchar, so NULLIF first turns
                    // empty strings into NULL. For DATE, a 'T' is replaced by a space and the
                    // value is read as a timestamp with time zone shifted to UTC. For example,
                    // 2021-03-01T10:00:00Z becomes 2021-03-01 10:00:00Z before the cast.
                    if (outputColumn.getType() == Type.DATE) {
                        inserted.add("AT_TIMEZONE(CAST(REPLACE(NULLIF(" + quotedIdentifier + ", ''), 'T', ' ') AS TIMESTAMP WITH TIME ZONE), 'UTC') AS " + quotedIdentifier);
                    } else {
                        // Other text columns are cast to the output column's SQL type declaration,
                        // taken from the output dataset.
                        inserted.add("CAST(NULLIF(" + quotedIdentifier + ", '') AS " + dialect.getSQLType(outputColumn, outputDataset).sqlDecl + ") AS " + quotedIdentifier);
                    }
                } else {
                    // In typed formats, DATE columns were declared as DATETIMENOTZ in the
                    // temporary table, so UTC is attached here; all other columns are selected
                    // unchanged.
                    if (outputColumn.getType() == Type.DATE) {
                        inserted.add("WITH_TIMEZONE(" + quotedIdentifier + ", 'UTC') AS " + quotedIdentifier);
                    } else {
                        inserted.add(quotedIdentifier);
                    }
                }
            } else {
                // Reached only when the output is not partitioned on this name and the input has
                // no such column, so only the input partition can provide the value.
                if (inputPartitionValues.containsKey(outputColumn.getName())) {

                    // Case 3 - Partition columns in input but not in output. Resolve with the partition
                    final String value = ExpressionUtils.getStringForDimensionValue(
                        inputPartition.getDimensionValues().get(outputColumn.getName()),
                        outputColumn.getType()
                    );
                    if (outputColumn.getType() == Type.DATE) {
                        inserted.add(dialect.quoteDate(value) + " AS " + quotedIdentifier);
                    } else if (outputColumn.getType() == Type.DATEONLY) {
                        inserted.add(dialect.quoteDateOnly(value) + " AS " + quotedIdentifier);
                    } else if (outputColumn.getType() == Type.DATETIMENOTZ) {
                        inserted.add(dialect.quoteDatetimeNoTz(value) + " AS " + quotedIdentifier);
                    } else {
                        inserted.add(dialect.quoteString(value) + " AS " + quotedIdentifier);
                    }

                } else {
                    // Case 4 - Nothing => throw detailed exception explaining why
                    final String partitionId = inputPartition != null ?
                                               " (partition id=" + inputPartition.id() + ")" :
                                               "";
                    // Lists the input partition's dimension names to explain the failure. An
                    // unpartitioned input yields "(partition dims = )".
                    final String dims = " (partition dims = " + inputPartitionValues.keySet().stream().collect(Collectors.joining(", ")) + ")";
                    throw new IOException("Input dataset cannot provide values for column " + outputColumn.getName() + partitionId+ dims);
                }
            }
        }

        // The INSERT has no column list, so the SELECT values map to the output table by position;
        // this relies on the table's column order matching the output schema.
        String insertStatement = String.format(
            "INSERT INTO %s SELECT %s FROM %s",
            dialect.getQuotedTableFullName(outputTable),
            inserted.stream().collect(Collectors.joining(", ")),
            dialect.getQuotedTableFullName(inputTable)
        );

        try(Statement stmt = connWrapper.createStatement()) {
            execute(connWrapper, stmt, insertStatement, insertStatement, false, true);
        }
    }

    /**
     * Declares the temporary table as an external table over the partition's files, which Trino
     * reads at the path from getPartitionRootPath. The format options from the copy mode are
     * appended inside the WITH clause.
     */
    private void makeTableFromInput(
        SQLConnectionData connData, SQLConnectionWrapper connWrapper, SQLTable inputTable, T datasetHandler, Partition partition, CopyMode mode) throws CodedException, IOException, DKUSecurityException, SQLException {
        final Dataset dataset = datasetHandler.getDataset();
        String inputRootPath = getPartitionRootPath(datasetHandler, partition);
        final TrinoSQLDialect dialect = (TrinoSQLDialect) connData.getDialect();

        final String copyOptions = mode.generateFormatOptions();

        final List<String> columnsList;
        if (mode.type == CopyMode.CopyModeType.CSV || mode.type == CopyMode.CopyModeType.TEXTFILE) {
            // Text formats declare every column varchar, so Trino reads the raw text and
            // executeCopy does all the casting.
            columnsList = dataset.getSchema().getColumns().stream().map(sc -> dialect.quoteIdentifier(sc.getName()) + " varchar").collect(Collectors.toList());
        } else {
            columnsList = dataset.getSchema().getColumns().stream().map((sc) -> {
                // The column is deep-copied so that switching DATE to DATETIMENOTZ leaves the
                // input dataset's schema unchanged.
                SchemaColumn effectiveSc = JSON.deepCopy(sc);
                if (sc.getType() == Type.DATE) {
                    effectiveSc.setType(Type.DATETIMENOTZ);
                }
                return dialect.quoteIdentifier(effectiveSc.getName()) + " " + dialect.getSQLType(effectiveSc, dataset);
            }).collect(Collectors.toList());
        }


        // external_location is always present; copyOptions is appended after ", " only when it is
        // not blank.
        final String createTableStatement = String.format(
            "CREATE TABLE %s (%s) WITH (external_location='%s' %s)",
            dialect.getQuotedTableFullName(inputTable),
            columnsList.stream().collect(Collectors.joining(", ")),
            inputRootPath,
            StringUtils.isBlank(copyOptions) ? "" : ", " + copyOptions
        );
        try (Statement stmt = connWrapper.createStatement()) {
            execute(connWrapper, stmt, createTableStatement, createTableStatement, false, true);
        }

    }
}
