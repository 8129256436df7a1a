/*
 * Unloads a Redshift table or query straight to S3 with Redshift UNLOAD statements instead of
 * streaming rows through the process. setCompatible rejects append mode, non-Redshift input,
 * non-S3 output and output formats that getCopyMode cannot map. run builds one quoted SELECT per
 * chunk (one for table mode, one per input partition for query mode) from getSelectColumnNames,
 * getWhereClause and getPartitionFilePath, then issues and commits one UNLOAD per chunk on a
 * single connection. Credentials go into the executed SQL, while the displayable copy carries only
 * the keyword from getDisplayableS3Credentials.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class RedshiftToS3 extends SISORecipeExecutor {

    /**
     * Passed to the S3 connection when it builds the credentials clause for UNLOAD.
     */
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * May be null; getSelectColumnNames then writes dates as text even for Parquet output.
     */
    private final VisualSQLRecipeEngineParams.RedshiftEngineParams engineParams;

    /**
     * Extends IllegalArgumentException, so it is unchecked; setCompatible catches it to mark the
     * engine non-selectable.
     */
    public static class RedshiftToS3Exception extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        RedshiftToS3Exception(String message) {
            super(message);
        }
    }

    public RedshiftToS3(VisualSQLRecipeEngineParams.RedshiftEngineParams engineParams) {
        this.engineParams = engineParams;
    }

    /**
     * Maps the output format type to an S3ToRedshift copy mode: csv takes its settings from the
     * CSV format config, parquet from the dataset, and any other format throws
     * RedshiftToS3Exception.
     */
    @VisibleForTesting
    static S3ToRedshift.CopyMode getCopyMode(Dataset outputDS) {
        S3ToRedshift.CopyMode mode = new S3ToRedshift.CopyMode();
        switch (outputDS.getFormatType()) {
        case "csv":
            mode.setOutputCSVCopyMode(outputDS.getFormatParamsAs(CSVFormatConfig.class));
            break;
        case "parquet":
            mode.setParquetCopyMode(outputDS);
            break;
        default:
            throw new RedshiftToS3Exception("Output format not supported: " + outputDS.getFormatType());
        }
        return mode;
    }

    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status,
            SerializedRecipe.RecipeOutput recipeOutput) {

        DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);

        status.isSelectable = true;

        // The checks run in order and stop at the first failure, so append mode is reported even
        // when the input and output types are also wrong.
        if (recipeOutput.appendMode) {
            status.setStatus("Not compatible with append mode", RecipeEngineStatus.WarningLevel.ERROR);
            status.isSelectable = false;
        } else if (inputMeta != BuiltinSQLDatasets.REDSHIFT_META) {
            status.setStatus("Input dataset is not in Redshift", RecipeEngineStatus.WarningLevel.ERROR);
            status.isSelectable = false;
        } else if (!new FastPathDatasetTypeStraightener().isEquivalentTo(outputDS, "S3")) {
            status.setStatus("Output dataset is not in S3", RecipeEngineStatus.WarningLevel.ERROR);
            status.isSelectable = false;
        } else {
            // Run only to validate the output format; the mode is recomputed in run.
            try {
                getCopyMode(outputDS);
            } catch (RedshiftToS3Exception | S3ToRedshift.S3ToRedshiftImpossibleException e) {
                logger.info("Could not prepare copy mode", e);
                status.markAsNonSelectable(ExceptionUtils.getMessageWithCauses(e), RecipeEngineStatus.WarningLevel.ERROR);
            }
        }
    }

    @Override
    public void run() throws Exception {
        // Append is excluded by setCompatible; this assert fires only when assertions are enabled.
        assert (writeMode != Output.WriteMode.APPEND);

        // Both handlers are closed by try-with-resources; the casts rely on the input being
        // Redshift and the output S3, as setCompatible requires.
        try (AbstractSQLDatasetHandler vti = (AbstractSQLDatasetHandler) DatasetHandlerFactory.build(authCtx, inputDS);
                S3DatasetHandler s3dh = (S3DatasetHandler) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, outputDS)) {
            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();

            SQLDialect dialect = connData.getDialect();

            S3ToRedshift.CopyMode copyMode = getCopyMode(outputDS);

            String selectColumnNames = getSelectColumnNames(inputDS, dialect, copyMode);

            AbstractSQLDatasetHandler.AbstractSQLConfig inputConfig = inputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);

            List<String> selectChunks = new ArrayList<>();

            switch (inputConfig.mode) {
                // Table mode yields one chunk whose WHERE clause covers all input partitions;
                // query mode yields one chunk per input partition, each wrapping the expanded
                // query in a subquery aliased __inner.
                case "table":
                    SQLUtils.SQLTable table = ((AbstractSQLTableDatasetHandler) vti).getResolvedTable();
                    // The whole SELECT is wrapped in single quotes because UNLOAD takes the query
                    // as a string literal, which is why the column expressions and the WHERE
                    // clause escape their own quotes.
                    selectChunks.add(String.format("'SELECT %s from %s %s'", selectColumnNames, dialect.getQuotedTableFullName(table), getWhereClause(dialect)));
                    break;
                case "query":
                    for (Partition p : inputPartitions) {
                        String unescapedQuery = ((AbstractSQLQueryDatasetHandler) vti).expandQueryForPartition(p);
                        // Backslashes are doubled before quotes are escaped so the added escape
                        // backslashes are not doubled again, and a trailing semicolon is dropped
                        // because the query is nested in parentheses; for example select 'a';
                        // becomes select \'a\'.
                        String escapedQuery = unescapedQuery.replace("\\", "\\\\").replace("'", "\\'").replaceFirst(";$", "");
                        selectChunks.add(String.format("'SELECT %s FROM (%s) __inner'", selectColumnNames, escapedQuery));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid mode in input dataset: " + inputConfig.mode);
            }

            EC2Connection ec2 = s3dh.getConnection();

            // The full credentials clause is used only in the executed statement; the displayable
            // statement gets the reduced form below.
            String s3Credentials = ec2.getS3CredentialsForRedshift(inputDS, authCtx, symetricCryptoService);
            String displayableS3Credentials = getDisplayableS3Credentials(s3Credentials);

            // For an unpartitioned output with root bucket/dir this gives bucket/dir/out-s; a
            // partitioned output puts the partition folder between the root and the prefix.
            String baseFileAddress = s3dh.getInformationalRootPath() + getPartitionFilePath() + "out-s";

            try (SQLConnectionProvider.SQLConnectionWrapper conn = vti.newConnection()) {
                int chunkIdx = 0;
                for (String selectChunk : selectChunks) {
                    // The first chunk uses the base prefix and later chunks append -index-, giving
                    // out-s, out-s-1-, out-s-2-, so each per-partition unload writes under its own
                    // prefix despite ALLOWOVERWRITE.
                    String fileAddress = (chunkIdx == 0 ? baseFileAddress : baseFileAddress + "-" + chunkIdx + "-");
                    String copyStatement = String.format("UNLOAD (%s) to '%s' ALLOWOVERWRITE %s %s ",
                            selectChunk, fileAddress, copyMode.redshiftOptions(true), s3Credentials);
                    String displayableCopyStatement = String.format("UNLOAD (%s) to '%s' ALLOWOVERWRITE %s %s ",
                            selectChunk, fileAddress, copyMode.redshiftOptions(true), displayableS3Credentials);

                    try (Statement statement = conn.createStatement()) {
                        SQLUtils.execute(conn, statement, copyStatement, displayableCopyStatement, true, true);
                        logger.info("Committing Redshift transaction");
                        // Each chunk is committed right after its UNLOAD, so chunks are committed
                        // one at a time rather than in a single transaction.
                        conn.commit();
                    }
                    chunkIdx++;
                }
            } catch (Exception e) {
                logger.error("Redshift unload failed", e);

                // A cluster and bucket in different regions are recognised only by this message
                // text in the cause chain and rethrown as a coded error; every other failure is
                // rethrown unchanged.
                if (ExceptionUtils.hasCauseWithMessage(e, "The bucket you are attempting to access must be addressed using the specified endpoint")) {
                    throw new CodedException(RecipeCodes.ERR_RECIPE_SYNC_AWS_DIFFERENT_REGIONS, "Redshift to S3 engine cannot be used when input Redshift cluster and output S3 bucket are in different AWS regions");
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Matches only TIMESTAMPTZ, ignoring case; a null original type yields false.
     */
    private static boolean hasTimeZoneInformation(String originalType) {
        return ("TIMESTAMPTZ".equalsIgnoreCase(originalType));
    }

    /**
     * Builds the select expression for one column; its quotes are backslash-escaped because the
     * result is placed inside the quoted UNLOAD query.
     */
    private static String castColumn(SchemaColumn column, Dataset dataset, SQLDialect dialect, S3ToRedshift.CopyMode copyMode, boolean writesDatesAsDates) {
        String castColumn;
        switch(column.getType()) {
            case DATE:
                String columnToFormat;
                // Managed datasets and time-zone-aware columns are used as they are; other DATE
                // columns are shifted from the dataset's assumed time zone to UTC before the cast.
                if (dataset.isManaged() || hasTimeZoneInformation(column.originalType)) {
                    columnToFormat = dialect.quoteIdentifier(column.getName());
                } else {
                    String assumedTz =
                            dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getAssumedJavaTzForUnknownTz();
                    columnToFormat = "CONVERT_TIMEZONE(\\'" + assumedTz + "\\', \\'UTC\\', " +
                            dialect.quoteIdentifier(column.getName()) + ")";
                }
                columnToFormat = "CAST(" + columnToFormat + " AS TIMESTAMPTZ)";
                // With writesDatesAsDates the value stays a TIMESTAMPTZ; otherwise it is formatted
                // as text with milliseconds and a trailing Z.
                if (writesDatesAsDates) {
                    castColumn = columnToFormat;
                } else {
                    castColumn = "TO_CHAR(" +
                        columnToFormat + ", \\'YYYY-MM-DDThh24:MI:SS.MSZ\\')";
                }
                break;
            case DATETIMENOTZ:
                castColumn = dialect.quoteIdentifier(column.getName());
                // Outside Parquet mode the column is unloaded unchanged.
                if (copyMode.type == S3ToRedshift.CopyMode.CopyModeType.PARQUET ){
                    // In Parquet mode, unload as formatted text rather than as a timestamp
                    castColumn = "TO_CHAR(" + castColumn + ", \\'YYYY-MM-DD hh24:MI:SS.MS\\')";
                }
                break;
            case BOOLEAN:
                // Maps true and false to the strings 'true' and 'false'; a NULL matches neither
                // branch and stays NULL.
                castColumn =  "CASE WHEN " +  dialect.quoteIdentifier(column.getName()) + " IS TRUE THEN \\'true\\' WHEN " + dialect.quoteIdentifier(column.getName()) + " IS FALSE THEN \\'false\\' END";
                break;
            case STRING:
                // Without escaping and with a double-quote quote character, embedded double quotes
                // are doubled, so a"b is unloaded as a""b and the CSV field stays parseable.
                if (!copyMode.escape && copyMode.quote == '"') {
                    castColumn = "REPLACE(" + dialect.quoteIdentifier(column.getName()) + ",\\'\"\\',\\'\"\"\\')";
                } else {
                    castColumn = dialect.quoteIdentifier(column.getName());
                }
                break;
            default:
                castColumn = dialect.quoteIdentifier(column.getName());
                break;
        }
        return castColumn;
    }

    /**
     * the input schema really specifies the mapping between input columns and output columns. In short, with the
     * context of a partition
     *   -for each output column, if there is a match in the input schema, we select the matched column from the input
     *    dataset
     *   - if there is no match, we select the partition constant (could be "null")
     */
    private String getSelectColumnNames(Dataset dataset, SQLDialect dialect, S3ToRedshift.CopyMode copyMode) {

        // we take the schema of the intersection between input and output, as the temporary table schema
        // does not always match the output schema exactly
        Schema selectedColumnsSchema = FastpathUtils.getTemporaryTableSchemaForCloudSync(inputDS, outputDS);

        List<String> selectColumnNamesL = new ArrayList<>();

        // Dates stay dates only for Parquet output with engine params present and
        // writeDatesInParquet set; every other case gives false.
        boolean writeAsDates = this.engineParams != null && copyMode.type == S3ToRedshift.CopyMode.CopyModeType.PARQUET ?
            this.engineParams.writeDatesInParquet : false;
        for (SchemaColumn col : selectedColumnsSchema.columns) {
            // Columns absent from the input schema, such as partition dimensions, are filled with
            // the output partition's value for that name.
            if (inputDS.getSchema().getColumn(col.getName()) != null) {
                selectColumnNamesL.add(castColumn(col, dataset, dialect, copyMode, writeAsDates) + " AS " +
                        dialect.quoteIdentifier(col.getName()));
            } else {
                selectColumnNamesL.add(FastpathUtils.getPartitionValue(col.getName(), outputPartition) +
                        " AS " + dialect.quoteIdentifier(col.getName()));
            }
        }

        // An empty schema gives an empty column list.
        return Joiner.on(",").join(selectColumnNamesL);
    }

    /**
     * Falls back to / when the output partition has no scheme or is not partitioned.
     */
    private String getPartitionFilePath() {
        String partitionPath = "/";
        PartitioningScheme scheme = outputPartition.getScheme();
        if (scheme != null) {
            Boolean isPartitioned = scheme.isPartitioned();
            if (isPartitioned) {
                FilePartitioner fp = new FilePartitioner(scheme);
                partitionPath = fp.computePartitionRelPathAsFolder(outputPartition, scheme);
            }
        }
        return partitionPath;
    }

    private String getWhereClause(SQLDialect dialect) {
        PartitioningScheme scheme = inputDS.getPartitioningSchema();
        String whereClause = "";
        // Builds a select holding only the partition filter and keeps its text from the first
        // WHERE onward; an input without partition dimensions keeps the empty clause.
        if (scheme != null && scheme.getDimensionNames().size() > 0) {
            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(scheme, inputDS, inputPartitions, dialect);

            SelectQueryBuilder query = new SelectQueryBuilder();
            SelectQueryBuilder subQuery = query.where(partitionFilterExpression);

            String sqlString = subQuery.toSQL(dialect);
            int index = sqlString.indexOf("WHERE");
            whereClause = sqlString.substring(index);
        }

        // Single quotes are escaped because the clause is spliced into the quoted UNLOAD query.
        return whereClause.replace("'", "\\'");
    }

    /**
     * Returns only the keyword CREDENTIALS, or IAM_ROLE for anything else, so the displayed
     * statement shows no secret part.
     */
    static String getDisplayableS3Credentials(String redshifts3Credentials) {
        String displayableS3Credentials;
        if (redshifts3Credentials.contains("CREDENTIALS")) {
            displayableS3Credentials = "CREDENTIALS";
        } else {
            displayableS3Credentials = "IAM_ROLE";
        }
        return displayableS3Credentials;
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.s3toredshift");
}
