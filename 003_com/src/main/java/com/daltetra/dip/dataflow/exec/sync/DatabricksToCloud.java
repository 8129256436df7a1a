/*
 * Unloads a Databricks SQL table to cloud blob storage by creating a temporary Databricks table
 * whose LOCATION is the output path, so that Databricks itself writes the files. executeCopy is
 * the driver. It computes the target path, including the partition folder for partitioned outputs.
 * It then picks credentials and the temporary table's catalog, drops any leftover table and writes
 * the data. Append mode or temporal columns use a create-then-INSERT SELECT path that converts
 * dates. Any other case uses a single CREATE TABLE AS SELECT. The temporary table is always
 * dropped afterwards. Subclasses supply the storage root and the credential handling through the
 * abstract hooks.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AbstractCloudConfig;
import com.daltetra.dip.datasets.fs.BlobLikeDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class DatabricksToCloud<T extends BlobLikeDatasetHandler<?>> extends SISORecipeExecutor {

    /**
     * originalWriteMode comes from the executor base class. Append mode forces the two-step unload
     * in executeCopy.
     */
    public boolean isAppendMode() {
        return originalWriteMode == Output.WriteMode.APPEND;
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return Collections.emptyList();
    }

    protected static CloudBlobSupport.CopyMode getCopyMode(Dataset outputDS) throws IOException, DKUSecurityException {
        return getCopyMode_internal(outputDS, false);
    }

    protected static CloudBlobSupport.CopyMode getCopyModeNoHadoop(Dataset outputDS) {
        return getCopyMode_internal(outputDS, true);
    }

    /**
     * Maps the output format type to a copy mode: csv, parquet, orcfile and avro are accepted.
     * When noHadoop is true, parquet and orcfile are rejected as well. Any other format throws
     * CloudBlobToSQLImpossibleException with the format name.
     */
    protected static CloudBlobSupport.CopyMode getCopyMode_internal(Dataset outputDS, boolean noHadoop) {
        switch (outputDS.getFormatType()) {
            case "csv":
                return CloudBlobSupport.getCsvToDatabricks(outputDS, true);
            case "parquet":
                if (noHadoop) {
                    throw new CloudBlobSupport.CloudBlobToSQLImpossibleException("Input file format not supported: " + outputDS.getFormatType());
                } else {
                    return CloudBlobSupport.getParquetToDatabricks(outputDS);
                }
            case "orcfile":
                if (noHadoop) {
                    throw new CloudBlobSupport.CloudBlobToSQLImpossibleException("Input file format not supported: " + outputDS.getFormatType());
                } else {
                    return CloudBlobSupport.getOrcToDatabricks(outputDS);
                }
            case "avro":
                return CloudBlobSupport.getAvroToDatabricks(outputDS);
            default:
                throw new CloudBlobSupport.CloudBlobToSQLImpossibleException("Input file format not supported: " + outputDS.getFormatType());
        }
    }

    protected void executeDropTable(Statement stmt, String outputTableName) throws SQLException {
        // IF EXISTS keeps this from failing when the table is absent, which is the usual case both
        // before creation and at cleanup.
        final String drop = "DROP TABLE IF EXISTS %s";
        stmt.execute(String.format(drop, outputTableName));
    }

    /**
     * With no input partitions, the whole input row is selected. Otherwise, an explicit column
     * list is built, which drops partition columns unless they are kept and converts date columns.
     */
    private String getSelectClause(SQLDialect dialect) {
        if (!FastpathUtils.hasInputPartitions(inputPartitions)) {
            return "*";
        }
        AbstractCloudConfig cfg = outputDS.getParamsAs(AbstractCloudConfig.class);
        return String.join(",", getColumnNamesAndReplaceDates(inputDS, dialect, cfg.keepDuplicatedPartitionColumn()));
    }

    /**
     * The result carries its own leading space, so it can be appended directly after the FROM
     * table. It is empty when there are no input partitions or no filter could be built.
     */
    private String getWhereClause(SQLConnectionProvider.SQLConnectionData connData) {
        if (!FastpathUtils.hasInputPartitions(inputPartitions)) {
            return "";
        }
        ExpressionBuilder partitionClause = ExpressionUtils.getPartitionFilterClause(
            inputDS.getPartitioningSchema(),
            inputDS,
            inputPartitions,
            connData.getDialect()
        );
        if (partitionClause != null) {
            return " WHERE " + partitionClause.toSQL(connData.getDialect());
        }
        return "";
    }

    /**
     * Creates a temporary table stored at the output path and fills it with an INSERT SELECT
     * from the input table, doing the following conversions:
     * - date: convert it using the input dataset's timezone setting
     * - datetime: normalize to avoid timezone conversions during file writing
     */
    private void unloadToCloud(
            Dataset inputDS, SQLUtils.SQLTable inputTable, SQLUtils.SQLTable outputTable, String outputPath, CloudBlobSupport.CopyMode mode,
            SQLConnectionProvider.SQLConnectionWrapper connWrapper, Statement stmt, CloudToDatabricks.DisplayableSQLChunk tableCredentials
    ) throws SQLException {
        // The placeholders are filled in order: creation statement, format, OPTIONS clause,
        // location and credential clause.
        final String sql = "%s USING %s %s LOCATION '%s' %s";
        // A deep copy is edited so that retargeting the table and changing column types never
        // alters the real input dataset.
        final Dataset temporaryDS = (Dataset) JSON.deepCopy(inputDS);
        final AbstractSQLDatasetHandler.AbstractSQLConfig cfg = temporaryDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        cfg.table = outputTable.getTable();
        cfg.schema = outputTable.getSchemaNullIfBlank();
        cfg.catalog = outputTable.getCatalog();
        // Auto creation mode with an empty custom statement makes the dialect generate the CREATE
        // TABLE from the temporary schema.
        cfg.tableCreationMode = "auto";
        cfg.customCreateStatement = "";
        SQLDialect dialect = connWrapper.getDialect();
        String fullyQuotedOutputTable = dialect.getQuotedTableFullName(outputTable);
        AbstractCloudConfig cfgOut = outputDS.getParamsAs(AbstractCloudConfig.class);
        // When duplicated partition columns are kept, the input schema is used as is. Otherwise, a
        // schema matching the select list built later is used, so the INSERT column count lines
        // up.
        Schema temporaryTableSchema = cfgOut.keepDuplicatedPartitionColumn() ? temporaryDS.getSchema() : FastpathUtils.getTemporaryTableSchemaForCloudSync(inputDS, outputDS);
        temporaryDS.setSchema(temporaryTableSchema);
        // Datetimes without timezone are stored as local strings in the temporary table,
        // so that no timezone is rendered when writing the files.
        temporaryDS.getSchema().getColumns().stream().filter(c -> c.getType() == Type.DATETIMENOTZ).forEach(c -> c.setType(Type.STRING));
        // The generated statement contains only the table and columns. The format, options,
        // location and credentials are appended by the template above.
        String creationSQL = dialect.getCreateTableStatementSQL(connWrapper.getConnectionData().getConnection(), temporaryDS, new InfoMessage.InfoMessages(), false);
        String formatOptions = DatabricksSupport.generateFormatOption(mode);
        String options = StringUtils.isBlank(formatOptions) ? "" : String.format("OPTIONS ( %s )", formatOptions);
        // The path is placed inside a single-quoted SQL literal, so quotes are escaped: a path
        // segment it's becomes it\'s.
        outputPath = outputPath.replace("'", "\\'");
        String cmd = String.format(
            sql,
            creationSQL,
            DatabricksSupport.generateFormat(mode),
            options,
            outputPath,
            tableCredentials.sql
        );
        // This command is identical to cmd except that it uses displayedSql, so the log line never
        // carries the real credential clause.
        String displayableCmd = String.format(
            sql,
            creationSQL,
            DatabricksSupport.generateFormat(mode),
            options,
            outputPath,
            tableCredentials.displayedSql
        );
        logger.info("Create output table with: \n" + displayableCmd);
        // The table must exist before fillTemporaryTable runs. The INSERT is what makes Databricks
        // write the data files at the location.
        stmt.execute(cmd);
        fillTemporaryTable(connWrapper, dialect, inputTable.getCatalog(), inputTable.getSchemaNullIfBlank(), inputTable.getTable(), fullyQuotedOutputTable);
    }

    private void fillTemporaryTable(
            SQLConnectionProvider.SQLConnectionWrapper conn, SQLDialect dialect, String catalog, String schema, String inputTableId,
            String fullyQuotedOutputTable
    ) throws SQLException {
        logger.info("Filling temporary Databricks table from INSERT SELECT");
        String sql = createInsertSelectSqlRequest(dialect, catalog, schema, inputTableId, fullyQuotedOutputTable);
        SQLUtils.safeExec(conn, sql, true);
    }

    private String createInsertSelectSqlRequest(
            SQLDialect dialect, String catalog, String schema, String sourceTableId, String fullyQuotedOutputTable
    ) {
        // The filter follows the output partition being built rather than the input partitions.
        // Each run thus writes only the rows of that partition into its partition folder.
        PartitioningScheme scheme = outputPartition.getScheme();
        AbstractCloudConfig cfg = outputDS.getParamsAs(AbstractCloudConfig.class);
        StringBuilder request = new StringBuilder();
        request.append("INSERT INTO ").append(fullyQuotedOutputTable);
        request.append("\n");
        // This produces, for example: INSERT INTO tmp, then SELECT q as q, CONVERT_TIMEZONE(...)
        // as d, then FROM the input table, each on its own line.
        request.append("SELECT ").append(String.join(",", getColumnNamesAndReplaceDates(inputDS, dialect, cfg.keepDuplicatedPartitionColumn())));
        request.append("\n");
        request.append("FROM ").append(dialect.getQuotedTableFullName(catalog, schema, sourceTableId));
        if (scheme != null && scheme.isPartitioned()) {
            request.append("\n");
            request.append("WHERE ").append(dialect.getPartitionFilterClause(inputDS, outputPartition));
        }
        return request.toString();
    }

    /**
     * Builds the select list, leaving out partition columns unless they are kept.
     * DATE columns are converted to UTC; for non-managed datasets whose original type
     * carries no timezone, the assumed timezone of the dataset is used as source.
     */
    private List<String> getColumnNamesAndReplaceDates(Dataset dataset, final SQLDialect dialect,
                                                       boolean keepDuplicatedPartitionColumn) {
        // This assumed timezone is used only for DATE columns of non-managed datasets whose
        // original type is not TIMESTAMP.
        String assumedTz = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getAssumedJavaTzForUnknownTz();

        // An empty set filters nothing, so partition columns stay in the list when they are kept.
        Set<String> dimensionSet = keepDuplicatedPartitionColumn ? new HashSet<>() : dataset.getPartitioningSchema().getDimensionNamesSet();

        // The schema's column order is kept, which must match the temporary table's column order
        // for the INSERT.
        return dataset.getSchema()
                .getColumns()
                .stream()
                .filter(input -> !dimensionSet.contains(input.getName()))
                .map(input -> getColumnNameAndReplaceDate(input, assumedTz, dataset, dialect))
                .collect(Collectors.toList());
    }

    private String getColumnNameAndReplaceDate(SchemaColumn sc, String assumedTz, final Dataset dataset, final SQLDialect dialect) {
        String quotedName = dialect.quoteIdentifier(sc.getName());

        if (sc.getType() == Type.DATE) {
            // The template has two placeholders: the quoted name is used both as the conversion
            // argument and as the alias.
            return String.format(getDateReplacementQueryTemplate(assumedTz, sc.originalType, dataset.isManaged()), quotedName, quotedName);
        }
        // normalize local DATETIME to avoid timezone conversion during unloading
        if (sc.getType() == Type.DATETIMENOTZ) {
            // strip all timezones information and keep milliseconds
            return "DATE_FORMAT(" + quotedName + ", 'yyyy-MM-dd HH:mm:ss.SSS') as " + quotedName;
        }
        // Other columns are aliased to their own quoted name, so the output column names match the
        // input.
        return quotedName + " as " + quotedName;
    }

    private boolean hasTimeZoneInformation(String originalType) {
        // Only an original type of exactly TIMESTAMP, in any case, counts as carrying a timezone;
        // a null type does not.
        return "TIMESTAMP".equalsIgnoreCase(originalType);
    }

    /**
     * A managed dataset or a TIMESTAMP original type converts directly to UTC. Otherwise, the
     * assumed timezone is the source: with Europe/Paris, column q gives
     * CONVERT_TIMEZONE('Europe/Paris', 'UTC', q) as q.
     */
    protected String getDateReplacementQueryTemplate(String assumedTz, String originalType, boolean isManaged) {
        if (isManaged || (hasTimeZoneInformation(originalType)))
            return "CONVERT_TIMEZONE('UTC', %s) as %s";
        return "CONVERT_TIMEZONE('" + assumedTz + "', 'UTC', %s) as %s";
    }

    /**
     * Drop errors are logged and swallowed. Because this runs in a finally block, a failed drop
     * cannot replace the exception from the copy itself.
     */
    protected void cleanup(Statement stmt, String outputTable) throws SQLException {
        try {
            executeDropTable(stmt, outputTable);
        } catch (Exception e) {
            logger.warn("Failed to cleanup table used for unloading", e);
        }
    }

    protected void executeCopyStatementFromCloud(
            Statement stmt,
            String fullyQuotedOutputTable,
            String fullyQuotedInputTable,
            String outputPath,
            CloudBlobSupport.CopyMode mode,
            SQLConnectionProvider.SQLConnectionWrapper connWrapper,
            CloudToDatabricks.DisplayableSQLChunk tableCredentials
    ) throws SQLException {
        // This is a single CREATE TABLE AS SELECT: the table is created at the output location and
        // filled in one statement, with no date conversion beyond the select list.
        final String sql = "CREATE TABLE %s USING %s %s LOCATION '%s' %s AS  SELECT %s FROM %s %s";
        String formatOptions = DatabricksSupport.generateFormatOption(mode);
        String options = StringUtils.isBlank(formatOptions) ? "" : String.format("OPTIONS ( %s )", formatOptions);

        String selectClause = getSelectClause(connWrapper.getDialect());
        String whereClause = getWhereClause(connWrapper.getConnectionData());

        // The path is escaped for the quoted LOCATION literal, the same way as in unloadToCloud.
        outputPath = outputPath.replace("'", "\\'");
        String cmd = String.format(sql, fullyQuotedOutputTable, DatabricksSupport.generateFormat(mode), options, outputPath, tableCredentials.sql, selectClause, fullyQuotedInputTable, whereClause);
        String displayableCmd = String.format(sql, fullyQuotedOutputTable, DatabricksSupport.generateFormat(mode), options, outputPath, tableCredentials.displayedSql, selectClause, fullyQuotedInputTable, whereClause);
        // Both the real and the display form of the command are passed, so logging can avoid the
        // credential SQL.
        SQLUtils.execute(connWrapper, stmt, cmd, displayableCmd, true, true);
    }

    /**
     * This hook returns null to request session credentials through setUpCredentials, a chunk with
     * blank sql when no clause is needed, or a chunk holding the credential clause.
     */
    abstract CloudToDatabricks.DisplayableSQLChunk getCredentials(T datasetHandler,
                                                    SQLConnectionProvider.SQLConnectionData connData) throws SQLException, IOException, DKUSecurityException;

    abstract String getStorageCredentials(T datasetHandler,SQLConnectionProvider.SQLConnectionData connData);

    abstract void setUpCredentials(T blobHandler, SQLConnectionProvider.SQLConnectionData connData, Statement stmt) throws SQLException, IOException, DKUSecurityException;

    abstract String getRoot(T blobHandler) throws CodedException, IOException, DKUSecurityException;

    /**
     * This returns true if any schema column has a temporal type, which sends executeCopy down the
     * converting unload path.
     */
    boolean containsTemporalColumn(Dataset dataset) {
        return dataset.getSchema().columns.stream().anyMatch(schemaColumn -> schemaColumn.getType().isTemporal());
    }

    protected void executeCopy(SQLConnectionProvider.SQLConnectionWrapper connWrapper,
            T blobHandler, CloudBlobSupport.CopyMode mode, SQLUtils.SQLTable inputTable) throws SQLException, IOException, DKUSecurityException, CodedException {
        SQLDialect dialect = connWrapper.getDialect();
        String rootPath = getRoot(blobHandler);
        PartitioningScheme scheme = outputPartition.getScheme();
        if (scheme != null && scheme.isPartitioned()) {
            // Trailing slashes are stripped so the partition folder is joined with exactly one
            // slash: /data/out// becomes /data/out/ followed by the partition relative path.
            while (rootPath.endsWith("/")) {
                rootPath = rootPath.substring(0, rootPath.length() - 1);
            }
            rootPath = rootPath + "/" + FilePartitioner.computePartitionRelPathAsFolder(outputPartition, scheme);
        }
        DatabricksConnection databricksConnection = (DatabricksConnection) connWrapper.getConnectionData().getConnection();
        // The input table's catalog and schema are used when resolvable, with main and default as
        // the fallbacks given here.
        String targetCatalog = DatabricksSupport.getCatalog(inputTable, databricksConnection, "main");
        String targetSchema = DatabricksSupport.getSchema(inputTable, databricksConnection, "default");
        // The random suffix keeps concurrent unloads from reusing the same temporary table name.
        String tempTable = "tmp_unload_" + SecretKeyGenerator.generate(10);
        try (Statement stmt = connWrapper.createStatement()) {
            CloudToDatabricks.DisplayableSQLChunk tableCredentials = getCredentials(blobHandler, connWrapper.getConnectionData());
            SQLUtils.SQLTable outputTable;
            if (tableCredentials == null) {
                try {
                    setUpCredentials(blobHandler, connWrapper.getConnectionData(), stmt);
                } catch (SQLException exc) {
                    // For a connection suspected to be a SQL Warehouse, the error is wrapped with
                    // a hint that storage credentials are needed.
                    if (databricksConnection.params.suspectSQLWarehouse()) {
                        throw new SQLException("Error while setting up credentials. If you are running a SQL Warehouse cluster, you need to define storage credentials.", exc);
                    } else {
                        throw exc;
                    }
                }
                tableCredentials = new CloudToDatabricks.DisplayableSQLChunk("");
                // Session credentials carry no table clause. The catalog is set only when the
                // Unity Catalog probe succeeds, and is left null otherwise.
                String catalog = isUnityCatalogEnabled(stmt) ? targetCatalog : null;
                outputTable = new SQLUtils.SQLTable(catalog, targetSchema, tempTable);
            } else if (StringUtils.isBlank(tableCredentials.sql)) {
                String catalog = isUnityCatalogEnabled(stmt) ? targetCatalog : null;
                outputTable = new SQLUtils.SQLTable(catalog, targetSchema, tempTable);
            } else {
                // With an explicit credential clause, the table is always qualified with the
                // target catalog, without probing.
                outputTable = new SQLUtils.SQLTable(targetCatalog, targetSchema, tempTable);
            }
            // Any leftover table with the same name is dropped before creation, so CREATE TABLE
            // does not fail on an existing name.
            executeDropTable(stmt, dialect.getQuotedTableFullName(outputTable));
            try {
                // Append mode or any temporal column in the input uses the two-step
                // create-then-insert path. Everything else uses one CREATE TABLE AS SELECT.
                if (isAppendMode() || containsTemporalColumn(inputDS)) {
                    unloadToCloud(inputDS, inputTable, outputTable, rootPath, mode, connWrapper, stmt, tableCredentials);
                } else {
                    executeCopyStatementFromCloud(stmt, dialect.getQuotedTableFullName(outputTable), dialect.getQuotedTableFullName(inputTable), rootPath, mode, connWrapper, tableCredentials);
                }
            } finally {
                // The temporary table is dropped whether the unload succeeded or failed. Dropping
                // it removes the table definition, while the unload was meant to leave the written
                // files in place.
                cleanup(stmt, dialect.getQuotedTableFullName(outputTable));
            }
        }
    }

    /**
     * This runs DESCRIBE CATALOG `main` as a probe. Only an error message containing
     * [UC_NOT_ENABLED] counts as disabled; success or any other SQL error is treated as enabled.
     */
    private boolean isUnityCatalogEnabled(Statement stmt) {
        String checkUnityEnableSQL = "DESCRIBE CATALOG `main`";
        logger.info("Checking whether Unity Catalog is enabled on this cluster: " + checkUnityEnableSQL);
        try {
            stmt.execute(checkUnityEnableSQL);
            logger.info("Unity Catalog is enabled on this cluster");
        } catch (SQLException e) {
            if (e.getMessage().contains("[UC_NOT_ENABLED]")) {
                logger.info("Unity Catalog is not enabled on this cluster");
                return false;
            } else {
                logger.warn("Unable to check whether Unity catalog is enabled on this cluster. Considering it is enabled.", e);
            }
        }
        return true;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.databrickstocloud");
}
