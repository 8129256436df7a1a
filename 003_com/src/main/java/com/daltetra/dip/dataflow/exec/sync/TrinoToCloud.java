/*
 * Exports a Trino table, or chosen partitions of it, into a cloud blob dataset by letting Trino
 * write the files itself. run opens handlers for both datasets and creates a temporary Trino table
 * whose external_location is the folder the subclass computes in getPartitionRootPath. It fills
 * that table with a single INSERT built from one SELECT per input partition, then drops the table
 * and commits. The table must exist before the INSERT, and the drop sits in a finally so it also
 * runs when the copy fails. The CopyMode links the two steps: text modes declare varchar columns
 * and cast every copied column to VARCHAR.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.TrinoConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QuerySQLWriter;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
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

public abstract class TrinoToCloud<T extends BlobLikeDatasetHandler<?>> extends SISORecipeExecutor {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.cloudtotrino");

    /**
     * Compute the root path to export to using its partition
     */
    protected abstract String getPartitionRootPath(T datasetHandler, Partition partition) throws DKUSecurityException, CodedException, IOException;

    @Override
    public List<FlowRunnable> getRunnables() {
        // No separate runnables are produced, because the whole copy happens inside run.
        return Lists.newArrayList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The copy mode is read from the output dataset. It decides both the column types of the
        // created table and whether the SELECT casts copied columns.
        TrinoSupport.CopyMode mode = TrinoSupport.getCopyMode(outputDS);

        // Both handlers are closed by try-with-resources once the connection work ends. The output
        // handler's cast to T is unchecked.
        try (AbstractSQLTableDatasetHandler dsh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, inputDS);
             T blobDShandler = (T) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, outputDS)) {

            SQLConnectionProvider.SQLConnectionData connData = dsh.getConnectionData();
            SQLUtils.SQLTable inputTable = dsh.getResolvedTable();

            TrinoSQLDialect dialect = (TrinoSQLDialect) connData.getDialect();
            boolean isAppendMode = writeMode == Output.WriteMode.APPEND;
            SQLConnectionProvider.SQLConnectionWrapper connWrapper = dsh.newConnection();
            TrinoConnection trinoConnection = (TrinoConnection) connData.getConnection();
            try {
            	// The temporary table is named after the output dataset, plus "_" and an
            	// 8-character key from SecretKeyGenerator.
            	String inputTableName = blobDShandler.getDataset().getName()+"_"+SecretKeyGenerator.generate(8);
            	SQLUtils.SQLTable temporaryOutputTable = TrinoSupport.createTemporaryTable(inputTable, inputTableName, trinoConnection);
                try {
                    // The external table has to exist before executeCopy inserts through it.
                    // outputPartition chooses the target folder here and supplies constant column
                    // values in the SELECT.
                    makeTableForOutput(connData, connWrapper, temporaryOutputTable, blobDShandler, outputPartition, mode);
                    executeCopy(connData, connWrapper, dsh, inputTable, inputPartitions, blobDShandler, temporaryOutputTable,
                    		outputPartition,  mode);
                } finally {
                    // The drop runs whether or not the copy succeeded. A failed drop is only
                    // logged, so it neither hides the copy's own exception nor turns a successful
                    // copy into a failure.
                    try {                    	
                        dialect.dropTable(authCtx, connData, connWrapper, temporaryOutputTable);
                    } catch (Exception e2) {
                        logger.warn("Failed to clear temporary table", e2);
                    }
                }

                try {
                    connWrapper.commit();
                } catch (Exception e) {
                    // A failed commit is only logged, the copy itself has already been executed
                    logger.warn("Commit doesn't work on this Trino connection : " + e.getMessage());
                }
                // The wrapper is closed explicitly on the success path. On any failure, the catch
                // below rolls back, closes the wrapper and rethrows the original exception.
                connWrapper.close();
            } catch (Exception e) {
                logger.error("Trino unload failed", e);
                SQLUtils.unsafeRollbackAndClose(connWrapper);
                throw e;
            }
        }
    }

    /**
     * Builds one SELECT per input partition and joins them with UNION ALL into a single INSERT, so
     * every partition is written by one statement. For partitions p1 and p2 this gives "INSERT
     * INTO tmp SELECT ... WHERE <p1 filter> UNION ALL SELECT ... WHERE <p2 filter>". A null or NP
     * entry in the list yields a SELECT without WHERE.
     */
    private void executeCopy(SQLConnectionProvider.SQLConnectionData connData,
                             SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                             AbstractSQLTableDatasetHandler inputDatasetHandler,
                             SQLUtils.SQLTable inputTable,
                             List<Partition> inputPartitions, 
                             T outputDatasetHandler, SQLUtils.SQLTable outputTable,
                             Partition outputPartition,
                             TrinoSupport.CopyMode mode) throws SQLException, IOException {
        TrinoSQLDialect dialect = (TrinoSQLDialect) connData.getDialect();

        // Copy to temporary table
        List<String> sourceStatements = new ArrayList<>();
        for(Partition inputPartition: inputPartitions) {
            sourceStatements.add(generateCopySourceStatement(connData, connWrapper, inputDatasetHandler, inputTable, inputPartition, outputDatasetHandler,
                    outputTable, outputPartition, mode));
        }
        String insertStatement = String.format("INSERT INTO %s %s",
                dialect.getQuotedTableFullName(outputTable),
                sourceStatements.stream().collect(Collectors.joining("\nUNION ALL\n")));

        // The statement is closed by try-with-resources. Commit is left to run.
        try (Statement stmt = connWrapper.createStatement()) {
            SQLUtils.execute(connWrapper, stmt, insertStatement, insertStatement, false, true);
        }
    }

    /**
     * Returns a SELECT that yields the output schema's columns, in output order, from one input
     * partition, which keeps the positional INSERT aligned with the columns created by
     * makeTableForOutput. Each column is resolved in this order: a value of the output partition,
     * then a same-named input column, then a value of the input partition; otherwise it throws
     * IOException.
     */
    private String generateCopySourceStatement(SQLConnectionProvider.SQLConnectionData connData,
                                               SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                                               AbstractSQLTableDatasetHandler inputDatasetHandler,
                                               SQLUtils.SQLTable inputTable,
                                               Partition inputPartition,
                                               T outputDatasetHandler, SQLUtils.SQLTable outputTable,
                                               Partition outputPartition,
                                               TrinoSupport.CopyMode mode) throws SQLException, IOException {
        TrinoSQLDialect dialect = (TrinoSQLDialect) connData.getDialect();
        Dataset inputDataset = inputDatasetHandler.getDataset();
        Dataset outputDataset = outputDatasetHandler.getDataset();
        Schema inputSchema = inputDataset.getSchema();
        Schema outputSchema = outputDataset.getSchema();
        Map<String,DimensionValue> outputPartitionValues;
        // A null or NP partition gives an empty map, so the containsKey checks below never match
        // it.
        if(outputPartition != null && !outputPartition.isNP()) {
        	outputPartitionValues = outputPartition.getDimensionValues();
        }else {
        	outputPartitionValues = new HashMap<>();
        }
        Map<String,DimensionValue> inputPartitionValues;
        if(inputPartition != null && !inputPartition.isNP()) {
            inputPartitionValues = inputPartition.getDimensionValues();
        } else {
            inputPartitionValues = new HashMap<>();
        }
        // Build the list of the INSERTED column. This could differ from the input dataset if there are partitioning columns in the output dataset, in which case we need
        // to insert hardcoded partition values.

        // Generate rename clause
        List<String> inserted = new ArrayList<>();
        for (SchemaColumn outputColumn : outputSchema.getColumns()) {
            SchemaColumn inputColumn = inputSchema.getColumn(outputColumn.getName());
            String quotedIdentifier = dialect.quoteIdentifier(outputColumn.getName());
            // An output partition value wins even when the input has a column of the same name, so
            // every exported row carries the target partition's value. For an output partition
            // country=FR, the column becomes the string literal 'FR' aliased as the quoted
            // "country".
            if (outputPartitionValues.containsKey(outputColumn.getName())) {
            	// generate partition value
                String value = ExpressionUtils.getStringForDimensionValue(outputPartitionValues.get(outputColumn.getName()), outputColumn.getType());
                // The three date types use dialect-specific literal builders so the constant
                // matches the column type. Every other type falls back to a quoted string literal.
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
                if (inputColumn != null) {
                    // Copy value from input dataset
                    if (mode.type == TrinoSupport.CopyMode.CopyModeType.CSV || mode.type == TrinoSupport.CopyMode.CopyModeType.TEXTFILE) {
                        // CSV column needs a cast
                        inserted.add("CAST(" + quotedIdentifier + " AS VARCHAR) AS " + quotedIdentifier);
                    } else {
                        inserted.add(quotedIdentifier);
                    }
                } else {
                    // This map is non-empty only for a real input partition, so inputPartition is
                    // non-null and not NP inside this branch.
                    if(inputPartitionValues.containsKey(outputColumn.getName())) {
                        // Generate partition value
                        String value = ExpressionUtils
                                        .getStringForDimensionValue(inputPartition.getDimensionValues().get(outputColumn.getName()),
                                                                    outputColumn.getType());

                        if(outputColumn.getType() == Type.DATE) {
                            inserted.add(dialect.quoteDate(value) + " AS " + quotedIdentifier);
                        } else if(outputColumn.getType()== Type.DATEONLY) {
                            inserted.add(dialect.quoteDateOnly(value) + " AS " + quotedIdentifier);
                        } else if(outputColumn.getType() == Type.DATETIMENOTZ) {
                            inserted.add(dialect.quoteDatetimeNoTz(value) + " AS " + quotedIdentifier);
                        } else {
                            inserted.add(dialect.quoteString(value) + " AS " + quotedIdentifier);
                        }
                    } else {
                        // The message names the partition id and its available dimensions. With a
                        // NP input partition the dimension list is empty, giving " (partition dims
                        // = )".
                        String partitionId = inputPartition != null ? " (partition id="+inputPartition.id()+")" : "";
                        String dims = " (partition dims = " + 
                                     inputPartitionValues.keySet().stream().collect(Collectors.joining(", ")) + 
                                     ")";
                        throw new IOException("Input dataset cannot provide values for column " + outputColumn.getName() + partitionId + dims);
                    }
                }
            }
        }

        // Be careful not to insert the entire input dataset, but only the partition
        String partitionFilter = "";
        // Without a real input partition no WHERE clause is added, and the whole input table is
        // selected.
        if (inputPartition != null && !inputPartition.isNP()) {
            ExpressionBuilder expr = ExpressionUtils.getPartitionFilterClause(inputDataset.getPartitioningSchema(), inputDataset, inputPartition, dialect);
            partitionFilter = "WHERE " + new QuerySQLWriter(dialect).toSQL(expr.expr);
        }
        
        // When there is no filter, partitionFilter is empty and the statement simply ends with a
        // trailing space.
        return String.format("SELECT %s FROM %s %s",
                inserted.stream().collect(Collectors.joining(", ")),
                dialect.getQuotedTableFullName(inputTable),
                partitionFilter);
    }

    /**
     * Creates the table which will write the output
     */
    private void makeTableForOutput(SQLConnectionProvider.SQLConnectionData connData,
                                    SQLConnectionProvider.SQLConnectionWrapper connWrapper,
                                    SQLUtils.SQLTable outputTable,
                                    T datasetHandler, Partition partition,
                                    TrinoSupport.CopyMode mode) throws CodedException, IOException, DKUSecurityException, SQLException {
        
        // The columns follow the output schema order, which is the same order
        // generateCopySourceStatement uses for its SELECT list.
        Dataset dataset = datasetHandler.getDataset();
        String inputRootPath = getPartitionRootPath(datasetHandler, partition);
        TrinoSQLDialect dialect = (TrinoSQLDialect) connData.getDialect();

        // A non-blank option string is appended inside WITH after external_location, for example
        // "WITH (external_location='root/p1' , opts)". A blank one leaves only the location.
        String copyOptions = mode.generateFormatOptions();
        
        // Generate the column list from the columns
        List<String> columnsList;
        if (mode.type == TrinoSupport.CopyMode.CopyModeType.CSV || mode.type == TrinoSupport.CopyMode.CopyModeType.TEXTFILE) {
            // Typically, CSV columns are unloaded as string. We'll perform a cast later.
            columnsList = dataset.getSchema().getColumns().stream().map(sc -> dialect.quoteIdentifier(sc.getName()) + " varchar").collect(Collectors.toList());
        } else {  
            columnsList = dataset.getSchema().getColumns().stream().map(sc -> dialect.quoteIdentifier(sc.getName()) + " " + dialect.getSQLType(sc, dataset)).collect(Collectors.toList());
        }
        // Single quotes in the path are doubled so that it stays one SQL string literal. A folder
        // named it's is written as 'it''s'.
        String createTableStatement = String.format("CREATE TABLE %s (%s) WITH (external_location='%s' %s)",
                dialect.getQuotedTableFullName(outputTable),
                columnsList.stream().collect(Collectors.joining(", ")),
                inputRootPath.replace("'", "''"),
                StringUtils.isBlank(copyOptions)? "" : ", "+copyOptions);
        
        try (Statement stmt = connWrapper.createStatement()) {
            SQLUtils.execute(connWrapper, stmt, createTableStatement, createTableStatement, false, true);
        } catch (Exception e) {
            // The message is searched for anywhere in the cause chain and, if found, turned into
            // an SQLException with a clearer message that keeps the original as its cause. Any
            // other failure is rethrown unchanged.
            if (ExceptionUtils.hasCauseWithMessage(e, "External location must be a directory:")) {
                throw new SQLException("Trino connector doesn't have writes to non-managed tables activated", e);
            } else {
                throw e;
            }
        }
    }
}
